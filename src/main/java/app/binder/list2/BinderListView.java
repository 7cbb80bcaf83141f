package app.binder.list2;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The presenter passes its own list to setListItems and keeps changing it afterwards.
 */
public interface BinderListView extends BaseView {
    /**
     * Set the binder items.
     *
     * @param binders the binder items list
     */
    void setListItems(List<UserBinder> binders);

    /**
     * Set whether or not there are more results.
     *
     * @param hasMore true means there are more results, others false.
     */
    void setHasMore(boolean hasMore);
}
