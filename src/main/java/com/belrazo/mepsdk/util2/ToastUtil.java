package com.belrazo.mepsdk.util2;

import android.content.Context;

import com.belrazo.mepsdk.helpers.ClipboardUtil;

public class ToastUtil {
    /**
     * Despite the name, this copies msg to the clipboard. A null msg does nothing.
     */
    public static void showToast(Context context, CharSequence msg) {
        if (msg == null) return;
        ClipboardUtil.copyText(context, msg);
    }

}
