package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file picked for upload: a local path, a content Uri or a remote url, with its name and size
 * (-1 while unknown).
 */
public class FileInfo {

    private String name;
    private long size = -1;
    private Uri uri;
    private String localPath;
    private String url;

    public static FileInfo create() {
        return new FileInfo();
    }

    public static FileInfo empty() {
        return new FileInfo();
    }

    public static FileInfo fromPath(String path) {
        FileInfo info = new FileInfo();
        info.localPath = path;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            info.name = file.getName();
            if (file.isFile()) {
                info.size = file.length();
            }
        }
        return info;
    }

    public static FileInfo fromUrl(String url) {
        FileInfo info = new FileInfo();
        info.url = url;
        if (!TextUtils.isEmpty(url)) {
            Uri parsed = Uri.parse(url);
            info.name = parsed.getLastPathSegment();
        }
        return info;
    }

    /** Name and size come from the content provider's OpenableColumns, or from the file itself. */
    public static FileInfo fromUri(Context context, Uri uri) {
        if (uri == null) {
            return new FileInfo();
        }
        if ("file".equals(uri.getScheme())) {
            FileInfo info = fromPath(uri.getPath());
            info.uri = uri;
            return info;
        }
        FileInfo info = new FileInfo();
        info.uri = uri;
        info.name = uri.getLastPathSegment();
        if (context != null) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        info.name = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        info.size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (RuntimeException e) {
                // the provider can't describe it: keep the name from the Uri and an unknown size
            }
        }
        return info;
    }

    public static FileInfo from(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    public static FileInfo create(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return name;
    }

    public String getExtension() {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFilePath() {
        return localPath;
    }

    public String getUrl() {
        return url;
    }

    /** Something to upload from: a Uri, an existing local file, or a url. */
    public boolean isValid() {
        if (uri != null || !TextUtils.isEmpty(url)) {
            return true;
        }
        return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
    }

    /** Valid, and its size is known. */
    public boolean isReady() {
        return isValid() && size >= 0;
    }

    private static final AtomicLong nextSortKey = new AtomicLong();

    /** Tells entries apart in an action's file list (uploaded and failed files are keyed by it). */
    private String uuid = UUID.randomUUID().toString();
    /** Order in which entries were made; lists sort by it. */
    private final long sortKey = nextSortKey.getAndIncrement();
    /** Id of the running upload request, to cancel it. */
    private String requestId;
    /** Already on the device (a copy of a binder file), so nothing is uploaded. */
    private boolean local;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getSortKey() {
        return sortKey;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean getLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /** Imported from a url rather than picked on the device. */
    public boolean isExternal() {
        return !TextUtils.isEmpty(url);
    }

    /** The extension, as UserCapUtil.isFileTypeAllowed checks it. */
    public String getFileType() {
        return getExtension();
    }
}
