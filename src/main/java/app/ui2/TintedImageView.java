/*
 * Image view that keeps ActivatableDrawable instances in step with whether they are displayed. The
 * drawable being set is activated, along with any ActivatableDrawable layers nested in
 * LayerDrawables, and the replaced one is deactivated.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import drawable.ActivatableDrawable;

public class TintedImageView extends AppCompatImageView {
    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null and other drawable types are ignored; LayerDrawable children are visited depth first.
     */
    private static void setActivatedRecursive(Drawable drawable, boolean activated) {
        if (drawable instanceof ActivatableDrawable) {
            ActivatableDrawable tintDrawable = (ActivatableDrawable) drawable;
            tintDrawable.setActivated(activated);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layer = (LayerDrawable) drawable;
            int count = layer.getNumberOfLayers();
            for (int i = 0; i < count; i++) {
                Drawable subDrawable = layer.getDrawable(i);
                setActivatedRecursive(subDrawable, activated);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the drawable deactivates it on detach; the view then holds no image until one
        // is set again.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);

        setActivatedRecursive(drawable, true);
        // Setting the same drawable again skips deactivation, so it stays active.
        if (previous != drawable) {
            setActivatedRecursive(previous, false);
        }
    }
}
