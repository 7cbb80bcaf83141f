/*
 * Sends a bot postback for a chat feed item to a server callback endpoint, on an AsyncTask. The
 * constructor stores the feed, text, payload, client id, base URL and view. doInBackground passes
 * them to postBackToBot, which builds a nested JSON body with Gson and queues an OkHttp POST,
 * through an HTTP proxy when ProxyAuthManager has one. postBackToBot returns before the request
 * finishes, so the HTTP outcome is only logged. onPostExecute sees just the early status code,
 * which decides whether the view shows an unavailable toast.
 */
package com.belrazo.mepsdk.chat3;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.ui.BaseView;
import app.resources.StringRes;

import com.google.gson.annotations.SerializedName;

import proxy.ProxyAuthManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.Call;
import com.belrazo.binder.model.interactor.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class BinderService extends AsyncTask {
    BinderFeed binder;
    String text;
    String payload;
    BaseView callback;
    private static final String TAG = BinderService.class.getSimpleName();
    String clientId;
    String baseUrl;
    /**
     * Keep the argument order in mind: feed, text, payload, client id, base URL, view; client id
     * comes before URL even though the fields are assigned in a different order.
     */
    public BinderService(BinderFeed b, String t, String p, String c, String u, BaseView cb) {
        binder = b;
        text = t;
        payload = p;
        callback = cb;
        clientId = c;
        baseUrl = u;
    }

    /**
     * The nested classes mirror the JSON wire format through their SerializedName keys, so
     * renaming a Java field is safe but changing a key changes the payload.
     */
    static class PostbackUser {
        @SerializedName("id")
        String id; // user unique id

        @SerializedName("name")
        String name; // user name

    }

    static class PostbackText {
        @SerializedName("text")
        String text;

        @SerializedName("payload")
        String payload;
    }

    static class PostbackTarget {
        @SerializedName("id")
        String id; // object unique id

        @SerializedName("object_type")
        String objectType; // object type
    }

    static class PostbackEvent {
        @SerializedName("timestamp")
        String timestamp;

        @SerializedName("user")
        PostbackUser user;

        @SerializedName("postback")
        PostbackText postback;

        @SerializedName("target")
        PostbackTarget target;
    }

    /**
     * Root JSON object; event nests user, postback text and target.
     */
    static class PostbackBody {
        @SerializedName("message_id")
        String messageId;

        @SerializedName("message_type")
        String messageType;
        @SerializedName("binder_id")
        String binderId;

        @SerializedName("access_token")
        String accessToken;

        @SerializedName("client_id")
        String clientId;

        @SerializedName("event")
        PostbackEvent event;

        @SerializedName("org_id")
        String orgId;
    }

    /**
     * Returns 20 when the feed has no view token and nothing is sent; otherwise returns 0 as soon
     * as the call is enqueued, whatever the server later answers.
     */
    public Integer postBackToBot(BinderFeed binder, String text, String payload, String clientId, String baseUrl) {
        Integer ret = 0;

        if (binder.getViewToken() == null) return 20;

        // For example, board id B1 and feed sequence 42 give baseUrl followed by
        // /board/B1/callback/42.
        String requestUrl = baseUrl + "/board/" + binder.getBoardId() + "/callback/" + binder.getFeedSequence();

        PostbackUser postbackUser = new PostbackUser();
        postbackUser.id = MyProfileInteractorImpl.getInstance().getSettings().getUserId();
        postbackUser.name = MyProfileInteractorImpl.getInstance().getSettings().getDisplayName();

        PostbackText postbackText = new PostbackText();
        postbackText.text = text;
        // A null payload is sent as an empty string rather than a JSON null.
        postbackText.payload = payload != null?payload:"";

        PostbackTarget postbackTarget = new PostbackTarget();
        postbackTarget.id = binder.getBoardId();
        postbackTarget.objectType = "binder";

        PostbackEvent postbackEvent = new PostbackEvent();
        // Event time is milliseconds since the epoch, sent as a decimal string.
        postbackEvent.timestamp = String.valueOf(System.currentTimeMillis());
        postbackEvent.user = postbackUser;
        postbackEvent.postback = postbackText;
        postbackEvent.target = postbackTarget;

        PostbackBody postbackBody = new PostbackBody();
        // The message id is the same feed sequence used in the URL path.
        postbackBody.messageId = String.valueOf(binder.getFeedSequence());
        postbackBody.binderId = binder.getBoardId();
        postbackBody.messageType = "bot_postback";

        // Takes the org id from the feed's second actor, or starts from an empty string when there
        // is none.
        postbackBody.orgId = binder.getActor2() != null ? binder.getActor2().getUserGroupId() : "";

        // Fall back to the current user's org id when the originator's org id is empty.
        if (postbackBody.orgId.isEmpty()) {
            postbackBody.orgId = MyProfileInteractorImpl.getInstance().getSettings().getUserGroupId();
        }

        postbackBody.clientId = clientId;
        postbackBody.event = postbackEvent;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With no proxy info, the default OkHttp client connects directly.
        if (ProxyAuthManager.getInstance().getProxyInfo() != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(ProxyAuthManager.getInstance().getProxyInfo().proxy,
                            ProxyAuthManager.getInstance().getProxyInfo().port));
            builder.proxy(proxy)
                    .proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            // Credentials are re-read on each challenge, and Basic auth is added
                            // only when both name and password are non-empty.
                            if (ProxyAuthManager.getInstance().getProxyInfo() != null
                                    && !TextUtils.isEmpty(ProxyAuthManager.getInstance().getProxyInfo().name)
                                    && !TextUtils.isEmpty(ProxyAuthManager.getInstance().getProxyInfo().pass)) {
                                String credential = Credentials.basic(ProxyAuthManager.getInstance().getProxyInfo().name,
                                        ProxyAuthManager.getInstance().getProxyInfo().pass);
                                return response.request().newBuilder()
                                        .header("Proxy-Authorization", credential)
                                        .build();
                            }
                            // Returning null tells OkHttp not to retry, so the proxy's 407
                            // response reaches onResponse.
                            return null;
                        }
                    });
        }
        OkHttpClient client = builder.build();

        Gson gson = new Gson();
        String json = gson.toJson(postbackBody);
        RequestBody body = RequestBody.create(MediaType.get("application/json"), json);
        Request.Builder request_builder = new Request.Builder();
        // Authenticates with a cookie built from the feed's current user id and token, not with a
        // header token.
        request_builder.addHeader("Cookie",
                String.format("c_user=%1s; token=%2s;", binder.getCurrentUserId(), binder.getCurrentUserToken()))
                .url(requestUrl)
                .post(body);

        Request request = request_builder.build();
        Call call = client.newCall(request);
        // enqueue runs the call on OkHttp's own threads, so this AsyncTask thread does not wait
        // for the server.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "botPostBack result:"+response);
                // Closing the response releases its connection back to the pool.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "botPostBack Exception:"+e.getMessage());
            }
        });
        return ret;


    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The Integer status becomes the result that onPostExecute receives on the main thread.
        return postBackToBot(binder, text, payload, clientId, baseUrl);
    }

    @Override
    protected void onPostExecute(Object o) {
        if (callback != null) {
            callback.hideProgress();
        }
        // Unboxes the Integer from postBackToBot; only the no-view-token code 20 produces the
        // toast.
        if ((int) o == 20) {
            if (callback != null) {
                callback.showToast(ApplicationDelegate.getString(StringRes.bot_postback_unavailable));
            }
        }
        super.onPostExecute(o);
    }
}
