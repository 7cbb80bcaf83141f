/*
 * Binds one day cell. bind() hides locked days; other days show the day of month, the weekday, a
 * marker for flagged days, a stroked highlight when the cell is the selected position, and a
 * weekend background. Clicks arrive through the ClickableViewHolder base and are forwarded with
 * their position to a DayClickListener.
 */
package com.belrazo.mepsdk.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.ColorIds;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.schedule.ClickableViewHolder;

import java.util.Calendar;

import app.pdf.form.TimestampedFlags;

import theme.ThemeColors;

public class DayViewHolder extends ClickableViewHolder {

    private Context context;

    public View root;
    public View highlight;

    public TextView dateText;
    public TextView weekdayText;
    public ImageView indicator;

    private DayClickListener clickListener;

    interface DayClickListener {
        void onDayClick(View v, int position);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public DayViewHolder(Context context, @NonNull View root, int width, int height, DayClickListener l) {
        super(root);
        this.context = context;
        this.root = root;

        // Every cell gets the given width with wrapped height, replacing the root's existing
        // layout params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.root.setLayoutParams(lp);

        this.dateText = root.findViewById(ViewIds.day_of_month);
        this.weekdayText = root.findViewById(ViewIds.day_of_week);
        this.indicator = root.findViewById(ViewIds.day_indicator);
        this.highlight = root.findViewById(ViewIds.day_highlight);

        clickListener = l;
    }

    @Override
    public void onItemClick(View v, int position) {
        // With no listener, the click is dropped.
        if (clickListener != null) {
            clickListener.onDayClick(v, position);
        }
    }

    @Override
    public void bind(Object item, int selected, int position) {
        TimestampedFlags dayItem = (TimestampedFlags) item;
        if (dayItem.isLocked()) {
            root.setVisibility(View.GONE);
            return;
        }

        root.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayItem.getDate());

        // %td gives the two-digit day of month and %ta the short weekday name, both in the default
        // locale and the calendar's default time zone.
        dateText.setText(String.format("%td", calendar));
        weekdayText.setText(String.format("%ta", calendar));
        // INVISIBLE rather than GONE keeps the marker's space, so cells line up whether or not a
        // day is flagged.
        indicator.setVisibility(dayItem.isSelected() ? View.VISIBLE : View.INVISIBLE);

        if (selected == position) {
            highlight.setBackgroundResource(ResourceIdsMain.day_highlight_background);
            // The cast below requires day_highlight_background to be a GradientDrawable. The 2 dp
            // accent stroke is set on that drawable after it is applied.
            Drawable background = highlight.getBackground();
            int strokeColor = ThemeColors.getColor(itemView, ColorIds.accent);
            ((GradientDrawable) background).setStroke(UiUtils.dpToPx(highlight.getContext(), 2), strokeColor);
        } else {
            highlight.setBackgroundResource(0);
        }

        // Saturday and Sunday get the weekend colour. Other days clear the background so a
        // recycled cell does not keep it.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            root.setBackgroundColor(ThemeColors.getColor(root, ColorIds.weekend_background));
        } else {
            root.setBackground(null);
        }
    }
}
