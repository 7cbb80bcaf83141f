/*
 * Keeps a cached list of entries read from one collection property of a binder object, and keeps
 * it in step with the server through a subscription. The first listener added starts the
 * subscription. Its first answer fills items and sets loaded, and each later update is split by
 * the subclass into added, updated and deleted groups that are pushed to every listener. Removing
 * the last listener, or calling reset, clears the cache and ends the subscription. retrieve
 * returns a copy of the cache when it has entries; otherwise it sends a one-off request whose
 * answer is appended to the list it already returned.
 */
package app.feed;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

abstract class BaseListManager<T> {
    private static final String TAG = "b";

    /**
     * Id of the object whose collection is read; it is sent as the object id of both the retrieve
     * and the subscription requests.
     */
    protected final String binderId;
    /**
     * Subclasses read and change this directly; PinManager's classifyChanges adds and removes
     * entries here, so the cache follows each update.
     */
    protected final List<T> items = new ArrayList<>();

    /**
     * Insertion-ordered and free of duplicates, so each listener is called once per change, in the
     * order it was added.
     */
    private final Set<ListListener<T>> listeners = new LinkedHashSet<>();
    private final BinderService connection;
    private final String collectionKey;
    /**
     * Request id of the live subscription, or null when there is none; unsubscribe clears it, so a
     * second unsubscribe sends nothing.
     */
    private String subscriptionId;
    /** Set once the subscription's first answer has filled the items. */
    private boolean loaded;

    /**
     * Returns null when the response has no data; otherwise whatever getDataList gives for
     * collectionKey, and callers also treat null from that as no content.
     */
    private Collection<ResponseData> getDataCollection(ApiResponse resp) {
        final ResponseData data = resp.getData();
        return data == null ? null : data.getDataList(collectionKey);
    }

    /**
     * Response handler for a one-off retrieve; it appends parsed entries to the list retrieve
     * already handed back, so callers see them only once the response has arrived.
     */
    class RetrieveCallback implements BinderService.RequestCallback {
        final ArrayList<T> objects;

        RetrieveCallback(ArrayList<T> list) {
            this.objects = list;
        }

        @Override
        public void onError(ApiResponse resp, String content) {
            // Failed responses and responses without the collection leave the list unchanged and
            // are only logged.
            if (resp.isSuccess()) {
                Collection<ResponseData> ls = getDataCollection(resp);
                if (ls == null) {
                    Log.w(TAG, "retrieve, data is empty! resp={}", resp);
                } else {
                    Collection<T> parsed = parseEntities(ls);
                    this.objects.addAll(parsed);
                    Log.d(TAG, "retrieve, objects={}", this.objects.toArray());
                }
            } else {
                Log.w(TAG, "retrieve failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Turns raw collection entries into model objects; used for the subscription's first answer
     * and for one-off retrieve answers.
     */
    protected abstract Collection<T> parseEntities(Collection<ResponseData> objects);

    /**
     * Sorts one update's entries into the last three collections as added, updated and deleted;
     * the base class only forwards those groups to listeners, so any change to items must happen
     * here.
     */
    protected abstract void classifyChanges(Collection<ResponseData> objects, Collection<T> objects2, Collection<T> objects3, Collection<T> objects4);

    /**
     * Listeners are cleared before unsubscribing, so none of them hears later updates; a later
     * addListener starts a fresh subscription.
     */
    protected void reset() {
        this.listeners.clear();
        this.items.clear();
        this.loaded = false;
        unsubscribe();
    }

    BaseListManager(BinderService connection, String binderId, String collectionKey) {
        this.connection = connection;
        this.binderId = binderId;
        this.collectionKey = collectionKey;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * With a non-empty cache the caller gets a copy at once, and changing it does not touch items.
     * With an empty cache, including before the subscription's first answer, the list starts empty
     * and RetrieveCallback fills it later; this path never stores into items or sets loaded.
     */
    public List<T> retrieve() {
        ArrayList<T> objects = new ArrayList<T>();
        if (!this.items.isEmpty()) {
            objects.addAll(this.items);
        } else {
            ApiRequest req = new ApiRequest("RETRIEVE_LIST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binderId);
            req.addArgument("property", this.collectionKey);
            decorateRequest(req);
            Log.d(TAG, "retrieve, req={}", req);
            this.connection.startRequestAsync(req, new RetrieveCallback(objects));
        }
        return objects;
    }

    /**
     * A listener that is already present is rejected by the set and only logged. Only the change
     * from no listeners to one starts the subscription; later listeners share it and are not sent
     * the cached items. Example: adding A subscribes, adding B logs count=2, adding A again logs a
     * failure.
     */
    public void addListener(ListListener<T> listener) {
        boolean hadListeners = !this.listeners.isEmpty();
        if (!this.listeners.add(listener)) {
            Log.i(TAG, "subscribe failed, add listener error!");
        } else if (hadListeners) {
            Log.d(TAG, "subscribe successfully, count={}", this.listeners.size());
        } else {
            subscribe();
        }
    }

    /**
     * Once the set is empty the cache is dropped and loaded is reset, so the next first listener
     * starts a new subscription that reloads everything. This also runs when the listener was
     * never added and the set was already empty.
     */
    public void removeListener(ListListener<T> listener) {
        this.listeners.remove(listener);
        if (this.listeners.isEmpty()) {
            this.items.clear();
            this.loaded = false;
            unsubscribe();
        }
    }

    /**
     * Has no effect here; an override can add arguments to both the retrieve request and the
     * subscription request.
     */
    protected void decorateRequest(ApiRequest req) {
        // patch request for subclass
    }

    private void subscribe() {
        // Clearing first keeps entries from an earlier subscription out of the new answer.
        this.items.clear();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        // The callback is registered with fetchData under this id before the request carrying the
        // same id goes to setLoginRequest; unsubscribe later passes the same id on.
        this.subscriptionId = UUID.randomUUID().toString();
        this.connection.fetchData(this.subscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onUpdate(ApiResponse resp, String content) {
                // Failed updates, updates with no data and updates without the collection are
                // logged and dropped, leaving items and listeners untouched.
                if (!resp.isSuccess()) {
                    Log.w(BaseListManager.TAG, "subscribe update failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }
                final ResponseData respData = resp.getData();
                if (respData == null) {
                    Log.w(BaseListManager.TAG, "subscribe update, no data content!");
                    return;
                }
                List<ResponseData> dataList = respData.getDataList(BaseListManager.this.collectionKey);
                if (dataList == null) {
                    Log.w(BaseListManager.TAG, "subscribe update, no {} content!", BaseListManager.this.collectionKey);
                    return;
                }
                Collection<T> added = new ArrayList<>();
                Collection<T> updated = new ArrayList<>();
                Collection<T> deleted = new ArrayList<>();
                BaseListManager.this.classifyChanges(dataList, added, updated, deleted);
                // Listeners are walked over a copy, so a listener that adds or removes a listener
                // during its callback does not cause a ConcurrentModificationException; a listener
                // removed mid-update still receives the rest of this update.
                Set<ListListener<T>> clone = new LinkedHashSet<>(BaseListManager.this.listeners);
                // Groups are sent in the order deleted, updated, created, and an empty group
                // produces no call.
                if (!deleted.isEmpty()) {
                    for (ListListener<T> listener : clone) {
                        listener.onDeleted(deleted);
                    }
                    Log.d(BaseListManager.TAG, "subscribe update, deleted={}", deleted.toArray());
                }
                if (!updated.isEmpty()) {
                    for (ListListener<T> listener : clone) {
                        listener.onUpdated(updated);
                    }
                    Log.d(BaseListManager.TAG, "subscribe update, updated={}", updated.toArray());
                }
                if (!added.isEmpty()) {
                    for (ListListener<T> listener : clone) {
                        listener.onCreated(added);
                    }
                    Log.d(BaseListManager.TAG, "subscribe update, created={}", added.toArray());
                }
            }

            @Override
            public void onResponse(ApiResponse resp, String content) {
                Log.d(BaseListManager.TAG, "subscribe execute, resp={}", resp.getStatus());
                // Only a successful answer that contains the collection sets loaded; failures and
                // empty answers leave loaded false and items empty.
                if (resp.isSuccess()) {
                    Collection<ResponseData> ls = getDataCollection(resp);
                    if (ls == null) {
                        Log.w(BaseListManager.TAG, "subscribe, data is empty! resp={}", resp);
                        return;
                    }
                    Collection<T> objects = parseEntities(ls);
                    // Appended to the items cleared in subscribe; listeners are not called for
                    // this initial content.
                    items.addAll(objects);
                    loaded = true;
                    Log.d(BaseListManager.TAG, "subscribe execute, objects={}", items.toArray());
                    return;
                }
                Log.w(BaseListManager.TAG, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
            }
        });
        req.setRequestId(this.subscriptionId);
        req.setObjectId(this.binderId);
        req.addArgument("property", this.collectionKey);
        req.setSubscribe(true);
        decorateRequest(req);
        Log.d(TAG, "subscribe, req={}", req);
        this.connection.setLoginRequest(req);
    }

    private void unsubscribe() {
        if (!TextUtils.isEmpty(this.subscriptionId)) {
            this.connection.setSessionToken(this.subscriptionId);
            this.subscriptionId = null;
        }
    }
}
