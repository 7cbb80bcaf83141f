package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrazo.util.Log;

import java.io.File;

public class FileUriUtils {

    /**
     * Get the file extension from the URI
     * @param context Activity Context
     * @param sourceUri File URI
     * @return File extension without the dot, e.g. "png"
     */
    public static String getExtension(Context context, Uri sourceUri) {
        String extension =  null;

        // For content URIs the extension comes from the resolver's MIME type, not from the URI
        // text.
        if ("content".equals(sourceUri.getScheme())) {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            extension = map.getExtensionFromMimeType(context
                    .getContentResolver().getType(sourceUri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(sourceUri.getPath())).toString());
        }

        return extension;
    }

    /**
     * Get the file name with extension from the URI
     * @param context Activity Context
     * @param sourceUri File URI
     * @return File name with extension. e.g. "20140801_153700.jpg"
     */
    public static String getDisplayName(Context context, Uri sourceUri) {
        String displayName = null;
        String columnNameToQuery = MediaStore.MediaColumns.DISPLAY_NAME; // "_display_name"
        String columnDataToQuery = MediaStore.MediaColumns.DATA; // "_data"
        Cursor cursor = null;
        // A null URI or context skips everything and returns null.
        if (sourceUri != null && context != null) {
            try {
                cursor = context.getContentResolver().query(sourceUri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(columnNameToQuery);
                    if (columnIndex >= 0) {
                        displayName = cursor.getString(columnIndex);
                    }
                    // DISPLAY_NAME is preferred. The file name from the DATA path is used only
                    // when DISPLAY_NAME is absent or empty.
                    if (TextUtils.isEmpty(displayName)) {
                        columnIndex = cursor.getColumnIndex(columnDataToQuery);
                        if (columnIndex >= 0) {
                            String path = cursor.getString(columnIndex);
                            displayName = getFileNameFromPath(path);
                        }
                    }
                }
            } catch (Exception e) {
                // Any query failure is only logged. The URI-path fallback in finally still runs.
                Log.w("FileUriUtil", "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Only null triggers this fallback, and it also runs after an exception. Example:
                // "/external/images/media/42" gives "42".
                if (displayName == null) {
                    // Fall back to the last segment of the URI path, or the whole path
                    String path = sourceUri.getPath();
                    displayName = path;
                    int index = path.lastIndexOf('/');
                    if (index != -1) {
                        displayName = path.substring(index + 1);
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * With no slash, lastSlashIndex returns -1 and the whole string is kept. For example,
     * "/sdcard/a.jpg" gives "a.jpg" and "a.jpg" stays "a.jpg".
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        int index = lastSlashIndex(path);
        return path.substring(index + 1);
    }

    public static int lastSlashIndex(String path) {
        if (path == null) {
            return -1;
        }
        return path.lastIndexOf("/");
    }
}
