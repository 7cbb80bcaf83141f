package com.belrazo.mepsdk.util2;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types of local files, from their extension.
 */
public final class MimeTypeUtils {

    private MimeTypeUtils() {
    }

    /** The MIME type that the file name's extension stands for, or null when it names none. */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
