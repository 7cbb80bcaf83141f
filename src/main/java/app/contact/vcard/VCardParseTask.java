/*
 * Parses one vCard on an AsyncTask worker thread and delivers it, or null on failure, to the
 * callback on the main thread. With isFile set, the path is read through readLogicalLine, which
 * unfolds continuation lines. PHOTO property lines are diverted into a separate buffer, so
 * ez-vcard parses only the remaining text; a base64 photo is then decoded, downscaled to fit 360
 * by 360 and added to the card. Otherwise the whole text comes from FileUtils, and the card's
 * first embedded photo is downscaled the same way.
 */
package app.contact.vcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class VCardParseTask extends AsyncTask<String, Void, VCard> {
    private static String TAG = VCardParseTask.class.getName();

    public interface VCardCallback {
        /**
         * Callback after parsing vCard finished.
         *
         * @param vCard the parsed card, or null if parsing failed
         */
        void onParsed(VCard vCard);
    }

    private VCardCallback callback;
    private boolean isFile;
    /**
     * Opened in doInBackground and read by readLogicalLine, so it must be set before
     * readLogicalLine runs.
     */
    private BufferedReader reader = null;
    /**
     * One-line lookahead: a line that starts a property is held here until the next line shows
     * whether it is folded.
     */
    private String pendingLine;

    public VCardParseTask(boolean isFile, VCardCallback callback) {
        this.callback = callback;
        this.isFile = isFile;
    }

    /**
     * Returns the next unfolded line, or null at end of input. A line starting with a space or tab
     * continues the held line, minus that first character; a blank line or end of input flushes
     * whatever is held. For the lines "A", " b", "C": the first call holds A, joins " b" to make
     * "Ab", then sees C, holds it and returns "Ab". The next call hits the end and returns "C",
     * and the one after returns null.
     */
    protected String readLogicalLine() throws IOException {
        StringBuilder builder = null;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                if (builder != null) {
                    return builder.toString();
                }
                if (pendingLine != null) {
                    String pending = pendingLine;
                    pendingLine = null;
                    return pending;
                }

                return null;
            }
            if (line.length() == 0) {
                if (builder != null) {
                    return builder.toString();
                }
                if (pendingLine != null) {
                    String pending = pendingLine;
                    pendingLine = null;
                    return pending;
                }
                continue;
            }
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                if (builder != null) {
                    builder.append(line.substring(1));
                } else {
                    builder = new StringBuilder();
                    builder.append(pendingLine);
                    pendingLine = null;
                    builder.append(line.substring(1));
                }
            } else {
                if (pendingLine != null) {
                    String pending = pendingLine;
                    pendingLine = line;
                    return pending;
                }
                pendingLine = line;
                if (builder != null) {
                    return builder.toString();
                }
            }
        }
    }

    @Override
    protected VCard doInBackground(String... params) {
        String vCardData = null;
        StringBuilder photodata = null;
        VCard vCard = null;
        // Only the first parameter is used. A null or empty path yields null.
        String path = params[0];
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "Contact file path is empty.");
            return null;
        }

        if (isFile) {
            try {
                reader = new BufferedReader(new FileReader(path));
                StringBuilder builder = new StringBuilder();
                boolean hasphoto = false;
                while (true) {
                    String line = readLogicalLine();
                    if (line == null) {
                        break;
                    }

                    // A line containing PHOTO; starts photo mode, and the next line containing a
                    // colon ends it. Lines in photo mode are joined without separators and kept
                    // out of the text given to ez-vcard.
                    if (line.contains("PHOTO;")) {
                        hasphoto = true;
                    } else if (line.contains(":")) {
                        hasphoto = false;
                    }

                    if (hasphoto) {
                        if (photodata == null)
                            photodata = new StringBuilder();
                        photodata.append(line);
                    } else {
                        builder.append(line + "\n");
                    }

                    // Reading stops at the first END:VCARD, so only one card is taken from a file.
                    if (line.contains("END:VCARD")) {
                        break;
                    }
                }

                reader.close();

                vCardData = builder.toString();
            } catch (IOException e2) {
                e2.printStackTrace();
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
                return null;
            }
        } else {
            vCardData = FileUtils.readTextFile(path);
        }

        if (vCardData == null) {
            Log.e(TAG, "Can not get VCF file content.");
            return null;
        }

        // Only the first parsed card is kept.
        vCard = Ezvcard.parse(vCardData).first();

        if (vCard == null) {
            Log.e(TAG, "VCard is null, can not parse VCF file content.");
            return null;
        }
        // The separated photo is restored only when it names ENCODING=B or ENCODING=BASE64, all
        // upper or all lower case. Otherwise the card is returned without that photo.
        if (isFile && photodata != null) {
            // Encoding=base64 or b.
            if (photodata.toString().contains("ENCODING=BASE64")
                    || photodata.toString().contains("ENCODING=B")
                    || photodata.toString().contains("ENCODING=base64")
                    || photodata.toString().contains("ENCODING=b")) {
                String encode = photodata.substring(photodata.indexOf(":"), photodata.length());
                byte[] bytes = Base64.decodeBase64(encode.getBytes());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // PNG stays PNG, and any other decoded format is labelled JPEG.
                ImageType imageType = "image/png".equals(options.outMimeType) ? ImageType.PNG : ImageType.JPEG;
                // Only images wider or taller than 360 are scaled. A 720 by 480 image is scaled
                // and re-encoded as PNG, while a 300 by 200 image keeps its decoded bytes.
                if (bitmap != null && (bitmap.getWidth() > 360 || bitmap.getHeight() > 360)) {
                    Bitmap pBitmap = BitmapUtils.scaleBitmap(bitmap, 360, 360);
                    bytes = BitmapUtils.toPngBytes(pBitmap);
                    imageType = ImageType.PNG;
                    if (pBitmap != null) {
                        pBitmap.recycle();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }

                vCard.addPhoto(new Photo(bytes, imageType));
            }
        } else {
            // For text input, or a file without a separated photo, only the first photo is
            // resized, and a resized photo is stored as PNG.
            List<Photo> photos = vCard.getPhotos();
            // Bytes that BitmapFactory cannot decode are left unchanged.
            if (photos != null && !photos.isEmpty()) {
                Photo photo = photos.get(0);
                byte[] data = photo.getData();
                Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap != null && (bitmap.getWidth() > 360 || bitmap.getHeight() > 360)) {
                    Bitmap pBitmap = BitmapUtils.scaleBitmap(bitmap, 360, 360);
                    // The bytes and type are replaced inside the existing Photo of the card.
                    photo.setData(BitmapUtils.toPngBytes(pBitmap), ImageType.PNG);
                    if (pBitmap != null) {
                        pBitmap.recycle();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        return vCard;
    }

    /**
     * Runs on the main thread and also passes null results through, so the callback must handle
     * failure.
     */
    @Override
    protected void onPostExecute(VCard vCard) {
        super.onPostExecute(vCard);

        if (callback != null) {
            callback.onParsed(vCard);
        }
    }
}
