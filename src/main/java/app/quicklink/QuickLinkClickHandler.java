/*
 * Reacts to a tap on a quick link in chat. onAction picks a handler from QuickLinkHandlerFactory,
 * then either lets an "app" link open itself, opens a "normal" native-browser link directly, or
 * shows a progress dialog and waits for the handler's result. A JWT result is appended to the link
 * URL for the external browser when the sync setting asks for it; otherwise the link opens in
 * QuickLinkBrowser, with other handlers' results replacing the link URL first. Errors dismiss the
 * progress and raise an alert on the main thread. Two JSON builders describe the signed-in account
 * and the link.
 */
package app.quicklink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import app.binder.support.ErrorMapper;
import app.feed.CoreManager;
import app.resources.ClientInternal;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.alerts.LocaleManager;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

import dialog.AlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class QuickLinkClickHandler implements ClientInternal.ChatActionHandler {

    /**
     * Fallback for launching activities and browser links whenever onAction receives no fragment;
     * it is also the only context used for native-browser normal links.
     */
    private final Context context;

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds a JSON string with org_id, an optional binder_id, a nested client object holding the
     * given client's non-empty identifiers, the signed-in account's non-empty identifiers at top
     * level, the optional quick link url and title, and app_language. Null and empty strings are
     * skipped through TextUtils.isEmpty, so a client with only an email yields
     * "client":{"email":...}.
     */
    public static String buildRequestJson(User2 client, String binderId, String quicklinkUrl, String quicklinkTitle) {
        Member account = MyProfileInteractorImpl.getInstance().getSettings();

        JSONObject json = new JSONObject();
        try {
            json.put("org_id", account.getOrgId());

            if (!TextUtils.isEmpty(binderId)) {
                json.put("binder_id", binderId);
            }

            JSONObject clientJson = new JSONObject();
            String uid = client.getUniqueId();
            if (!TextUtils.isEmpty(uid)) {
                clientJson.put("unique_id", uid);
            }

            String email = client.getEmail();
            if (!TextUtils.isEmpty(email)) {
                clientJson.put("email", email);
            }

            String mox_id = client.getUserId();
            if (!TextUtils.isEmpty(mox_id)) {
                clientJson.put("id", mox_id);
            }
            String phone = client.getPhoneNumber();
            if (!TextUtils.isEmpty(phone)) {
                clientJson.put("phone_number", phone);
            }

            String displayId = client.getDisplayId();
            if (!TextUtils.isEmpty(displayId)) {
                clientJson.put("display_id", displayId);
            }

            // Added even when no client field qualified, which gives "client":{}.
            json.put("client", clientJson);

            String auid = account.getUniqueId();
            if (!TextUtils.isEmpty(auid)) {
                json.put("unique_id", auid);
            }
            String aemail = account.getEmail();
            if (!TextUtils.isEmpty(aemail)) {
                json.put("email", aemail);
            }

            String amox_id = account.getUserId();
            if (!TextUtils.isEmpty(amox_id)) {
                json.put("id", amox_id);
            }

            String aphone_number = account.getPhoneNumber();
            if (!TextUtils.isEmpty(aphone_number)) {
                json.put("phone_number", aphone_number);
            }

            String aDisplayId = account.getDisplayId();
            if (!TextUtils.isEmpty(aDisplayId)) {
                json.put("display_id", aDisplayId);
            }

            if (!TextUtils.isEmpty(quicklinkUrl)) {
                json.put("quicklink_url", quicklinkUrl);
            }

            if (!TextUtils.isEmpty(quicklinkTitle)) {
                json.put("quicklink_title", quicklinkTitle);
            }

            // Always written, taken from the accept-language for the application.
            String lang = LocaleManager.getAcceptLanguage(ClientInternal.getApplication());
            json.put("app_language", lang);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Launches QuickLinkBrowser for the link, using the fragment's context when a fragment is
     * given. chatId is always attached, the jwt only when non-empty, and the destination folder as
     * a Parceler-wrapped BinderFolderVO copy.
     */
    private void openInsidePortal(Fragment fragment, WebApp quickLink, String jwt, String chatId, Folder destFolder) {
        Log.d("QuickLinkCallback", "openInsidePortal: chatId={}", chatId);

        Intent intent = QuickLinkBrowser.newIntent(fragment != null ? fragment.getContext() : context, quickLink);
        intent.putExtra("chatId", chatId);
        if (!TextUtils.isEmpty(jwt)) {
            intent.putExtra("jwt", jwt);
        }

        if (destFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(destFolder);
            intent.putExtra("folder", Parcels.wrap(folderVO));
        }

        // With a fragment, the browser is started for result with request code 301 and an action
        // extra, so that fragment receives the outcome; without one it is a plain start from the
        // stored context.
        if (fragment != null) {
            intent.putExtra("action", "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
            fragment.startActivityForResult(intent, 301);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Builds the parameter JSON for a JWT link and stores it as the link's extraOne, which
     * JwtQuickLinkHandler sends to createJwt. It changes the WebApp, so it must run before
     * generateLink.
     */
    private void addLinkParams(String binderId, WebApp quickLink) {
        JSONObject json = new JSONObject();
        try {

            if (!TextUtils.isEmpty(binderId)) {
                json.put("binder_id", binderId);
            }

            Member account = MyProfileInteractorImpl.getInstance().getSettings();
            // Only one account identifier is sent, in the priority email, unique_id, phone_number;
            // an account with no email but unique id u1 sends only "unique_id":"u1".
            if (!TextUtils.isEmpty(account.getEmail())) {
                json.put("email", account.getEmail());
            } else if (!TextUtils.isEmpty(account.getUniqueId())) {
                json.put("unique_id", account.getUniqueId());
            } else if (!TextUtils.isEmpty(account.getPhoneNumber())) {
                json.put("phone_number", account.getPhoneNumber());
            }

            if (!TextUtils.isEmpty(account.getDisplayId())) {
                json.put("display_id", account.getDisplayId());
            }

            if (!TextUtils.isEmpty(quickLink.getName())) {
                json.put("quicklink_title", quickLink.getName());
            }

            if (!TextUtils.isEmpty(quickLink.getDescription())) {
                json.put("quicklink_description", quickLink.getDescription());
            }

            if (!TextUtils.isEmpty(quickLink.getUrl())) {
                json.put("quicklink_url", quickLink.getUrl());
            }

            // org_id and app_language are written unconditionally.
            json.put("org_id", account.getOrgId());

            String defaultLang = LocaleManager.getAcceptLanguage(ClientInternal.getApplication());
            json.put("app_language", defaultLang);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, storing whatever was added before it.
        quickLink.setExtraOne(json.toString());
    }

    /**
     * chatId doubles as the binder_id in JWT parameters, and folder is forwarded to the browser as
     * its destination.
     */
    @Override
    public void onAction(String chatId, Folder folder, WebApp quickLink, Fragment fragment) {

        // Resolve the handler for different cases.
        QuickLinkHandler handler = QuickLinkHandlerFactory.createHandler(quickLink);

        // App-scheme links launch their target inside the handler; no progress dialog is shown,
        // and the null callback means no result comes back.
        if ("app".equals(quickLink.getIdentity())) {
            // For handler app scheme.
            handler.generateLink(quickLink, null);
            return;
        }

        // For opening url in mobile browser
        if ("normal".equals(quickLink.getIdentity()) && (quickLink.isOpenInNativeBrowser())
                && !TextUtils.isEmpty(quickLink.getUrl())) {
            Log.d("QuickLinkCallback", "onQuickLinkClick: open in mobile browser.");
            UiUtils.openUri(context, Uri.parse(quickLink.getUrl()));
            return;
        }

        // Held final because the callback below reads it after onAction has returned.
        final boolean isJwtMode = "JWT".equals(quickLink.getIdentity());
        if (isJwtMode){
            // Has to come before generateLink, which reads the extraOne set here.
            addLinkParams(chatId, quickLink); // Append parameters for JWT service.
        }

        // Both callback outcomes dismiss this dialog before doing anything else.
        ProgressHelper.showSimple(ApplicationDelegate.getCurrentActivity());
        handler.generateLink(quickLink, new ResultCallback<String>() {
            @Override
            public void onCompleted(String data) {
                ProgressHelper.dismiss2();

                // For opening in mobile browser.
                if (isJwtMode && CoreManager.getInstance().getUserManager().getSyncManager().isUseBrowserOpenJwt()) {
                    Uri.Builder uriBuilder = Uri.parse(quickLink.getUrl()).buildUpon();
                    uriBuilder.appendQueryParameter("jwt", data);

                    if (fragment != null) {
                        UiUtils.openUri(fragment.getContext(), uriBuilder.build());
                    } else {
                        UiUtils.openUri(context, uriBuilder.build());
                    }
                    return;
                }

                // For opening in the built-in portal, replace value if it is not JWT mode.
                if (!isJwtMode && !TextUtils.isEmpty(data)) {
                    quickLink.setUrl(data);
                }

                // Only JWT mode passes the token, so other links open without a jwt extra.
                if (isJwtMode) {
                    openInsidePortal(fragment, quickLink, data, chatId, folder);
                } else {
                    openInsidePortal(fragment, quickLink, null, chatId, folder);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}", errorCode, errorMsg);
                ProgressHelper.dismiss2();

                // Posting an empty message to a main-looper Handler builds and shows the dialog on
                // the UI thread, whatever thread reported the error.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        int errCode = ErrorMapper.mapErrorCode(errorCode);
                        AlertDialogBuilder alert = new AlertDialogBuilder(ApplicationDelegate.getCurrentActivity());
                        // A mapped code of 2 gets the link-specific title and message; every other
                        // code gets the generic error texts.
                        if (errCode == 2) {
                            alert.setTitle(ApplicationDelegate.getStringById(StringRes.linkErrorTitle))
                                    .setMessage(ApplicationDelegate.getStringById(StringRes.linkErrorMessage))
                                    .setPositiveButton(ApplicationDelegate.getStringById(StringRes.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            alert.setTitle(ApplicationDelegate.getStringById(StringRes.errorTitle))
                                    .setMessage(ApplicationDelegate.getStringById(StringRes.errorMessage))
                                    .setPositiveButton(ApplicationDelegate.getStringById(StringRes.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        alert.show();
                    }
                }.sendEmptyMessage(0);
            }
        });
    }
}
