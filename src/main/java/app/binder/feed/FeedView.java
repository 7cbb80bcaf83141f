/*
 * Callbacks the presenter uses to push a full item list, added, updated or removed items, and an
 * error to the screen.
 */
package app.binder.feed;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Feed;

import java.util.Collection;
import java.util.List;

public interface FeedView extends BaseView {
    void showItems(List<Feed> items);
    void showAddedItems(Collection<Feed> items);
    void showUpdatedItems(Collection<Feed> items);
    void showRemovedItems(Collection<Feed> items);
    void showErrorMessage();
}
