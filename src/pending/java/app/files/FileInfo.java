package app.files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * A local file that the user picked or shared, by content Uri or by path: its display name, size,
 * path and type, read from the content resolver or the file system.
 */
public class FileInfo {
    private final Uri uri;
    private final String path;
    private String name;
    private String tempName;
    private long size = -1;

    private FileInfo(Uri uri, String path, String name, long size) {
        this.uri = uri;
        this.path = path;
        this.name = name;
        this.size = size;
    }

    /**
     * Reads the name and size that the content provider reports; a file: Uri is read as a path.
     * Returns null for a null Uri.
     */
    public static FileInfo from(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return fromPath(uri.getPath());
        }
        String name = null;
        long size = -1;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException e) {
            // The provider may refuse the query; the Uri's last segment then names the file.
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return new FileInfo(uri, null, name, size);
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        return from(context, uri);
    }

    /**
     * Returns null for an empty path.
     */
    public static FileInfo fromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return new FileInfo(Uri.fromFile(file), path, file.getName(), file.exists() ? file.length() : -1);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The file's path, or null when it is known only by a content Uri.
     */
    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getLocalPath() {
        return path;
    }

    public String getUrl() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    /**
     * The size in bytes, or -1 when unknown.
     */
    public long getSize() {
        return size;
    }

    /**
     * The name's extension in lower case, without the dot; empty when it has none.
     */
    public String getExtension() {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * The file type that the upload rules check: the extension, as the MIME map knows it.
     */
    public String getFileType() {
        return getExtension();
    }

    public String getMimeType() {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
    }

    /**
     * A path-based file exists on disk; a content Uri is taken to exist while it is readable.
     */
    public boolean exists() {
        return path != null ? new File(path).exists() : uri != null;
    }

    public boolean isValid() {
        return uri != null && !TextUtils.isEmpty(name);
    }

    /**
     * Ready to upload: it exists and its size is known.
     */
    public boolean isReady() {
        return exists() && size >= 0;
    }
}
