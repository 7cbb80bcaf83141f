/*
 * Handles user presence through the binder service: one-off queries and status or out-of-office
 * updates go out as ApiRequests, and their async replies are turned into PresenceData lists by
 * toPresenceList and passed to a Callback. All listeners share one server subscription. The first
 * addListener opens it under a fresh subscriptionId, each pushed update is fanned out to every
 * registered listener, and removing the last listener or calling cleanup passes the id to
 * setSessionToken and clears it. A failed presence query is repeated as a local-only query.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import util.ListenerSet;
import rpc.BinderService;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = PresenceInteractorImpl.class.getSimpleName();
    /**
     * ListenerSet is used through the Set contract, so add reports whether the listener was new,
     * and the size tells addListener when the first one arrives.
     */
    private final Set<PresenceListener> subscribers = new ListenerSet();
    private final BinderService client;
    /**
     * Non-null only while a subscription opened by addListener is active; removeListener and
     * cleanup reset it to null.
     */
    private String subscriptionId = null;

    public PresenceInteractorImpl(BinderService client) {
        this.client = client;
    }

    /**
     * A null response gives an empty list. Otherwise each entry in "contacts" becomes one
     * PresenceData, and its message is read from "ooo_message" when presence_status is 400 and
     * from "presence_message" in every other case.
     */
    private List<PresenceData> toPresenceList(ResponseData rs) {
        List<PresenceData> result = new ArrayList<>();
        if (rs != null) {
            for (ResponseData x : rs.getList("contacts")) {
                int presenceMode = x.getInt("presence_status");
                String presenceMessage =
                        x.getString(presenceMode == 400 ? "ooo_message" : "presence_message");

                // A backup user is kept only when an id is present and the User2 built from it is
                // not disabled; otherwise null is passed.
                User2 backup = null;
                String backupUserId = x.getString("ooo_backup_user");
                if (!TextUtils.isEmpty(backupUserId)) {
                    backup = new User2(client.getUserId(), backupUserId);
                    if (backup.isDisabled()) {
                        backup = null;
                    }
                }
                result.add(new PresenceData(x.getString("user_id"), presenceMode,
                        x.getLong("ooo_start_time"),
                        x.getLong("ooo_end_time"),
                        presenceMessage,
                        x.getBoolean("is_customized"),
                        x.getLong("accessed_time"),
                        x.getBoolean("has_push_notification"),
                        x.getLong("updated_time"),
                        backup));
            }
        }
        return result;
    }

    private void onQueryResponse(Callback<List<PresenceData>> callback,
                                 Collection<String> userIds, ApiResponse rep, String er) {
        Log.v(TAG, "query return " + rep.toString());
        if (rep.isSuccess()) {
            List<PresenceData> result = toPresenceList(rep.getData());
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            // On failure the same user ids are queried again with only_query_local set, and that
            // path reports to the same callback.
            queryFromLocal2(userIds, callback);
        }
    }

    private void onQueryContactsResponse(Callback<List<PresenceData>> callback, ApiResponse rep, String er) {
        Log.d(TAG, "queryContacts return " + rep.getStatus());
        // On failure the callback is not called at all, and no fallback query is made.
        if (rep.isSuccess() && callback != null) {
            List<PresenceData> result = toPresenceList(rep.getData());
            final Iterator<PresenceData> it = result.iterator();
            while (it.hasNext()) {
                PresenceData data = it.next();
                // Only entries whose status is 100 are kept. For example, statuses 100, 400 and
                // 100 leave the two entries with 100.
                if (data.status != 100) {
                    it.remove();
                }
            }
            callback.onCompleted(result);
        }
    }

    private void queryFromLocal2(Collection<String> userIds,
                                 Callback<List<PresenceData>> callback) {
        // An empty id collection returns without calling the callback.
        if (userIds.isEmpty()) {
            return;
        }
        ApiRequest req = new ApiRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(client.getUserId());
        req.addParam("user_ids", userIds);
        req.addParam("only_query_local", Boolean.TRUE);
        Log.d(TAG, "queryFromLocal(), req={}", req);
        // The reply is read from the return value of startRequestAsync, since no callback object
        // is passed.
        ApiResponse rep = client.startRequestAsync(req, null);
        Log.d(TAG, "query return " + rep);
        if (rep != null && rep.isSuccess()) {
            List<PresenceData> result = toPresenceList(rep.getData());
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            // A null reply leaves the callback uncalled.
            if (callback != null && rep != null) {
                callback.onError(rep.getErrorCode(), rep.getErrorMessage());
            }
        }
    }

    private static void onUpdateOooResponse(Callback<Void> callback, ApiResponse rep,
                                            String error) {
        Log.d(TAG, "update OOO " + rep.toString());
        if (callback != null) {
            if (rep.isSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(rep.getErrorCode(), rep.getErrorMessage());
            }
        }
    }

    private static void onUpdateStatusResponse(Callback<Void> callback, ApiResponse rep,
                                               String er) {
        Log.d(TAG, "update status: " + rep.toString());
        if (callback != null) {
            if (rep.isSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(rep.getErrorCode(), rep.getErrorMessage());
            }
        }
    }

    @Override
    public void queryContacts(Callback<List<PresenceData>> callback) {
        ApiRequest req = new ApiRequest("QUERY_ALL_CONTACTS_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(client.getUserId());
        // Both filter flags are sent as true, and the reply is further reduced to status-100
        // entries in onQueryContactsResponse.
        req.addParam("filter_online", Boolean.TRUE);
        req.addParam("filter_client", Boolean.TRUE);
        Log.d(TAG, "queryContacts(), req={}", req);
        client.startRequestAsync(req, (response, error) -> onQueryContactsResponse(callback, response, error));
    }

    @Override
    public void cleanup() {
        // Every listener is dropped first, so a subscription that is still open gets no listeners
        // to notify before its id is released.
        subscribers.clear();
        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }
        client.setSessionToken(subscriptionId);
        this.subscriptionId = null;
    }

    @Override
    public void updateStatus(int presenceMode, String presenceText,
                             String autoReplyEntity,
                             String autoReplyText, Callback<Void> callback) {
        // The MessageData is built with -1, and only its getMessage result is sent; presenceMode
        // goes into the request directly.
        MessageData p = new MessageData(presenceText, -1, autoReplyEntity, autoReplyText);

        String token = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(token);
        req.setUserId(client.getUserId());
        req.addParam("presence_status", presenceMode);
        req.addParam("presence_message", p.getMessage());
        Log.d(TAG, "update status: req={}", req);
        client.startRequestAsync(req, (response, error) ->
                onUpdateStatusResponse(callback, response, error));
    }

    @Override
    public void queryPresence(Collection<String> userIds,
                              Callback<List<PresenceData>> callback) {
        // An empty collection returns at once, and the callback is never called.
        if (userIds.isEmpty()) {
            return;
        }

        ApiRequest req = new ApiRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(client.getUserId());
        req.addParam("user_ids", userIds);
        Log.d(TAG, "query(), req={}", req);
        // userIds is captured so that a failed reply can retry the same ids locally.
        client.startRequestAsync(req,
                (response, error) -> onQueryResponse(callback, userIds, response, error));
    }

    @Override
    public void removeListener(PresenceListener subscriber) {
        subscribers.remove(subscriber);
        // The subscription is released only when the last listener has been removed.
        if (!subscribers.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }
        client.setSessionToken(subscriptionId);
        this.subscriptionId = null;
    }

    @Override
    public void addListener(PresenceListener listener) {
        if (listener == null) {
            return;
        }
        // A null or already registered listener changes nothing, so a second add of the same
        // listener opens no new subscription.
        if (!subscribers.add(listener))
            return;

        // Only the first listener, moving the set from empty to one, creates the subscription id,
        // registers the push handler and sets the SUBSCRIBE_USER_PRESENCE request.
        if (subscribers.size() == 1) {
            subscriptionId = UUID.randomUUID().toString();
            client.fetchData(subscriptionId, new BinderService.RequestFailureCallback() {
                @Override
                public void onError(ApiResponse rep, String er) {
                    // This handler receives the pushed updates. Failed responses are only logged;
                    // successful ones are turned into PresenceData for the listeners.
                    if (!rep.isSuccess()) {
                        Log.d(TAG, "subscribe response " + rep.getStatus());
                        return;
                    }
                    ApiResponse.ResponseStatus action = rep.getStatus();
                    Log.d(TAG, "subscribe updated: " + action);
                    List<PresenceData> changed = toPresenceList(rep.getData());
                    for (PresenceListener subscriber : subscribers) {
                        // Each listener gets its own copy of the list, so one listener changing
                        // its list does not affect what the others see.
                        subscriber.onPresenceChanged(new ArrayList<>(changed));
                    }
                }

                @Override
                public void onRequestFailed(ApiResponse result, String errorText) {
                    Log.d(TAG, "onExecute={}", result);
                }
            });
            ApiRequest req = new ApiRequest("SUBSCRIBE_USER_PRESENCE");
            req.setRequestId(subscriptionId);
            req.setUserId(client.getUserId());
            req.setSubscribe(true);
            Log.d(TAG, "subscribe(), request={}", req);
            client.setLoginRequest(req);
        }
    }

    @Override
    public void updateOoo(long startTime, long endTime,
                          int status,
                          String autoReplyEntity, String userId,
                          Callback<Void> callback) {
        // The status argument goes only into MessageData, and the request itself carries the
        // times, the message and the backup user id.
        MessageData p = new MessageData(null, status, autoReplyEntity, null);

        String token = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(token);
        req.setUserId(client.getUserId());
        req.addParam("ooo_start_time", startTime);
        req.addParam("ooo_end_time", endTime);
        req.addParam("ooo_message", p.getMessage());
        req.addParam("ooo_backup_user_id", userId);
        Log.d(TAG, "update OOO: req={}", req);
        client.startRequestAsync(req, (response, error) ->
                onUpdateOooResponse(callback, response, error));
    }
}
