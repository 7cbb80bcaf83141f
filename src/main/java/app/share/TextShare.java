/*
 * Provides two static helpers for sharing a text from anywhere: copyText puts it on the clipboard
 * and confirms with a toast, and shareText hands it to whichever app accepts an ACTION_SEND of
 * text/plain.
 */
package app.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.resources.StringRes;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.util.Log;

public class TextShare {
    private static final String TAG = "h";

    public static void copyText(final String text) {
        // Empty or null text is ignored without any toast.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        ToastUtil.copyToClipboard(ApplicationDelegate.getContext(), text);
        UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.link_copied);
    }

    public static void shareText(final String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The activity is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK. When no app handles text/plain, the error is only logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationDelegate.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "cannot share this text");
        }
    }
}
