package com.belrazo.mepsdk.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves exported pages into the device's shared pictures collection through MediaStore.
 */
public final class GalleryUtil {
    private static final String TAG = "GalleryUtil";

    private GalleryUtil() {
    }

    /**
     * Stores the bitmap as a PNG named after filename. Returns the new item's uri, or null when
     * it could not be written.
     */
    public static Uri saveImage(Context context, Bitmap bitmap, String filename) {
        Uri uri = insert(context, filename.endsWith(".png") ? filename : filename + ".png", "image/png");
        if (uri == null) {
            return null;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return uri;
            }
        } catch (IOException e) {
            Log.e(TAG, "saveImage: filename={}", filename, e);
        }
        context.getContentResolver().delete(uri, null, null);
        return null;
    }

    /**
     * Copies the file at path into the collection under its own name and mime type. Returns the
     * new item's uri, or null when the file is missing or could not be copied.
     */
    public static Uri saveFile(Context context, String path) {
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        String mimeType = MimeTypeUtils.getMimeType(path);
        Uri uri = insert(context, file.getName(), TextUtils.isEmpty(mimeType) ? "image/*" : mimeType);
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return uri;
            }
        } catch (IOException e) {
            Log.e(TAG, "saveFile: path={}", path, e);
        }
        context.getContentResolver().delete(uri, null, null);
        return null;
    }

    private static Uri insert(Context context, String displayName, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        ContentResolver resolver = context.getContentResolver();
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
