/*
 * Edit text that calls ViewHelper.fitTextSize after every resize and every text change. It passes
 * the size it started with and a minimum read from its XML attributes.
 */
package app.ui2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.belrazo.mepsdk.util2.ViewHelper;

import app.resources.StyleableRes;

public class AutoSizeEditText extends AppCompatEditText {

    /**
     * Field initializers run only after the superclass constructor returns, so this captures the
     * text size already applied from XML. A callback arriving during that constructor still sees 0
     * here and in minSize.
     */
    private final int defaultSize = (int) getTextSize();
    private final int minSize;

    public AutoSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.AutoSizeEditText);
        // Without the minTextSize attribute the minimum equals the starting size, and the cast
        // truncates the float pixel value.
        minSize = (int) ta.getDimension(StyleableRes.AutoSizeEditText_minTextSize, defaultSize);
        ta.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewHelper.fitTextSize(this, defaultSize, minSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ViewHelper.fitTextSize(this, defaultSize, minSize);
    }
}
