/*
 * Collects static helpers that the UI layer calls to start screens, show toasts and dialogs, move
 * the soft keyboard, open links and media, and read display metrics. Stack screens are launched by
 * packing a fragment class name and its argument bundle into an intent for an MXStackActivity
 * subclass, under the extras "primary_fragment_clazz" and "primary_fragment_args". That intent is
 * then started directly, started for a result, started from a fragment, or handed to an
 * ActivityResultLauncher. The finish and back helpers act only when the activity is an
 * MXStackActivity. The one piece of shared state is the last toast made by replaceToast, which
 * each later call cancels before showing its own.
 */
package com.belrazo.binder.ui.util;

import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import app.ImageFragment;
import app.meet.ui.MeetFloatingManager;
import app.payload.TaggedPayload;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util.FileUtils;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.mepsdk.util2.ScreenSize;
import com.belrazo.mepsdk.util2.UrlUtils;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class UiUtils {
    private static final String TAG = "c";
    /**
     * Held only by replaceToast so the next call can cancel it; the other toast helpers never
     * touch it.
     */
    private static Toast lastToast;

    public static void startFragmentActivity(Context context,
                                             Class<? extends MXStackActivity> activityClazz,
                                             Class<? extends Fragment> fragmentClazz,
                                             Bundle data) {
        // Passes the fragment's fully qualified class name, which goes into the intent extra that
        // the stack activity reads back.
        startStackActivity(context, activityClazz, fragmentClazz.getName(), data);
    }

    public static void startStackActivity(Context context,
                                          Class<? extends MXStackActivity> activityClazz,
                                          String fragmentClazz,
                                          Bundle data) {
        // Starts without forcing a new task; only an Application context gets
        // FLAG_ACTIVITY_NEW_TASK in startStackActivityWithFlags.
        startStackActivityInternal(context, activityClazz, fragmentClazz, data, false);
    }

    public static void startStackActivityWithArg(Context context,
                                          Class<? extends MXStackActivity> activityClazz,
                                          String fragmentClazz,
                                          Bundle data,
                                          String arg) {
        startStackActivityWithFlags(context, activityClazz, fragmentClazz, data, arg, false, 0);
    }

    /**
     * Builds the intent in steps (fragment name extra, bundle extra, task flag for an Application
     * context, then the extra flag bits) and starts it with no result expected.
     */
    public static void startStackActivityWithFlags(
            Context context,
            Class<? extends MXStackActivity> activityClazz,
            String fragmentClazz,
            Bundle data,
            String arg,
            boolean action,
            int requestCode) {
        Intent intent = new Intent(context, activityClazz);
        // An empty or null fragment name leaves the extra out, so the stack activity receives no
        // fragment name.
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }

        if (data != null) {
            intent.putExtra("primary_fragment_args", data);
        }

        // Unless passed in requestCode, only an Application context gets FLAG_ACTIVITY_NEW_TASK here. Android throws when an
        // activity is started from a non-activity context without it, so any other non-activity
        // context passed in must already be covered by the caller.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The int is OR'd straight into the intent flags. startStackActivityInternal passes
        // FLAG_ACTIVITY_NEW_TASK here when withNewTask is true, and zero adds nothing.
        if (requestCode != 0) {
            intent.addFlags(requestCode);
        }

        context.startActivity(intent);
    }

    public static void startStackActivityInternal(Context context,
                                                         Class<? extends MXStackActivity> activityClazz,
                                                         String fragmentClazz,
                                                         Bundle data,
                                                         boolean withNewTask) {
        // A true withNewTask becomes FLAG_ACTIVITY_NEW_TASK, which lets a caller holding a
        // non-activity context that is not an Application still start the screen.
        startStackActivityWithFlags(context, activityClazz, fragmentClazz, data, null, withNewTask,
                withNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
    }

    public static void shareText(Context context, String subject, String content) {
        // A null context is ignored, so callers can share without checking first.
        if (context == null) {
            return;
        }

        String chooserTitle = context.getString(StringRes.share_chooser_title);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_DOCUMENT on the inner send intent asks for the target to open as its
        // own document in recents.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooserIntent = Intent.createChooser(sendIntent, chooserTitle);
        // The chooser carries FLAG_ACTIVITY_NEW_TASK, so this works from any context, including a
        // service or the Application.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    public static void launchZoomUrl(Context context, String url, boolean isZoom) {
        // This intent only probes whether some activity handles the fixed scheme; the probe itself
        // is never started.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("zoomus://"));
        ComponentName cn = i.resolveActivity(context.getPackageManager());
        if (cn != null){
            Log.d(TAG,"launchZoomUrl: app installed, isJoin={}", isZoom);
            // With a handler present and isZoom set, the URL goes to a fixed package and activity.
            // If that component can't resolve, openUriInApp logs a warning and starts nothing.
            if (isZoom) {
                UiUtils.openUriInApp(context, Uri.parse(url), "us.zoom.videomeetings","com.zipow.videobox.JoinByURLActivity");
            } else {
                UiUtils.openUri(context, Uri.parse(url));
            }
        } else {
            // Without a handler for the scheme, the URL falls back to the generic ACTION_VIEW
            // path.
            UiUtils.openUri(context, Uri.parse(url));
        }
    }

    public static void openUrl(Context context, URL urlObj) {
        if (context == null || urlObj == null) {
            return;
        }
        // UrlUtils.toUri can yield null, which ends the call quietly, the same as a null argument
        // does.
        Uri uri = UrlUtils.toUri(urlObj);
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing viewer is caught and printed rather than crashing the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    public static void showKeyboardDelayed(EditText editText, Context context, long delay) {
        if (context == null || editText == null) {
            return;
        }
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, normally the main thread. After delay ms, showKeyboardNow requests
        // the keyboard without repeating the null checks made here.
        new Handler().postDelayed(() -> showKeyboardNow(context, editText), delay);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // The short-circuit order keeps the package manager from being asked when either argument
        // is null; a non-null result means some activity would accept the intent.
        return intent != null && context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().
                getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the height
        // at 0.
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static ScreenSize getScreenSize(Context context){
        ScreenSize screenSize = new ScreenSize();
        // Both values are raw pixels from the context's current display metrics.
        screenSize.width = context.getResources().getDisplayMetrics().widthPixels;
        screenSize.height = context.getResources().getDisplayMetrics().heightPixels;
        return screenSize;
    }

    public static void exitFloatingWindow(){
        Log.i(TAG,"exitFloating");
        // Hands the floating meeting view back to full screen through the shared manager.
        MeetFloatingManager.getInstance().switchToFullScreen();
    }

    public static void finishWithResult(Activity activity, int result, Intent data) {
        // Non-stack activities are left running and get no result.
        if (!isStackActivity(activity)) {
            return;
        }
        activity.setResult(result, data);
        activity.finish();
    }

    public static void showShortToast(Context ctx, int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    public static void openUri(Context context, Uri uri) {
        // Null package and class names make openUriInApp build an implicit ACTION_VIEW intent.
        openUriInApp(context, uri, null, null);
    }

    private static void hideInputMethod(Context context, View view) {
        // Hides using the given view's window token; hideSoftInputView calls this with an attached
        // root view.
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, EditText editText) {
        // 显示键盘
        if (context == null || editText == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a soft request, and the input method may ignore it when the user did
        // not explicitly ask for the keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showShortToastText(Context ctx, CharSequence resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    private static void openDocument(Context context, String path) {
        // When FileUtils.openFile returns false, the failure turns into a short error toast with
        // the open-failed string.
        if (!FileUtils.openFile(context, path, true)) {
            showErrorToast(context, context.getString(StringRes.open_file_failed));
        }
    }

    public static String getAppVersionName(Context context) {
        // Stays empty when the package lookup throws; a package whose versionName is null returns
        // null.
        String versionName = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void hideActivityKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        // Without a focused view there is no window token to hide from, so nothing happens.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves showing a keyboard that was forced open with SHOW_FORCED.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void replaceToast(Context ctx, int resId) {
        // Cancelling the previous toast before replacing it means rapid repeats show only the
        // newest message instead of queueing.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(ctx, resId, Toast.LENGTH_LONG);
        lastToast.show();
    }

    public static void playVideo(Context ctx, Uri uri) {
        // Targets PlayerActivity explicitly from the application context and restricts it to the
        // caller's package. setFlags makes FLAG_ACTIVITY_NEW_TASK replace any other flags, so a
        // non-activity context can start it; launchPlayer builds the same intent.
        final Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(ctx.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.startActivity(intent);
    }
    public static void showViewToast(Context ctx, View view) {
        // The empty text only satisfies makeText; setView replaces the toast's content with the
        // given view.
        Toast toast = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    public static void openMediaFile(final Context context, final String path) {
        // The suffix test is case-insensitive, so "clip.MOV" also gets the alert first; path must
        // not be null.
        if (path.toLowerCase().endsWith(".mov")) {
            MXAlertDialog.showAlert(context, context.getString(StringRes.mov_file_alert),
                new MXAlertDialog.AlertCallback() {

                    @Override
                    public void onAccept() {
                        // Only accepting the alert opens the file; otherwise nothing is opened.
                        openDocument(context, path);
                    }

                });
        } else {
            openDocument(context, path);
        }
    }

    public static void playMediaUri(Context context, Uri uri) {
        // Takes the same route as playVideo, through the private launchPlayer.
        launchPlayer(context, uri);
    }

    public static float getDisplayDensity(Context activity) {
        // Falls back to 1.0, the baseline density, when no context is given.
        float density = 1.0f;
        if (activity != null)
            density = activity.getResources().getDisplayMetrics().density;
        return density;
    }

    public static void showTextToast(Context ctx, String msg) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View layout = inflater.inflate(LayoutRes.toast_text_layout, null);
        TextView toastText = (TextView) layout
                .findViewById(ViewIds.toast_text);
        // The text view spans the screen width less 48dp. For example, a screen 1080px wide at
        // density 3 gives 1080 - 144 = 936px.
        toastText.getLayoutParams().width = (int) getScreenSize(ctx).width - dpToPx(ctx, 48);
        toastText.setText(msg);
        showViewToast(ctx, layout);
    }

    public static int dpToPx(final Context context, final float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 1dp at density
        // 1.5 gives 1.5 + 0.5 = 2.0, so 2px rather than 1.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static boolean isStackActivity(Activity activity) {
        // The finish, back and fragment helpers use this gate, so they act only on MXStackActivity
        // instances.
        return (activity instanceof MXStackActivity);
    }

    public static void postEventNow() {
        // Stamps the payload with the current time in milliseconds alongside fixed values. Every
        // subscriber for this payload type registered on the default EventBus receives it.
        TaggedPayload payload = TaggedPayload.ofValues(System.currentTimeMillis(), 505, 0, 0);
        EventBus.getDefault().post(payload);
    }

    public static boolean isDownloadStorageReady(Context context) {
        // The download provider's enabled state is read first, and external storage is consulted
        // only if that state passes.
        int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        // the download provider must not be disabled in any way
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            // Storage counts as ready only when it is mounted read-write; MEDIA_MOUNTED_READ_ONLY
            // and all other states give false.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
        return false;
    }

    public static void finishActivity(Activity ctx) {
        if (!isStackActivity(ctx))
            return;
        ctx.finish();
        // On tablets, overridePendingTransition(0, 0) right after finish suppresses the exit
        // animation.
        if (AndroidUtils.isTablet(ctx)) {
            ctx.overridePendingTransition(0, 0);
        }
    }

    public static void navigateBack(Activity activity) {
        // Non-stack activities are ignored; stack activities pop through popBackStackOnResume.
        if (!isStackActivity(activity)) {
            return;
        }
        ((MXStackActivity) activity).popBackStackOnResume();
    }

    /**
     * Works like finishWithResult, plus the tablet-only suppressed transition of finishActivity.
     */
    public static void finishWithResultAnimated(Activity ctx, int resultCode, Intent data) {
        if (!isStackActivity(ctx)) {
            return;
        }
        ctx.setResult(resultCode, data);
        ctx.finish();
        if (AndroidUtils.isTablet(ctx)) {
            ctx.overridePendingTransition(0, 0);
        }
    }

    public static void showConfirmDialog(Context ctx) {
        // The accept callback is noOp, so the dialog only informs and closing it has no further
        // effect.
        MXAlertDialog.showAlert(ctx, ApplicationDelegate.getStringById(StringRes.confirm_dialog_message), UiUtils::noOp);
    }

    private static void noOp() {
        // to do nothing
    }

    public static void startStackActivityForResult(Activity context,
                                                   int requestCode,
                                                   Class<? extends MXStackActivity> activityClazz,
                                                   String fragmentClazz,
                                                   Bundle data) {
        // Passes no arg and no extra flag; the result returns to the activity's onActivityResult
        // under requestCode.
        startStackActivityForResultFlags(context, requestCode, activityClazz, fragmentClazz, data, null, false);
    }

    public static void showErrorToast(Context context, String errorMsg) {
        // Shows a short plain-text toast; nothing in its styling sets errors apart from other
        // messages.
        showShortToastText(context, errorMsg);
    }

    public static void startStackActivityForResultWithArg(Activity context,
                                               int requestCode,
                                               Class<? extends MXStackActivity> activityClazz,
                                               String fragmentClazz,
                                               Bundle data,
                                               String arg) {
        startStackActivityForResultFlags(context, requestCode, activityClazz, fragmentClazz, data, arg, false);
    }

    public static void showCenteredToast(Context ctx, String message) {
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void startStackActivityForResultFlags(Activity context,
                                          int requestCode,
                                          Class<? extends MXStackActivity> activityClazz,
                                          String fragmentClazz,
                                          Bundle data,
                                          String arg,
                                          boolean withNewTask) {
        // A null activity ends the call, since there is nothing to start from or to receive the
        // result.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, activityClazz);
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }

        if (data != null) {
            intent.putExtra("primary_fragment_args", data);
        }
        // A true withNewTask adds only FLAG_ACTIVITY_NO_ANIMATION, so the new screen opens without
        // a transition.
        if(withNewTask){
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivityForResult(intent, requestCode);
    }

    public static void startStackActivityForResultOpt(Activity context,
                                               int requestCode,
                                               Class<? extends MXStackActivity> activityClazz,
                                               String fragmentClazz,
                                               Bundle data,
                                               boolean isRunOnNewTask) {
        startStackActivityForResultFlags(context, requestCode, activityClazz, fragmentClazz, data, null, isRunOnNewTask);
    }

    public static void showFragment(Activity activity, Fragment f, Bundle b, boolean isDelay) {
        showFragmentWithTag(activity, f, b, isDelay, null);
    }

    public static void showFragmentWithTag(Activity activity,
                                           Fragment f,
                                           Bundle b,
                                           boolean isDelay,
                                           String tag) {
        if (activity == null || f == null) {
            return;
        }

        // Arguments are set before the type check, so a non-stack activity still has its
        // fragment's arguments replaced but shows nothing.
        f.setArguments(b);
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).showFragment(f, tag);
        }
    }

    public static void showFragmentClass(Activity activity,
                                         Class<? extends Fragment> fragmentClazz,
                                         Bundle b,
                                         boolean isDelay,
                                         String tag) {
        // The fragment is created with no arguments; showFragmentWithTag then sets b as its
        // arguments.
        Fragment fragment = Fragment.instantiate(activity, fragmentClazz.getName(), null);
        showFragmentWithTag(activity, fragment, b, isDelay, tag);
    }

    public static void showLongToast(Context context, int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_LONG).show();
    }

    private static void launchPlayer(Context context, Uri uri) {
        final Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    public static void openUriInApp(Context context, Uri origVideoUri, String packageName, String name) {
        Intent i = new Intent(Intent.ACTION_VIEW, origVideoUri);
        // Only an Application context gets FLAG_ACTIVITY_NEW_TASK; callers holding any other
        // non-activity context must add it themselves.
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Both names are needed to pin the intent to one component; if either is empty, any
        // matching viewer may handle it.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(name)) {
            i.setComponent(new ComponentName(packageName, name));
        }

        // Resolving first avoids ActivityNotFoundException; an intent that can't resolve is only
        // logged.
        if (UiUtils.canResolveIntent(context, i)) {
            context.startActivity(i);
        } else {
            Log.w(TAG, "Intent {} not found", i);
        }
    }

    public static void hideSoftInputView(final Context context, final View view) {
        if (context == null || view == null)
            return;

        // A view with no window token is not attached, so the current activity's root view stands
        // in, and hiding is posted 50ms later through that view.
        if (view.getWindowToken() == null) {
            Activity activity = ApplicationDelegate.getCurrentActivity();
            if (activity != null) {
                final View rootView = activity.getWindow().getDecorView().getRootView();
                rootView.postDelayed(() -> hideInputMethod(context, rootView), 50);
            }
        } else {
            // An attached view's own token is used directly, with no delay.
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void showKeyboardNow(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openImageFromTag(Context context, ImageView iv){
        // A remote URL tag wins over a local one; the cast requires the tag to be a String.
        String url = (String)iv.getTag(ViewIds.tag_image_url);
        if(!TextUtils.isEmpty(url)){
            URL urlObj = null;
            try {
                // A malformed URL leaves urlObj null, and openUrl then returns without doing
                // anything.
                urlObj = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(context, urlObj);

        }else {
            url = (String) iv.getTag(ViewIds.tag_image_local_url);
            if(!TextUtils.isEmpty(url)){
                // A local image opens in ImageFragment inside a plain MXStackActivity, with the
                // path under "img_url".
                Bundle args = new Bundle();
                args.putString("img_url", url);
                UiUtils.startFragmentActivity(context, MXStackActivity.class, ImageFragment.class, args);
            }
        }
    }

    public static void launchStackActivity(Context context, ActivityResultLauncher<Intent> launcher, Class<? extends MXStackActivity> activityClazz, String fragmentClazz, Bundle data) {
        // Builds the same extras as the start helpers but leaves starting, and receiving the
        // result, to the given launcher, with no task flag.
        Intent intent = new Intent(context, activityClazz);
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }
        if (data != null) {
            intent.putExtra("primary_fragment_args", data);
        }
        launcher.launch(intent);
    }
    public static void startStackActivityForResultFragment(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> activityClazz, String fragmentClazz, Bundle data) {
        // Passes a null arg; startFragmentForResult builds the intent from the fragment name and
        // bundle only.
        startFragmentForResult(context, fragment, requestCode, activityClazz, fragmentClazz, data, null);
    }
    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> activityClazz, String fragmentClazz, Bundle data, String arg) {
        Intent intent = new Intent(context, activityClazz);
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }

        if (data != null) {
            intent.putExtra("primary_fragment_args", data);
        }
        // Starting from the fragment delivers the result to that fragment's onActivityResult
        // rather than the host activity's.
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void showLongToastText(Context ctx, CharSequence resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
    }

    public static void showToastIfForeground(Context ctx, CharSequence resId, boolean alwaysShow) {
        // A true alwaysShow skips the foreground check; otherwise the toast appears only while
        // Foreground reports the app in the foreground.
        if (alwaysShow || Foreground.getInstance().isForegroundState()) {
            Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the fragment named fragmentClazz in a new stack activity of activityClazz, with tag
     * passed on as the stack activity's argument.
     */
    @SuppressWarnings("unchecked")
    public static void showFragment(Context context, Class activityClazz, String fragmentClazz, Bundle data, String tag) {
        startStackActivityWithArg(context, (Class<? extends MXStackActivity>) activityClazz, fragmentClazz, data, tag);
    }

    /**
     * Tells the user a call could not be placed; the dialog only informs, as the call screen's
     * failed-call alert does.
     */
    public static void showCallFailedAlert(Context ctx) {
        MXAlertDialog.showAlert(ctx, ApplicationDelegate.getStringById(StringRes.call_failed_message), UiUtils::noOp);
    }
}
