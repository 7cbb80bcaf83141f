package com.belrazo.mepsdk.util2;

import android.content.Context;

import com.belrazo.mepsdk.helpers.ClipboardUtil;

public class ToastUtil {
    /**
     * Copies msg to the clipboard. A null msg does nothing.
     */
    public static void copyToClipboard(Context context, CharSequence msg) {
        if (msg == null) return;
        ClipboardUtil.copyText(context, msg);
    }

}
