/*
 * Creates signature image files under a path prefix and renders text as an image. The constructor
 * fixes a working file name; saveBitmap writes a bitmap to a time-named PNG and copies it into
 * that working file; copyToUniqueFile then copies the working file to a UUID-named PNG. saveBitmap
 * must therefore run before copyToUniqueFile. createTextBitmap is static and stands apart from
 * that file state.
 */
package signature2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;
import com.belrazo.util.FileUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SignatureModel {
    private static final String TAG = "SignatureModel";

    /**
     * The prefix is joined with "_" in the constructor but with no separator in saveBitmap and
     * copyToUniqueFile.
     */
    private String prefix;
    private String imageFile;

    public SignatureModel(String prefix, boolean isInitials) {
        this.prefix = prefix;
        // Example: prefix P with user id u1 gives P_u1_<millis>_sign.png; without a user id, the
        // id and its "_" are left out.
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append("_");
        String userId = SdkManager.getSdk().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            sb.append(userId).append("_");
        }
        sb.append(System.currentTimeMillis());
        sb.append(isInitials ? "_initials.png" : "_sign.png");
        imageFile = sb.toString();
        Log.i(TAG, "SignatureModel: mSignatureImgFile={}", imageFile);
    }

    private void copyToSignatureFile(String src) {
        copyFile(src, imageFile);
    }

    /**
     * An IOException is only logged, so callers go on as if the copy worked; copyToUniqueFile
     * still returns the destination path.
     */
    private void copyFile(String srcFile, String destFile) {
        try {
            FileUtilsCompat.copyFile(new File(srcFile), new File(destFile));
        } catch (IOException e) {
            Log.e(TAG, "Error when copy file.", e);
        }
    }

    /**
     * Text is drawn at size 120 in black, left-aligned, on a bitmap just large enough for it.
     * Empty text measures 0 wide, and Bitmap.createBitmap rejects a width of 0 with
     * IllegalArgumentException.
     */
    public static Bitmap createTextBitmap(String text, Typeface selectedTypeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(120);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(selectedTypeface);

        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    public String copyToUniqueFile() {
        // A new UUID name on every call, so repeated saves never overwrite each other's returned
        // files.
        String destFile = prefix + UUID.randomUUID() + ".png";
        copyFile(imageFile, destFile);
        return destFile;
    }

    public void saveBitmap(Bitmap destBitmap) {
        // A null bitmap writes nothing and also skips the copy into the working file.
        if (destBitmap == null) return;
        Log.i(TAG, "saveSignatureImage: ");
        String pngFile = prefix + System.currentTimeMillis() + ".png";
        File file = new File(pngFile);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                destBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }
        // The caller's bitmap is recycled here, so it must not be drawn after this call.
        if (!destBitmap.isRecycled()) {
            destBitmap.recycle();
        }
        // The working file is updated only after the PNG has been written, which is why
        // copyToUniqueFile must come after this.
        copyToSignatureFile(pngFile);
    }
}
