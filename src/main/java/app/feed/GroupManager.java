/*
 * Manages the current group (org) for one domain and the data hung on it: the group record, its
 * app config, its SSO option, office-hour settings, bots and member contact updates. The
 * constructor, or the connection listener once a connection exists, starts the first loads: app
 * config by web app id, a group refresh and the SSO option. Group fetches go through
 * retrieveGroupObject, which sends an HTTP POST via the RPC client and parses the reply in
 * fetchMockGroup. Requests for the primary domain are merged through mPendingResultCallbacks and
 * mRequesting. Results are kept in mCacheObjectCache per domain and in mCachedGroup for the
 * primary domain, which getCurrentGroup falls back to.
 */
package app.feed;

import android.os.SystemClock;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AppConfig;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.MockGroupObject;
import com.belrazo.binder.model.entity.ResourceRecord;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.AppConfigInteractorImpl;
import com.belrazo.binder.model.interactor.ProfileInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.SsoOptionInteractor;
import com.belrazo.isdk.network.RPCConnectivityManager;
import com.belrazo.util.Log;

import schedule.TimeSlotSetting;
import schedule.WeekdaySetting;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {

    private static final String TAG = "GroupManager";

    /**
     * Loads the app config in retrieveAppConfig; the result is held in mAppConfig.
     */
    private final ProfileInteractor mAppConfigInteractor;
    private final BinderService mClient;

    private final String mDomain;

    /**
     * Set from the constructor's groupId or from ensureGroup, and cleared by release; while set it
     * takes priority over the fetched group in getCurrentGroup.
     */
    private GroupObject mCurrentGroup;
    private AppConfig mAppConfig;

    /**
     * Last group fetched for the primary domain, with mCacheTime as its elapsedRealtime stamp;
     * read by getCurrentGroup and isCacheExpired from any thread, hence volatile.
     */
    private volatile MockGroupObject mCachedGroup;
    private volatile long mCacheTime = 0L;
    /**
     * True while a primary-domain fetch is in flight; set and cleared only under the
     * mPendingResultCallbacks lock.
     */
    private volatile boolean mRequesting = false;

    private final ArrayList<Callback<GroupObject>> mPendingResultCallbacks = new ArrayList<>();
    /**
     * Fetched groups keyed by normalized domain URL, filled on every successful fetch and read
     * only when retrieveGroupObject is called with cache true.
     */
    private final LinkedHashMap<String, GroupObject> mCacheObjectCache = new LinkedHashMap<>(8);
    private SsoOption mSsoOption;

    /**
     * Registered only when the constructor runs without a connection; on the first connected event
     * it unregisters itself, so the loads below run once, mirroring the constructor's connected
     * branch.
     */
    private final CoreManager.ConnectionListener mSessionListener = new CoreManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (connected) {
                CoreManager.getInstance().removeConnectionListener(this);

                if (mCurrentGroup != null) {
                    retrieveAppConfig(mCurrentGroup.getWebappId(), null);
                }

                refreshGroup(new Callback<GroupObject>() {
                    @Override
                    public void onSuccess(GroupObject group) {
                        // A preset mCurrentGroup already had its config requested above, so the
                        // fetched group's web app id is used only when none was preset.
                        if (mCurrentGroup == null) {
                            retrieveAppConfig(group.getWebappId(), null);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                    }
                });

                retrieveSsoOption(null);
            }
        }
    };

    /**
     * Package-private, so only code in this package builds it; with a connection it starts loading
     * at once, otherwise it defers to mSessionListener.
     */
    GroupManager(BinderService client, String domain, String groupId) {
        Log.d(TAG, "GroupManager(), domainUrl={}, groupId={}", domain, groupId);
        mClient = client;
        mDomain = domain;

        mAppConfigInteractor = new AppConfigInteractorImpl();

        // the GroupObject is an optional information.
        // will be null if not provided.
        if (TextUtils.isEmpty(groupId)) {
            mCurrentGroup = null;
        } else {
            mCurrentGroup = new GroupObject(client, groupId, true);
        }

        boolean connected = CoreManager.getInstance().isConnected();
        if (connected) {
            if (mCurrentGroup != null) {
                retrieveAppConfig(mCurrentGroup.getWebappId(), null);
            }
            refreshGroup(new Callback<GroupObject>() {
                @Override
                public void onSuccess(GroupObject group) {
                    if (mCurrentGroup == null) {
                        retrieveAppConfig(group.getWebappId(), null);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "retrieveMockGroup errorCode={},message={}", errorCode, message);
                }
            });

            retrieveSsoOption(null);
        } else {
            CoreManager.getInstance().addConnectionListener(mSessionListener);
        }
    }

    /**
     * Expects a reply body shaped like {"object":{"group":{...}}} and reports a missing level with
     * code -1. Any exception in the try, including parsing a null content string from
     * onHttpResponse, is reported as "body is not JSON".
     */
    private void fetchMockGroup(String domain, Callback<MockGroupObject> callback) {
        String apiUrl = domain + "/group";
        sendHttpRequest(apiUrl, new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject object = jsonObject.optJSONObject("object");
                    if (object == null) {
                        callback.onError3(-1, "object field not found");
                        return;
                    }
                    JSONObject json = object.optJSONObject("group");
                    if (json == null) {
                        callback.onError3(-1, "group field not found");
                        return;
                    }
                    MockGroupObject group = new MockGroupObject(mClient, domain, json);
                    callback.onSuccess(group);
                    Log.d(TAG, "retrieveGroup({}), data received.", domain);
                } catch (Exception e) {
                    callback.onError3(-1, "body is not JSON");
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    /**
     * Parses the current group's office-hour JSON string; an empty string, a missing "weekdays"
     * array or a JSONException all yield an empty list. getCurrentGroup never returns null, so no
     * null check is needed on the group.
     */
    public List<WeekdaySetting> getWeekdaySettings() {
        GroupObject group = getCurrentGroup();
        String hour = group.getOfficeHour();
        if (!TextUtils.isEmpty(hour)) {
            try {
                JSONObject json = new JSONObject(hour);
                List<WeekdaySetting> results = new ArrayList<>(7);
                JSONArray weekDays = json.optJSONArray("weekdays");
                Log.d(TAG, "getOfficeHours: weekDays={}", weekDays);
                if (weekDays != null) {
                    // One WeekdaySetting per array entry, in array order; optString and optBoolean
                    // give "" and false for absent keys.
                    for (int i = 0; i < weekDays.length(); i++) {
                        WeekdaySetting setting = new WeekdaySetting();

                        JSONObject object = weekDays.optJSONObject(i);
                        String dayOfWeek = object.optString("day_of_week");

                        setting.setDayOfWeek(dayOfWeek);
                        setting.setClosed(object.optBoolean("is_close"));
                        setting.setStartTime(object.optString("start_time"));
                        setting.setEndTime(object.optString("end_time"));

                        results.add(setting);
                    }
                    return results;
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Reads the "special_days" array of the same office-hour JSON as getWeekdaySettings, with the
     * same empty-list fallbacks.
     */
    public List<TimeSlotSetting> getTimeSlotSettings() {
        GroupObject group = getCurrentGroup();
        String hour = group.getOfficeHour();
        if (!TextUtils.isEmpty(hour)) {
            try {
                JSONObject json = new JSONObject(hour);
                List<TimeSlotSetting> results = new ArrayList<>(7);

                JSONArray specialDays = json.optJSONArray("special_days");
                Log.d(TAG, "getSpecialHours: specialDays={}", specialDays);
                if (specialDays != null) {
                    for (int i = 0; i < specialDays.length(); i++) {
                        JSONObject object = specialDays.optJSONObject(i);

                        String date = object.optString("date");

                        // Entries whose date is exactly the string "0" are skipped; a missing date
                        // becomes "" through optString and is kept.
                        if (!"0".equals(date)) {
                            TimeSlotSetting setting = new TimeSlotSetting();

                            setting.setDate(date);
                            setting.setClosed(object.optBoolean("is_close"));
                            setting.setStartTime(object.optString("start_time"));
                            setting.setEndTime(object.optString("end_time"));

                            results.add(setting);
                        }
                    }
                    return results;
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Until retrieveSsoOption succeeds, each call returns a new default SsoOption that is not
     * stored.
     */
    public SsoOption getSsoOption() {
        if (mSsoOption != null) {
            return mSsoOption;
        } else {
            return new SsoOption();
        }
    }

    /**
     * Sends READ_OFFICE_HOUR for the current group's id. The RequestCallback's single method
     * receives both outcomes, so it branches on response.isSuccess().
     */
    public void readOfficeHourStatus(final Callback<Integer> callback) {
        Log.d(TAG, "readOfficeHourStatus: ");
        final ApiRequest request = new ApiRequest("READ_OFFICE_HOUR");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setBinderId(getCurrentGroup().getGroupId());
        Log.d(TAG, "readOfficeHourStatus: req={}", request);
        mClient.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                Log.d(TAG, "readOfficeHourStatus(), response={}", response.toString());
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    // Defaults to 0 when there is no data or the value is not numeric; for example
                    // "2" gives 2, while "abc" or a null string makes Integer.valueOf throw
                    // NumberFormatException and leaves 0.
                    int status = 0;
                    if (data != null) {
                        try {
                            status = Integer.valueOf(data.getString("status"));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "", e);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(status);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * this is an optional information.
     */
    public void ensureGroup(String groupId) {
        // Only fills an empty slot: an existing current group is never replaced, and an empty id
        // is ignored.
        if (!TextUtils.isEmpty(groupId) && mCurrentGroup == null) {
            mCurrentGroup = new GroupObject(mClient, groupId, true);
        }
    }

    /**
     * Same as retrieveGroupByDomain with the constructor's domain; both bypass mCacheObjectCache
     * and always fetch.
     */
    public void retrieveGroup(Callback<GroupObject> callback) {
        retrieveGroupObject(mDomain, false, callback);
    }

    public void retrieveGroupByDomain(String domain, Callback<GroupObject> callback) {
        retrieveGroupObject(domain, false, callback);
    }

    /**
     * On success the config is stored in mAppConfig before the caller is notified; a null callback
     * only updates mAppConfig.
     */
    public void retrieveAppConfig(String webappId, final Callback<AppConfig> callback) {

        Log.d(TAG, "retrieveAppConfig(), webAppId={}", webappId);

        mAppConfigInteractor.fetchAppConfig2(webappId, new Callback<AppConfig>() {
            @Override
            public void onSuccess(AppConfig config) {
                Log.d(TAG, "retrieveAppConfig() onCompleted, config={}", config);
                mAppConfig = config;
                if (callback != null) {
                    callback.onSuccess(config);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "retrieveAppConfig() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    /**
     * Uses the domain cache only while the cached primary group is not expired. With no cached
     * group yet, isCacheExpired is false, so the cache is consulted first and a miss falls through
     * to a fetch.
     */
    public void refreshGroup(Callback<GroupObject> callback) {
        retrieveGroupObject(mDomain, !isCacheExpired(), callback);
    }

    public void forceRetrieveGroup(String domain, final Callback<GroupObject> callback) {
        retrieveGroupObject(domain, true, callback);
    }

    public void retrieveGroupObject(String domain, boolean cache, final Callback<GroupObject> callback) {
        if (!TextUtils.isEmpty(domain) && !domain.startsWith("http")) {
            domain = "https://" + domain;
        }
        if (TextUtils.isEmpty(domain)) {
            if (callback != null) {
                callback.onError3(3000, "Domain url is null");
            }
            return;
        }

        if (cache) {
            // A cache lookup with no one to deliver to does nothing at all: it neither fetches nor
            // consults the map.
            if (callback == null) {
                return;
            }
            GroupObject object = mCacheObjectCache.get(domain);
            if (object != null) {
                Log.d(TAG, "retrieveGroup, use cache instead");
                callback.onSuccess(object);
                return;
            }
        }

        // Checked before queuing, so with no network no callback is added to mPendingResultCallbacks and
        // mRequesting stays unchanged.
        if (RPCConnectivityManager.getInstance().getNetworkType() == BinderService.NetworkType.NONE) {
            Log.d(TAG, "retrieveGroup, network disconnected: aborted");
            if (callback != null) {
                callback.onError3(3000, "network disconnected");
            }
            return;
        }

        // requests for the primary domain are merged; waiting callbacks are notified together
        final boolean isPrimary = domain.equals(mDomain);
        if (isPrimary) {
            // The first primary caller sets mRequesting and goes on to fetch; later callers only
            // queue their callback and return. A null callback is not queued but can still start a
            // fetch, as getCurrentGroup does.
            synchronized (mPendingResultCallbacks) {
                if (callback != null) {
                    mPendingResultCallbacks.add(callback);
                }

                if (mRequesting) {
                    Log.d(TAG, "retrieveGroup, already requesting {}", mPendingResultCallbacks.size());
                    return;
                } else {
                    mRequesting = true;
                }
            }
        }

        Log.d(TAG, "retrieveGroup, domain={}", domain);
        final String url = domain;
        fetchMockGroup(domain, new Callback<MockGroupObject>() {
            @Override
            public void onSuccess(MockGroupObject group) {
                // Every successful fetch updates the per-domain cache, primary or not, so later
                // cache=true calls for that URL are served without a request.
                mCacheObjectCache.put(url, group);

                if (isPrimary) {
                    mCachedGroup = group;
                    // Stamping the time here restarts the one-day expiry window checked by
                    // isCacheExpired.
                    mCacheTime = SystemClock.elapsedRealtime();

                    // All queued primary callbacks, including the one that started the fetch, get
                    // the same group; a non-primary fetch notifies only its own callback.
                    for (Callback callback : takePendingCallbacks()) {
                        callback.onSuccess(group);
                    }
                } else if (callback != null) {
                    callback.onSuccess(group);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (isPrimary) {
                    // On failure the queue is drained the same way, so mRequesting is cleared and
                    // the next primary request fetches again.
                    for (Callback callback : takePendingCallbacks()) {
                        callback.onError3(errorCode, message);
                    }
                } else if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    /**
     * Memoizes the SSO option in mSsoOption; calls made before the first result arrives each start
     * their own fetch.
     */
    public void retrieveSsoOption(final Callback<SsoOption> callback) {
        if (mSsoOption != null) {
            if (callback != null) {
                callback.onSuccess(mSsoOption);
            }
            return;
        }

        SsoOptionInteractor interactor = new SsoOptionInteractor();
        interactor.fetchSsoOption(new Callback<SsoOption>() {
            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }

            @Override
            public void onSuccess(SsoOption ssoOption) {
                mSsoOption = ssoOption;
                if (callback != null) {
                    callback.onSuccess(ssoOption);
                }
            }
        });
    }

    /**
     * Email and phone are sent only when non-empty, while email_off and sms_off are always sent,
     * so the flags can change without new contact values.
     */
    public void updateMemberEmailPhone(final User2 user,
                                       String email, boolean emailOff,
                                       String phone, boolean smsOff,
                                       final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_MEMBER_EMAIL_PHONE");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setBinderId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        request.putParam("user_id", user.getUserId());
        if (!TextUtils.isEmpty(email)) {
            request.putParam("email", email);
        }
        request.putParam("email_off", emailOff);
        if (!TextUtils.isEmpty(phone)) {
            request.putParam("phone_number", phone);
        }
        request.putParam("sms_off", smsOff);
        Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", request);
        // The request is tagged with the profile interactor's binder description, not the current
        // group id.
        mClient.startRequestAsync(request, (response, message) -> onUpdateEmailPhoneResponse(callback, response, message));
    }

    /**
     * Reports success with a null value, since the callback type is Void.
     */
    private static void onUpdateEmailPhoneResponse(Callback callback, ApiResponse response, String message) {
        Log.d(TAG, "updateUserEmailOrPhoneNum: response={}", response);
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    // the cached group expires after one day
    private boolean isCacheExpired() {
        // Counts with elapsedRealtime, so wall-clock changes do not matter; a group cached at
        // 1,000 ms expires once the clock reaches 86,401,000 ms. A null cached group is never
        // treated as expired.
        return (mCachedGroup != null) && (SystemClock.elapsedRealtime() - mCacheTime >= 86400000L);
    }

    /**
     * Package-private teardown: unhooks the connection listener and releases the current group,
     * but leaves the fetched-group caches, app config and SSO option in place.
     */
    void release() {
        CoreManager.getInstance().removeConnectionListener(mSessionListener);
        if (mCurrentGroup != null) {
            mCurrentGroup.release();
            mCurrentGroup = null;
        }
    }

    /**
     * Success hands over the response's "content" string, or null when the response has no data;
     * fetchMockGroup then reports that as unparseable.
     */
    private static void onHttpResponse(Callback<String> callback, ApiResponse response, String message) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (response.isSuccess()) {
            String data = null;
            ResponseData respData = response.getData();
            if (respData != null) {
                data = respData.getString("content");
            }

            callback.onSuccess(data);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Takes the queued primary callbacks: the list is cleared and mRequesting is reset before they
     * are notified, so a new primary request made meanwhile starts a fetch of its own.
     */
    private List<Callback<GroupObject>> takePendingCallbacks() {
        synchronized (mPendingResultCallbacks) {
            List<Callback<GroupObject>> pending = new ArrayList<>(mPendingResultCallbacks);
            mPendingResultCallbacks.clear();
            mRequesting = false;
            return pending;
        }
    }

    /**
     * All group fetches post the same fixed GROUP_REQUEST_READ payload to the target URL through
     * the RPC client rather than a direct HTTP connection.
     */
    private void sendHttpRequest(String url, final Callback<String> callback) {
        ApiRequest request = new ApiRequest("SEND_HTTP_REQUEST");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setBinderId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        request.putParam("method", "POST");
        request.putParam("url", url);
        request.putParam("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");

        Log.d(TAG, "sendHttpRequest: req={}", request);

        mClient.startRequestAsync(request,
                (response, message) -> onHttpResponse(callback, response, message));
    }

    public AppConfig getAppConfig() {
        if (mAppConfig != null) {
            return mAppConfig;
        } else {
            // Default config returned until retrieveAppConfig succeeds. It is not stored.
            return new AppConfig("", "", "", true);
        }
    }

    /**
     * Resolution order is the preset group, then the cached primary group, then a new placeholder
     * with an empty id, so the result is never null. An expired cached group is still returned
     * while a background refetch with a null callback replaces mCachedGroup on success.
     */
    public GroupObject getCurrentGroup() {
        if (mCurrentGroup != null) {
            return mCurrentGroup;
        }

        if (mCachedGroup != null) {
            if (isCacheExpired()) {
                retrieveGroupObject(mDomain, false, null);
            }
            return mCachedGroup;
        }

        // The placeholder is not stored, so each call without any group builds a fresh one.
        return new GroupObject(mClient, "");
    }

    // 根据域名获取企业信息（企业ID）
    public void getGroupObject(Callback<GroupObject> callback) {
        getGroupObjectByDomain(mDomain, callback);
    }

    /**
     * Sends READ_ORG_BY_DOMAIN, omitting the domain parameter when it is empty. Unlike
     * retrieveGroupObject, it neither normalizes the domain nor touches any cache.
     */
    public void getGroupObjectByDomain(String domain, final Callback<GroupObject> callback) {

        Log.d(TAG, "getGroupObject(), domain={}", domain);

        final ApiRequest request = new ApiRequest("READ_ORG_BY_DOMAIN");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        if (!TextUtils.isEmpty(domain)) {
            request.putParam("domain", domain);
        }
        mClient.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                Log.d(TAG, "getGroupObject(), response={}", response.toString());
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        String id = data.getString("org_id");
                        GroupObject group = new GroupObject(mClient, id);
                        if (callback != null) {
                            callback.onSuccess(group);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(new GroupObject(mClient, ""));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns the results list at once, still empty; onBotsResponse fills it when the reply
     * arrives, so callers holding it see records appear later. The callback gets a separate list
     * holding the same records.
     */
    public List<ResourceRecord> fetchBots(final Callback<List<ResourceRecord>> callback) {
        final List<ResourceRecord> results = new ArrayList<>();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        // The group id is read once, at request time, and stamped on every record, even if the
        // current group changes before the reply.
        String id = getCurrentGroup().getGroupId();
        request.setBinderId(id);
        request.putParam("property", "group_bot_users");
        Log.d(TAG, "fetchBots: req={}", request);
        mClient.startRequestAsync(request, (response, message) -> onBotsResponse(id, results, callback, response, message));
        return results;
    }

    private static void onBotsResponse(String id, List<ResourceRecord> results, Callback callback, ApiResponse response, String message) {
        Log.d(TAG, "fetchBots: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<ResourceRecord> list = new ArrayList<>();
            ResponseData respData = response.getData();
            List<ResponseData> datas = respData != null ? respData.getList("group_bot_users") : null;
            if (datas != null) {
                for (ResponseData data : datas) {
                    String userId = data.getString("id");
                    ResourceRecord record = new ResourceRecord(id, userId);
                    list.add(record);
                    results.add(record);

                }
            }
            if (callback != null) {
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * getGroup, getCurrentOrg, getOrg and the two accessors below all return getCurrentGroup under
     * the names their callers use.
     */
    public GroupObject getGroup() {
        return getCurrentGroup();
    }

    public GroupObject getCurrentOrg() {
        return getCurrentGroup();
    }

    public GroupObject getOrg() {
        return getCurrentGroup();
    }

    /**
     * Reads the flag from whichever group getCurrentGroup resolves, including the empty-id
     * placeholder.
     */
    public boolean isCallEnabled() {
        return getCurrentGroup().isCallEnabled();
    }

    /*
     * The current org under the names its callers use: its sync state, its settings and its
     * config all live on the GroupObject.
     */
    public GroupObject getSyncManager() {
        return getCurrentGroup();
    }

    public GroupObject getOrgConfig() {
        return getCurrentGroup();
    }

    public app.settings.AppSettings getSettings() {
        return app.settings.AppSettings.getInstance();
    }

    public com.belrazo.binder.model.entity.Member getCurrentUser() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser();
    }

}
