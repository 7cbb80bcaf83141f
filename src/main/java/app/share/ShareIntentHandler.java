/*
 * Turns an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent into a list of shared URIs stored
 * on ApplicationDelegate, then opens the binder picker screen for the result. Plain text goes to
 * the picker as an argument, HTML text is written to a cache file or stored as a link, and streams
 * are stored as given. Each helper returns whether it stored URIs, and the picker opens only when
 * one returns true. Cases that cannot be handled show an alert that closes the calling activity.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import app.ApplicationDelegate;
import app.feature.MeetFeatureConfig;
import app.resources.StringRes;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareIntentHandler {
    private static final String TAG = "i";

    /**
     * The alert is built on the application context, not the activity. Pressing OK finishes the
     * activity so the share flow ends.
     */
    private static void showUnsupportedDialog(final Activity activity) {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringById(StringRes.share_not_supported_title),
                ApplicationDelegate.getStringById(StringRes.share_not_supported_message),
                StringRes.ok,
                new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onAccept() {
                        activity.finish();
                    }
                });
    }

    /**
     * Routing for single shares: text/plain with text passes the text in the picker args, and
     * without text falls back to EXTRA_STREAM. text/html goes through saveSharedText with an
     * ".html" suffix. Other types need canAddFile and a stream. ACTION_SEND_MULTIPLE accepts only
     * a stream list. If plain text has neither text nor a stream, nothing at all happens.
     */
    public static void handleShareIntent(Activity activity, int requestCode, Intent intent) {
        Log.d(TAG, "Share intent: " + intent);

        if (!isShareIntent(intent)) {
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(sharedText)) {
                    Bundle args = new Bundle();
                    args.putString("extra_open_in_share_text", sharedText);
                    UiUtils.startStackActivityForResultOpt(
                            activity,
                            requestCode,
                            Navigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(),
                            args,
                            true);
                } else if (shareStreamList(intent)) {
                    UiUtils.startStackActivityForResultOpt(
                            activity,
                            requestCode,
                            Navigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(),
                            null,
                            true);
                }
            } else if ("text/html".equals(type)) {
                // A failed save opens nothing and shows no dialog.
                if (saveSharedText(activity, intent, ".html")) {
                    UiUtils.startStackActivityForResultOpt(
                            activity,
                            requestCode,
                            Navigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(),
                            null,
                            true);
                }
            } else if (MeetFeatureConfig.canAddFile() && shareStreamList(intent)) {
                UiUtils.startStackActivityForResultOpt(
                        activity,
                        requestCode,
                        Navigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(),
                        null,
                        true);
            } else {
                showUnsupportedDialog(activity);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (MeetFeatureConfig.canAddFile() && shareMultiple(intent)) {
                UiUtils.startStackActivityForResultOpt(
                        activity,
                        requestCode,
                        Navigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(),
                        null,
                        true);
            } else {
                showUnsupportedDialog(activity);
            }
        }
    }

    /**
     * Resolves in three ways. Text that matches the whole web-URL pattern is stored as one link
     * URI. Other non-empty text is written as UTF-8 to a temp file named like
     * "share<random><format>" in the cache directory. Empty text falls back to the intent's
     * stream.
     */
    private static boolean saveSharedText(Context context, Intent intent, String format) {
        boolean success = false;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (text != null && Patterns.WEB_URL.matcher(text).matches()) {
            // URL text is shared as a link instead of being written to a file
            List<Uri> uriList = Arrays.asList(Uri.parse(text));
            ApplicationDelegate.getInstance().setSharedUris(uriList);
            return true;
        }

        if (!TextUtils.isEmpty(text)) {
            List<Uri> uriList = new ArrayList<>(1);
            try {
                File tempFile = File.createTempFile("share", format, context.getCacheDir());
                FileUtilsCompat.write(tempFile, text, "UTF-8");
                Uri uri = Uri.fromFile(tempFile);
                uriList.add(uri);
            } catch (IOException e) {
                Log.e(TAG, "Error when save text file.", e);
            }

            if (!uriList.isEmpty()) {
                ApplicationDelegate.getInstance().setSharedUris(uriList);
                success = true;
            }
        } else {
            success = shareStreamList(intent);
        }

        return success;
    }

    /**
     * Reads a single EXTRA_STREAM URI and stores it as a one-element list. It returns false and
     * stores nothing when that extra is absent.
     */
    private static boolean shareStream(Intent intent) {
        boolean success = false;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null) {
            success = true;
            List<Uri> uriList = new ArrayList<>(1);
            uriList.add(uri);
            ApplicationDelegate.getInstance().setSharedUris(uriList);
        }

        return success;
    }

    /**
     * Tries the list form of EXTRA_STREAM first, then the single-URI form, so senders using either
     * form are accepted.
     */
    private static boolean shareStreamList(Intent intent) {
        boolean success = false;
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (uriList != null) {
            success = true;
            ApplicationDelegate.getInstance().setSharedUris(uriList);
        } else {
            success = shareStream(intent);
        }

        return success;
    }

    /**
     * Unlike shareStreamList, there is no single-URI fallback, so multi-shares need the list
     * extra.
     */
    private static boolean shareMultiple(Intent intent) {
        boolean success = false;
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (uriList != null) {
            success = true;
            ApplicationDelegate.getInstance().setSharedUris(uriList);
        }

        return success;
    }

    /**
     * A null intent or any other action is rejected before getAction or getType is used.
     */
    private static boolean isShareIntent(Intent intent) {
        return intent != null
                && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }
}
