/*
 * Renders each DayItem as a square day cell in the month grid. The cell side comes from the
 * constructor, createView inflates a cell and sizes its text view to that side, and bindView fills
 * in the day text and paints it in the accent colours when selected.
 */
package repeat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import theme.ThemeColors;
import app.ui.BaseListAdapter;

public class DayGridAdapter extends BaseListAdapter<RepeatSettingsFragment.DayItem> {
    private int itemWidth;
    private int itemHeight;

    static public class DayHolder {
        public TextView text;
    }

    /**
     * Height takes the same value, so every cell is square; the size stays fixed for the life of
     * the adapter.
     */
    public DayGridAdapter(Context context, int itemWidth) {
        super(context);
        this.itemWidth = itemWidth;
        this.itemHeight = itemWidth;
    }

    @Override
    protected View createView(Context context, int cursorPosition, ViewGroup parent, int viewType) {
        DayHolder holder = new DayHolder();
        View view = View.inflate(parent.getContext(), LayoutRes.day_grid_item, null);
        holder.text = (TextView) view.findViewById(ViewIds.item_text);
        view.setTag(holder);

        holder.text.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int cursorPosition) {
        RepeatSettingsFragment.DayItem dayItem = getItem(cursorPosition);
        DayHolder holder = (DayHolder) view.getTag();
        holder.text.setText(dayItem.text);
        if (dayItem.selected) {
            holder.text.setBackgroundColor(ThemeColors.getColor(context, ColorIds.accent_color, 0));
            holder.text.setTextColor(ThemeColors.getColor(context, ColorIds.on_accent_color, 0));
        } else {
            // Cells are reused, so a cell that was selected before must lose the accent background
            // and get the plain text colour back.
            holder.text.setBackground(null);
            holder.text.setTextColor(ThemeColors.getColor(context, ColorIds.text_color, 0));
        }
    }
}
