package richtext;

import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text of a code block in a rich text: shown as written, in a monospace font, selectable and
 * never linkified.
 */
public class PlainTextView extends AppCompatTextView {

    public PlainTextView(Context context) {
        super(context);
        setTypeface(Typeface.MONOSPACE);
        setTextIsSelectable(true);
    }
}
