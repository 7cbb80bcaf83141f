package richtext;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Lets the links of a rich text line be tapped without taking the rest of its touches: a tap that
 * ends on a ClickableSpan clicks it; any other touch goes on to the view's own click and long-press
 * handling. A long press (setSelected(true)) cancels the link tap it began.
 */
public class ItemTouchListener implements View.OnTouchListener {
    private boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof TextView)) {
            return false;
        }
        TextView textView = (TextView) v;
        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            selected = false;
            return false;
        }
        if (action != MotionEvent.ACTION_UP || selected) {
            return false;
        }
        ClickableSpan span = spanAt(textView, (Spanned) text, event);
        if (span == null) {
            return false;
        }
        span.onClick(textView);
        return true;
    }

    private static ClickableSpan spanAt(TextView textView, Spanned text, MotionEvent event) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = text.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
