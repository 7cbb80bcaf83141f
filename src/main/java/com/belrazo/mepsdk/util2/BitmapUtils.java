/*
 * Loads, scales, composes and saves Android bitmaps, and works out scale factors from
 * per-orientation dimension resources. Decoding is two-pass: a bounds-only decode feeds
 * calculateInSampleSize, and then the real decode runs with that sample size. Save methods write
 * JPEG or PNG to a given File or to a timestamped file in the app cache directory. They return the
 * absolute path on success, or null when the input is missing or recycled, the write fails, or
 * compression reports failure. Some save paths recycle the scaled copies they create, and
 * saveJpegAndRecycle recycles whatever it is given.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import app.ApplicationDelegate;
import app.resources.DimenRes;
import util.FileNames;

public class BitmapUtils {
    /**
     * Tag passed to the logging wrapper on every error and warning logged here.
     */
    private static final String logTag = "H";

    /**
     * Picks the landscape, portrait or square bound set by comparing width and height, then
     * delegates to computeScale, so equal sides always use the square bounds.
     */
    public static float getFitScale(int width, int height) {
        int maxWidth;
        int maxHeight;
        int minWidth;
        int minHeight;
        if (width > height) {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeMaxHeight);
            minWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeMinWidth);
            minHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeMinHeight);
        } else if (width < height) {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitMaxHeight);
            minWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitMinWidth);
            minHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitMinHeight);
        } else {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareMaxHeight);
            minWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareMinWidth);
            minHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareMinHeight);
        }
        return computeScale(maxWidth, maxHeight, minWidth, minHeight, width, height);
    }

    /**
     * The minimum check runs first, so an image that is too small on one side and too large on the
     * other is scaled up. Example with min 100x100 and max 400x400: 50x200 gives max(100/50,
     * 100/200) = 2.0, and 800x200 gives min(400/800, 400/200) = 0.5. A size inside the bounds
     * returns 1.0.
     */
    public static float computeScale(int maxWidth, int maxHeight, int minWidth, int minHeight, int width, int height) {
        if (height < minHeight || width < minWidth) {
            return Math.max(((float) minWidth) / ((float) width), ((float) minHeight) / ((float) height));
        }
        if (height > maxHeight || width > maxWidth) {
            return Math.min(((float) maxWidth) / ((float) width), ((float) maxHeight) / ((float) height));
        }
        return 1.0f;
    }

    // Power-of-two sample size so that the decoded image roughly fits the requested bounds.
    public static int calculateInSampleSize(int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        int inSampleSize = 1;
        // Images already inside both bounds keep a sample size of 1.
        if (imageHeight > maxHeight || imageWidth > maxWidth) {
            int halfHeight = imageHeight / 2;
            int halfWidth = imageWidth / 2;
            // First pass: doubles only while both halved sides still exceed their bounds.
            while (halfHeight / inSampleSize > maxHeight && halfWidth / inSampleSize > maxWidth) {
                inSampleSize *= 2;
            }
            // Second pass compares pixel area against twice the bounded area, doubling the sample
            // size while the area is too large. Example with a 4000x3000 image and a 1000x1000
            // bound: the first pass gives 2, so the area is 3,000,000 against a maximum of
            // 2,000,000. The loop then gives 4 with area 1,500,000, and since 1,500,000 <=
            // 1,700,000 the method returns 2.
            long area = ((long) (imageWidth * imageHeight)) / (((long) inSampleSize) * inSampleSize);
            long maxArea = maxWidth * 2L * maxHeight;
            while (area > maxArea) {
                inSampleSize *= 2;
                area /= 2;
            }
            // When the area ends well below the limit (85% of maxArea or less), one step of
            // subsampling is undone.
            if (((double) area) <= ((double) maxArea) * 0.85d) {
                return inSampleSize / 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The first decode only fills outWidth and outHeight, with no pixels allocated, and the second
     * decode uses the computed sample size.
     */
    public static Bitmap decodeSampledResource(Resources resources, int id, int reqWidth, int reqHeight) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * Uniform scale chosen so that the whole image fits inside newWidth x newHeight, keeping the
     * aspect ratio; filtering is on.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        float scale = Math.min(((float) newWidth) / ((float) width), ((float) newHeight) / ((float) height));
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    /**
     * Draws directly into origin and returns that same object, so origin must be mutable, because
     * a Canvas cannot wrap an immutable bitmap.
     */
    public static Bitmap overlayBitmap(Bitmap origin, Bitmap first) {
        if (origin == null) {
            return null;
        }
        int w = origin.getWidth();
        int h = origin.getHeight();
        Canvas canvas = new Canvas(origin);
        canvas.drawBitmap(origin, 0.0f, 0.0f, null);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Alpha 125 of 255 paints a roughly half-transparent black veil over the whole image.
        paint.setAlpha(125);
        canvas.drawRect(0.0f, 0.0f, (float) w, (float) h, paint);
        if (first != null && !first.isRecycled()) {
            // Centres first over the veil; if first is larger than origin, the offsets go negative
            // and its edges are cut off.
            canvas.drawBitmap(first, ((float) (w - first.getWidth())) / 2.0f, ((float) (h - first.getHeight())) / 2.0f, null);
        }
        canvas.save();
        canvas.restore();
        return origin;
    }

    /**
     * Returns null if the bitmap runs out of memory or the rewind fails; the caller still owns and
     * must close the input stream.
     */
    public static Bitmap decodeSampledStream(InputStream in, int reqWidth, int reqHeight, boolean mutable) {
        InputStream bis = new BufferedInputStream(in);
        // Mark so the stream can be rewound after the bounds have been read.
        bis.mark(Integer.MAX_VALUE);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass; its reads are undone by the reset below so the full decode starts from
        // the first byte.
        BitmapFactory.decodeStream(bis, null, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // A mutable result is needed if the caller later draws on it, for example with
        // overlayBitmap.
        options.inMutable = mutable;
        try {
            bis.reset();
            return BitmapFactory.decodeStream(bis, null, options);
        } catch (OutOfMemoryError e) {
            Log.e(logTag, "decodeSampledBitmapFromFile()", e);
            return null;
        } catch (IOException ex) {
            Log.e(logTag, "decodeSampledBitmapFromFile()", ex);
            return null;
        }
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        return decodeSampledFileMutable(path, reqWidth, reqHeight, false);
    }

    /**
     * Same two-pass decode as decodeSampledStream, but each pass opens the file again, so no mark
     * or reset is needed.
     */
    public static Bitmap decodeSampledFileMutable(String path, int reqWidth, int reqHeight, boolean mutable) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(logTag, "decodeSampledBitmapFromFile()", e);
            return null;
        }
    }

    /**
     * The name has millisecond precision, so two calls in the same millisecond yield the same
     * file.
     */
    public static File createJpegFile() {
        return createJpegFileNamed(new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()));
    }

    /**
     * Only builds the File object; nothing is created on disk until a save method writes to it.
     */
    public static File createJpegFileNamed(String name) {
        if (!TextUtils.isEmpty(name)) {
            return new File(getCacheDirectory(), name + ".jpg");
        }
        throw new IllegalArgumentException("base name must be non-empty.");
    }

    private static File getCacheDirectory() {
        return ApplicationDelegate.getInstance().getContext().getCacheDir();
    }

    /**
     * Once the input checks pass, scaled is recycled in the finally block whether or not the write
     * succeeds, so callers must not pass a bitmap they still need.
     */
    private static String saveJpegAndRecycle(Bitmap scaled, File file, int quality) {
        if (scaled == null || scaled.isRecycled()) {
            return null;
        }
        if (file == null) {
            return null;
        }
        // Missing parent directories are created first; a failure to create the file is only
        // logged, and opening the stream then decides the outcome.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w(logTag, "", e);
            }
        }
        String ret = null;
        try (OutputStream os = new FileOutputStream(file)) {
            if (scaled.compress(CompressFormat.JPEG, quality, os)) {
                ret = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e2) {
            Log.w(logTag, "", e2);
        } catch (IOException e3) {
            Log.w(logTag, "", e3);
        } finally {
            scaled.recycle();
        }
        return ret;
    }

    public static String saveScaledJpeg(Bitmap bm, File file, int width, int height, int quality) {
        // When width and height equal bm's size, createScaledBitmap returns bm itself, which is
        // then saved without being recycled.
        Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, false);
        if (scaled == bm) {
            return saveJpeg(bm, file, quality);
        }
        return saveJpegAndRecycle(scaled, file, quality);
    }

    /**
     * Same write steps as saveJpegAndRecycle, but the bitmap stays owned by the caller and is not
     * recycled.
     */
    public static String saveJpeg(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w(logTag, "", e);
            }
        }
        String ret = null;
        try (OutputStream os = new FileOutputStream(file)) {
            if (bitmap.compress(CompressFormat.JPEG, quality, os)) {
                ret = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e2) {
            Log.w(logTag, "", e2);
        } catch (IOException e3) {
            Log.w(logTag, "", e3);
        }
        return ret;
    }

    /**
     * Writes a 320x280 centre-cropped thumbnail at quality 85 under a random UUID name in
     * cacheDir. It returns the joined path rather than the absolute path, or null when cacheDir is
     * empty or the write fails.
     */
    public static String saveThumbnail(String cacheDir, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        String fileNameForThumbnail = UUID.randomUUID() + ".jpg";
        String filePath = joinPath(cacheDir, fileNameForThumbnail);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap, 320, 280);
        String saved = saveJpeg(thumbImage, new File(filePath), 85);
        ImageRecycler.recycleBitmap(thumbImage);
        return saved != null ? filePath : null;
    }

    /**
     * Returns null when either part is empty, which makes saveThumbnail give up before doing any
     * bitmap work.
     */
    private static String joinPath(String pathPrefix, String filePathSuffix) {
        if (TextUtils.isEmpty(pathPrefix) || TextUtils.isEmpty(filePathSuffix)) {
            return null;
        }
        return FileNames.combine(pathPrefix, filePathSuffix);
    }

    public static String saveThumbnailJpeg(Bitmap bitmap, File file, int width, int height, int quality) {
        // At bitmap's own size extractThumbnail may return bitmap itself, which is then not recycled.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        // Picks the recycling saver only for a new thumbnail, so the caller's bitmap is never
        // recycled here.
        return thumb == bitmap ? saveJpeg(bitmap, file, quality) : saveJpegAndRecycle(thumb, file, quality);
    }

    /**
     * Only the size and type fields of the returned Options are filled; no pixel memory is
     * allocated.
     */
    public static Options readImageBounds(String file) {
        Options opt = new Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opt);
        return opt;
    }

    /**
     * An empty path gives (0, 0); an unreadable or non-image file gives the -1 values
     * BitmapFactory sets when bounds decoding fails.
     */
    public static Pair<Integer, Integer> getImageSize(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return Pair.create(0, 0);
        }
        Options option = readImageBounds(imagePath);
        return new Pair(Integer.valueOf(option.outWidth), Integer.valueOf(option.outHeight));
    }

    /**
     * PNG is lossless, so the quality value is ignored; the bitmap must be non-null and not
     * recycled.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Unlike getFitScale there is no minimum check, so the result is above 1 whenever the image is
     * smaller than the bounds. Example: a 200x100 image with a 400x300 landscape bound gives
     * min(2.0, 3.0) = 2.0.
     */
    public static float getScaleForSmallSize(int width, int height) {
        int maxWidth;
        int maxHeight;
        if (width > height) {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeMaxHeight);
        } else if (width < height) {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitMaxHeight);
        } else {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareMaxHeight);
        }
        return Math.min(((float) maxWidth) / ((float) width), ((float) maxHeight) / ((float) height));
    }

    /**
     * Same rule as getScaleForSmallSize, but it reads the large bound resources.
     */
    public static float getScaleForLargeSize(int width, int height) {
        int maxWidth;
        int maxHeight;
        if (width > height) {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeLargeMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.landscapeLargeMaxHeight);
        } else if (width < height) {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitLargeMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.portraitLargeMaxHeight);
        } else {
            maxWidth = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareLargeMaxWidth);
            maxHeight = ApplicationDelegate.getDimensionPixelSize(DimenRes.squareLargeMaxHeight);
        }
        return Math.min(((float) maxWidth) / ((float) width), ((float) maxHeight) / ((float) height));
    }

    public static File createPngFile() {
        return createPngFileNamed(new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()));
    }

    public static File createPngFileNamed(String name) {
        if (!TextUtils.isEmpty(name)) {
            return new File(getCacheDirectory(), name + ".png");
        }
        throw new IllegalArgumentException("base name must be non-empty.");
    }

    /**
     * Follows saveJpeg step for step but writes PNG, where the quality argument has no effect on
     * the output.
     */
    public static String savePng(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w(logTag, "", e);
            }
        }
        String ret = null;
        try (OutputStream os = new FileOutputStream(file)) {
            if (bitmap.compress(CompressFormat.PNG, quality, os)) {
                ret = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e2) {
            Log.w(logTag, "", e2);
        } catch (IOException e3) {
            Log.w(logTag, "", e3);
        }
        return ret;
    }

    /**
     * The bitmap is exactly as wide as the measured text, truncated to whole pixels, and as tall
     * as descent minus ascent. The baseline sits at leading minus ascent, so with zero leading the
     * top of the ascent lands on row 0.
     */
    public static Bitmap createTextBitmap(float textSize, int textColor, String text){

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        float textWidth = textPaint.measureText(text);

        int bitmapWidth = (int)textWidth;
        int bitmapHeight = fontMetricsInt.descent - fontMetricsInt.ascent;
        Bitmap bitmap  = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float textX = 0;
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
     * createScaledBitmap stretches to exactly width x height without keeping the aspect ratio. The
     * result is saved at quality 90 to a new timestamped cache JPEG, and only a copy distinct from
     * the input is recycled afterwards.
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
     * Fits the bitmap inside 380x336 keeping the aspect ratio, which can also scale it up, and
     * saves it as JPEG at quality 90. The scaled copy is recycled afterwards, and mode 2 also
     * recycles the caller's bitmap; any other mode leaves it alone.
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
     * Always uses quality 85 and goes through FileUtilsCompat to open the stream; any I/O
     * exception results in null.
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

    /**
     * fromBitmap becomes saveBitmapToFile's highQuality flag, so true means quality 90 and false
     * means 85.
     */
    public static String saveToTempFile(Bitmap bitmap, boolean fromBitmap) {

        String path = null;

        path = saveBitmapToFile(bitmap, fromBitmap, Bitmap.CompressFormat.JPEG, BitmapUtils.createJpegFile());

        return path;
    }


    /**
     * Unlike saveJpeg this does not create parent directories; if the file cannot be opened, the
     * exception is printed and null is returned.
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
     * Both dimensions must be at least the required size, so equal sizes count as large enough. A
     * null URI, a missing file or an undecodable stream returns false, since failed bounds
     * decoding leaves the sizes at -1.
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
     * Picks the smaller of the two axis ratios so that both sides fit inside width x height;
     * ratios above 1 enlarge the bitmap.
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
