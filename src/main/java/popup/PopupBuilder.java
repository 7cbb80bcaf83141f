package popup;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

/**
 * A PopupWindow set up step by step: its content and size (-2 is wrap_content), the side of an
 * anchor view it opens on (1 left, 2 above, 3 right, 4 below; 4 by default), whether a touch
 * outside dismisses it, and its background color. Without an anchor it opens centered.
 */
public class PopupBuilder {
    private final PopupWindow window;
    private int position = 4;
    private View anchor;

    public PopupBuilder(View content, int width, int height) {
        window = new PopupWindow(content, width, height);
    }

    public PopupBuilder withPosition(int position) {
        this.position = position;
        return this;
    }

    public PopupBuilder withAnchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public PopupBuilder withDismissOnTouchOutside(boolean dismiss) {
        window.setOutsideTouchable(dismiss);
        window.setFocusable(dismiss);
        return this;
    }

    public PopupBuilder withBackground(int colorRes) {
        View content = window.getContentView();
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(content.getContext(), colorRes)));
        return this;
    }

    /**
     * Opens the popup in parent's window, next to the anchor on the chosen side.
     */
    public void showOn(View parent) {
        if (anchor == null) {
            window.showAtLocation(parent, Gravity.CENTER, 0, 0);
            return;
        }
        View content = window.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        switch (position) {
            case 1:
                x -= width;
                break;
            case 2:
                y -= height;
                break;
            case 3:
                x += anchor.getWidth();
                break;
            default:
                y += anchor.getHeight();
                break;
        }
        window.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
