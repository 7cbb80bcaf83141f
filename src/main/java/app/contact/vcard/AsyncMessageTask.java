/*
 * The task runs doInBackground on a worker thread and switches on the request's arg1. Each kind
 * goes to one builder: imageFromFile, imageFromUri, videoFrom or imageFromPlace. The builders
 * share describe, which fills in the name, size and MIME type from the content provider, and the
 * two helpers mimeOf and parseLong. The result carries the request's arg1 and the request's own
 * data bundle. Any kind with missing input leaves obj null instead of failing.
 */
package app.contact.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import place.picker.Place2;

/**
 * Reads what a media picker handed back off the main thread. It takes a request message
 * (what 1011, arg1 = kind, obj = {@link Payload}, data bundle with the picker's "data" intent or
 * intent list) and hands back a result message (what 1012, same arg1, a data bundle) whose obj is
 * an {@link ImageInfo}, a list of them, or a {@link VideoInfo}:
 * 1 taken photo, 2 picked photos, 4 picked video, 5 taken video, 6 gallery photo,
 * 7 inserted picture, 8 picked location (the "place" extra, a map snapshot plus its address).
 */
public class AsyncMessageTask extends AsyncTask<Message, Void, Message> {

    /** What the request carries besides the intent: the path a capture was moved to. */
    public static class Payload {
        /**
         * Cases 1 and 5 read this path; when the payload or its path is null, the result's obj is
         * null.
         */
        public String filePath;
    }

    /** Hands back the result message. */
    public interface Listener {
        void onResult(Message msg);
    }

    /** A request handed to {@code executeTask}. */
    public interface Request {
    }

    /**
     * A picked or captured image. Callers read the same values under several names: fileName is
     * the path, originalName the display name, description, tag and checksum the thumbnail, and
     * longValue1/longValue2 the size in pixels; extras and location hold the geo data of a place.
     */
    public static class ImageInfo {
        public String path;
        public String fileName;
        public Uri uri;
        public String name;
        public String originalName;
        public String fileType;
        public String mimeType;
        public long size;
        public long width;
        public long height;
        public long longValue1;
        public long longValue2;
        public int orientation;
        public String thumbnail;
        public String checksum;
        public String tag;
        public String description;
        public boolean withThumbnail;
        public boolean forceThumbnail;
        public boolean isGif;
        public boolean keepOriginal;
        /**
         * extras and location are the same map object as data, so a value put through any one of
         * the three names is seen under the other two.
         */
        public Map<String, String> data = new HashMap<>();
        public Map<String, String> extras = data;
        public Map<String, String> location = data;

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }

        /**
         * Sets both name fields, so originalName always matches name after this call.
         */
        public void setName(String name) {
            this.name = name;
            this.originalName = name;
        }

        public long getSize() {
            return size;
        }

        public String getFileType() {
            return fileType;
        }

        /** The extension of the name, lower case, without the dot; "" when there is none. */
        public String getExtension() {
            // The display name is preferred over the path. For example, "IMG.JPG" gives "jpg", and
            // both "photo" and "archive." give "".
            String n = name != null ? name : path;
            if (n == null) {
                return "";
            }
            int dot = n.lastIndexOf('.');
            return dot < 0 || dot == n.length() - 1 ? "" : n.substring(dot + 1).toLowerCase();
        }

        void setSize(long w, long h) {
            // Writes the width and height into both pairs of fields, so readers of longValue1 and
            // longValue2 get the same numbers.
            width = longValue1 = w;
            height = longValue2 = h;
        }

        void setThumbnail(String thumb) {
            thumbnail = checksum = tag = description = thumb;
        }

        void setPath(String p) {
            path = fileName = p;
        }

        void setMimeType(String mime) {
            mimeType = mime;
            // The comparison ignores case and a null MIME type gives false; a GIF is flagged both
            // as a GIF and as kept in its original form.
            isGif = keepOriginal = "image/gif".equalsIgnoreCase(mime);
        }
    }

    /** A picked or captured video; width and height are the frame size. */
    public static class VideoInfo extends ImageInfo {
    }

    private final Context context;

    public AsyncMessageTask(Context context) {
        // Keeps the application context when there is one and falls back to the given context
        // otherwise.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Keeps the aspect ratio of width x height and fits it inside maxWidth x maxHeight; a size
     * already inside is kept. Returns {width, height}.
     */
    public static int[] scaleToFit(int width, int height, int maxWidth, int maxHeight) {
        // A zero or negative size is returned unchanged.
        if (width <= 0 || height <= 0 || (width <= maxWidth && height <= maxHeight)) {
            return new int[]{width, height};
        }
        // Example: 4000x3000 fit into 1920x1080 gives scale = min(0.48, 0.36) = 0.36, which yields
        // 1440x1080.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Each side is at least 1, so an extreme ratio cannot round to zero: 10000x1 fit into
        // 100x100 gives 100x1.
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    @Override
    protected Message doInBackground(Message... params) {
        Message request = params[0];
        // The result keeps the request's arg1 so that the receiver can tell which kind of pick it
        // answers.
        Message result = Message.obtain(null, 1012);
        result.arg1 = request.arg1;
        // The request's bundle object becomes the result's data, so extras sent in come back. A
        // missing bundle is replaced by an empty one so the key lookups below still work.
        Bundle data = request.getData() != null ? request.getData() : new Bundle();
        result.setData(data);
        // Any obj that is not a Payload is treated as no payload.
        Payload payload = request.obj instanceof Payload ? (Payload) request.obj : null;
        Intent intent = data.getParcelable("data");
        switch (request.arg1) {
            case 1:
                result.obj = payload == null || payload.filePath == null ? null : imageFromFile(payload.filePath);
                break;
            case 2: {
                List<ImageInfo> list = new ArrayList<>();
                // Several picked photos come as a list under the same "data" key instead of a
                // single intent.
                Serializable picked = data.getSerializable("data");
                if (picked instanceof List) {
                    for (Object o : (List<?>) picked) {
                        // Entries that are not intents, or that have no URI, are skipped. This
                        // case always returns a list, which may be empty, and never null.
                        if (o instanceof Intent && ((Intent) o).getData() != null) {
                            list.add(imageFromUri(((Intent) o).getData()));
                        }
                    }
                }
                result.obj = list;
                break;
            }
            case 4:
                result.obj = intent == null || intent.getData() == null ? null : videoFrom(intent.getData(), null);
                break;
            case 5:
                // A taken video reads its file at the payload path and keeps the intent's URI when
                // there is one.
                result.obj = payload == null || payload.filePath == null ? null
                        : videoFrom(intent != null ? intent.getData() : null, payload.filePath);
                break;
            case 6:
            // Gallery photos and inserted pictures are read the same way, from the intent's URI.
            case 7:
                result.obj = intent == null || intent.getData() == null ? null : imageFromUri(intent.getData());
                break;
            case 8:
                result.obj = intent == null ? null : imageFromPlace(intent);
                break;
            default:
                // An unknown kind still returns a result message, with obj left null.
                break;
        }
        return result;
    }

    /**
     * Describes an image file on disk. File.length is 0 for a missing file, so the size is then 0.
     */
    private ImageInfo imageFromFile(String path) {
        ImageInfo info = new ImageInfo();
        File file = new File(path);
        info.setPath(path);
        info.uri = Uri.fromFile(file);
        info.setName(file.getName());
        info.size = file.length();
        info.setMimeType(mimeOf(file.getName()));
        info.fileType = info.getExtension();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is read, not the pixels. A failed decode leaves outWidth and outHeight
        // at -1, which the max below turns into 0.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        info.setSize(Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0));
        try {
            // Any failure while reading EXIF data falls back to the normal orientation.
            info.orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            info.orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        return info;
    }

    private ImageInfo imageFromUri(Uri uri) {
        // A file-scheme URI takes the file route, so the path and size come from the file itself.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return imageFromFile(uri.getPath());
        }
        ImageInfo info = new ImageInfo();
        describe(info, uri);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The stream is opened twice because decoding the bounds consumes it, and ExifInterface
        // must read from the start of its own stream.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) {
            // unreadable: size stays 0
        }
        info.setSize(Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                info.orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            info.orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        return info;
    }

    /**
     * When a path is given, it supplies both the description and the metadata source; otherwise
     * the URI supplies both.
     */
    private VideoInfo videoFrom(Uri uri, String path) {
        VideoInfo info = new VideoInfo();
        if (path != null) {
            File file = new File(path);
            info.setPath(path);
            // The URI handed in is kept when there is one; otherwise a file URI is built from the
            // path.
            info.uri = uri != null ? uri : Uri.fromFile(file);
            info.setName(file.getName());
            info.size = file.length();
            info.setMimeType(mimeOf(file.getName()));
            info.fileType = info.getExtension();
        } else {
            describe(info, uri);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(context, uri);
            }
            // Metadata that is missing or not a number reads as 0 through parseLong, so the size
            // then stays 0.
            info.setSize(parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            // The rotation is the metadata's string of degrees, for example "90", which becomes
            // 90.
            info.orientation = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (Exception e) {
            // no metadata: size stays 0
        } finally {
            // The retriever is released in finally, so it is freed even when reading failed; an
            // error from release itself is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
        return info;
    }

    /** A place from the location picker: its map snapshot, with the address as geo data. */
    private ImageInfo imageFromPlace(Intent intent) {
        // A missing "place" extra, or one of another type, gives null, so case 8 then returns no
        // object.
        Serializable extra = intent.getSerializableExtra("place");
        if (!(extra instanceof Place2)) {
            return null;
        }
        Place2 place = (Place2) extra;
        // Without an original path, the info holds only the thumbnail and the geo data.
        ImageInfo info = place.getOriginalPath() != null ? imageFromFile(place.getOriginalPath()) : new ImageInfo();
        info.setThumbnail(place.getThumbnailPath());
        // withThumbnail is true only when the place had a thumbnail path.
        info.withThumbnail = info.thumbnail != null;
        JSONObject geo = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null address or title is left
            // out of the geo data.
            geo.put("address", place.getAddress());
            geo.put("title", place.getTitle());
            geo.put("latitude", place.getLatitude());
            geo.put("longitude", place.getLongitude());
        } catch (JSONException e) {
            // only finite numbers are put
        }
        // The geo data is stored as a JSON string, with keys address, title, latitude and
        // longitude, under "geo_location"; it can be read through extras and location as well.
        info.data.put("geo_location", geo.toString());
        return info;
    }

    /**
     * Fills the name, size, MIME type and file type from the content provider. The name falls back
     * to the URI's last path segment, the MIME type to the name's extension, and the file type to
     * the MIME type.
     */
    private void describe(ImageInfo info, Uri uri) {
        info.uri = uri;
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int s = c.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0) {
                    name = c.getString(n);
                }
                // A size column that is missing or null leaves the size at 0.
                if (s >= 0 && !c.isNull(s)) {
                    info.size = c.getLong(s);
                }
            }
        } catch (Exception e) {
            // provider without metadata
        }
        if (TextUtils.isEmpty(name)) {
            // A provider that gives no display name makes the URI's last path segment the name.
            name = uri.getLastPathSegment();
        }
        info.setName(name);
        String mime = resolver.getType(uri);
        info.setMimeType(mime != null ? mime : mimeOf(name));
        info.fileType = info.getExtension();
        if (TextUtils.isEmpty(info.fileType) && info.mimeType != null) {
            // When the name has no extension, the file type comes from the MIME type instead, for
            // example "jpg" for "image/jpeg". An unknown MIME type gives "".
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(info.mimeType);
            info.fileType = ext != null ? ext : "";
        }
        // Only file-scheme URIs get a path; content URIs leave the path null.
        if ("file".equals(uri.getScheme())) {
            info.setPath(uri.getPath());
        }
    }

    private static String mimeOf(String name) {
        // A name without a dot has no MIME type. The extension is lowercased before the lookup, so
        // "PHOTO.PNG" finds "image/png".
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    private static long parseLong(String s) {
        try {
            // Null gives 0 and surrounding spaces are trimmed; " 1920 " gives 1920, and text that
            // is not a number gives 0.
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
