/*
 * Hosts an in-app browser whose current page can be bookmarked into a binder folder or clipped as
 * an image. Toolbar buttons drive a WebView whose client callbacks keep the URL field, progress
 * bar and bookmark button in step, and remember the last web URL in ConfigPrefs. Clipping lays a
 * RectSelectView over the page. Once a rectangle is chosen, a popup offers an area crop, a
 * whole-page capture or cancel, all routed back through onClick. A capture is written as a JPEG
 * plus thumbnail. It is then returned to the caller as an activity result when the "action_type"
 * argument names one of the two create actions, or otherwise handed to the presenter after a
 * confirm dialog.
 */
package com.belrazo.mepsdk.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.MXClipWebView;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.SoftKeyboardListener;
import com.belrazo.util.Log;

import java.net.URISyntaxException;

import dialog.AlertDialogBuilder;

import org.parceler.Parcels;

import proxy.ProxyAuthManager;

public class WebClipFragment extends BaseFragment3<WebClipPresenter>
        implements View.OnClickListener, RectSelectView.OnRectSelectedListener {
    private static final String TAG = "b";
    private MXClipWebView webView;
    private ProgressBar progressBar;

    private EditText urlField;
    private ImageView bookmarkButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageView clipButton;
    private ViewGroup rootView; // for add the video view.
    /**
     * Last rectangle reported by the selection overlay. It is set in onRectSelected and read by
     * the area-crop branch of onClick, which only runs from the popup that onRectSelected shows.
     */
    private Rect selectedRect;

    private WebClipPresenter presenter;
    private SoftKeyboardListener keyboardWatcher;
    /**
     * Target folder for bookmarks and clips, unwrapped from the "BinderFolderVO" argument in
     * onCreate; it stays null when no folder was passed.
     */
    private Folder binderFolder = null;

    /**
     * Popup holding the area, page and cancel choices. It is recreated on each selection and
     * dismissed by removeSelectionView, onSelectionStart and onDestroyView.
     */
    private PopupWindow snapPopup;
    /**
     * Overlay added to overlayContainer by startClip; null whenever no clip selection is in
     * progress.
     */
    private RectSelectView selectionView;
    private FrameLayout overlayContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.I3, container, false);
        webView = view.findViewById(ViewIds.II);
        rootView = (ViewGroup) view;

        progressBar = view.findViewById(ViewIds.zr);
        clipButton = view.findViewById(ViewIds.c2);
        bookmarkButton = view.findViewById(ViewIds.Y1);
        backButton = view.findViewById(ViewIds.X1);
        forwardButton = view.findViewById(ViewIds.i2);
        refreshButton = view.findViewById(ViewIds.j2);
        urlField = view.findViewById(ViewIds.jH);
        overlayContainer = view.findViewById(ViewIds.P5);

        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // The bookmark button starts disabled and is enabled once a page finishes loading or a URL
        // is submitted; load errors disable it again.
        setButtonEnabled(bookmarkButton, false);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(
                        TAG,
                        "onPageStarted(), url={}, webView url={}",
                        url,
                        webView.getUrl());
                // Shows the URL as soon as loading starts, so redirects and link taps update the
                // field before the page finishes.
                urlField.setText(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(
                        TAG,
                        "onPageFinished, url={}, webView url={}",
                        url,
                        webView.getUrl());
                // A completed load makes the page bookmarkable. The keyboard is hidden in case the
                // load came from typing in the URL field.
                setButtonEnabled(bookmarkButton, true);
                urlField.setText(url);
                AndroidUtils.hideSoftKeyboard2(urlField.getContext(), urlField);
                // Save the last url.
                if (url.startsWith("http:")
                        || url.startsWith("https:")
                        || url.startsWith("ftp:")) {
                    // Only http, https and ftp URLs reach here; onCreateView reads this key back
                    // and reloads it when the fragment is next created.
                    ConfigPrefs.putString("WEB_CLIP_LAST_URL", url);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Both error overloads can be called, but each acts only on its own API level
                // (this one from M, the other below M), so an error is handled once. A failed load
                // disables bookmarking and may show the cleartext dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                        showCleartextError(error.getDescription().toString());
                    }
                }
            }

            /** For old API. */
            @Override
            public void onReceivedError(
                    final WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    showCleartextError(description);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(
                        TAG,
                        "shouldOverrideUrlLoading, url={}, currUrl={}",
                        url,
                        view.getUrl());
                // Decision order: a null URL and a reload of the current URL are left to the
                // WebView (the latter after clearing its cache). Non-web schemes go to
                // openExternalUrl, and web URLs are loaded here explicitly and reported as
                // handled.
                if (url == null) {
                    return false;
                }
                if (url.equalsIgnoreCase(view.getUrl())) {
                    webView.clearCache(true);
                    return false;
                }

                if (!url.startsWith("http:")
                        && !url.startsWith("https:")
                        && !url.startsWith("ftp:")) {
                    return openExternalUrl(view, url);
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(
                    WebView view, HttpAuthHandler handler, String host, String realm) {
                // Answers the challenge with the stored proxy name and password only when the
                // challenging host equals the configured proxy host; any other host, or no proxy
                // info, falls back to the default handling.
                if (ProxyAuthManager.getInstance().getProxyInfo() != null) {
                    if (TextUtils.equals(ProxyAuthManager.getInstance().getProxyInfo().proxy, host)) {
                        handler.proceed(ProxyAuthManager.getInstance().getProxyInfo().name,
                                ProxyAuthManager.getInstance().getProxyInfo().pass);
                        return;
                    }
                }
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            private View customView;
            private CustomViewCallback customViewCallback;


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value updates it and makes it visible again,
                // so a new navigation shows the bar once more.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // Returns a blank 50 by 50 ARGB bitmap as the video poster instead of relying on
                // the platform default.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView...");
                super.onShowCustomView(view, callback);
                // Only one custom view (for example full-screen video) is shown at a time. While a
                // callback is held, a new request is declined at once by reporting it hidden;
                // otherwise the view is stacked over the whole layout in rootView.
                if (customViewCallback != null) {
                    callback.onCustomViewHidden();
                } else {
                    customView = view;
                    rootView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    customViewCallback = callback;
                }
            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG, "onHideCustomView...");
                super.onHideCustomView();
                // Undoes onShowCustomView: it removes the view, tells the WebView through the
                // saved callback that the view is gone, and clears both fields so the next request
                // is accepted.
                if (customView != null) {
                    rootView.removeView(customView);
                    customView = null;
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                }
            }
        });

        String lastUrl = ConfigPrefs.getString("WEB_CLIP_LAST_URL", "");
        // Empty is the default when nothing was saved; in that case the WebView stays blank until
        // the user enters a URL.
        if (!TextUtils.isEmpty(lastUrl)) {
            urlField.setText(lastUrl);
            Log.d(TAG, "onCreateView, load saveUrl={}", lastUrl);
            webView.loadUrl(lastUrl);
        }
        urlField.setOnEditorActionListener(this::onUrlEditorAction);

        urlField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

        // Hides the clip and bookmark buttons while the soft keyboard is up and shows them again
        // once it closes; the listener is detached in onDestroyView.
        keyboardWatcher = SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.Callback() {
            @Override
            public void onKeyboardHidden(int height) {
                clipButton.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardShown(int height) {
                clipButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            }
        });

        return view;
    }

    private boolean onUrlEditorAction(TextView v, int actionId, KeyEvent event) {
        String loadUrl = v.getText().toString();
        if (!loadUrl.toLowerCase().trim().startsWith("http")) {
            loadUrl = "https://" + loadUrl;
        }
        Log.d(TAG, "onCreateView, onEditorAction, loadUrl={}", loadUrl);
        setButtonEnabled(bookmarkButton, true);
        webView.loadUrl(loadUrl);

        AndroidUtils.hideSoftKeyboard2(v.getContext(), v);
        return true;
    }

    private static void onOkClicked(DialogInterface dialogInterface, int i) {
    }

    /**
     * Shows a non-cancelable alert only when the error description contains
     * CLEARTEXT_NOT_PERMITTED, which the platform reports when plain-HTTP traffic is blocked;
     * other errors are only logged.
     */
    private void showCleartextError(String description) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description)
                && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
            String text = getResources().getString(StringRes.Ds);
            builder.title(StringRes.Cs)
                    .message(text)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onOkClicked(dialogInterface, i));
            builder.cancelable(false);
            builder.display();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed here, after onDestroyView, so nothing may use it once this
        // runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardWatcher != null) {
            keyboardWatcher.detach();
        }
        // The popup lives in its own window rather than in the view hierarchy, so it is dismissed
        // here instead of being left showing after the view is gone.
        if (snapPopup != null && snapPopup.isShowing()) {
            snapPopup.dismiss();
        }
    }

    /**
     * Called from shouldOverrideUrlLoading for URLs without an http:, https: or ftp: prefix. The
     * URI is parsed as an intent and restricted to browsable targets, with no explicit component,
     * no selector and no URI-permission grant flags, then started. Parse or resolve failures are
     * only logged, and true is still returned so the WebView does not try to load the URL itself.
     */
    private boolean openExternalUrl(WebView view, String url) {
        // Non-web schemes are handed to other apps.
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                getContext().startActivity(intent);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only on a change of state. When disabling, the filter multiplies the RGB channels by
     * zero and adds the ColorRes.c colour, so the icon is drawn as a flat tint of that colour;
     * enabling clears the filter.
     */
    private void setButtonEnabled(ImageView imageView, boolean enabled) {
        if (imageView.isEnabled() != enabled) {
            imageView.setEnabled(enabled);
            LightingColorFilter cf =
                    new LightingColorFilter(
                            0xFF000000, ApplicationDelegate.getColor2(ColorRes.c));
            imageView.setColorFilter(enabled ? null : cf);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the folder and binder from the Parcels-wrapped arguments written by
        // startWithBinder. Either may be missing, and in that case the presenter is initialized
        // with a null binder.
        super.onCreate(savedInstanceState);
        UserBinder binder = null;
        if (getArguments() != null) {
            BinderFolderVO vo = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (vo != null) {
                binderFolder = vo.toBinderFolder();
            }
            UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                binder = userBinderVO.toUserBinder();
            }
        }
        presenter = new FilePresenter();
        presenter.initialize(binder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds.oz);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
    }

    private void onNavigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Opens this fragment in the activity given by Navigator.getActivityClass(9) and expects a
     * result. The action string is stored as "action_type"; the two create-web-clip actions make
     * the bookmark and clip paths return a URL or image path instead of saving to a binder.
     */
    public static void startForResult(Fragment parent, int requestCode, String action) {
        Bundle args = new Bundle();
        args.putString("action_type", action);
        UiUtils.startFragmentForResult(
                ApplicationDelegate.getContext(),
                parent,
                requestCode,
                Navigator.getActivityClass(9),
                WebClipFragment.class.getName(),
                args,
                "WebClipFragment");
    }

    /**
     * Opens this fragment without expecting a result. Folder and binder are copied into VO objects
     * and wrapped with Parcels under the keys that onCreate and getUserBinder read; a null
     * argument leaves its key out.
     */
    public static void startWithBinder(UserBinder binder, Folder folder) {
        Bundle args = new Bundle();

        if (folder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            args.putParcelable("BinderFolderVO", Parcels.wrap(vo));
        }

        if (binder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }

        UiUtils.startStackActivity(
                ApplicationDelegate.getContext(),
                Navigator.getActivityClass(9),
                WebClipFragment.class.getName(),
                args);
    }

    /**
     * Positive action of the bookmark confirm dialog. It stores the current page URL in the chosen
     * folder with a fixed description string, then closes the activity whether or not a presenter
     * exists.
     */
    private void onBookmarkConfirm(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.addBookmark(
                    webView.getUrl(),
                    binderFolder,
                    ApplicationDelegate.getStringById(StringRes.Iu));
        }
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Returns null when the fragment was started without arguments, and also when no action was
     * passed, since startWithBinder never sets one.
     */
    private String getActionType() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("action_type");
    }

    /**
     * Unwraps the binder from the arguments again on each call and returns null when no
     * UserBinderVO was stored.
     */
    private UserBinder getUserBinder() {
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            return userBinderVO.toUserBinder();
        }
        return null;
    }


    @Override
    public void onClick(View view) {
        // The first three ids belong to the back, forward and refresh buttons found in
        // onCreateView. Back and forward do nothing when there is no history in that direction.
        int id = view.getId();
        if (id == ViewIds.X1) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == ViewIds.i2) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == ViewIds.j2) {
            // refresh the page.
            Log.d(TAG, "onClick: refresh loadUrl={}", webView.getUrl());
            webView.loadUrl(webView.getUrl());
        } else if (id == ViewIds.c2) {
            Log.d(TAG, "clip now");
            startClip();
        } else if (id == ViewIds.Y1) {
            Log.d(TAG, "bookmark: " + webView.getUrl());
            // With either create action, the URL is returned to the caller as "web_url" and the
            // activity finishes; otherwise a confirm dialog leads to onBookmarkConfirm.
            if ("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET".equals(getActionType())
                    || "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW".equals(getActionType())) {
                Intent result = new Intent();
                result.putExtra("web_url", webView.getUrl());

                finishWithIntent(result);
            } else {
                AndroidUtils.showConfirmIfBound(
                        getContext(),
                        true,
                        getUserBinder(),
                        binderFolder,
                        (dialog, which) -> onBookmarkConfirm(dialog, which));
            }
        } else if (id == ViewIds.k2) {
            Log.d(TAG, "Snap Area");
            // Area crop: the selection is in the overlay's coordinates, so the WebView's left edge
            // is subtracted. A rectangle dragged backwards has left greater than right, so the
            // smaller edge is used; for example, left 400, right 150 and WebView left 0 give x 150
            // and width abs(-250) = 250.
            Bitmap webBitmap = captureWebView(webView);
            int left = selectedRect.left - webView.getLeft();
            if (selectedRect.left > selectedRect.right) {
                left = selectedRect.right - webView.getLeft();
            }
            // The capture covers the whole page, so the WebView's top and the scroll offset move the
            // selection into page coordinates.
            int top = selectedRect.top - webView.getTop() + webView.getScrollY();
            if (selectedRect.top > selectedRect.bottom) {
                top = selectedRect.bottom - webView.getTop() + webView.getScrollY();
            }
            Bitmap matchedBitmap = null;
            // createBitmap throws IllegalArgumentException when the crop runs outside the captured
            // bitmap; the fallback is a white bitmap of the selected size, so an image is still
            // saved.
            try {
                matchedBitmap = Bitmap.createBitmap(webBitmap,
                        left,
                        top,
                        Math.abs(selectedRect.width()),
                        Math.abs(selectedRect.height()));
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "onClick: error={}", e.getMessage());
                matchedBitmap = Bitmap.createBitmap(
                        Math.abs(selectedRect.width()),
                        Math.abs(selectedRect.height()), Bitmap.Config.ARGB_8888);
                matchedBitmap.eraseColor(0xFFFFFFFF);
            }
            if (matchedBitmap != null) {
                Log.d(TAG, "onClick: save bitmap");
                saveBitmap(matchedBitmap);
            }
            // The full-page capture is not needed once the crop has been copied out of it.
            if (webBitmap != null) {
                Log.d(TAG, "onClick: recycle source image");
                webBitmap.recycle();
            }
            removeSelectionView();
            snapPopup.dismiss();
        } else if (id == ViewIds.l2) {
            Log.d(TAG, "Snap Page");
            // Page snap saves the whole captured page without cropping.
            Bitmap bitmap = captureWebView(webView);
            if (bitmap != null) {
                saveBitmap(bitmap);
            }
            removeSelectionView();
            snapPopup.dismiss();
        } else if (id == ViewIds.b2) {
            // Cancel only clears the overlay and the popup, without capturing anything.
            removeSelectionView();
            snapPopup.dismiss();
        }
    }

    /**
     * Names both files after the current time, formatted with the AndroidUtils flags plus time,
     * year, date and abbreviation flags. It writes the full image and a thumbnail as JPEGs and
     * shows a toast instead of continuing if either returned path is empty.
     */
    private void saveBitmap(Bitmap bitmap) {
        int flag = (AndroidUtils.getTimeFormatFlag(getActivity())
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        String attachmentName = DateUtils.formatDateTime(
                getActivity(),
                System.currentTimeMillis(),
                flag);
        String bitmapPath = BitmapUtils.saveBitmapToFile(
                bitmap,
                false,
                Bitmap.CompressFormat.JPEG,
                BitmapUtils.createJpegFileNamed(attachmentName));
        String attachmentTNName = "Thumb_" + DateUtils.formatDateTime(
                getActivity(),
                System.currentTimeMillis(),
                flag);

        String bitmapTNPath = BitmapUtils.saveScaledToFile(
                bitmap,
                0,
                BitmapUtils.createJpegFileNamed(attachmentTNName));
        if (TextUtils.isEmpty(bitmapPath) || TextUtils.isEmpty(bitmapTNPath)) {
            Log.e(TAG, "Can't process the bitmap for webclip.");
            Toast.makeText(getActivity(), StringRes.y9, Toast.LENGTH_LONG).show();
        } else {
            String actionType = getActionType();
            // For the two create actions, only the full-size path is returned, as "web_clip_path";
            // the bitmap is recycled before the activity finishes.
            if (!TextUtils.isEmpty(actionType)
                    && ("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET".equals(actionType)
                    || "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW".equals(actionType))) {
                Intent result = new Intent();
                result.putExtra(
                        "web_clip_path",
                        bitmapPath);

                bitmap.recycle();
                finishWithIntent(result);
            } else {
                // Otherwise the bitmap is kept until the confirm dialog's positive action, which
                // passes both paths on to saveClipChoice.
                AndroidUtils.showConfirmIfBound(
                        getContext(),
                        true,
                        getUserBinder(),
                        binderFolder,
                        (dialog, which) ->
                                saveClipChoice(
                                        bitmapPath, bitmapTNPath, bitmap, dialog, which));
            }
        }
    }

    /**
     * Reads width and height back from the saved file and passes them with both paths to the
     * presenter, with the file name and alternate path left null. It then recycles the bitmap and
     * closes the activity.
     */
    private void saveClipChoice(
            String bitmapPath,
            String bitmapTNPath,
            Bitmap bitmap,
            DialogInterface dialogInterface,
            int i) {
        if (presenter != null) {
            Pair<Integer, Integer> size = BitmapUtils.getImageSize(bitmapPath);
            presenter.saveWebClip(
                    binderFolder,
                    bitmapPath,
                    null,
                    size.first,
                    size.second,
                    bitmapTNPath,
                    null);
        }
        bitmap.recycle();

        UiUtils.finishActivity(getActivity());
    }

    /**
     * A null intent finishes with RESULT_CANCELED and no data; any other intent finishes with
     * RESULT_OK.
     */
    private void finishWithIntent(Intent intent) {
        if (intent != null) {
            UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, intent);
        } else {
            UiUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Renders the whole page into one bitmap as tall as the scaled content height and as wide as
     * the WebView. It scrolls to successive bands one view-height tall, starting from the bottom,
     * clips the canvas to each band and draws. For content 2500 and view height 1000, the bands
     * start at 1500, then 500, then 0, the last one clamped to the top. The original scroll
     * position is restored afterwards.
     */
    private Bitmap captureWebView(WebView webView) {
        int recordIndex = webView.getScrollY();
        int contentHeight = (int) (webView.getContentHeight() * webView.getScale());
        // Falls back to a screen dimension from AndroidUtils when the WebView reports a zero
        // content height or width.
        int width = contentHeight != 0 ? contentHeight : AndroidUtils.getScreenSize(getActivity())[0];
        int picWidth = webView.getWidth() != 0 ? webView.getWidth() : AndroidUtils.getScreenSize(getActivity())[1];
        int top = webView.getHeight();
        Bitmap result = Bitmap.createBitmap(picWidth, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        while (width > 0) {
            if (width < top) {
                width = 0;
            } else {
                width -= top;
            }
            canvas.save();
            canvas.clipRect(0, width, picWidth, width + top);
            webView.scrollTo(0, width);
            webView.draw(canvas);
            canvas.restore();
        }
        // restore scroll
        webView.scrollTo(0, recordIndex);
        return result;
    }

    /**
     * Dismisses the popup first, since its buttons act on the selection, then detaches the
     * overlay; it does nothing when no selection exists.
     */
    private void removeSelectionView() {
        if (selectionView != null) {
            if (snapPopup != null && snapPopup.isShowing()) {
                snapPopup.dismiss();
            }

            overlayContainer.removeView(selectionView);
            selectionView = null;
        }
    }

    /**
     * Starts a fresh selection: any previous overlay is removed and a full-size RectSelectView is
     * added on top. Its selection is limited to the WebView's rectangle in the parent's
     * coordinates, and this fragment receives its start and result callbacks.
     */
    private void startClip() {
        // Remove current view.
        removeSelectionView();

        // Add a SelectionView to the overlay layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        selectionView = new RectSelectView(getActivity());
        overlayContainer.addView(selectionView, params);

        // Bound the selection to the web view's area.
        selectionView.setOnRectSelectedListener(this);
        Rect bounds =
                new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
        selectionView.setBounds(bounds);
        selectionView.initHandles();
    }

    /**
     * A new drag hides the popup from the previous selection; onRectSelected builds a new one when
     * the drag ends.
     */
    @Override
    public void onSelectionStart() {
        if (snapPopup != null && snapPopup.isShowing()) {
            snapPopup.dismiss();
        }
    }

    /**
     * Stores the rectangle and shows a transparent, non-focusable popup with the three snap
     * choices, centred horizontally over the selection and placed half a handle height above its
     * top. For example, left 100, right 500 and popup width 120 give x = (600 - 120) / 2 = 240. y
     * is raised to at least half the popup height.
     */
    @Override
    public void onRectSelected(Rect rect) {
        Log.d(TAG, "Rect = " + rect);
        selectedRect = rect;
        snapPopup = new PopupWindow(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View popupView = inflater.inflate(LayoutRes.ya, null);
        snapPopup.setContentView(popupView);
        snapPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        snapPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        snapPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        snapPopup.setOutsideTouchable(false);
        snapPopup.setFocusable(false);
        // Measuring with UNSPECIFIED specs before showing gives the popup's natural size, which
        // the position arithmetic below needs.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int x1 = (rect.right + rect.left - popupView.getMeasuredWidth()) / 2;
        int y1 = rect.top - selectionView.handleHeight / 2;
        if (y1 < (popupView.getMeasuredHeight() / 2)) {
            y1 = popupView.getMeasuredHeight() / 2;
        }

        snapPopup.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, x1, y1);

        // All three buttons share onClick with the toolbar buttons and are told apart by view id.
        popupView.findViewById(ViewIds.k2).setOnClickListener(this);
        popupView.findViewById(ViewIds.l2).setOnClickListener(this);
        popupView.findViewById(ViewIds.b2).setOnClickListener(this);
    }
}
