package dialog;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/** Drawables for dialog windows. */
public class DialogDrawables {
    /** The drawable drawn inside the given insets (left, top, right, bottom in pixels). */
    public static Drawable inset(Drawable drawable, Rect insets) {
        return new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
    }
}
