package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils2 {


    /**
     * Draws the text onto a transparent ARGB_8888 bitmap. The bitmap is exactly as wide as the
     * measured text and as tall as the font's ascent-to-descent span. Empty text measures 0 wide,
     * and Bitmap.createBitmap rejects a zero width.
     */
    public static Bitmap createTextBitmap(float textSize, int textColor, String text){

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        float textWidth = textPaint.measureText(text);

        int bitmapWidth = (int)textWidth;
        // The ascent is negative, so descent minus ascent is the full line height: ascent -38 and
        // descent 10 give 48 px.
        int bitmapHeight = fontMetricsInt.descent - fontMetricsInt.ascent;
        Bitmap bitmap  = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float textX = 0;
        // The baseline sits -ascent below the top, pushed down by the leading. With leading 0 and
        // ascent -38, the baseline is at y = 38.
        float textY = (float) fontMetricsInt.leading - (float) fontMetricsInt.ascent;

        canvas.drawText(text, textX, textY, textPaint);
        canvas.save();
        return bitmap;
    }

    public static String saveDefaultThumbnail(Bitmap bitmap){
        return saveScaledThumbnail(bitmap, 100, 100);
    }

    public static String saveThumbnail200(Bitmap bitmap){
        return saveScaledThumbnail(bitmap, 200, 200);
    }

    public static String saveThumbnail400(Bitmap bitmap){
        return saveScaledThumbnail(bitmap, 400, 400);
    }

    /**
     * Stretches the bitmap to exactly width x height without keeping the aspect ratio, then writes
     * it as a quality-90 JPEG to a new temp file. The scaled copy is recycled unless
     * createScaledBitmap handed back the source itself. Returns null when saving fails.
     */
    public static String saveScaledThumbnail(Bitmap bitmap, int width, int height){

        String path = null;

        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, false);

        path = saveToTempFile(thumb, true);

        if(thumb != null && !thumb.isRecycled() && thumb != bitmap){
            thumb.recycle();
        }

        return path;
    }

    /**
     * Shrinks or enlarges the bitmap to fit inside 380x336 and writes it as JPEG to the given
     * file. Only mode 2 recycles the caller's bitmap afterwards; any other mode leaves it to the
     * caller. A null or recycled input returns null.
     */
    public static String saveScaledToFile(Bitmap bitmap, int mode, File file){
        String path = null;

        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap scaled = scaleToFit(bitmap, 380, 336);

            path = saveBitmapToFile(scaled, true, Bitmap.CompressFormat.JPEG, file);

            if (scaled != null && scaled != bitmap && !scaled.isRecycled()) {
                scaled.recycle();
            }

            if (mode == 2 && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return path;
    }

    public static String saveAsJpeg(Bitmap bitmap, File file) {
        return compressToFile(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Quality is fixed at 85. The path is returned only when compress reports success, otherwise
     * null. The stream is closed in the try block and again in finally, so a failed write still
     * releases it.
     */
    public static String compressToFile(Bitmap bitmap, File outputFile, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (outputFile == null) {
            return null;
        }
        OutputStream outputStream = null;
        try {
            outputStream = FileUtilsCompat.openOutputStream(outputFile);
            final boolean ret = bitmap.compress(format, 85, outputStream);
            outputStream.close();
            if (ret) {
                return outputFile.getAbsolutePath();
            } else {
                return null;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String saveToTempFile(Bitmap bitmap, boolean fromBitmap) {

        String path = null;

        path = saveBitmapToFile(bitmap, fromBitmap, Bitmap.CompressFormat.JPEG, BitmapUtils.createJpegFile());

        return path;
    }


    /**
     * highQuality selects quality 90, otherwise 85. try-with-resources closes the stream on every
     * path. A missing bitmap, a recycled bitmap or a null file yields null.
     */
    public static String saveBitmapToFile(Bitmap bitmap, boolean highQuality, Bitmap.CompressFormat format, File file){
        String path = null;

        if (bitmap != null && !bitmap.isRecycled() && file != null) {
            try(OutputStream fos = new FileOutputStream(file)) {
                int quality = 90;
                if (!highQuality) {
                    quality = 85;
                }
                boolean isBitmapSaved = bitmap.compress(format, quality, fos);

                if (isBitmapSaved) {
                    path = file.getAbsolutePath();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. Both dimensions
     * must reach the minimum. If the header cannot be decoded, outWidth and outHeight stay -1.
     */
    public static boolean isImageLargerThan(Context ctx, Uri imageUri, int requiredWidth, int requiredHeight) {
        if(imageUri == null){
            return false;
        }

        boolean data = false;
        InputStream is = null;
        try {
            is = ctx.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, options);

            boolean largeEnough = options.outWidth >= requiredWidth && options.outHeight >= requiredHeight;

            data = largeEnough;

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } finally {
            IOUtilsCompat.closeQuietly(is);
        }
        return data;

    }

    /**
     * Takes the smaller ratio so the whole image fits. For 760x336 into 380x336, the ratios are
     * 0.5 and 1.0, so the scale is 0.5 and the result is 380x168. Images smaller than the box are
     * enlarged.
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int width, int height){

        if(bitmap == null){
            return null;
        }

        float widthScale = (float)width / (float)bitmap.getWidth();
        float heightScale = (float)height / (float)bitmap.getHeight();

        float scale = widthScale < heightScale ? widthScale: heightScale;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return scaled;
    }


}
