/*
 * Gives callers a channel list and change notifications on top of a lazily created binder
 * interactor. getChannels turns the interactor's asynchronous callback into a blocking call,
 * waiting up to 500 ms on a latch. setChangeListener either starts a subscription that forwards
 * add, update and delete events, or stops it when given null. release discards the interactor; the
 * next call creates a new one through ensureInteractor.
 */
package app.channel.repo;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;

import callbacks.ChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Channel Repository.
 */

public class ChannelRepository {
    private static final String LOG_TAG = "MEPACDChannelRepo";

    private EntityListInteractor interactor;

    /**
     * Lazily builds the interactor, so every public method that uses it calls this first.
     */
    private void ensureInteractor() {
        if (interactor == null) {
            interactor = InteractorFactory.getInstance().createBinderInteractor();
        }
    }

    /**
     * Safe to call repeatedly: after the first call the interactor is null and nothing happens.
     */
    public void release() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    /**
     * 返回channel list
     *
     * @return channel list
     */
    public List<BinderTemplate> getChannels() {
        ensureInteractor();
        // A single countdown is enough because exactly one of onSuccess or onError is expected to
        // fire per request.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<BinderTemplate>> result = new AtomicReference<>();
        interactor.retrieveChannels(new Callback<List<BinderTemplate>>() {
            @Override
            public void onSuccess(List<BinderTemplate> binderTemplates) {
                result.set(binderTemplates);
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors become an empty list, so callers cannot tell a failed request from a
                // genuinely empty channel list.
                result.set(new ArrayList<BinderTemplate>());
                latch.countDown();
            }
        });
        try {
            // If neither callback fires within 500 ms, await returns false and the result
            // reference is still null, so the method returns null rather than an empty list.
            boolean await = latch.await(500, TimeUnit.MILLISECONDS);
            Log.d(LOG_TAG, "await={}", await);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since catching InterruptedException clears it; the
            // method then returns whatever result has been set so far.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "getList: {}", result.get());
        return result.get();
    }

    /**
     * add change listener
     */
    public void setChangeListener(ChangeListener<BinderTemplate> listener) {
        Log.i(LOG_TAG, "setOnChangedListener: {}", listener);
        ensureInteractor();
        if (listener != null) {
            // Initialises the interactor with the current profile's binder description and bridges
            // each item event to the matching ChangeListener method: added to onCreated, updated
            // to onUpdated, deleted to onDeleted.
            interactor.init(MyProfileInteractorImpl.getInstance().getBinderDescription(), new EntityListInteractor.EntityListListener() {
                @Override
                public void onItemsAdded(List<BinderTemplate> list) {
                    if (listener != null) {
                        listener.onCreated(list);
                    }
                }

                @Override
                public void onItemsUpdated(List<BinderTemplate> list) {
                    if (listener != null) {
                        listener.onUpdated(list);
                    }
                }

                @Override
                public void onItemsDeleted(List<BinderTemplate> list) {
                    if (listener != null) {
                        listener.onDeleted(list);
                    }
                }
            });
            // Subscription starts only after init, so the bridge listener is in place before any
            // events arrive.
            interactor.subscribe(null);
        } else {
            // Passing null stops updates by cleaning up the interactor, but keeps the reference,
            // so later calls reuse the same interactor.
            interactor.cleanup();
        }
    }


}
