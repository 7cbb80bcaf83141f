/*
 * Fills a token placeholder in a quick link URL. It first obtains an access token from
 * MyProfileInteractorImpl, then asks the link's own host for a token through an SDK HTTP GET
 * request, and substitutes the answer into the URL. Success reaches onCompleted with the finished
 * URL; every failure reaches onError, and a null callback silences both.
 */
package app.quicklink;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for the SRL quicklink.
 */
public class SrlQuickLinkHandler implements QuickLinkHandler {

    /**
     * Reads the token from the JSON string in the response's content field and, when it is
     * non-empty, hands the link URL with every $srltoken replaced to onCompleted. A failed
     * response, missing data, unparsable content or an empty token all end in onError(401).
     */
    private static void parseSrlToken(WebApp quickLink, ResultCallback<String> callback, ApiResponse response) {
        final String TAG = "SRLServiceProvider";
        boolean foundError = false;
        Log.d(TAG, "fetchSRLToken: resp received");
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                String value = data.getString("content");
                JSONObject obj = null;
                try {
                    obj = new JSONObject(value);
                    String srlToken = obj.optString("token");
                    if (!TextUtils.isEmpty(srlToken)) {
                        // Set once a token is found, even with a null callback, so no error
                        // follows the success.
                        foundError = true;
                        if (callback != null) {
                            // For a URL ending in t=$srltoken and token abc, the result ends in
                            // t=abc.
                            String url = quickLink.getUrl().replace("$srltoken", srlToken);
                            callback.onCompleted(url);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "fetchSRLToken: success={}", foundError);
        if (callback != null && !foundError) {
            callback.onError(401, "invalid access token");
        }
    }

    private static void onSrlTokenResponse(WebApp quickLink, ResultCallback<String> callback, ApiResponse response, String edata) {
        parseSrlToken(quickLink, callback, response);
    }

    /**
     * Sends the token request through the SDK; the link URL supplies only the host. A null
     * quickLink, or an empty or malformed URL, yields onError(400).
     */
    private void requestSrlToken(WebApp quickLink, String accessToken, ResultCallback<String> callback) {
        try {
            if (quickLink == null || TextUtils.isEmpty(quickLink.getUrl())) {
                if (callback != null) {
                    callback.onError(400, "invalid request");
                }
                return;
            }

            URL url = new URL(quickLink.getUrl());

            ApiRequest req = new ApiRequest("SEND_HTTP_REQUEST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
            req.addParam("method", "GET");
            // For a link on host h and access token t, the request is a GET to the srltoken path
            // on h with t as its query value.
            String replacedUrl = "https://{{host}}/srltoken?moxtratoken={{token}}"
                    .replace("{{host}}", url.getHost())
                    .replace("{{token}}", accessToken);
            req.addParam("url", replacedUrl);

            Log.d("SRLServiceProvider", "fetchSRLToken: req={}", req);
            // The response arrives asynchronously and is parsed by parseSrlToken through
            // onSrlTokenResponse.
            SdkManager.getSdk().sendRequest(req, (resp, edata) -> SrlQuickLinkHandler.onSrlTokenResponse(quickLink, callback, resp, edata));

        } catch (MalformedURLException e) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            e.printStackTrace();
        }
    }

    @Override
    public void generateLink(WebApp resource, ResultCallback<String> callback) {
        // An empty access token fails with 401 before any request is sent; errors from token
        // generation pass through with their own code.
        MyProfileInteractorImpl.generateAccessToken(new Callback<String>() {
            @Override
            public void onSuccess(String token) {
                if (!TextUtils.isEmpty(token)) {
                    requestSrlToken(resource, token, callback);
                } else {
                    if (callback != null) {
                        callback.onError(401, "invalid access token");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

}
