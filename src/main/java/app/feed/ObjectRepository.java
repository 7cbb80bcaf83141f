/*
 * Base for a client-backed list that subscribes lazily: the first addListener sends a subscribe
 * request, and the client's callbacks then feed every listener. The execute response passes
 * through extractChanges and convertItems and is delivered through onItemsLoaded. Later updates
 * are split by classifyChanges and delivered as deleted, updated and created batches. Subclasses
 * supply the request, the cache accessors and the parsing. dispose clears the listeners, the
 * subscription and the cache.
 */
package app.feed;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import util.ListenerSet;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public abstract class ObjectRepository<T> {
    /**
     * Protected so subclasses can set their own log tag.
     */
    protected String tag = "MXObjectRepository2";
    protected final Collection<RepositoryListener<T>> listeners = new ListenerSet<>();
    protected final BinderService client;
    /**
     * Set before the request is sent, so addListener calls made while waiting do not subscribe
     * again. Such listeners get the cached items at once, and get items again when the execute
     * response arrives.
     */
    private String subscriptionId;

    ObjectRepository(BinderService client) {
        this.client = client;
    }

    /********************************* Abstract methods *************************************/

    protected abstract ApiRequest newSubscribeRequest();

    protected abstract Collection<T> loadCachedItems();

    protected abstract void clearCache();

    protected abstract Collection<ResponseData> extractChanges(ResponseData data);

    protected abstract Collection<T> convertItems(Collection<ResponseData> changes);

    protected abstract void classifyChanges(Collection<ResponseData> changes,
                                            Collection<T> created, Collection<T> updated, Collection<T> deleted);

    private boolean hasSubscription() {
        return !TextUtils.isEmpty(subscriptionId);
    }

    private void subscribe() {
        ApiRequest request = newSubscribeRequest();
        subscriptionId = UUID.randomUUID().toString();
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);

        client.fetchData(subscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onUpdate(ApiResponse response, String sessionToken) {
                // A failed update is logged and dropped; the subscription stays active.
                if (!response.isSuccess()) {
                    Log.w(tag, "subscribe update failed, code={}, msg={}", response.getCode(), response.getMessage());
                    return;
                }
                Collection<ResponseData> changes = extractChanges(response.getData());
                List<T> created = new ArrayList<>(changes.size());
                List<T> updated = new ArrayList<>(changes.size());
                List<T> deleted = new ArrayList<>(changes.size());
                // The subclass fills the three empty lists from the one change collection.
                classifyChanges(changes, created, updated, deleted);
                Log.d(tag, "subscribe update, created={}, updated={}, deleted={}", created.size(), updated.size(), deleted.size());
                // Empty batches are skipped, and each listener gets its own copy of each batch.
                if (!deleted.isEmpty()) {
                    List<RepositoryListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                    for (RepositoryListener<T> listener : listeners) {
                        listener.onDeleted(new ArrayList<>(deleted));
                    }
                }
                if (!updated.isEmpty()) {
                    List<RepositoryListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                    for (RepositoryListener<T> listener : listeners) {
                        listener.onUpdated(new ArrayList<>(updated));
                    }
                }

                if (!created.isEmpty()) {
                    List<RepositoryListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                    for (RepositoryListener<T> listener : listeners) {
                        listener.onCreated(new ArrayList<>(created));
                    }
                }
            }

            @Override
            public void onExecute(ApiResponse response, String sessionToken) {
                if (!response.isSuccess()) {
                    // Clearing the id lets the next addListener send a fresh subscribe request;
                    // registered listeners get no onItemsLoaded.
                    subscriptionId = null;

                    Log.w(tag, "subscribe execute failed, code={}, msg={}", response.getCode(), response.getMessage());
                    return;
                }
                Collection<T> items = convertItems(extractChanges(response.getData()));
                Log.d(tag, "subscribe execute, size={}", items.size());

                List<RepositoryListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                for (RepositoryListener<T> listener : listeners) {
                    listener.onItemsLoaded(new ArrayList<T>(items));
                }
            }
        });
        Log.d(tag, "subscribe, req={}", request);
        client.setLoginRequest(request);
    }

    /**
     * Hands the id to setSessionToken and forgets it; the cache is cleared even when no
     * subscription was active.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.setSessionToken(subscriptionId);
            subscriptionId = null;
        }
        clearCache();
    }

    final void dispose() {
        listeners.clear();
        unsubscribe();
    }

    public final Collection<T> getItems() {
        return loadCachedItems();
    }

    public final void addListener(RepositoryListener<T> listener) {
        boolean success = false;

        if (listener != null) {
            success = listeners.add(listener);
            if (!success) {
                Log.i(tag, "subscribe failed, add listener error!");
            }
        }

        Log.d(tag, "subscribe successfully, count={}", listeners.size());

        // With a subscription, only a newly accepted listener receives the cached items at once;
        // without one, the listener waits for the execute response. A null listener still triggers
        // a subscription when none exists.
        if (hasSubscription()) {
            if (success) {
                listener.onItemsLoaded(loadCachedItems());
            }
        } else {
            subscribe();
        }
    }

    public final void removeListener(RepositoryListener<T> listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }
}
