/*
 * initialize must run before attachView, because it creates the PinManager that every other method
 * uses. attachView registers as a ListListener and pushes the current pins to the view. detachView
 * unregisters and drops the view, and cleanup resets the manager. Delete errors and pin changes
 * reach the view only while one is attached.
 */
package app.binder.feed;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.Collection;

import app.feed.ListListener;
import app.feed.PinManager;

/**
 * Lists the binder's pinned feeds and unpins one from the context menu. Pins that are added,
 * changed or removed later reach the view as they arrive.
 */
public class FeedPresenterImpl implements FeedPresenter, ListListener<Feed> {
    private static final String TAG = "FeedPresenterImpl";
    private FeedView view;
    private PinManager pinManager;

    @Override
    public void initialize(String binderId) {
        pinManager = new PinManager(SdkManager.getSdk(), binderId);
    }

    @Override
    public void attachView(FeedView view) {
        this.view = view;
        // Registering before the first retrieve means changes made after registration are not
        // missed.
        pinManager.addListener(this);
        view.showItems(pinManager.retrieve());
    }

    @Override
    public void detachView() {
        pinManager.removeListener(this);
        view = null;
    }

    @Override
    public void cleanup() {
        pinManager.reset();
    }

    /**
     * Unpins the feed with the given base object type and id.
     */
    @Override
    public void updateDescription(String type, String id) {
        pinManager.deletePin(type, id, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Success is only logged; nothing is sent to the view here.
                Log.d(TAG, "deletePin: success");
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "deletePin: errorCode={}, message={}", errorCode, message);
                // The callback can arrive after detachView has cleared the view, hence the null
                // check.
                if (view != null) {
                    view.showErrorMessage();
                }
            }
        });
    }

    @Override
    public void onCreated(Collection<Feed> list) {
        // Each of the three change callbacks skips the view when none is attached.
        if (view != null) {
            view.showAddedItems(list);
        }
    }

    @Override
    public void onDeleted(Collection<Feed> list) {
        if (view != null) {
            view.showRemovedItems(list);
        }
    }

    @Override
    public void onUpdated(Collection<Feed> list) {
        if (view != null) {
            view.showUpdatedItems(list);
        }
    }
}
