package app.upload;

import android.net.Uri;

import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;

/**
 * Uploads files other apps hand in as Uris: each Uri becomes a local path (a file Uri's own path,
 * or a copy of a content Uri in the cache folder) and the paths go to the uploader given, which
 * sends them to its chat.
 */
public final class UploadDispatcher {
    private static final String TAG = "UploadDispatcher";
    private static final UploadDispatcher INSTANCE = new UploadDispatcher();

    /** Uploads local files, such as a chat presenter's uploadFiles. */
    public interface Uploader {
        void uploadFiles(List<String> paths);
    }

    private UploadDispatcher() {
    }

    public static UploadDispatcher getInstance() {
        return INSTANCE;
    }

    /** Uris that give no path are skipped; nothing is uploaded when none gives one. */
    public void uploadUris(List<Uri> uris, Uploader uploader) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            String path = FileUris.getPath(ApplicationDelegate.getContext(), uri);
            if (path != null) {
                paths.add(path);
            } else {
                Log.w(TAG, "uploadUris: no file for {}", uri);
            }
        }
        if (!paths.isEmpty()) {
            uploader.uploadFiles(paths);
        }
    }
}
