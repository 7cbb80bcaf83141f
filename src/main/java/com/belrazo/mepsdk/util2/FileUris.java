package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.FileUriUtils;
import files.FileInfo;

/**
 * Uris for the SDK's files and local paths for the Uris other apps hand in. Files are shared
 * through the app's FileProvider (authority: the package name + ".fileprovider", declared in the
 * manifest with res/xml/file_paths.xml); content Uris are copied into the cache folder to get a
 * path.
 */
public class FileUris {
    private static final String TAG = "FileUris";

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /** A content Uri another app can open for the file (the caller grants it access). */
    public static Uri getProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context, getAuthority(context), file);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getProviderUri(context, file);
    }

    /** Name and size of the document behind the Uri. */
    public static FileInfo getDocumentFile(Context context, Uri uri) {
        return FileInfo.fromUri(context, uri);
    }

    /** The file's own path for a file Uri; otherwise the path of a copy in the cache folder. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getScheme())) {
            return uri.getPath();
        }
        return getCachePath(context, uri);
    }

    /** Copies the Uri's content into the cache folder under its display name; null on failure. */
    public static String getCachePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = FileUriUtils.getDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "file_" + System.currentTimeMillis();
        }
        File target = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "getCachePath: can't copy {}", uri, e);
            return null;
        }
        return target.getAbsolutePath();
    }
}
