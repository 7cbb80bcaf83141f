package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.schedule.ClickableViewHolder;
import com.belrazo.mepsdk.util2.DateFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.pdf.form.TimestampedFlags;

/**
 * A horizontal strip of days (TimestampedFlags) with one selected day. The host makes the day
 * cells (DayAdapterCallback) and hears touches and selections (DayTouchListener).
 */
public class CalendarView extends RecyclerView {

    /** Makes the view holder of a day cell. */
    public interface DayAdapterCallback {
        ClickableViewHolder createViewHolder(ViewGroup parent, int layoutRes);
    }

    /** Hears the user touching the strip and the day selected. */
    public interface DayTouchListener {
        void onTouch(View v, MotionEvent event);

        void onItemSelect(int position);
    }

    private final List<TimestampedFlags> days = new ArrayList<>();
    private final DayAdapter dayAdapter = new DayAdapter();
    private DayAdapterCallback viewHolderInterface;
    private DayTouchListener listener;
    private int selectedPosition = -1;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(dayAdapter);
    }

    public void setViewHolderInterface(DayAdapterCallback callback) {
        this.viewHolderInterface = callback;
        dayAdapter.notifyDataSetChanged();
    }

    public void setListener(DayTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (listener != null && e.getAction() == MotionEvent.ACTION_DOWN) {
            listener.onTouch(this, e);
        }
        return super.onInterceptTouchEvent(e);
    }

    public List<TimestampedFlags> getDataList() {
        return days;
    }

    /** Replaces the days shown; the selection is cleared. */
    public void setDatas(List<TimestampedFlags> list) {
        days.clear();
        if (list != null) {
            days.addAll(list);
        }
        selectedPosition = -1;
        dayAdapter.notifyDataSetChanged();
    }

    /** Inserts days at position (kept inside the strip). */
    public void addDays(List<TimestampedFlags> list, int position) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int at = Math.max(0, Math.min(position, days.size()));
        days.addAll(at, list);
        if (selectedPosition >= at) {
            selectedPosition += list.size();
        }
        dayAdapter.notifyDataSetChanged();
    }

    /** Adds a day after the days dated before it; it shows at once only when refresh is set. */
    public void addDay(TimestampedFlags day, boolean refresh) {
        int at = 0;
        while (at < days.size() && (days.get(at).getDate() == null
                || (day.getDate() != null && days.get(at).getDate().before(day.getDate())))) {
            at++;
        }
        days.add(at, day);
        if (selectedPosition >= at) {
            selectedPosition++;
        }
        if (refresh) {
            dayAdapter.notifyDataSetChanged();
        }
    }

    /** Redraws the day whose date key (as DateFormatUtils.formatDate writes it) is dateKey. */
    public void refreshDay(String dateKey, boolean scroll) {
        int position = indexOfKey(dateKey);
        if (position >= 0) {
            dayAdapter.notifyItemChanged(position);
            if (scroll) {
                scrollToPosition(position);
            }
        }
    }

    public void refresh() {
        dayAdapter.notifyDataSetChanged();
    }

    /** Redraws the strip after days were added, keeping the selected day in view. */
    public void refreshAfterAdd() {
        dayAdapter.notifyDataSetChanged();
        if (selectedPosition >= 0) {
            scrollToPosition(selectedPosition);
        }
    }

    /** Selects the day of date, when the strip holds it. */
    public void selectDate(Date date) {
        if (date == null) {
            return;
        }
        int position = indexOfKey(DateFormatUtils.formatDate(date.getTime()));
        if (position >= 0) {
            setSelected(position);
            scrollToPosition(position);
        }
    }

    /** Selects the day at position and tells the listener. */
    public void selectPosition(int position) {
        if (position < 0 || position >= days.size()) {
            return;
        }
        setSelected(position);
        if (listener != null) {
            listener.onItemSelect(position);
        }
    }

    private int indexOfKey(String dateKey) {
        for (int i = 0; i < days.size(); i++) {
            Date date = days.get(i).getDate();
            if (date != null && TextUtils.equals(dateKey, DateFormatUtils.formatDate(date.getTime()))) {
                return i;
            }
        }
        return -1;
    }

    private void setSelected(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old < days.size()) {
            dayAdapter.notifyItemChanged(old);
        }
        dayAdapter.notifyItemChanged(position);
    }

    private class DayAdapter extends RecyclerView.Adapter<ClickableViewHolder> {
        @NonNull
        @Override
        public ClickableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return viewHolderInterface.createViewHolder(parent, 0);
        }

        @Override
        public void onBindViewHolder(@NonNull ClickableViewHolder holder, int position) {
            // DayViewHolder takes the selected position second and its own position third.
            holder.bind(days.get(position), selectedPosition, position);
        }

        @Override
        public int getItemCount() {
            return viewHolderInterface == null ? 0 : days.size();
        }
    }
}
