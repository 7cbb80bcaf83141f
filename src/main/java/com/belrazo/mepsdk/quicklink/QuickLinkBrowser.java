/*
 * An in-app browser screen that loads a web link, or a link's embedded iframe HTML, into a web
 * view. It lets the user clip a dragged rectangle or the whole rendered page into a JPEG plus
 * thumbnail. The clip goes to a presenter to be posted into a chat or binder folder, or its path
 * is returned to the calling screen. onCreate reads the link, folder, chat id and action extras,
 * configures the web view, loads the content and attaches the presenter, which reports back
 * through the view callbacks at the end. Permission prompts raised by web content are run one at a
 * time through a queue drained by a main-looper handler. Clip mode adds a rectangle-selection
 * overlay whose callbacks show a snap popup, and the popup's buttons reach the capture methods
 * through onClick.
 */
package com.belrazo.mepsdk.quicklink;

import app.ui.ThemedActivity;
import app.branding.OrgBranding;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import util.FileNames;
import org.jsoup.Jsoup;
import app.dialog.PermissionHelper;
import proxy.ProxyAuthManager;
import app.quicklink.QuickLinkCreatorPresenter;
import app.quicklink.QuickLinkCreatorView;
import app.quicklink.QuickLinkView;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.MXClipWebView;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.files.RectSelectView;
import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.CameraIntents;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.MediaPicker;
import com.belrazo.mepsdk.util2.RotationObserver;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.jsoup.nodes.Element;
import org.parceler.Parcels;

/**
 * Plays three roles at once: listener for the rectangle-selection overlay, click listener for the
 * snap popup and the overflow header buttons, and the view the quick-link presenter calls back
 * with results.
 */
public class QuickLinkBrowser extends ThemedActivity implements RectSelectView.OnRectSelectedListener, View.OnClickListener, QuickLinkView {

    private static final String TAG = "QuickLinkBrowser";
    /**
     * Intent extra keys read in onCreate; newIntent only sets the link extra, so the others must
     * be added by the caller.
     */
    private static final String KTAG_LINK = "data";
    private static final String KTAG_FOLDER = "folder";
    private static final String KTAG_CHAT_ID = "chatId";
    private static final String KTAG_ACTION = "action";

    /**
     * When the action extra equals this value and a chat id is present, saveWebClip returns the
     * clip path as the activity result instead of posting it.
     */
    private static final String ACTION_CREATE_WEB_CLIP_FOR_FLOW = "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW";

    /**
     * Request codes passed to the permission helper: 1 for camera plus microphone, 2 for
     * geolocation, 3 for microphone only, 4 for both camera-only media and the file chooser, 5 for
     * downloads.
     */
    private static final int REQUEST_PERMISSION_CODE_1 = 20140;
    private static final int REQUEST_PERMISSION_CODE_2 = 20180;
    private static final int REQUEST_PERMISSION_CODE_3 = 20190;
    private static final int REQUEST_PERMISSION_CODE_4 = 20210;
    private static final int REQUEST_PERMISSION_CODE_5 = 20160;

    private static final int MSG_CHECK_NEXT_PMS = 10000;

    /**
     * REQUEST_FILE is tested in onActivityResult before the result code, so cancelled chooser
     * results still reach the web page's file callback.
     */
    private static final int REQUEST_SELECT_CHAT = 100;
    private static final int REQUEST_FILE = 132;

    /**
     * These values become the list adapter's item ids, which onMenuItemSelected compares against
     * the id argument of the click.
     */
    private static final int ACTION_OPEN_IN_BROWSER = 1000;
    private static final int ACTION_RELOAD = 1001;
    private static final int ACTION_REPOSITORY_ITEM = 1002;

    // Runs the permission request at the head of the queue; requests are handled one at a time.
    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_NEXT_PMS:
                    // peek rather than poll: the running task stays at the head until
                    // checkNextPermission removes it, so the queue size stays at least one while a
                    // prompt is open and enqueuePermissionTask will not start a second prompt.
                    Runnable runnable = permissionQueue.peek();
                    Log.d(TAG, "handleMessage: retrieve one handler {}", runnable);
                    if (runnable != null) {
                        runnable.run();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Pending web-content permission tasks; the head is the prompt currently in progress and later
     * entries wait their turn.
     */
    private Queue<Runnable> permissionQueue = new ArrayDeque<>(2);
    private ConstraintLayout rootLayout;
    private MaterialToolbar toolbar;
    private MXClipWebView webView;
    private LinearProgressIndicator progressBar;

    private FrameLayout overlayContainer;
    private RectSelectView clipView;
    private Rect clipRect;
    private PopupWindow popupWindow;

    /**
     * True while the selection overlay is shown; updateScreenOrientation reads it to keep the
     * screen locked during clipping.
     */
    private boolean clipping = false;

    private Folder binderFolder;
    private QuickLinkCreatorView presenter;
    private WebApp linkData;
    private String action;
    /**
     * Set by saveWebClip and read later, when a chat has been picked or the save confirmation is
     * accepted.
     */
    private String clipPath;
    private String thumbPath;
    private String chatId;

    /**
     * The web page's pending file-chooser callback; the code answers it once and then nulls it,
     * replacing any older one with a null answer first.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ListPopupWindow listPopup;

    private TextView hostText;
    private View anchorView;
    /**
     * Target file for a camera capture from the file chooser; it is deleted before each chooser
     * launch, so its existence afterwards means the camera wrote it.
     */
    private File photoFile = MediaPicker.createCacheImageFile("browser_picture");
    private PermissionHelper<AppCompatActivity> permissionRequester;

    /**
     * Registered in onStart and unregistered in onStop; re-applies the orientation rule whenever
     * the system auto-rotate setting changes.
     */
    private final RotationObserver rotationObserver = new RotationObserver(new Handler()) {
        @Override
        public void onRotationChanged() {
            Log.d(TAG, "onRotationSettingChanged()");
            updateScreenOrientation();
        }
    };


    private void reloadPage() {
        dismissListPopup();
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Leaves clip mode fully: clearClipOverlay removes the overlay, resets the clipping flag and
     * re-evaluates orientation before the popup check runs.
     */
    private void hidePopup() {
        clearClipOverlay();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private static void onSpecialAlertOk() {
    }

    /**
     * Only the transition from an empty queue to one entry posts the handler message; any later
     * task waits until checkNextPermission pops the current one.
     */
    private void enqueuePermissionTask(Runnable runnable) {
        permissionQueue.add(runnable);
        Log.d(TAG, "addPermissionToQueue: size={}", permissionQueue.size());
        if (permissionQueue.size() == 1) {
            permissionHandler.sendEmptyMessage(MSG_CHECK_NEXT_PMS);
        }
    }

    /**
     * Matches the error text WebView reports when a plain http load is blocked by the cleartext
     * policy, and then shows a non-cancelable explanation dialog; all other errors are only
     * logged.
     */
    private void checkCleartextError(String description) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description) && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            String message = getResources().getString(StringRes.cleartext_error_message);
            builder.setTitle(StringRes.cleartext_error_title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                onClearTextDialogOk(dialogInterface, i);
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FILE) {
            handleFileChooserResult(resultCode, intent);
            return;
        }
        if (intent != null && resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_CHAT:
                    UserBinderVO binderVO = Parcels.unwrap(intent.getParcelableExtra("data"));
                    if (binderVO != null && presenter != null) {
                        // The saved clip's pixel size is measured from the file and sent with it,
                        // e.g. a 400x300 selection gives wh = (400, 300).
                        Pair<Integer, Integer> wh = BitmapUtils.getImageSize(clipPath);
                        presenter.createQuickLink(binderVO.toUserBinder(), binderFolder, clipPath, null,
                                wh.first, wh.second, thumbPath, null );
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private static void onClearTextDialogOk(DialogInterface dialog, int which) {
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void hidePopupView(View view) {
        hidePopup();
    }

    /**
     * Renders the full page, then crops the selected rectangle out of it. The rectangle can be
     * inverted when dragged up or left, so the smaller edge is taken and the size uses absolute
     * values. y adds the scroll offset because the rect is in view coordinates while the bitmap
     * starts at the document top, e.g. rect top 100 with scrollY 500 crops from row 600.
     */
    private void captureSelection() {
        Log.d(TAG, "Snap Area");
        Bitmap src = captureWebView(webView);
        int x = clipRect.left - webView.getLeft();
        if (clipRect.left > clipRect.right) {
            x = clipRect.right - webView.getLeft();
        }
        int y = clipRect.top + webView.getScrollY();
        if (clipRect.top > clipRect.bottom) {
            y = clipRect.bottom + webView.getScrollY();
        }
        Bitmap clipped;
        try {
            clipped = Bitmap.createBitmap(src,
                    x, y,
                    Math.abs(clipRect.width()), Math.abs(clipRect.height()));
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "onClick: error={}", ex.getMessage());
            clipped = Bitmap.createBitmap(Math.abs(clipRect.width()),
                    Math.abs(clipRect.height()),
                    Bitmap.Config.ARGB_8888);
            clipped.eraseColor(Color.WHITE);
        }
        Log.d(TAG, "onClick: save bitmap");
        saveWebClip(clipped);
        Log.d(TAG, "onClick: recycle source image");
        // The full-page source is recycled only after saveWebClip has written the cropped copy to
        // disk.
        src.recycle();
    }

    /**
     * Saves the whole rendered page without cropping, then leaves clip mode.
     */
    private void capturePage(View view) {
        Log.d(TAG, "Snap Page");
        Bitmap bitmap = captureWebView(webView);
        if (bitmap != null) {
            saveWebClip(bitmap);
        }
        hidePopup();
    }

    /**
     * Configures cookies, JavaScript, storage, file access, zoom and media for the view, and
     * installs the download listener, the page client and the chrome client that the rest of the
     * activity relies on.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // File and content URLs may load in the view, but pages loaded from file URLs cannot read
        // other files or cross-origin content.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);

        // Downloads are routed through a storage permission request before anything is fetched.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            handleDownloadRequest(url, userAgent, contentDisposition, mimeType, contentLength);
        });

        webView.setWebViewClient(new WebViewClient() {

            // Host text is refreshed at both start and finish because redirects can change the URL
            // between the two.
            @Override
            public void onPageFinished(WebView view, String url) {
                updateHostName();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateHostName();
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // WebView calls this variant on API 23 and later and the integer variant below on
            // older versions; each checks the SDK level so the cleartext dialog appears at most
            // once per error.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null && !TextUtils.isEmpty(error.getDescription())) {
                    checkCleartextError(error.getDescription().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    checkCleartextError(description);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // When the challenge comes from the configured proxy host, its stored name and
                // password are supplied; any other host gets the default WebViewClient handling.
                if (ProxyAuthManager.getInstance().getProxyInfo() != null && TextUtils.equals(ProxyAuthManager.getInstance().getProxyInfo().proxy, host))
                    handler.proceed(ProxyAuthManager.getInstance().getProxyInfo().name, ProxyAuthManager.getInstance().getProxyInfo().pass);
                else
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}",
                        url, view.getUrl());
                if (url != null) {
                    if (url.equalsIgnoreCase(view.getUrl())) {
                        webView.clearCache(true);
                        return false;
                    } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                        view.loadUrl(url, null);
                        return true;
                    }
                    return handleExternalUrl(view, url);
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest: ");
                // Requests with no resources are ignored and never enter the queue.
                int length = request.getResources().length;
                if (length > 0) {
                    Runnable runnable = () -> {
                        handlePermissionRequest(request);
                    };

                    enqueuePermissionTask(runnable);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt: ");
                // The prompt is queued so it waits behind any open media prompt; the base method
                // is still called straight away.
                Runnable runnable = () -> {
                    requestGeolocationPermission(callback, origin);
                };
                enqueuePermissionTask(runnable);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // Collects which of camera and microphone the page asked for and requests the matching
            // Android permissions; the granted resource set follows the branch taken, and other
            // resource types pick no branch.
            private void handlePermissionRequest(PermissionRequest request) {
                String[] requestResources = request.getResources();
                boolean isVideoRes = false;
                boolean isAudioRes = false;
                for (int j = 0; j < requestResources.length; j++) {
                    switch (requestResources[j]) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            isVideoRes = true;
                            break;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            isAudioRes = true;
                            break;

                        default:
                            break;
                    }
                }

                Log.d(TAG, "onPermissionRequest: isVideoRes={}, isAudioRes={}",
                        isVideoRes, isAudioRes);

                if (isVideoRes && isAudioRes) {
                    permissionRequester.requestPermissionsForCode(QuickLinkBrowser.this,
                            REQUEST_PERMISSION_CODE_1,
                            requestCode -> grantVideoAndAudio(request, requestCode));
                } else if (isVideoRes) {
                    permissionRequester.requestPermissionsForCode(QuickLinkBrowser.this,
                            REQUEST_PERMISSION_CODE_4,
                            requestCode -> grantVideoOnly(request, requestCode));
                } else if (isAudioRes) {
                    permissionRequester.requestPermissionsForCode(QuickLinkBrowser.this,
                            REQUEST_PERMISSION_CODE_3,
                            requestCode -> grantAudioOnly(request, requestCode));
                }
            }

            private void grantAudioOnly(PermissionRequest request, int requestCode) {
                // Popping the queue first lets the handler start the next prompt on its own
                // message, after this grant has returned.
                checkNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }

            private void grantVideoOnly(PermissionRequest request, int requestCode) {
                checkNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }

            private void grantVideoAndAudio(PermissionRequest request, int requestCode) {
                checkNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }

            private void requestGeolocationPermission(GeolocationPermissions.Callback callback, String origin) {
                permissionRequester.requestPermissionsForCode(QuickLinkBrowser.this,
                        REQUEST_PERMISSION_CODE_2,
                        requestCode -> grantGeolocation(callback, origin, requestCode));
            }

            private void grantGeolocation(GeolocationPermissions.Callback callback, String origin, int requestCode) {
                checkNextPermission();
                if (callback != null) {
                    // The second argument allows the origin and the third asks WebView not to
                    // remember the decision.
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; onPageStarted makes it visible again for the next
                // load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                permissionRequester.requestPermissionsForCode(QuickLinkBrowser.this,
                        REQUEST_PERMISSION_CODE_4,
                        requestCode -> openFileChooser(filePathCallback, fileChooserParams, requestCode));
                return true;
            }

            // Deletes any earlier camera photo so a file present after the chooser can only be a
            // new capture, answers a still-pending callback with null, then offers the page's own
            // content intent with a camera capture as an extra choice.
            private void openFileChooser(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams, int requestCode) {
                if (photoFile.exists()) {
                    final boolean deleted = photoFile.delete();
                    Log.d(TAG, "photoFile is delete ={}", deleted);
                }
                if (QuickLinkBrowser.this.filePathCallback != null) {
                    QuickLinkBrowser.this.filePathCallback.onReceiveValue(null);
                    QuickLinkBrowser.this.filePathCallback = null;
                }
                QuickLinkBrowser.this.filePathCallback = filePathCallback;
                Intent contentIntent = MXKtxKt.createFileChooserIntent(fileChooserParams);
                Intent captureIntent = CameraIntents.createCaptureIntentForFile(photoFile);
                Intent[] extraIntents = {captureIntent};
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Files");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivityForResult(chooserIntent, REQUEST_FILE);
            }
        });
    }

    /**
     * Shows the host of the current URL; when the URL cannot be parsed and the link carries iframe
     * code, the link name is shown instead.
     */
    private void updateHostName() {
        if (webView != null) {
            String url = webView.getUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    URL realUrl = new URL(url);
                    if (!TextUtils.isEmpty(realUrl.getHost())) {
                        hostText.setText(realUrl.getHost());
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "updateHostName: invalid URL!");
                    if (linkData != null && !TextUtils.isEmpty(linkData.getIframeCode())) {
                        hostText.setText(linkData.getName());
                    }
                }
            }
        }
    }

    /**
     * Phones are locked and tablets follow the sensor when auto-rotate is on and no clip is in
     * progress; every other case locks, and the lock is only set when not already requested.
     */
    private void updateScreenOrientation() {
        boolean isRotationOn = AndroidUtils.isAutoRotateEnabled(this);
        Log.d(TAG, "setScreenOrientation(), isRotationOn={}, mIsClipping={}", isRotationOn, clipping);
        if (!clipping && isRotationOn) {
            if (AndroidUtils.isPhone(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    }

    /**
     * Converts a non-web URL into an Intent, marks it browsable and clears the explicit component
     * and selector so it resolves as an implicit intent. It returns true even when parsing fails
     * or no app handles it, so the web view never tries to load such a URL itself.
     */
    private boolean handleExternalUrl(WebView view, String url) {
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
            } catch (ActivityNotFoundException e1) {
                Log.e(TAG, "ActivityNotFoundException: " + e1.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Nothing happens if the permission helper has not been created yet.
     */
    private void handleDownloadRequest(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (permissionRequester != null) {
            permissionRequester.requestPermissionsForCode(this,
                    REQUEST_PERMISSION_CODE_5,
                    requestCode -> startDownload(mimeType, url, requestCode));
        }
    }

    /**
     * Builds the download name from FileNames.getFileName(url), adding a dot and the MIME map's
     * extension when one exists; e.g. application/pdf maps to pdf. An unknown type leaves the name
     * without an extension.
     */
    private void startDownload(String mimeType, String url, int requestCode) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
        StringBuffer fileName = new StringBuffer();
        fileName.append(FileNames.getFileName(url));
        if (!TextUtils.isEmpty(extension)) {
            fileName.append('.');
            fileName.append(extension);
        }
        Log.d(TAG, "onDownloadStart: fileName={}", fileName);
        FileActions.download2(QuickLinkBrowser.this, Uri.parse(url), fileName.toString());
    }

    /**
     * Removes the finished head task and posts the next one, if any. It is called from every grant
     * path and from onRequestPermissionsResult when any permission is denied.
     */
    private void checkNextPermission() {
        permissionQueue.poll();
        Log.d(TAG, "checkNextPermission: size={}", permissionQueue.size());
        if (!permissionQueue.isEmpty()) {
            permissionHandler.sendEmptyMessage(MSG_CHECK_NEXT_PMS);
        }
    }

    /**
     * An Application context has no task of its own, so NEW_TASK is added in that case only.
     */
    public static Intent newIntent(Context context, WebApp link) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KTAG_LINK, link);
        return intent;
    }

    /**
     * On OK, a camera file takes priority over the intent's data URI, and a missing intent answers
     * with null. Cancel answers with null, and other result codes answer nothing; the stored
     * callback is cleared in every case.
     */
    private void handleFileChooserResult(int resultCode, Intent intent) {
        if (filePathCallback != null) {
            if (resultCode == RESULT_CANCELED) {
                filePathCallback.onReceiveValue(null);
            } else if (resultCode == RESULT_OK) {
                if (photoFile.exists()) {
                    filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(photoFile)});
                } else if (intent != null) {
                    filePathCallback.onReceiveValue(new Uri[]{intent.getData()});
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }
            filePathCallback = null;
        }
    }

    /**
     * Acts as a toggle: with the snap popup showing it leaves clip mode. Otherwise it replaces any
     * old overlay with a new full-size selection view bounded to the web view's frame, sets the
     * clipping flag and locks orientation.
     */
    private void toggleClipMode() {
        if (popupWindow != null && popupWindow.isShowing()) {
            hidePopup();
        } else {
            clearClipOverlay();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            clipView = new RectSelectView(this);
            overlayContainer.addView(clipView, layoutParams);
            clipView.setOnRectSelectedListener(this);
            Rect bounds = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
            clipView.setBounds(bounds);
            clipView.initHandles();
            clipping = true;
            updateScreenOrientation();
        }
    }

    private void goBack() {
        dismissListPopup();
        if (webView != null) {
            webView.goBack();
        }
    }

    private void openInBrowser() {
        dismissListPopup();
        if (!TextUtils.isEmpty(linkData.getUrl())) {
            UiUtils.openUri(this, Uri.parse(linkData.getUrl()));
        }
    }

    private void goForward() {
        dismissListPopup();
        if (webView != null) {
            webView.goForward();
        }
    }

    private void showOverflowMenu(View anchor) {
        // The header row carries back and forward buttons, which are disabled and tinted with the
        // branding overlay filter when history does not allow the move.
        View headerView = this.getLayoutInflater().inflate(LayoutRes.list_popup_header_view2, null);
        ImageButton backBtn = headerView.findViewById(ViewIds.browser_back_pressed);
        backBtn.setOnClickListener(this);
        backBtn.setEnabled(webView.canGoBack());
        backBtn.setColorFilter(backBtn.isEnabled() ? null : OrgBranding.getInstance().getOverlayFilter());

        ImageButton forwardBtn = headerView.findViewById(ViewIds.browser_forward_pressed);
        forwardBtn.setOnClickListener(this);
        forwardBtn.setEnabled(webView.canGoForward());
        forwardBtn.setColorFilter(forwardBtn.isEnabled() ? null : OrgBranding.getInstance().getOverlayFilter());
        listPopup = new ListPopupWindow(this);
        listPopup.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            onMenuItemSelected(parent, view, position, id);
        });
        listPopup.setOnDismissListener(() -> {
            removeHeaderView2(headerView);
        });
        final List<PopupItem> menuItems = new ArrayList<>();
        menuItems.add(new PopupItem(StringRes.open_in_browser, ACTION_OPEN_IN_BROWSER));
        menuItems.add(new PopupItem(StringRes.reload, ACTION_RELOAD));
        // The repository entry is added only for links backed by a file id; its label depends on
        // the pin of a document built from the link's ids.
        if (linkData != null && !TextUtils.isEmpty(linkData.getFileId())) {
            Document2 document = new Document2();
            document.setObjectId(linkData.getObjectId());
            document.setId(linkData.getFileId());
            if (TextUtils.isEmpty(document.getPin())) {
                menuItems.add(new PopupItem(StringRes.save_to_repository, ACTION_REPOSITORY_ITEM));
            } else {
                menuItems.add(new PopupItem(StringRes.share_repository_item, ACTION_REPOSITORY_ITEM));
            }
        }

        listPopup.setAnchorView(anchor);
        // The taller height leaves room for the extra repository row.
        listPopup.setWidth(UiUtils.dpToPx(QuickLinkBrowser.this, 164.0F));
        if (linkData != null && !TextUtils.isEmpty(linkData.getFileId())) {
            listPopup.setHeight(UiUtils.dpToPx(QuickLinkBrowser.this, 244.0F));
        } else {
            listPopup.setHeight(UiUtils.dpToPx(QuickLinkBrowser.this, 184.0F));
        }
        listPopup.setDropDownGravity(Gravity.END);
        listPopup.setModal(true);
        listPopup.show();
        // ListPopupWindow creates its list view only in show(), so the header is added after show
        // and before the adapter is set.
        listPopup.getListView().addHeaderView(headerView, null, true);
        ItemAdapter adapter = new ItemAdapter(menuItems);
        listPopup.setAdapter(adapter);
    }

    private void dismissListPopup() {
        if (listPopup != null && listPopup.isShowing()) {
            listPopup.dismiss();
        }
    }

    /**
     * The id argument is the adapter's item id, which equals the action constant of the tapped
     * PopupItem.
     */
    private void onMenuItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (id == ACTION_OPEN_IN_BROWSER) {
            openInBrowser();
        }  else if (id == ACTION_RELOAD) {
            reloadPage();
        } else if (id == ACTION_REPOSITORY_ITEM) {
            shareFile();
            listPopup.dismiss();
        }
    }

    /**
     * Asks the presenter to change the pin state of the link's file; the flag is true when the
     * built document has no pin.
     */
    private void shareFile() {
        Document2 document = new Document2();
        document.setObjectId(linkData.getObjectId());
        document.setId(linkData.getFileId());
        boolean isExt = TextUtils.isEmpty(document.getPin());
        presenter.updatePin("file", linkData.getFileId(), isExt, linkData.getObjectId());
    }

    /**
     * Despite their names, width holds the scaled content height and height holds the view width,
     * so the bitmap is view-wide and page-tall. The page is drawn in viewport-sized bands from the
     * bottom up, e.g. content 2500 with viewport 1000 draws at offsets 1500, 500 and 0. The
     * original scroll position is restored at the end.
     */
    private Bitmap captureWebView(WebView webView) {
        int scrollY = webView.getScrollY();
        int width;
        int height;
        // When the content height is still zero, the first value from the screen size is used
        // instead.
        if ((int) (webView.getContentHeight() * webView.getScale()) == 0) {
            width = AndroidUtils.getScreenSize(this)[0];
        } else {
            width = (int) (webView.getContentHeight() * webView.getScale());
        }
        if (webView.getWidth() == 0) {
            height = AndroidUtils.getScreenSize(this)[1];
        } else {
            height = webView.getWidth();
        }
        final int PAGE_HEIGHT = webView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        while (width > 0) {
            if (width < PAGE_HEIGHT) {
                width = 0;
            } else {
                width -= PAGE_HEIGHT;
            }
            canvas.save();
            canvas.clipRect(0, width, height, width + PAGE_HEIGHT);
            webView.scrollTo(0, width);
            webView.draw(canvas);
            canvas.restore();
        }
        webView.scrollTo(0, scrollY);
        return bitmap;
    }

    /**
     * The chat picker's result comes back in onActivityResult under REQUEST_SELECT_CHAT.
     */
    private void pickChat() {
        startActivityForResult(SelectChatActivity.createIntent(this, true), REQUEST_SELECT_CHAT);
    }

    /**
     * Called from the confirmation dialog; passes no user binder, so the clip goes only to the
     * stored folder context.
     */
    private void saveToBinder(DialogInterface dialogInterface, int i) {
        Pair<Integer, Integer> wh = BitmapUtils.getImageSize(clipPath);
        presenter.createQuickLink(null, binderFolder, clipPath, null,
                wh.first, wh.second, thumbPath, null );
    }

    /**
     * Writes the clip as a JPEG named by the current date and time, plus a scaled thumbnail
     * prefixed Thumb_. If either write fails it shows an error toast and stops. Otherwise it picks
     * a chat when no chat id is set, returns the path for the flow action, or asks for
     * confirmation before saving.
     */
    private void saveWebClip(Bitmap bitmap) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(this);
        String dateFormatStr = DateUtils.formatDateTime(this, System.currentTimeMillis(), flags);
        clipPath = BitmapUtils.saveBitmapToFile(bitmap, false, Bitmap.CompressFormat.JPEG, BitmapUtils.createJpegFileNamed(dateFormatStr));
        dateFormatStr = DateUtils.formatDateTime(this, System.currentTimeMillis(), flags);
        thumbPath = BitmapUtils.saveScaledToFile(bitmap, 0, BitmapUtils.createJpegFileNamed("Thumb_" + dateFormatStr));
        if (TextUtils.isEmpty(clipPath) || TextUtils.isEmpty(thumbPath)) {
            Log.e(TAG, "Can't process the bitmap for web clip.");
            Toast.makeText(this, StringRes.Toast_InvalidImage_Message, Toast.LENGTH_LONG).show();
            return;
        }
        // The bitmap is recycled only after both files exist, so the failure path above leaves it
        // untouched.
        bitmap.recycle();
        if (TextUtils.isEmpty(chatId)) {
            pickChat();
        } else if (ACTION_CREATE_WEB_CLIP_FOR_FLOW.equals(action)) {
            Intent data = new Intent();
            data.putExtra("web_clip_path", clipPath);
            setResult(RESULT_OK, data);
            finish();
        } else if (presenter != null) {
            AndroidUtils.showConfirmIfBound(this, true, buildUserBinder(), binderFolder, (dialogInterface, i) -> {
                saveToBinder(dialogInterface, i);
            });
        }
    }

    /**
     * Wraps the chat id in a binder entity to get the user binder that the confirmation dialog
     * checks.
     */
    private UserBinder buildUserBinder() {
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(chatId);
        return binder.getUserBoard();
    }


    /**
     * Forces every iframe in the embed code to fill the view: styled frames get width and height
     * merged into their style, unstyled ones get 100% width and height attributes. Jsoup's
     * document string, including its added html and body wrapper, is returned.
     */
    private static String processIframes(String body) {
        Log.d(TAG, "processIframeAttrs: ");
        Element root = Jsoup.parse(body);
        for (Element iframe : root.select("iframe")) {
            if (iframe.hasAttr("style")) {
                String styles = iframe.attr("style");
                styles = mergeStyle(styles).toString();
                iframe.attr("style", styles.trim());
            } else {
                iframe.attr("width", "100%");
                iframe.attr("height", "100%");
            }
        }
        return root.toString();
    }

    private static StringBuffer mergeStyle(String styles) {
        String[] styleArray = styles.split(";");
        Map<String, String> styleMap = new HashMap<>();
        for (String style : styleArray) {
            String keyVal[] = style.trim().split(":\\s*");
            if (keyVal.length == 2) {
                styleMap.put(keyVal[0].trim().toLowerCase(Locale.ENGLISH), keyVal[1].trim());
            }
        }
        styleMap.put("width", "100%");
        styleMap.put("height", "100%");
        StringBuffer mergeStyle = new StringBuffer();
        for (Map.Entry<String, String> entry : styleMap.entrySet()) {
            mergeStyle.append(entry.getKey())
                    .append(": ")
                    .append(entry.getValue())
                    .append("; ");
        }
        return mergeStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_quick_link_main);
        // Orientation is applied before any content is set up so the screen starts locked or free
        // as the rules say.
        updateScreenOrientation();
        this.permissionRequester = PermissionHelper.forAppCompatActivity(this);
        rootLayout = findViewById(ViewIds.root_layout);
        toolbar = findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ResourceIdsMain.ic_nav_close);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        hostText = findViewById(ViewIds.tv_host);
        progressBar = findViewById(ViewIds.progress_bar);
        overlayContainer = findViewById(ViewIds.overlay);
        webView = findViewById(ViewIds.cm_webview);
        // The web view must be configured before the intent's URL or HTML is loaded into it.
        setupWebView();
        Intent data = getIntent();
        if (data != null) {
            action = data.getStringExtra(KTAG_ACTION);
            BinderFolderVO binderFolderVO = Parcels.unwrap(data.getParcelableExtra(KTAG_FOLDER));
            if (binderFolderVO != null) {
                binderFolder = binderFolderVO.toBinderFolder();
            }
            chatId = data.getStringExtra(KTAG_CHAT_ID);
            linkData = data.getParcelableExtra(KTAG_LINK);
            String jwt = data.getStringExtra("jwt");
            Log.i(TAG, "onCreate: link={}", linkData);
            if (linkData != null) {
                if (!TextUtils.isEmpty(linkData.getUrl())) {
                    setTitle(linkData.getUrl());
                    // With a token, the cache is cleared and the URL is fetched by POST with the
                    // form body t=<token>; without one it is a plain GET.
                    if (!TextUtils.isEmpty(jwt)) {
                        webView.clearCache(true);
                        String postData = String.format("t=%s", jwt);
                        webView.postUrl(linkData.getUrl(), postData.getBytes(StandardCharsets.UTF_8));
                    } else {
                        webView.loadUrl(linkData.getUrl());
                    }
                } else {
                    String html = linkData.getIframeCode();
                    if (!TextUtils.isEmpty(html)) {
                        if (!TextUtils.isEmpty(linkData.getName())) {
                            setTitle(linkData.getName());
                        }
                        // Without a URL, the link's iframe code is rewritten by processIframes and
                        // loaded as inline HTML.
                        webView.loadData(processIframes(html), "text/html", "utf-8");
                    }
                }
            }
        }
        // The presenter is created after the extras are read so initialize receives the chat id.
        presenter = new QuickLinkCreatorPresenter();
        presenter.initialize(chatId);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        // Dropping queued handler messages stops a pending permission task from running after the
        // activity is gone.
        if (permissionHandler != null) {
            permissionHandler.removeCallbacksAndMessages(null);
        }
        ProgressHelper.release(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (listPopup != null && listPopup.isShowing()) {
            listPopup.dismiss();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clip item toggles clip mode; the event still goes to the superclass afterwards.
        if (item.getItemId() == ViewIds.action_clip) {
            toggleClipMode();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the quick link with the binder's object id through the presenter, then closes the
     * screen.
     */
    private void onSnackbarAction(BinderEntity binder, View v) {
        if (presenter != null) {
            presenter.deleteQuickLink(binder.getObjectId());
        }
        finish();
    }

    private void onNavigationClicked(View v) {
        finish();
    }

    /**
     * The snackbar always confirms the save; its action button and tint are added only when no
     * chat id was given and a binder was returned.
     */
    @Override
    public void onBinderCreated(BinderEntity binder) {
        Snackbar snackbar = Snackbar.make(findViewById(ViewIds.wave_background), StringRes.web_clip_saved, Snackbar.LENGTH_LONG);
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
            }
        });
        if (TextUtils.isEmpty(chatId) && binder != null) {
            snackbar.setBackgroundTint(ThemeColors.resolveColor(this, ColorIds.primaryColorDark, 0));
            snackbar.setAction(StringRes.action_view, (View v) -> {
                onSnackbarAction(binder, v);
            });
        }
        snackbar.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        rotationObserver.register(getContentResolver());
    }

    @Override
    protected void onStop() {
        super.onStop();
        rotationObserver.unregister(getContentResolver());
    }

    /**
     * Hides the snap popup while the user drags; onRectSelected shows a new one when the drag
     * ends.
     */
    @Override
    public void onSelectionStart() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Measures the popup unconstrained to learn its size before showing it. It is centred over the
     * rectangle and raised by half the handle height, but never higher than half its own height.
     * E.g. left 100, right 500, width 200 gives x 200; top 20, handle 40, popup height 80 gives y
     * 0, clamped to 40.
     */
    @Override
    public void onRectSelected(Rect rect) {
        this.clipRect = rect;
        View contentView = getLayoutInflater().inflate(LayoutRes.dialog_view_snap, null);
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable and not outside-touchable, so touches outside the popup keep reaching the
        // selection overlay and the page.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = (rect.right + rect.left - contentView.getMeasuredWidth()) / 2;
        int y = rect.top - clipView.handleHeight / 2;
        if (y < contentView.getMeasuredHeight() / 2) {
            y = contentView.getMeasuredHeight() / 2;
        }
        popupWindow.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, x, y);
        contentView.findViewById(ViewIds.action_snap_area).setOnClickListener(this);
        contentView.findViewById(ViewIds.action_snap_page).setOnClickListener(this);
        contentView.findViewById(ViewIds.action_cancel).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.menu_quick_link_browser, menu);
        MenuItem clipMenu = menu.findItem(ViewIds.action_clip);
        // The clip item's visibility is changed only with a signed-in user; it is shown when the
        // org enables web clips and the link type is 0.
        if (CoreManager.getInstance().getCurrentUser() != null) {
            boolean hasClip = CoreManager.getInstance().getUserManager().getOrgConfig().isWebClipEnabled() && linkData != null && linkData.getType() == 0;
            clipMenu.setVisible(hasClip);
        }

        MenuItem item = menu.findItem(ViewIds.ssp_action_overflow);
        // The overflow item's action view is the anchor the list popup drops from.
        anchorView = item.getActionView();

        if (anchorView != null) {
            anchorView.setOnClickListener(v -> {
                showOverflowMenu(v);
            });
        }

        return true;
    }

    /**
     * Routes taps from the snap popup and from the overflow header buttons; area capture crops the
     * rectangle before leaving clip mode.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.action_snap_area) {
            captureSelection();
            hidePopup();
        } else if (id == ViewIds.action_snap_page) {
            capturePage(v);
        } else if (id == ViewIds.action_cancel) {
            hidePopupView(v);
        } else if (id == ViewIds.browser_back_pressed) {
            goBack();
        } else if (id == ViewIds.browser_forward_pressed) {
            goForward();
        }
    }

    /**
     * Removes the overlay and any popup, clears the clipping flag and re-applies orientation, so
     * the screen can rotate again.
     */
    private void clearClipOverlay() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (clipView != null) {
            overlayContainer.removeView(clipView);
            clipView = null;
        }
        clipping = false;
        updateScreenOrientation();
    }

    /**
     * Called on dismiss so the header view is detached from the list before the next show adds it
     * again.
     */
    private void removeHeaderView2(View view) {
        listPopup.getListView().removeHeaderView(view);
    }

    /**
     * The helper receives the result first. If any permission was denied, the queue is advanced so
     * later web prompts are not left waiting behind the refused one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionRequester != null) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                checkNextPermission();
                break;
            }
        }
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(this);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLinkUnavailable() {
        MXAlertDialog.showAlert(this, getString(StringRes.meeting_alert_link_unavailable),
                QuickLinkBrowser::onPermissionAlertOk);
    }

    private static void onPermissionAlertOk() {
    }

    /**
     * Shows the cloud file size limit message with the user's maximum body size formatted for
     * display.
     */
    @Override
    public void showPermissionDenied() {
        String maxSize = FileUtils.formatSize(UserCapUtil.getClientMaxBodySize());
        MXAlertDialog.showAlert(this, getString(StringRes.meeting_alert_cloud_file_size_exceed_limit, maxSize), QuickLinkBrowser::onSpecialAlertOk);
    }

    /**
     * Confirms a pin or unpin made through shareFile with a short snackbar on the root layout.
     */
    @Override
    public void onPinStateChanged(boolean pin) {
        int resId = pin ? StringRes.meeting_repretory_item_pinned_success : StringRes.meeting_repretory_item_unpinned_success;
        SnackbarUtils.showSnackbarFromResId(rootLayout, resId, Toast.LENGTH_SHORT);
    }

    /**
     * A menu row: the string resource to show and the action constant used as its item id.
     */
    public class PopupItem {
        int labelRes;
        int itemId;

        public PopupItem(int titleId, int itemId) {
            this.labelRes = titleId;
            this.itemId = itemId;
        }
    }

    /**
     * Backs the overflow list; getItemId returns the row's action constant so the click listener
     * can tell rows apart, and getView reuses rows through a tag holder.
     */
    private class ItemAdapter extends BaseAdapter {
        private List<PopupItem> items;

        public ItemAdapter(List<PopupItem> menuItems) {
            this.items = menuItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(LayoutRes.list_popup_item, null);

                holder.label = view.findViewById(ViewIds.item_txt);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (holder.label != null) {
                holder.label.setText(items.get(position).labelRes);
            }
            return view;
        }

        private class ViewHolder {
            TextView label;
        }
    }

}
