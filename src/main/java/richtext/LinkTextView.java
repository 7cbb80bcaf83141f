package richtext;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.binder.ui.bbcode.BbcodeText;
import com.belrazo.mepsdk.util2.ViewStyle;

/**
 * A run of styled text in a rich text. gravity is the alignment code of the tag around it (100
 * centre, 101 start, 102 end). The styled-run records of the text (BbcodeText spans) are
 * emphasised when highlighting is on: bold for ViewStyle.BOLD, else on the link highlight colour.
 */
public class LinkTextView extends AppCompatTextView {
    public int gravity = 101;
    private final boolean highlight;
    private final ViewStyle highlightType;

    public LinkTextView(Context context, boolean highlight, ViewStyle highlightType) {
        super(context);
        this.highlight = highlight;
        this.highlightType = highlightType;
    }

    public void setBbcodeText(BbcodeText text, boolean autoLink) {
        if (highlight) {
            for (BbcodeText.Span record : text.getSpans()) {
                int start = Math.max(0, record.start);
                int end = Math.min(text.length(), record.end);
                if (start >= end) {
                    continue;
                }
                Object style = highlightType == ViewStyle.BOLD ? new StyleSpan(Typeface.BOLD)
                        : new BackgroundColorSpan(getHighlightColor());
                text.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setAutoLinkMask(0);
        setText(text, BufferType.SPANNABLE);
    }
}
