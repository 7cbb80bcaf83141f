/*
 * View contract for a binder list: the presenter pushes recent, shared, starred and favorite
 * binder collections separately and switches a loading state.
 */
package app.binderlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;

public interface BinderListView extends BaseView {

    void showRecentBinders(Collection<UserBinder> binders);

    void showSharedBinders(Collection<UserBinder> binders);

    void setLoading(boolean loading);

    void showStarredBinders(Collection<UserBinder> binders);

    void showFavoriteBinders(Collection<UserBinder> binders);
}
