package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Stand-in for the SmartCropper document-edge library, whose edge detection is native code.
 * scan detects no document: it answers the image's own corners (top-left, top-right,
 * bottom-right, bottom-left), which is what the library answers when it finds no edges. crop
 * cuts the bounding box of the four points, without perspective correction.
 */
public class SmartCropper {

    public static Point[] scan(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
    }

    public static Bitmap crop(Bitmap src, Point[] points) {
        int left = src.getWidth();
        int top = src.getHeight();
        int right = 0;
        int bottom = 0;
        for (Point p : points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(src.getWidth(), right);
        bottom = Math.min(src.getHeight(), bottom);
        if (right <= left || bottom <= top) {
            return src;
        }
        return Bitmap.createBitmap(src, left, top, right - left, bottom - top);
    }
}
