/*
 * Keeps lists of weak view references per container object so that a container's views can be
 * released together. registerView adds to viewRefs, and releaseViews passes each view to
 * AndroidUtils.recycleView before dropping the list. recycleImages clears the drawable of each
 * ImageView listed for a container in imageViewRefs, and recycleBitmap recycles a single bitmap.
 */
package com.belrazo.mepsdk.util2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageRecycler {
    private static final String TAG = "G";
    /**
     * Both maps start as null and are created on first registration. Their keys are held weakly
     * and the views are held through WeakReference, so neither containers nor views are kept alive
     * by these maps.
     */
    private static Map<Object, List<WeakReference<ImageView>>> imageViewRefs;
    private static Map<Object, List<WeakReference<View>>> viewRefs;

    public static void recycleBitmap(Bitmap bmp) {
        // Null and already-recycled bitmaps are ignored, so calling this twice is harmless.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    public static void clearImage(ImageView iv) {
        if (iv == null) {
            return;
        }
        // Clearing the drawable only detaches it from the view; nothing is recycled here.
        iv.setImageDrawable(null);
    }

    public static void recycleImages(Object container) {


        if (imageViewRefs == null) {
            return;
        }
        List<WeakReference<ImageView>> list = imageViewRefs.get(container);
        if (list == null) {
            return;
        }
        Log.d(TAG, "recycle() with key: " + container);
        for (WeakReference<ImageView> ref : list) {
            // ref.get() returns null for a view that has been collected, and clearImage ignores
            // null.
            ImageView iv = ref.get();
            clearImage(iv);
        }

        list.clear();
        imageViewRefs.remove(container);
    }

    public static void registerView(Object container, View v) {
        if (v == null) {
            return;
        }
        if (viewRefs == null) {
            // The map matches keys with equals and hashCode, so releaseViews must be called with
            // an equal container to find these views.
            viewRefs = new WeakHashMap<Object, List<WeakReference<View>>>();
        }
        List<WeakReference<View>> list = viewRefs.get(container);
        if (list == null) {
            list = new ArrayList<WeakReference<View>>();
            viewRefs.put(container, list);
        }
        WeakReference<View> ref = new WeakReference<View>(v);
        // Registering the same view twice adds two references, so releaseViews passes it to
        // recycleView twice.
        list.add(ref);
    }

    public static void releaseViews(Object container) {


        if (viewRefs == null) {
            return;
        }
        List<WeakReference<View>> list = viewRefs.get(container);
        if (list == null) {
            return;
        }
        for (WeakReference<View> ref : list) {
            View v = ref.get();
            // v is null once the view has been collected, and it is passed to recycleView as is.
            AndroidUtils.recycleView(v);
        }
        list.clear();
        // After release the container has no entry, so a later registerView starts a new list.
        viewRefs.remove(container);
    }
}
