/*
 * Collects static Android helpers for the UI: dialog builders on top of AlertDialogBuilder and
 * MXAlertDialog, connectivity and device-state checks, orientation and window tweaks, image and
 * bitmap handling, chat intent routing, and date and time formatting. Most methods hold no state
 * and act on the Context or Activity passed in. The one shared field is savedOrientation, which
 * lockOrientation writes when locking and reads back when unlocking, so each lock is expected
 * before its matching unlock. The network guards chain: checkConnectionAndBizReady runs
 * checkNetworkAvailable and then checkBizConnection, and each shows an alert when it fails.
 * Several bitmap helpers recycle the bitmap they receive, so callers give up ownership of it.
 */
package com.belrazo.binder.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.MimeTypeUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.ApplicationDelegate;
import app.resources.ChatFeature;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.branding.OrgBranding;
import app.chatmodel.AddFileEntryOptions;
import config.DeviceConfig;
import app.feature.MeetFeatureConfig;
import chat.ChatInfo;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.flags.FlagManager;
import com.google.android.material.elevation.SurfaceColors;
import app.dialog.PermissionHelper;
import app.push.NotificationService;
import rpc.BinderService;
import theme.ThemeColors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Requested orientation that lockOrientation records when locking and restores when unlocking.
     * It is static, so every activity passed in shares it. The start value -1 equals
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so an unlock without an earlier lock frees
     * rotation.
     */
    private static int savedOrientation = -1;

    /**
     * No-argument action used as the retry step of confirmNetworkAvailable; it runs later through
     * a posted handler message, not inside the click itself.
     */
    public interface Callback {
        void run();
    }

    /**
     * Builds an alert from string resource ids, where an id of 0 leaves out the title, the message
     * or that button. Passing 0 for id2 therefore gives a single-button dialog, as showLogoutAlert
     * and showDialogWithButtons do. bCancel decides whether back or an outside tap may close it.
     */
    public static void showAlertDialog(Context ctx, int titleId, int msgId, int id1,
            DialogInterface.OnClickListener listener1, int id2,
            DialogInterface.OnClickListener listener2, boolean bCancel) {
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        if (msgId != 0) {
            builder.setMessage(msgId);
        }

        if (id1 != 0) {
            builder.setPositiveButton(id1, listener1);
        }
        if (id2 != 0) {
            builder.setNegativeButton(id2, listener2);
        }

        builder.setCancelable(bCancel);
        builder.show();
    }

    /**
     * Same layout as showAlertDialog but with literal strings. A null or empty string drops that
     * part, so a listener given with an empty label is never attached.
     */
    public static void showCustomDialog(Context ctx, String titleText, String containText,
            String text1, DialogInterface.OnClickListener listener1, String text2,
            DialogInterface.OnClickListener listener2, boolean bCancel) {
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
        if (!TextUtils.isEmpty(titleText)) {
            builder.setTitle(titleText);
        }

        if (!TextUtils.isEmpty(containText)) {
            builder.setMessage(containText);
        }

        if (!TextUtils.isEmpty(text1)) {
            builder.setPositiveButton(text1, listener1);
        }

        if (!TextUtils.isEmpty(text2)) {
            builder.setNegativeButton(text2, listener2);
        }

        builder.setCancelable(bCancel);
        builder.show();
    }

    /**
     * Looks the package up with GET_ACTIVITIES. An empty name returns false before any lookup, and
     * an unknown package makes getPackageInfo throw NameNotFoundException, which the catch turns
     * into false after printing the trace.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        if (TextUtils.isEmpty(pkgName))
            return false;
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves a string resource named build_number by name at run time, so builds that do not
     * define it still work: getIdentifier then returns 0 and the method answers "0".
     */
    public static String getBuildNumber(Context ctx) {
        int build_number_id =
                ctx.getResources().getIdentifier("build_number", "string", ctx.getPackageName());
        return build_number_id != 0 ? ctx.getString(build_number_id) : "0";
    }

    public static void showMessageDialog(Context context, String msg) {
        MXAlertDialog.showAlert(context, msg, null, StringRes.dismiss, null);
    }

    /**
     * HIDE_NOT_ALWAYS closes a keyboard opened implicitly, as showSoftKeyboard does with
     * SHOW_IMPLICIT, but leaves one opened with SHOW_FORCED. A null context or view makes this a
     * no-op.
     */
    public static void hideSoftKeyboard2(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        Log.d(TAG, "hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Empty bodies passed to MXAlertDialog where pressing the button should only close the alert.
     */
    private static void ignoreClick() {
    }

    private static void ignoreCancel() {
    }

    /**
     * 判断wifi网络是否可用
     */
    public static boolean isWifiConnected() {
        // Uses the application context, so no activity is needed. The per-type NetworkInfo is null
        // when the device has no Wi-Fi, and that reads as not connected.
        ConnectivityManager manager =
                (ConnectivityManager) ApplicationDelegate.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiInfo != null ? wifiInfo.isConnected() : false;
    }

    public static boolean isNetworkConnected(Context context) {
        // Only the active network counts. No active network gives false, and so does any state
        // other than CONNECTED, such as CONNECTING.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        boolean connected = netInfo.getState() == NetworkInfo.State.CONNECTED;
        return connected;
    }

    public static boolean checkNetworkAvailable(Context context) {
        // Fails fast with the network-unavailable alert, whose OK button only closes it; callers
        // stop their action on false.
        if (!isNetworkConnected(context)) {
            Log.e(TAG, "checkDeviceNetwork network is not available");
            MXAlertDialog.showAlert(context,
                    context.getString(StringRes.network_unavailable_title),
                    context.getString(StringRes.network_unavailable_message), StringRes.ok,
                    AndroidUtils::ignoreCancel);
            return false;
        }
        return true;
    }

    private static boolean checkBizConnection(Context context) {
        // Checks the SDK's own server connection, not the device network, so it can fail while
        // isNetworkConnected succeeds. The alert reuses the network-unavailable texts.
        boolean hasConnect = SdkManager.getSdk().getConnectionState() == BinderService.ConnectionState.CONNECTED;
        if (!hasConnect) {
            Log.e(TAG, "checkBizConnection hasConnected = false");
            MXAlertDialog.showAlert(context,
                    context.getString(StringRes.network_unavailable_title),
                    context.getString(StringRes.network_unavailable_message), StringRes.ok,
                    AndroidUtils::ignoreClick);
        }
        return hasConnect;
    }

    public static void showRetryDialog(Context context, DialogInterface.OnClickListener listener) {
        // Retry goes to the caller's listener; cancel has no listener and only closes the dialog.
        new AlertDialogBuilder(context).setTitle(StringRes.retry_title)
                .setMessage(StringRes.retry_message)
                .setPositiveButton(StringRes.retry, listener)
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    public static void showSimpleDialog(Context context) {
        new AlertDialogBuilder(context).setTitle(StringRes.error_title)
                .setMessage(StringRes.error_message)
                .setPositiveButton(StringRes.dismiss, null)
                .show();
    }

    public static void showSimpleDialogAlt(Context context) {
        // Delegates straight to showSimpleDialog, so both entry points show the same error alert.
        showSimpleDialog(context);
    }

    public static void showInfoDialog(Context context) {
        new AlertDialogBuilder(context).setTitle(StringRes.notice_title)
                .setMessage(StringRes.notice_message)
                .setPositiveButton(StringRes.dismiss, null)
                .show();
    }

    /**
     * Differs from showInfoDialog only by the secondary notice message.
     */
    public static void showInfoDialogAlt(Context context) {
        new AlertDialogBuilder(context).setTitle(StringRes.notice_title)
                .setMessage(StringRes.notice_message_secondary)
                .setPositiveButton(StringRes.dismiss, null)
                .show();
    }

    public static void showCallDialog(Context context, boolean isDial, boolean canIP,
            DialogInterface.OnClickListener ipCall, DialogInterface.OnClickListener phoneCall) {
        // With canIP false there are two buttons: call as positive and dismiss as negative. With
        // canIP true there are three: internet call as positive, phone call as negative and
        // dismiss as neutral. isDial picks the dial wording for the call buttons. For example,
        // isDial true and canIP false shows dial_call with phoneCall behind it.
        String msg = context.getString(StringRes.call_message);
        AlertDialogBuilder builder = new AlertDialogBuilder(context).setTitle(StringRes.call_title)
                .setMessage(msg);
        if (!canIP) {
            builder.setPositiveButton(isDial ? StringRes.dial_call : StringRes.call, phoneCall)
                    .setNegativeButton(StringRes.dismiss,
                            (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        } else {
            builder.setPositiveButton(isDial ? StringRes.dial_internet_call : StringRes.internet_call, ipCall)
                    .setNegativeButton(isDial ? StringRes.dial_phone_call : StringRes.phone_call, phoneCall)
                    .setNeutralButton(StringRes.dismiss,
                            (dialogInterface, i) -> dismissPendingDialog(dialogInterface, i));

        }

        builder.show();
    }

    /**
     * Both dismiss helpers only close the dialog. They back the dismiss button in the two layouts
     * of showCallDialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void dismissPendingDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /** Keeps the activity's screen on (while a capture runs), or lets it turn off again. */
    public static void keepScreenOn(boolean on, Activity activity) {
        // The flag belongs to the activity's window, so it stays in effect until it is cleared
        // here or the window goes away. A null activity is ignored.
        if (activity == null) {
            return;
        }
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Locks the current orientation or restores the one saved by the previous lock. Locking pins
     * the activity only when it has no requested orientation. It then pins to sensor landscape or
     * sensor portrait, matching the current configuration, so the device can still flip 180
     * degrees. If an orientation is already requested, it is only saved and left as is.
     */
    public static void lockOrientation(boolean bLock, Activity activity) {

        if (activity == null)
            return;

        Configuration configuration = activity.getResources().getConfiguration();
        int currentOrientation = configuration.orientation;

        if (bLock) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                savedOrientation = activity.getRequestedOrientation();
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                // An explicit orientation is already in force, so it is recorded unchanged and the
                // later unlock writes back that same value.
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            // Lock and unlock have to pair one to one. A second lock in a row finds the pinned
            // sensor orientation instead of UNSPECIFIED and saves that, so the following unlock
            // would restore the pinned value.
            activity.setRequestedOrientation(savedOrientation);
        }

    }

    /**
     * Finds this process's entry by pid among the running app processes and tests the end of its
     * name. The loop stops at the first pid match. A name without one of the three suffixes gives
     * false, and so do a null list and no match.
     */
    public static boolean isRemoteProcess(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        if (l == null) {
            return false;
        }
        for (Iterator i = l.iterator(); i.hasNext(); ) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            if (info.pid == pid) {
                processName = info.processName;
                if (!TextUtils.isEmpty(processName)) {
                    if (processName.endsWith(":remote")
                            || processName.endsWith(":keep")
                            || processName.endsWith(":channel")) {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * From Marshmallow on, overlay permission is granted in system settings. The settings screen
     * opens only when the permission is missing, and the outcome reaches the fragment's
     * onActivityResult under request code 109. A failure to start that activity is logged, not
     * thrown.
     */
    public static void requestOverlayPermission(Fragment fragment) {
        if (fragment == null)
            return;
        if (isAtLeastMarshmallow()) {
            try {
                if (!Settings.canDrawOverlays(fragment.getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ApplicationDelegate.getAppPackageName()));
                    fragment.startActivityForResult(intent, 109);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
            }
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices returns at most 30 entries here, so NotificationService is found only
        // if it is among them. The match compares fully qualified class names.
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (serviceInfo.service.getClassName().equals(NotificationService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Constant answers: both return true on every call.
     */
    public static boolean isSupported() {
        return true;
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Both read the Foreground singleton's state. They are two separate queries and are not
     * computed here as each other's negation.
     */
    public static boolean isAppInForeground() {
        return Foreground.getInstance().isForegroundState();
    }

    public static boolean isAppInBackground() {
        return Foreground.getInstance().isBackground();
    }

    /** Shows the simple progress dialog over activity, or dismisses the one shown. */
    public static void showProgress(boolean show, androidx.fragment.app.FragmentActivity activity) {
        if (show) {
            ProgressHelper.showSimple(activity);
        } else {
            ProgressHelper.dismiss2();
        }
    }

    public static boolean areNotificationsEnabled(Context context, String notificationChannelId) {
        // The result is the app-wide notification switch reported by NotificationManagerCompat,
        // which is also logged.
        boolean masterD = NotificationManagerCompat.from(context).areNotificationsEnabled();
        Log.d(TAG, "areNotificationsEnabled: master notification switch -> {}", masterD);
        return masterD;
    }

    public static boolean isPhone(Context context) {
        // A null context returns false here. Without this check, isTablet would return false for
        // null and the negation would report a phone.
        if (context == null) {
            return false;
        }
        return !isTablet(context);
    }

    /**
     * Reads the ringer mode once. NORMAL means ringing, while isVibrateOn2 below tests for
     * VIBRATE. In SILENT mode both return false.
     */
    public static boolean isRingerOn2(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        Log.d(TAG, "isRingerOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isVibrateOn2(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        Log.d(TAG, "isVibrateOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    public static boolean hasTelephony(Context context) {
        PackageManager pm = context.getPackageManager();
        // Reports whether the hardware declares telephony, not whether a SIM or a network is
        // present.
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isPhoneInUse(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return false;
        }

        // Starts as IDLE, so every path that cannot read the state reports not in use: no
        // permission, or a SecurityException. Only ringing and off-hook count as in use.
        int callState = TelephonyManager.CALL_STATE_IDLE;
        // Above Android 11 the state comes from getCallStateForSubscription, which needs
        // READ_PHONE_STATE. The permission is checked first, and a SecurityException from the call
        // is still caught and logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            boolean hasPerm = PermissionHelper.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
            if (hasPerm) {
                try {
                    callState = telephony.getCallStateForSubscription();
                } catch (SecurityException e) {
                    Log.w(TAG, "isPhoneInUse: cannot read phone state for security reason!");
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "has no permission READ_PHONE_STATE ");
            }
        } else {
            callState = telephony.getCallState();
        }

        return callState == TelephonyManager.CALL_STATE_OFFHOOK
                || callState == TelephonyManager.CALL_STATE_RINGING;
    }

    public static final boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        // A forced-tablet setting in DeviceConfig wins. Otherwise the is_tablet bool resource
        // decides, and its value can vary by resource qualifier.
        if (DeviceConfig.isTabletForced()) {
            return true;
        }
        return context.getResources().getBoolean(ChatFeature.is_tablet);
    }

    public static boolean isGifMime(String path) {
        // Compares the MIME type that MimeTypeUtils derives from the path with image/gif exactly.
        // An empty path is never a GIF.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return "image/gif".equals(MimeTypeUtils.getMimeType(path));
    }

    public static boolean isSiteNameEnabled(Context context) {
        // The flag is the id of a bool resource named enable_site_name, looked up at run time. If
        // the app has no such resource, the id is 0 and the feature counts as off without asking
        // FlagManager.
        final int gateId = context.getResources().getIdentifier("enable_site_name",
                "bool", context.getPackageName());
        return gateId != 0 && FlagManager.getInstance().isEnabled(gateId);
    }

    /**
     * Called from a dialog click on the main thread, new Handler() binds to that thread's looper.
     * The callback therefore runs after the click handling has returned, not inside it.
     */
    private static void postCallback(Callback callback, DialogInterface dlg, int which) {
        new Handler().post(() -> invokeCallback(callback));
    }

    private static void invokeCallback(Callback callback) {
        // A null callback is allowed and does nothing.
        if (null != callback) {
            callback.run();
        }
    }

    public static void showVersionDialog(Context context) {
        // Puts the version name from UiUtils into the version message. The dialog cannot be
        // cancelled by back or an outside tap, only by its dismiss button.
        String versionName = UiUtils.getAppVersionName(context);
        AlertDialogBuilder builder = new AlertDialogBuilder(context).setTitle(StringRes.version_title)
                .setMessage(context.getString(StringRes.version_message, versionName))
                .setCancelable(false)
                .setPositiveButton(StringRes.dismiss, null);
        builder.show();
    }

    public static void showLogoutAlert(Context context, DialogInterface.OnClickListener listener) {
        // Single OK button with the caller's listener and no cancel, because id2 is 0 and bCancel
        // is false.
        showAlertDialog(context, StringRes.error_title, StringRes.error_message, StringRes.ok, listener, 0,
                null, false);
    }

    public static void showCallbackAlert(Context context, MXAlertDialog.AlertCallback callback) {
        MXAlertDialog.showAlert(context,
                context.getString(StringRes.error_title),
                context.getString(StringRes.error_message), StringRes.ok, callback);
    }

    /**
     * Runs callback at once unless a leave confirmation is needed. A confirmation needs isConfirm
     * true, the leave-confirm setting enabled in the sync manager, and a binder with more than one
     * member. In that case showLeaveBinderDialog asks first, and callback runs only on OK. On the
     * direct path callback.onClick receives a null dialog and which 0, so listeners must not use
     * the dialog argument.
     */
    public static void showConfirmIfBound(Context context, boolean isConfirm, UserBinder binder, Folder folder,
                                                     DialogInterface.OnClickListener callback) {
        if (isConfirm) {
            boolean needConfirm = isConfirm
                    && CoreManager.getInstance().getUserManager().getSyncManager().isLeaveConfirmEnabled()
                    && BinderUtil.hasMultipleMembers(binder);
            if (!needConfirm) {
                callback.onClick(null, 0);
                return;
            }
            showLeaveBinderDialog(context, binder, folder, callback);
        } else {
            callback.onClick(null, 0);
        }
    }

    public static void showCallbackDialog(Context context, MXAlertDialog.AlertCallback callback) {
        // Network-unavailable alert whose OK button goes to the AlertCallback.
        MXAlertDialog.showAlert(context, context.getString(StringRes.network_unavailable_title),
                context.getString(StringRes.network_unavailable_message), StringRes.ok, callback);
    }

    public static void showDialogWithListener(Context context, DialogInterface.OnClickListener listener) {
        // Generic error alert whose only button, dismiss, also triggers listener.
        new AlertDialogBuilder(context).setTitle(StringRes.error_title)
                .setMessage(StringRes.error_message)
                .setPositiveButton(StringRes.dismiss, listener)
                .show();
    }

    public static void showDialogWithButtons(Context context,
                                             DialogInterface.OnClickListener listener) {
        // Network-unavailable alert with a single dismiss button that carries listener. It is not
        // cancelable.
        showAlertDialog(context,
                StringRes.network_unavailable_title,
                StringRes.network_unavailable_message,
                StringRes.dismiss, listener,
                0, null,
                false);
    }

    public static void showYesNoDialog(Context context, boolean leave,
                                       DialogInterface.OnClickListener yes,
                                       DialogInterface.OnClickListener no) {
        // leave picks the network texts, and otherwise the generic error texts are used. Try again
        // calls yes and dismiss calls no. The dialog cannot be cancelled, so one of the two
        // buttons has to close it.
        new AlertDialogBuilder(context).setTitle(leave ? StringRes.network_unavailable_title : StringRes.error_title)
                .setMessage(leave ? StringRes.network_unavailable_message : StringRes.error_message)
                .setNegativeButton(StringRes.dismiss, no)
                .setPositiveButton(StringRes.try_again, yes)
                .setCancelable(false)
                .show();
    }

    public static void showStatusDialog(Context context, boolean isEnable) {
        // The title passes through capitalizeSentence before it is shown, and isEnable chooses
        // between the enabled and disabled messages.
        new AlertDialogBuilder(context).setTitle(MXKtxKt.capitalizeSentence(context.getString(StringRes.setting_status_title)))
                .setMessage(isEnable ? StringRes.setting_enabled_message : StringRes.setting_disabled_message)
                .setPositiveButton(StringRes.dismiss, null)
                .show();
    }

    public static void showStatusAlert(Context context, boolean isEnable) {
        // Same shape as showStatusDialog, but with the feature texts and a title shown as stored.
        new AlertDialogBuilder(context).setTitle(StringRes.feature_status_title)
                .setMessage(isEnable ? StringRes.feature_enabled_message : StringRes.feature_disabled_message)
                .setPositiveButton(StringRes.dismiss, null)
                .show();
    }

    public static void showNotSupportedError(Context context) {
        // Both error alerts go through MXAlertDialog with a dismiss button and no callback.
        MXAlertDialog.showAlert(context,
                context.getString(StringRes.error_title),
                context.getString(StringRes.not_supported_message),
                StringRes.dismiss, null);
    }

    public static void showErrorMessage(Context context) {
        MXAlertDialog.showAlert(context,
                context.getString(StringRes.error_title),
                context.getString(StringRes.unknown_error_message),
                StringRes.dismiss, null);
    }

    /**
     * Shows the picker through the fragment's parent fragment manager, so it is added beside the
     * fragment, not as its child; tag lets callers find it again. A null fragment is logged and
     * ignored.
     */
    public static void showTimePicker(Fragment fragment, TimePickerDialog dlg, String tag) {
        if (null == fragment) {
            Log.w(TAG, "showTimePickerDlg: invalid fragment!");
            return;
        }
        dlg.show(fragment.getParentFragmentManager(), tag);
    }

    public static void showDatePickerDialog(Fragment fragment, DatePickerDialog dlg, String tag) {
        if (null == fragment) {
            Log.w(TAG, "showDatePickerDlg: invalid fragment!");
            return;
        }
        dlg.show(fragment.getParentFragmentManager(), tag);
    }

    /**
     * Turns an upload error code into feedback. Codes 150, 160 and 170 share one path that reports
     * the cloud user cap to ApplicationDelegate, and 403 shows nothing. 2040 and 2050 show fixed
     * messages, and 3010 shows a rejection that names the file. Any other code shows a short
     * toast.
     */
    public static void showUploadError(Context context, int errorCode, String content) {

        switch (errorCode) {
            case 150:
            case 160:
            case 170: {
                ApplicationDelegate.getInstance().onUserCapExceeded(UserCapUtil.getUserCloudMax());
                break;
            }
            case 403: {
                break;
            }
            case 2040: {
                MXAlertDialog.showMessage(context,
                        context.getString(StringRes.upload_blocked_message), null);
                break;
            }
            case 2050: {
                showVersionDialog(context);
                break;
            }
            // content is read as name;size. For example, "report.pdf;2048" gives fileName
            // "report.pdf" and size 2048 before formatting. With fewer than two parts, the name
            // stays empty and size stays 0. An unparsable size is logged and left at 0.
            case 3010: {
                String fileName = "";
                long size = 0;
                if (!TextUtils.isEmpty(content)) {
                    String[] tokens = content.split(";");
                    if (tokens.length > 1) {
                        fileName = tokens[0].trim();
                        try {
                            size = Long.parseLong(tokens[1].trim());
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Parse file size failed for {}", e.getMessage());
                        }
                    }
                }
                String formattedSize = FileUtils.formatSize(size);
                // A name that starts with a dot has all of its dots removed by replace; for
                // example, ".env.local" is shown as "envlocal".
                if (fileName.startsWith(".")) {
                    fileName = fileName.replace(".", "");
                }
                AlertDialogBuilder builder = new AlertDialogBuilder(context)
                        .setTitle(MXKtxKt.capitalizeSentence(context.getString(StringRes.upload_rejected_title)))
                        .setMessage(context.getString(StringRes.upload_rejected_message,
                                fileName, formattedSize))
                        .setCancelable(false)
                        .setPositiveButton(StringRes.dismiss, null);
                builder.show();
                break;
            }
            default: {
                Toast.makeText(context, StringRes.upload_failed, Toast.LENGTH_SHORT)
                        .show();
                break;
            }
        }

    }

    public static void showConfirmationDialog(Context context, int requestCode,
                                              DialogInterface.OnClickListener callback) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        // requestCode 3000 selects the network-unavailable texts, and every other code selects the
        // generic error texts. Try again runs callback; dismiss only closes.
        if (requestCode == 3000) {
            builder.setTitle(StringRes.network_unavailable_title)
                    .setMessage(StringRes.network_unavailable_message);
        } else {
            builder.setTitle(StringRes.error_title)
                    .setMessage(StringRes.error_message);
        }
        builder.setNegativeButton(StringRes.dismiss, null)
                .setPositiveButton(StringRes.try_again, callback)
                .show();
    }

    public static int getPrimaryThemeColor(Context context, int defColor) {
        // Organisation branding overrides the theme's primary colour when it defines a new one.
        // Otherwise ThemeColors resolves the themed colour, with defColor as its default.
        return OrgBranding.getInstance().hasNewBrandingColor() ?
                OrgBranding.getInstance().getNewBrandingColor() :
                ThemeColors.getColor(context, ColorIds.primary_color, defColor);
    }

    public static int getSecondaryThemeColor(Context context, int defColor) {
        // Same order as the primary colour: the branding foreground colour first, then the themed
        // secondary colour.
        return OrgBranding.getInstance().hasNewBrandingFgColor() ?
                OrgBranding.getInstance().getBrandingForegroundColor() :
                ThemeColors.getColor(context, ColorIds.secondary_color, defColor);
    }

    /**
     * Returns true with no UI when connected. Otherwise it shows a non-cancelable prompt and
     * returns false at once, so the caller stops. Pressing try again posts cb through
     * postCallback, where a null cb is ignored; dismiss does nothing else.
     */
    public static boolean confirmNetworkAvailable(Context context, Callback cb) {
        if (isNetworkConnected(context)) {
            return true;
        }

        new AlertDialogBuilder(context)
                .setTitle(StringRes.network_unavailable_title)
                .setMessage(StringRes.network_unavailable_message)
                .setCancelable(false)
                .setPositiveButton(StringRes.try_again, (dlg, which) -> {
                    postCallback(cb, dlg, which);
                })
                .setNegativeButton(StringRes.dismiss, null)
                .show();

        return false;
    }

    /**
     * Checks the device network first and the SDK connection second. Because the first failure
     * returns, at most one alert appears, and the network alert comes first.
     */
    public static boolean checkConnectionAndBizReady(Context context) {
        if (!checkNetworkAvailable(context)) {
            return false;
        }
        return checkBizConnection(context);
    }

    /**
     * selectedId -1 highlights no row, unless one of the keys is itself -1.
     */
    public static ArrayAdapter<String> createAdapter(Context context, SparseIntArray ids) {
        return createSelectableAdapter(context, ids, -1);
    }

    /**
     * Builds a list adapter from a SparseIntArray whose keys are item ids and whose values are
     * string resource ids. Keys are copied into resIds in the array's ascending key order, and
     * labels are added in the same order, so position i maps to resIds[i] and to the i-th label.
     * For example, {10: a, 20: b} with selectedId 20 gives ids 10 and 20 at positions 0 and 1, and
     * row 1 gets the selected text colour.
     */
    public static ArrayAdapter<String> createSelectableAdapter(
            Context context, SparseIntArray ids, final int selectedId) {
        final int total = ids.size();
        final int[] resIds = new int[total];
        for (int i = 0; i < total; i++) {
            resIds[i] = ids.keyAt(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1) {
            // Reports the key, not the position, as the item id; getView compares this id with
            // selectedId.
            @Override
            public long getItemId(int position) {
                return resIds[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Row views may be recycled, so both branches set a colour to undo an earlier
                // highlight.
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                long id = getItemId(position);

                if (selectedId == id) {
                    textView.setTextColor(ThemeColors.getColorFromView(textView, ColorIds.selected_text_color));
                } else {
                    textView.setTextColor(ThemeColors.getColorFromView(textView, ColorIds.default_text_color));
                }

                return view;
            }
        };

        if (total > 0) {
            for (int i = 0; i < total; i++) {
                adapter.add(context.getString(ids.valueAt(i)));
            }
        }

        return adapter;
    }

    public static boolean isContentSizeAccepted(ChatInfo content) {
        // Uses the presence store options. With no options, everything is accepted, and a max size
        // of 0 means no limit. Otherwise the content must not exceed the max: with max 1000, size
        // 1200 is refused and size 1000 is accepted.
        AddFileEntryOptions opts = MeetFeatureConfig.getPresenceStore();
        boolean accept = false;
        if (null != opts) {
            long maxSize = opts.getMaxFileSize();
            Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", maxSize, content.getSize());
            accept = (maxSize == 0 || content.getSize() <= maxSize);
            if (!accept) {
                return false;
            }
        }
        return true;
    }

    public static boolean isContentTypeAccepted(ChatInfo content) {
        // Accepts when there are no options or no extension list. With a list, the content type
        // must equal one entry, ignoring case, so PDF matches pdf. An empty list or a null content
        // type leaves accept false, so the content is rejected.
        AddFileEntryOptions opts = MeetFeatureConfig.getPresenceStore();
        boolean accept = false;
        if (null != opts) {
            List<String> types = opts.getAllowedExtensions();
            String contentType = content.getContentType();
            Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", types, contentType);
            if (null != types) {
                for (String t : types) {
                    accept = (contentType != null && contentType.equalsIgnoreCase(t));
                    if (accept) {
                        return accept;
                    }
                }
            } else {
                accept = true;
            }
        } else {
            accept = true;
        }
        return accept;
    }

    /**
     * Returns {width, height} in pixels for the default display as given by getSize, which follows
     * the current rotation, so the two values swap when the device turns.
     */
    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];

        Point point = new Point();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getSize(point);

        int width = point.x;
        int height = point.y;

        size[0] = width;
        size[1] = height;

        return size;
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Maps the EXIF orientation tag to degrees of clockwise rotation. A missing tag defaults to
     * NORMAL, and any value besides the three plain rotations, mirrored ones included, gives 0.
     */
    public static int getExifRotation(ExifInterface exif) {
        int rotation = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    /**
     * Reads EXIF from a file path. An unreadable file is logged and treated as no rotation.
     */
    public static int getExifRotationFromPath(String path) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            rotation = getExifRotation(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return rotation;
    }

    /**
     * Same as the path variant but reads from a content URI. Try-with-resources closes the stream,
     * and read errors give 0.
     */
    public static int getImageOrientation(Context context, Uri imageUri) {
        int orientation = 0;
        try (InputStream imageStream = context.getContentResolver().openInputStream(imageUri)) {
            ExifInterface exif = new ExifInterface(imageStream);
            orientation = getExifRotation(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }

        return orientation;
    }

    /**
     * Returns a rotated copy and recycles the input when the copy is a new bitmap, so callers must
     * use only the returned bitmap. If allocation runs out of memory, the original comes back
     * unrotated and not recycled.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            // Swallow the error
        }

        if (result == null) {
            result = bitmap;
        }

        // createBitmap can hand back the source object itself, and that one must not be recycled,
        // so only a distinct input is released.
        if (bitmap != result) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Climbs the view hierarchy from view to find a host container. The first CoordinatorLayout
     * wins; failing that, the activity content FrameLayout (android.R.id.content) is returned. Any
     * other FrameLayout is remembered as fallback, each one replacing the one before, so the
     * fallback is the outermost one passed. A null view, or a hierarchy with neither, returns the
     * fallback, which can be null.
     */
    public static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                Log.d(TAG, "findSuitableParent: view is #CoordinatorLayout");
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    Log.d(TAG, "findSuitableParent: view is #FrameLayout");
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            // A parent that is not a View, such as the view root above the decor view, ends the
            // loop.
            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        Log.d(TAG, "findSuitableParent: fallback={}", fallback);
        return fallback;
    }

    /**
     * Releases a view tree depth first. It clears the background drawable's callback so the
     * drawable no longer refers back to the view, and drops ImageView drawables. For ViewGroups it
     * recurses into the children and then removes them all.
     */
    public static void recycleView(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
        }

        // AdapterView subclasses are neither walked nor emptied, because AdapterView throws
        // UnsupportedOperationException from removeAllViews.
        boolean isAbsListView = view instanceof AdapterView;

        if (view instanceof ViewGroup && !isAbsListView) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleView(group.getChildAt(i));
            }

            group.removeAllViews();
        }
    }

    /**
     * Decodes the picked image from data.getData(), downsampled by BitmapUtils toward 1024 by 768.
     * It writes the image as PNG to a new file with a random UUID name under the binder data path
     * and returns that path. It returns null when the stream cannot be opened, read or decoded.
     */
    public static String copyImageToTemp(Context cxt, Intent data) {

        String dstPath = ApplicationDelegate.getBinderDataPath() + "/"
                + UUID.randomUUID().toString() + ".png";

        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            try (InputStream inputStream = cxt.getContentResolver().openInputStream(data.getData())) {
                final int maxWidth = 1024;
                final int maxHeight = 768;
                Bitmap bitmap = BitmapUtils.decodeSampledStream(inputStream, maxWidth, maxHeight, false);
                if (null == bitmap) {
                    Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                    return null;
                }
                // PNG is lossless, so the quality value 100 has no effect. flush pushes the bytes
                // out before the bitmap is recycled and the stream closes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error when pick image", e);
            return null;
        } catch (IOException io) {
            Log.e(TAG, "Error when pick image", io);
            return null;
        }

        return dstPath;
    }

    /**
     * Writes bitmap as PNG to path and recycles it in finally whether or not the write worked, so
     * the caller gives up the bitmap. Open and write errors are only logged.
     */
    public static void saveBitmapToPath(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToPng exception for {}", e.getMessage());
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same as saveBitmapToPath but with a File target, and with the same recycling rule.
     */
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToPng exception for {}", e.getMessage());
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Chooses which screen a chat opens on, and only a workspace binder is rerouted. Customer live
     * chat builds open ClientProjectActivity with the original extras. Other builds open
     * InternalProjectActivity with the original flags and extras. A null or non-workspace binder
     * returns originalIntent unchanged, which can be null.
     */
    public static Intent createChatIntent(Context context, UserBinder userBinder, Intent originalIntent) {
        if (null != userBinder && userBinder.isWorkspace()) {
            if (ClientInternal.isCustomerLiveChat()) {
                Log.d(TAG, "createChatIntent: open project");
                Intent intent = ClientProjectActivity.createIntent(context);
                if (originalIntent != null) {
                    // putExtras(Intent) copies the original's extras into the new intent; the
                    // client project path does not copy the flags.
                    intent.putExtras(originalIntent);
                }
                return intent;
            } else {
                Intent intent = InternalProjectActivity.createIntent(context);
                if (originalIntent != null) {
                    intent.addFlags(originalIntent.getFlags());
                    intent.putExtras(originalIntent);
                }
                // Applies when the profile is archived and the binder is not owned by the user and
                // has never been dismissed or accessed (both times 0). The project intent is then
                // passed into FlowWelcomeActivity.createIntent, and that result is returned.
                if (MyProfileInteractorImpl.getInstance().isArchived()
                        && userBinder.getDismissedTime() == 0
                        && userBinder.getAccessedTime() == 0
                        && !userBinder.isOwner()) {
                    Log.d(TAG, "createChatIntent: jumping to flow welcome page...");
                    intent = FlowWelcomeActivity.createIntent(context, userBinder, intent);
                }
                return intent;
            }
        }

        Log.d(TAG, "createChatIntent: only check flow conversation");
        return originalIntent;
    }

    /**
     * Inflates the three-item popup menu and dims the activity window to half opacity. All three
     * buttons share one listener, which has to tell them apart by view. The popup is returned
     * unshown, and showing it and restoring alpha with setWindowAlpha are left to the caller.
     */
    public static PopupWindow showPopupMenu(Activity activity, View.OnClickListener listener) {
        View layout = activity.getLayoutInflater().inflate(LayoutRes.popup_menu, null);
        // Initialize the popup window
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        Button item1 = layout.findViewById(ViewIds.popup_item_first);
        item1.setOnClickListener(listener);

        Button item2 = layout.findViewById(ViewIds.popup_item_second);
        item2.setOnClickListener(listener);

        Button item3 = layout.findViewById(ViewIds.popup_item_third);
        item3.setOnClickListener(listener);

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWindowAlpha(activity, 0.5f);

        return popup;
    }

    public static void showLeaveBinderDialog(Context context, UserBinder userBinder, Folder folder,
                                             DialogInterface.OnClickListener callback) {
        AlertDialogBuilder build = new AlertDialogBuilder(context);
        String title = BinderUtil.getBinderTitle(userBinder);
        // With no folder or an empty folder name, the message names only the binder; otherwise it
        // names both the folder and the binder. OK runs callback, and the dialog cannot be
        // cancelled.
        String folderName = folder != null ? folder.getName() : null;
        String text = TextUtils.isEmpty(folderName) ?
                context.getResources().getString(StringRes.leave_binder_message, title) :
                context.getResources().getString(StringRes.leave_folder_message, folderName, title);
        build.setTitle(StringRes.leave_title)
                .setMessage(text)
                .setPositiveButton(StringRes.ok, callback)
                .setNegativeButton(StringRes.cancel, null);
        build.setCancelable(false);
        build.show();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops leftover milliseconds. For
     * 3725000 ms: 3725 s gives hour 1 with 125 s left, then min 2 and second 5, printed as
     * 01:02:05. 65000 ms gives 01:05.
     */
    public static String formatElapsedTime(long millis) {
        long hour = 0;
        long min = 0;
        long second = millis / 1000;
        if (second >= 3600) {
            hour = second / 3600;
            second -= 3600 * hour;
        }
        if (second >= 60) {
            min = second / 60;
            second -= 60 * min;
        }
        return formatHms(hour, min, second);
    }

    /**
     * The middle argument carries minutes. Hours appear only when positive, so times under an hour
     * print as mm:ss. Fields are padded to two digits but not capped, so 100 hours prints as
     * 100:00:00.
     */
    public static String formatHms(long hour, long mills, long second) {
        if (hour > 0)
            return String.format("%02d:%02d:%02d", hour, mills, second);
        else
            return String.format("%02d:%02d", mills, second);
    }

    public static String formatTimestamp(long timestamp) {
        return CountFormatter.formatDateTime(timestamp, false, false);
    }

    /**
     * DateFormatSymbols.getWeekdays is indexed from Calendar.SUNDAY, which is 1, to SATURDAY,
     * which is 7, and index 0 is empty. So 1 gives the locale's name for Sunday, and values
     * outside 1 to 7 return null.
     */
    public static String getWeekdayName(int num) {
        if (num < 1 || num > 7) return null;
        DateFormatSymbols dfs = DateFormatSymbols.getInstance();
        return dfs.getWeekdays()[num];
    }

    public static String formatDate(long timestamp) {
        return CountFormatter.formatDate(timestamp);
    }

    /**
     * Shows abbreviated date, year and time. The 12- or 24-hour clock follows the user's system
     * setting through getTimeFormatFlag.
     */
    public static String formatDateTime(Context context, long timestamp) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(context);
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    public static int getTimeFormatFlag(Context context) {
        return DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    /**
     * Picks a format by distance from today. A timestamp from today shows only the time, yesterday
     * or tomorrow gets a relative day string with the time, and anything else gets date, year and
     * time. NO_NOON and NO_MIDNIGHT keep 12 o'clock shown as a clock time.
     */
    public static String formatRelativeDateTime(Context context, long timestamp) {
        if (DateUtils.isToday(timestamp)) {
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT
                    | DateUtils.FORMAT_ABBREV_ALL);

        } else if (isYesterday(timestamp) || isTomorrow(timestamp)) {
            return DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.DAY_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString();
        }

        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT
                | DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /**
     * Compares calendar fields in the default time zone: the timestamp's day plus one must equal
     * today's day, in the same year and month.
     */
    private static boolean isYesterday(long timestamp) {
        final Time time = new Time();
        time.set(timestamp);

        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.setToNow();
        return (thenYear == time.year)
                && (thenMonth == time.month)
                && (thenMonthDay + 1 == time.monthDay);
    }

    /**
     * Mirror of isYesterday: the timestamp's day minus one must equal today's day, in the same
     * year and month.
     */
    private static boolean isTomorrow(long timestamp) {
        final Time time = new Time();
        time.set(timestamp);

        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.setToNow();
        return (thenYear == time.year)
                && (thenMonth == time.month)
                && (thenMonthDay - 1 == time.monthDay);
    }

    /**
     * Rounded rectangle with a 20dp corner radius, filled with Material's SURFACE_2 elevation
     * colour for this context's theme.
     */
    public static Drawable createRoundedBackground(Context context) {
        final GradientDrawable result = new GradientDrawable();
        result.setShape(GradientDrawable.RECTANGLE);
        result.setColor(SurfaceColors.SURFACE_2.getColor(context));
        result.setCornerRadius(UiUtils.dpToPx(context,20f));
        return result;
    }

    /**
     * Accepts a data URI of the form data:image/png;base64, followed by the payload, and drops
     * everything up to the first comma. With no comma, indexOf gives -1, so the whole string is
     * decoded. Base64.decode throws IllegalArgumentException on bad input, decodeByteArray returns
     * null when the bytes are not an image, and an empty uri returns null.
     */
    public static Bitmap decodeBase64Image(String uri) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(uri)) {
            String encodedImage = uri.substring(uri.indexOf(",") + 1);
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return bitmap;
    }

    /**
     * Returns this package's versionName, or def when the package lookup fails.
     */
    public static String getAppVersion(Context context, String def) {
        PackageInfo pinfo;
        String version = def;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = def;
        }
        return version;
    }

    /**
     * Parses s as a URI, such as a mailto: URI, and asks the package manager for an activity that
     * handles ACTION_SENDTO with it. No handler, a null context or an empty s gives false.
     */
    public static boolean canHandleMailto(Context ctx, String s) {
        boolean handled = false;
        if (ctx != null && !TextUtils.isEmpty(s)) {
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(s));
            ComponentName component = intent.resolveActivity(ctx.getPackageManager());
            handled = component != null;
        }
        return handled;
    }

    /**
     * ACCELEROMETER_ROTATION is 1 when auto-rotate is on. If the setting is not found, the trace
     * is printed and the value stays 0, meaning off.
     */
    public static boolean isAutoRotateEnabled(Context context) {
        int autoRotate = 0;
        try {
            autoRotate = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoRotate == 1;
    }

    /**
     * Before Marshmallow, overlay permission is granted at install, so true is returned without
     * asking.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.canDrawOverlays(context);
    }

    /**
     * Draws the drawable at its intrinsic size onto a new bitmap. Opaque drawables use RGB_565,
     * which takes half the memory of ARGB_8888; others keep alpha with ARGB_8888. Drawables
     * without an intrinsic size report -1, which createBitmap rejects with
     * IllegalArgumentException. setBounds also leaves the drawable's own bounds changed after
     * return.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * wrap lets tinting work on all API levels, and mutate gives the result its own state, so the
     * tint does not reach other drawables loaded from the same resource. The returned object can
     * differ from the argument, so callers use the return value.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }

        drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);

        return drawable;
    }

    /**
     * Colours the whole text with one span. EXCLUSIVE_EXCLUSIVE keeps text inserted later at
     * either end uncoloured.
     */
    public static SpannableString colorText(CharSequence msg, int color) {
        SpannableString content = new SpannableString(msg);
        content.setSpan(new ForegroundColorSpan(color), 0, content.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    /**
     * A night mode set app-wide through AppCompatDelegate decides first. With any other setting,
     * such as follow-system, the night bits of the context's configuration uiMode decide.
     */
    public static boolean isDarkMode(Context context) {
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }

        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * alpha runs from 0, transparent, to 1, opaque, and applies to the whole activity window;
     * showPopupMenu sets 0.5.
     */
    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static void clearInputFilters(EditText et) {
        // Setting an empty array removes every filter, length limits included.
        et.setFilters(new InputFilter[0]);
    }

    public static void applyEmptyInputFilter(EditText et) {
        // Replaces all filters with EmptyInputFilter, which stops typing and pasting into the
        // field.
        et.setFilters(new InputFilter[]{new EmptyInputFilter()});
    }

    /**
     * Returning an empty string replaces any inserted text with nothing. Deletions, whose source
     * is already empty, still go through.
     */
    private static class EmptyInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
            return "";
        }
    }

    /**
     * Decodes only the image bounds, so no pixels are allocated. An image one pixel wide or high
     * counts as a placeholder. So does a resource BitmapFactory cannot decode, such as a vector
     * drawable, because outWidth and outHeight are then -1.
     */
    public static boolean isPlaceholderResource(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return (options.outWidth <= 1) || (options.outHeight <= 1);
    }

}
