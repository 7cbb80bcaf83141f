/*
 * Puts plain text on the system clipboard through ClipboardManager. copyText delegates with a
 * fixed label, and copyTextWithLabel wraps the text in a plain-text ClipData whose label is
 * metadata rather than pasted text.
 */
package com.belrazo.mepsdk.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.belrazo.util.Log;

public class ClipboardUtil {
    private static final String LOG_TAG = "q";

    public static void copyText(Context context, CharSequence text) {
        copyTextWithLabel(context, "acme", text);
    }

    public static void copyTextWithLabel(Context context, String label, CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        try {
            clipboardManager.setPrimaryClip(clip);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }
}
