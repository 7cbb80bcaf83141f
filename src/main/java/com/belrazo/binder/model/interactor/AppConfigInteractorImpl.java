/*
 * Fetches an app's configuration from the binder service by web app id, answers whether that app
 * is universal, and returns the current web app id. fetchAppConfig2 sends an asynchronous
 * READ_APP_CONFIG request and turns a successful response into an AppConfig for the callback.
 * isM0App2 runs fetchAppConfig2 and passes on only the universal flag. getWebAppId2 asks the
 * service once per instance and keeps the answer in configCache for later calls.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.AppConfig;
import com.belrazo.util.Log;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Provides the app info related methods, like fetch app config, get web app id etc...
 */
public class AppConfigInteractorImpl implements ProfileInteractor {
    /**
     * Taken from SdkManager when the instance is built and not refreshed later; fetchAppConfig2
     * and getWebAppId2 each check it for null.
     */
    private BinderService sdk;
    /**
     * Only getWebAppId2 fills this map, under the single key "webapp_id", and nothing in this
     * class clears it.
     */
    private Map<String, Object> configCache = new HashMap<>();

    public AppConfigInteractorImpl() {
        sdk = SdkManager.getSdk();
    }

    /**
     * Returns the binder description from the profile settings instance, or null when getInstance
     * yields none; the result is passed as the first argument of getAccessToken.
     */
    private String currentSdkBinderId() {
        BinderSettingsInteractor settingsInteractor = MyProfileInteractorImpl.getInstance();
        if (settingsInteractor != null) {
            return settingsInteractor.getBinderDescription();
        }
        return null;
    }

    /**
     * Each call sends a new request with a random request id, so nothing here joins or reuses an
     * earlier fetch for the same app id.
     */
    @Override
    public void fetchAppConfig2(String appId, final Callback<AppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", appId);
        // A missing service fails at once with an exception instead of reaching the callback, so
        // callers see no onError3 in this case.
        if (this.sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest req = new ApiRequest("READ_APP_CONFIG");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("webapp_id", appId);
        this.sdk.startRequestAsync(req, new BinderService.RequestCallback() {
            // Every response, failed or successful, arrives through this onError method, so the
            // isSuccess check decides which callback runs.
            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", response.toString());
                if (response.isSuccess()) {
                    ResponseData responseData = response.getData();
                    String appClientId = responseData.getString("webapp_client_id");
                    String webAppId = responseData.getString("webapp_id");
                    String appName = responseData.getString("webapp_name");
                    // The is_universal flag becomes the AppConfig's fourth field, which isM0App2
                    // reads back through isUniversal.
                    boolean m0App = responseData.getBoolean("is_universal");
                    AppConfig appConfig = new AppConfig(appClientId, webAppId, appName, m0App);
                    if (callback != null) {
                        callback.onSuccess(appConfig);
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
     * Because the cache test uses containsKey, a null answer stored earlier is also returned
     * without asking the service again.
     */
    @Override
    public String getWebAppId2() {
        String webAppId = null;
        if (configCache.containsKey("webapp_id")) {
            webAppId = (String) configCache.get("webapp_id");
        } else {
            // With no service nothing is stored, so the method returns null and the next call
            // tries the service again.
            if (this.sdk != null) {
                webAppId = sdk.getAccessToken(currentSdkBinderId(), "", "webapp_id");
                configCache.put("webapp_id", webAppId);
            }
        }
        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", webAppId);
        return webAppId;
    }

    @Override
    public void isM0App2(String appId, final Callback<Boolean> callback) {
        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", appId);
        fetchAppConfig2(appId, new Callback<AppConfig>() {
            // Errors pass on with the same code and message, so the caller cannot tell a failed
            // config fetch from a failed universal check.
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError3(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess(AppConfig response) {
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}", response.toString());
                if (callback != null) {
                    callback.onSuccess(response.isUniversal());
                }
            }
        });
    }
}
