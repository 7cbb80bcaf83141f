package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.util.Log;

import java.io.File;

/**
 * Opens files with the app the device has for their type.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Opens a local file through the app's FileProvider; false when it is missing or nothing opens it. */
    public static boolean openFile(Context context, String path, boolean newTask) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return openFile(context, FileUris.getProviderUri(context, file), newTask);
    }

    /** Opens the Uri with the app registered for its type; false when there is none. */
    public static boolean openFile(Context context, Uri uri, boolean newTask) {
        if (context == null || uri == null) {
            return false;
        }
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openFile: no app opens {}", uri);
            return false;
        }
    }
}
