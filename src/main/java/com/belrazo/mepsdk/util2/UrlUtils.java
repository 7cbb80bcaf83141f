/*
 * Converts a java.net.URL into an Android Uri by parsing its string form; null in gives null out.
 */
package com.belrazo.mepsdk.util2;

import android.net.Uri;

import java.net.URL;

public class UrlUtils {

    public static Uri toUri(URL src) {
        if (null == src) {
            return null;
        }
        return Uri.parse(src.toString());
    }
}
