/*
 * Contract the binder-selection fragment drives: initialization with list options, paging through
 * loadMore, keyword search where continuous asks for the next page of the current search,
 * forwarding, and search collapse.
 */
package app.binder.list2;

import app.ui.Presenter;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

public interface SelectBinderPresenter extends Presenter<BinderListView, Void> {

    void initialize(boolean bAddCurrent, String sourceBoardId, boolean showFlowConversation, int actionId);
    void forwardBinder(UserBinder binder, Bundle arguments);

    void loadMore();

    void search(String keyword, boolean continuous);

    void loadBinders(Callback<List<UserBinder>> callback);

    void onSearchCollapsed();
}
