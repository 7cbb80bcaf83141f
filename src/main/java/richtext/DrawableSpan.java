package richtext;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * An inline image in a rich text: it shows a placeholder until setDrawable hands it the loaded
 * image (the caller then redraws the text).
 */
public class DrawableSpan extends DynamicDrawableSpan {
    private Drawable drawable;

    public DrawableSpan(Drawable drawable) {
        super(ALIGN_BOTTOM);
        this.drawable = drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }
}
