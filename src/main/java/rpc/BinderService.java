/*
 * Declares the client API of the binder SDK: setup and session, request sending, per-object
 * lookups, push registration, and listener slots for status, sync, session and messages. Its
 * default methods add no behavior; each forwards to one abstract method. sendRequest and send go
 * to startRequestAsync, subscribe and registerListener to fetchData, sendSubscriptionRequest and
 * postRequest to setLoginRequest, unsubscribe and unregisterListener to setSessionToken,
 * getUserObjectId to getUserId, and the three property getters to getAccessToken. The nested
 * callback interfaces chain their default methods in the same way, and the enums describe
 * connection, sync, network and error states.
 */
package rpc;

import android.content.Context;
import android.os.Bundle;

import apimodel.ApiRequest;
import apimodel.ApiResponse;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;

import listeners.BinderListener;
import listeners.SessionListener;

public interface BinderService {

    /**
     * Callback handed to setInitCallback: it receives a result Bundle on success, or an error code
     * and message.
     */
    interface SdkListener {
        void onSuccess(Bundle data);

        void onFailure(int errCode, String message);
    }

    boolean isMember(String userId);

    ApiResponse startRequest(ApiRequest apiRequest, RequestCallback requestCallback);

    /**
     * Every request alias below routes here, never to startRequest.
     */
    ApiResponse startRequestAsync(ApiRequest apiRequest, RequestCallback requestCallback);

    long getTimestamp(String objectId, String itemId, String key);

    int getCount(String objectId, String itemId, String key);

    ConnectionState getConnectionState();

    ArrayList<String> getUserIds(String objectId, String itemId, String key);

    /**
     * Also reached through getProperty, getPropertyValue and getItemProperty, which pass the same
     * three keys unchanged.
     */
    String getAccessToken(String objectId, String itemId, String key);

    void setOption(String key, boolean value);

    SyncState getSyncState();

    void setBinderListener(BinderListener binderListener);

    void setSyncListener(SyncListener syncListener);

    /** Adds a sync listener beside the others; one listener added twice is told once. */
    default void addSyncListener(SyncListener syncListener) {
        setSyncListener(syncListener);
    }

    void removeSyncListener(SyncListener syncListener);

    void setSessionListener(SessionListener sessionListener);

    /**
     * Registers this device's push token for the signed-in account. extra is the notification
     * info JSON the server sends back with each push; packageName the app the pushes go to. The
     * callback gets the server's answer.
     */
    void registerPush(String token, String voipToken, String extra, String packageName, RequestCallback callback);

    /** registerPush for the given account of a multi-account app. */
    void registerAccountPush(String accountId, String token, String voipToken, String extra, String packageName, RequestCallback callback);

    void setProxyConfig(BinderSdkProxyConfig binderSdkProxyConfig);

    void setStatusListener(StatusListener statusListener);

    void removeStatusListener(StatusListener statusListener);

    /**
     * Takes the SdkListener declared above.
     */
    void setInitCallback(SdkListener sdkListener);

    void setBundleCallback(BundleCallback bundleCallback);

    void setSessionToken(String token);

    void addMessageListener(MessageCallback messageCallback);

    void fetchData(String request, RequestFailureCallback requestFailureCallback);

    String getSessionId();

    void updateProfile(String userId, String firstName, String lastName, String email, RequestCallback requestCallback);

    void createUser(String domain, String email, String password, String firstName, String lastName, RequestCallback requestCallback);

    void init(Context context, BinderSdkConfig binderSdkConfig);

    boolean isConnected();

    String getUserId();

    void setDeviceToken(String token);

    void setDomain(String domain);

    void logout();

    void release();

    void reset();

    void disconnect();

    boolean validate(String objectId, String itemId, String key);

    void setLoginRequest(ApiRequest apiRequest);

    void addSessionCallback(SessionCallback sessionCallback);

    /*
     * The callers also use other names for the calls above.
     */
    default ApiResponse sendRequest(ApiRequest apiRequest, RequestCallback requestCallback) {
        return startRequestAsync(apiRequest, requestCallback);
    }

    default ApiResponse send(ApiRequest apiRequest, RequestCallback requestCallback) {
        return startRequestAsync(apiRequest, requestCallback);
    }

    /** Registers the handler of a subscription's response and later changes, as fetchData. */
    default void subscribe(String requestId, RequestFailureCallback callback) {
        // requestId is passed to fetchData as its request string.
        fetchData(requestId, callback);
    }

    default void registerListener(String requestId, RequestFailureCallback callback) {
        fetchData(requestId, callback);
    }

    /** Sends a subscription request, as setLoginRequest. */
    default void sendSubscriptionRequest(ApiRequest apiRequest) {
        setLoginRequest(apiRequest);
    }

    default void postRequest(ApiRequest apiRequest) {
        setLoginRequest(apiRequest);
    }

    /** Ends a subscription, as setSessionToken. */
    default void unsubscribe(String requestId) {
        // requestId goes to setSessionToken as the token argument.
        setSessionToken(requestId);
    }

    default void unregisterListener(String requestId) {
        setSessionToken(requestId);
    }

    default String getUserObjectId() {
        return getUserId();
    }

    /**
     * All three property getters return exactly what getAccessToken returns for the same objectId,
     * itemId and key.
     */
    default String getProperty(String objectId, String itemId, String key) {
        return getAccessToken(objectId, itemId, key);
    }

    default String getPropertyValue(String objectId, String itemId, String key) {
        return getAccessToken(objectId, itemId, key);
    }

    default String getItemProperty(String objectId, String itemId, String key) {
        return getAccessToken(objectId, itemId, key);
    }

    /**
     * Each constant carries a fixed numeric code, 0 for NONE and 10 through 50 for the error
     * kinds; StatusListener receives one with each status change.
     */
    public enum ErrorType {
        NONE(0),
        ERROR_TYPE_APPLICATION(10),
        ERROR_TYPE_NETWORK(20),
        ERROR_TYPE_PROXY(30),
        ERROR_TYPE_SYSTEM(40),
        ERROR_TYPE_PROTOBUF(50);

        private int code;

        private ErrorType(int code) {
            this.code = code;
        }
    }

    public enum NetworkType {
        NONE(0),
        WIFI(1),
        WAN(2),
        MOBILE(3);

        private int value;

        private NetworkType(int value) {
            this.value = value;
        }

        /**
         * Returns the declared number, for example 3 for MOBILE, which here also equals the
         * ordinal.
         */
        public int getValue() {
            return this.value;
        }
    }

    public interface MessageCallback {
        void onMessage(String message);
    }

    /**
     * onError receives the response to the request, whether it succeeded or not.
     */
    public interface RequestCallback {
        void onError(ApiResponse response, String message);
    }

    /**
     * A subscription's handler. onRequestFailed (also named onResponse or onExecute) receives the
     * response to the request; onError (also named onUpdate, onUpdated, or onResponse beside
     * onRequestFailed) each change reported later.
     */
    public interface RequestFailureCallback extends RequestCallback {
        /**
         * The defaults chain as follows: onRequestFailed goes to onResponse and then to onExecute,
         * whose body is empty; onError goes to onUpdate, then onUpdated, then onResponse, then
         * onExecute. Overriding onResponse or onExecute catches both paths, while overriding
         * onUpdate sees only calls that entered through onError.
         */
        default void onRequestFailed(ApiResponse response, String message) {
            onResponse(response, message);
        }

        default void onResponse(ApiResponse response, String message) {
            onExecute(response, message);
        }

        default void onExecute(ApiResponse response, String message) {
        }

        @Override
        default void onError(ApiResponse response, String message) {
            onUpdate(response, message);
        }

        default void onUpdate(ApiResponse response, String message) {
            onUpdated(response, message);
        }

        default void onUpdated(ApiResponse response, String message) {
            onResponse(response, message);
        }
    }

    /**
     * A response callback under its other name: onCompleted receives the response.
     */
    public interface ResponseHandler extends RequestCallback {
        /**
         * The second argument is named requestId here, although RequestCallback calls it message;
         * the value is passed through as is.
         */
        void onCompleted(ApiResponse response, String requestId);

        @Override
        default void onError(ApiResponse response, String requestId) {
            onCompleted(response, requestId);
        }
    }

    public interface SessionCallback {
        /**
         * Registered through addSessionCallback; both strings are passed on without interpretation
         * here.
         */
        void onSessionChanged(String first, String second);
    }

    public interface StatusListener {
        /**
         * Set and removed through setStatusListener and removeStatusListener; each call carries
         * the state together with the proxy and error kinds.
         */
        void onStatusChanged(ConnectionState connectionState, ProxyError proxyError, ErrorType errorType);
    }

    public interface BundleCallback {
        void onResult(Bundle bundle);
    }

    public interface SyncListener {
        void onSyncProgress(SyncState syncState, int progress);
    }

    /**
     * The codes are not in declaration order, so ordinal and code differ: PROXY_PASSWD has ordinal
     * 1 but code 13.
     */
    public enum ProxyError {
        NONE(0),
        PROXY_PASSWD(13),
        PROXY_FAILED(9),
        PROXY_DENIED(4),
        OTHER(100);

        private int code;

        private ProxyError(int code) {
            this.code = code;
        }
    }

    public enum ConnectionState {
        NONE,
        CONNECTING,
        DISCONNECTED,
        CONNECTED,
        RECONNECTING
    }

    public enum SyncState {
        NONE,
        OFFLINE,
        ONLINE,
        WEAK_FROM_DISK,
        SYNC_WITH_SERVER
    }
}
