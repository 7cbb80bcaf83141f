/*
 * Caches user capability values from the binder service in two maps, capCache for the current user
 * and sessionCapCache for a meeting session's owner. Each fetch stores the "user_cap" fields as
 * Long values, with booleans as 1 or 0, plus one string list, and the getters read a key from one
 * of the maps. A type other than 1 makes the getters use the session map when it holds anything.
 * fetchSessionOwnerCap2 with useLocal points the session map at the user's own map, and a later
 * non-local fetch splits them again. One shared instance is built lazily through InstanceHolder.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserCapInteractorImpl implements UserCapInteractor {
    private final static String TAG = "UserCapInteractorImpl";
    /**
     * Filled only by fetchUserCap2 answers, and never replaced.
     */
    private final Map<String, Object> capCache = new HashMap<>();
    /**
     * Not final, because useLocal makes it the very same map as capCache.
     */
    private Map<String, Object> sessionCapCache = new HashMap<>();
    private BinderService sdk;

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is built
     * then and only once under the JVM's class initialization rules.
     */
    private static class InstanceHolder {
        public static final UserCapInteractor instance = new UserCapInteractorImpl();
    }

    public static UserCapInteractor getInstance() {
        return InstanceHolder.instance;
    }

    private UserCapInteractorImpl() {
        sdk = SdkManager.getSdk();
    }

    /**
     * Answers go into capCache; the request is addressed with the user's own id as the binder id.
     */
    @Override
    public void fetchUserCap2(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.sdk.getUserId());
        Log.i(TAG, "fetchUserCap(), req={}", req);
        this.sdk.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleUserCapResponse(response, capCache, callback);
            }
        });
    }

    /**
     * An empty session key only logs and returns, so the callback is never called in that case.
     */
    @Override
    public void fetchSessionOwnerCap2(String sessionKey, String password, boolean useLocal, final Callback<Void> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }
        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", useLocal);
        if (useLocal) {
            // After this both fields share one map, until a later non-local fetch gives the
            // session caps a map of their own.
            sessionCapCache = capCache;
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            // While the maps are shared, a fresh one is made so the owner's caps do not overwrite
            // the user's own.
            if (sessionCapCache == capCache) {
                sessionCapCache = new HashMap<>();
            }
            // Captured now so the answer fills the map in use when the request was sent, even if
            // the field is swapped before it arrives.
            final Map<String, Object> sessionCache = sessionCapCache;
            ApiRequest req = new ApiRequest("GET_MEET_OWNER_USER_CAP");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(this.sdk.getUserId());
            req.addParam("session_key", sessionKey);
            if (!TextUtils.isEmpty(password)) {
                req.addParam("password", password);
            }
            // the request may carry the password, so it is not logged
            Log.i(TAG, "fetchSessionOwnerCap(), hasPassword={}", !TextUtils.isEmpty(password));
            this.sdk.startRequestAsync(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    handleUserCapResponse(response, sessionCache, callback);
                }
            });
        }
    }

    /**
     * Same as fetchSessionOwnerCap2 with no password and a network fetch.
     */
    @Override
    public void fetchSessionOwnerCapByKey(String sessionKey, final Callback<Void> callback) {
        fetchSessionOwnerCap2(sessionKey, null, false, callback);
    }

    /**
     * Example: with type 2, board_users_max 50 in the session map and 100 in capCache, this
     * returns 50; with type 1 it returns 100. Absent keys and values that are not Long give
     * defaultValue, and stored booleans read as 1 or 0.
     */
    @Override
    public long getLongCap(int type, String key, long defaultValue) {
        Map<String, Object> cache = capCache;
        if (type != 1 && !sessionCapCache.isEmpty()) {
            // force using the session cap if it presents and is not a local cap
            cache = sessionCapCache;
        }
        Object value = cache.get(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        return defaultValue;
    }

    /**
     * Returns the cached list object itself, so changes made by a caller show up in the cache.
     * Absent, empty, or non-String lists give a new empty list instead.
     */
    @Override
    public List<String> getStringListCap(int type, String key) {
        Map<String, Object> cache = capCache;
        if (type != 1 && !sessionCapCache.isEmpty()) {
            // force using the session cap if it presents and is not a local cap
            cache = sessionCapCache;
        }
        Object value = cache.get(key);
        if (value instanceof List) {
            List list = (List) value;
            if (!list.isEmpty() && list.get(0) instanceof String) {
                return (List) value;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * Writes into the map it is given without clearing it first, overwriting each key on every
     * answer. A success with no "user_cap" data still calls onSuccess and leaves the map
     * unchanged.
     */
    protected void handleUserCapResponse(ApiResponse response, final Map<String, Object> cache, final Callback<Void> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData responseData = response.getData();
            if (responseData != null) {
                ResponseData userCapData = responseData.getObject("user_cap");
                if (userCapData != null) {
                    cache.put("board_history_max", userCapData.getLong("board_history_max"));
                    // Flags are stored as 1L or 0L so getLongCap, which accepts only Long, can
                    // read them.
                    cache.put("allow_meet_voip", userCapData.getBoolean("allow_meet_voip") ? 1L : 0L);
                    cache.put("allow_meet_telephony", userCapData.getBoolean("allow_meet_telephony") ? 1L : 0L);
                    cache.put("team_members_max", userCapData.getLong("team_members_max"));
                    cache.put("user_boards_max", userCapData.getLong("user_boards_max"));
                    cache.put("board_users_max", userCapData.getLong("board_users_max"));
                    cache.put("board_pages_max", userCapData.getLong("board_pages_max"));

                    cache.put("session_users_max", userCapData.getLong("session_users_max"));
                    cache.put("user_cloud_max", userCapData.getLong("user_cloud_max"));
                    cache.put("monthly_upload_max", userCapData.getLong("monthly_upload_max"));
                    cache.put("monthly_upload_current", userCapData.getLong("monthly_upload_current"));
                    cache.put("monthly_upload_time_left", userCapData.getLong("monthly_upload_time_left"));
                    cache.put("client_max_body_size", userCapData.getLong("client_max_body_size"));
                    cache.put("meet_duration_max", userCapData.getLong("meet_duration_max"));
                    cache.put("allow_meet_recording", userCapData.getBoolean("allow_meet_recording") ? 1L : 0L);
                    cache.put("user_agent_max", userCapData.getLong("user_agent_max"));
                    cache.put("require_domain_suffix", userCapData.getBoolean("require_domain_suffix") ? 1L : 0L);
                    cache.put("group_boards_max", userCapData.getLong("group_boards_max"));
                    // The one value that is not a Long; it is read through getStringListCap.
                    cache.put("client_allowed_file_types", userCapData.getStringList("client_allowed_file_types"));
                    cache.put("allow_board_archive", userCapData.getBoolean("allow_board_archive") ? 1L : 0L);
                }
            }
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
