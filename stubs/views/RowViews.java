package views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the row builder the transaction lists draw their rows with (as the card views are
 * drawn by cardview.CardViewFactory): one text view showing the row's title, clickable when
 * asked, with the tap going to the listener.
 */
public final class RowViews {
    private RowViews() {
    }

    public static View createRow(Context context, String title, boolean clickable, View.OnClickListener listener) {
        TextView row = new TextView(context);
        row.setText(title);
        row.setClickable(clickable);
        if (clickable && listener != null) {
            row.setOnClickListener(listener);
        }
        return row;
    }
}
