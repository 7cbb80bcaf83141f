/*
 * Sends notification requests for the current user through BinderService and exposes a
 * UserNotificationCache to listeners. Each request carries a fresh random UUID as its request id
 * plus the session's user id. Results arrive asynchronously at static handlers that log the
 * response. For the removal requests, success becomes onSuccess(null) and failure becomes onError
 * with the response's code and message. cleanup disposes the cache, which holds the listeners
 * added here.
 */
package app.feed;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserNotification;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;

import java.util.Collections;
import java.util.UUID;

public final class UserNotificationManager {
    private static final String TAG = "UserNotificationManager";
    private final BinderService session;
    private final Member store;
    private final UserNotificationCache notificationRepo;

    UserNotificationManager(BinderService session, Member store) {
        this.session = session;
        this.store = store;
        this.notificationRepo = new UserNotificationCache(session);
    }


    /**
     * Does nothing but log when the callback is null; otherwise it reports exactly one of success
     * or error.
     */
    private static void onDismissed(Callback callback, ApiResponse response, String reqId) {
        Log.d(TAG, "dismiss: response={}", response);
        if (callback != null) {
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * The result is only logged, so callers of updateAccessTime get no completion signal.
     */
    private static void onAccessTimeUpdated(ApiResponse response, String reqId) {
        Log.d(TAG, "updateAccessedTime: response={}", response);
    }

    private static void onDismissAllDone(Callback callback, ApiResponse response, String reqId) {
        Log.d(TAG, "dismissAll: response={}", response);
        if (callback != null) {
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Disposes the cache that addListener and removeListener work on.
     */
    void cleanup() {
        this.notificationRepo.dispose();
    }

    public void removeNotification(UserNotification notification, Callback<Void> callback) {
        ApiRequest request = new ApiRequest("USER_REMOVE_NOTIFICATIONS");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setUserId(this.session.getUserId());
        // The single id is wrapped in a one-element set, so exactly one notification is named in
        // the request.
        request.addParameter("notifications", Collections.singleton(notification.getId()));
        this.session.startRequestAsync(request, (response, reqId1) -> {
            onDismissed(callback, response, reqId1);
        });
    }

    public void removeNotificationsBefore(long time, Callback<Void> callback) {
        ApiRequest request = new ApiRequest("USER_REMOVE_NOTIFICATIONS");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setUserId(this.session.getUserId());
        // Sends the same request type as removeNotification, but with a time bound in place of
        // ids; onDismissAllDone reports its result.
        request.addParameter("before_time", time);
        this.session.startRequestAsync(request, (response, reqId1) -> {
            onDismissAllDone(callback, response, reqId1);
        });
    }

    public void addListener(RepositoryListener<UserNotification> listener) {
        this.notificationRepo.addListener(listener);
    }

    public void removeListener(RepositoryListener<UserNotification> listener) {
        this.notificationRepo.removeListener(listener);
    }

    public void updateAccessTime() {
        ApiRequest request = new ApiRequest("UPDATE_ME");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setUserId(this.session.getUserId());
        // Sends the device's current time in milliseconds since the epoch as the accessed time.
        request.addParameter("notification_accessed_time", System.currentTimeMillis());
        Log.d(TAG, "updateActionAccessTime: req={}", request);
        this.session.startRequestAsync(request, (response, reqId1) -> {
            onAccessTimeUpdated(response, reqId1);
        });
    }
}
