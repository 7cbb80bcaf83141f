/*
 * A RecyclerView adapter that shows at most three binders, each with a start and end time, ordered
 * by ascending BinderUtil sort key. Every change (set, add, remove, merge) goes through
 * sortAndNotify, which removes ended binders, sorts what remains and redraws. Each row shows the
 * name, a start–end time range, and either a day/month badge or a placeholder image. A row is
 * struck through when its RSVP status is 20. Row clicks are forwarded to the listener given at
 * construction.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.util2.BinderUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RecentBinderAdapter extends RecyclerView.Adapter<RecentBinderAdapter.BinderViewHolder> {

    private Context context;

    /**
     * Stays null until a list is set or added. setBinders keeps the caller's list object itself,
     * so the removals and sorting in sortAndNotify change that caller's list too.
     */
    private List<UserBinder> binders;

    private OnBinderClickListener listener;

    public RecentBinderAdapter(@NonNull Context context, @NonNull OnBinderClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns only the sign, -1, 0 or 1, and never casts the long difference to int. For example,
     * keys 5000 and 2000 give 1, so the binder with key 2000 sorts first.
     */
    private static int compareByTime(@NonNull UserBinder binder1, @NonNull UserBinder binder2) {
        long time1 = BinderUtil.getSortKey(binder1);
        long time2 = BinderUtil.getSortKey(binder2);
        if (time1 == time2) {
            return 0;
        }
        return time1 - time2 > 0 ? 1 : -1;
    }

    /**
     * A null binder, or a missing listener, is silently ignored.
     */
    private void onItemClick(UserBinder userBinder, View itemView) {
        if (userBinder == null) {
            return;
        }
        if (listener != null) {
            listener.onBinderClicked(userBinder);
        }
    }

    // Shows at most three binders.
    @Override
    public int getItemCount() {
        // onBindViewHolder is only asked for positions below this count, so after sorting only the
        // three binders with the smallest keys are displayed, however many are stored.
        if (binders != null) {
            if (binders.size() > 3) {
                return 3;
            } else {
                return binders.size();
            }
        }
        return 0;
    }

    // Drops ended binders, then sorts the rest by time.
    public void sortAndNotify() {
        if (binders == null) {
            return;
        }
        // Removing through the iterator avoids a ConcurrentModificationException. Ended binders
        // are removed from the stored list for good, not just hidden.
        Iterator<UserBinder> iterator = binders.iterator();
        while (iterator.hasNext()) {
            if (BinderUtil.isEnded(iterator.next())) {
                iterator.remove();
            }
        }
        Collections.sort(binders, comparator);
        notifyDataSetChanged();
    }

    /**
     * Unlike mergeBinders, this does not check for duplicates, so a binder already present is
     * added a second time.
     */
    public void addBinders(List<UserBinder> addedList) {
        if (binders == null) {
            binders = new ArrayList<>();
        }
        binders.addAll(addedList);
        sortAndNotify();
    }

    public void removeBinders(List<UserBinder> removedList) {
        if (binders == null) {
            binders = new ArrayList<>();
        }
        // removeAll matches binders using equals, so removal depends on how UserBinder defines
        // equality.
        binders.removeAll(removedList);
        sortAndNotify();
    }

    public void setBinders(List<UserBinder> binders) {
        this.binders = binders;
        sortAndNotify();
    }

    /**
     * Does nothing, not even a redraw, until some list has been stored. It adds only binders not
     * already contained according to equals. For example, [A, B] merged with [B, C] becomes [A, B,
     * C] before sorting. A null argument still re-sorts and redraws.
     */
    public void mergeBinders(List<UserBinder> binders) {
        if (this.binders == null) {
            return;
        }
        if (binders != null) {
            for (UserBinder binder : binders) {
                if (this.binders.contains(binder)) {
                    continue;
                }
                this.binders.add(binder);
            }
        }
        sortAndNotify();
    }

    @Override
    public void onBindViewHolder(BinderViewHolder holder, int position) {
        UserBinder binder = binders.get(position);

        holder.nameText.setText(binder.getDisplayName());

        long startTime = BinderUtil.getStartTime(binder);
        long endTime = BinderUtil.getEndTime(binder);

        // Both ends show the time only, with the 12- or 24-hour flag chosen by AndroidUtils, and
        // are then joined through the time_range string.
        String startText = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(context));
        String endText = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(context));
        holder.dateText.setText(ApplicationDelegate.getStringWithArgs(StringRes.time_range, startText, endText));

        boolean ownedByMe = binder.getBoardItem().isOwner();
        boolean noConfirmedTime = ownedByMe && binder.getScheduledStartTime() > 0 && binder.getMeetStartTime() <= 0;
        boolean hasParticipants = binder.hasParticipants();
        boolean ended = BinderUtil.isEnded(binder);
        boolean isRecurring = MeetUtils.isRecurringOwnedByMe(binder);
        // The placeholder appears only for an owned binder that has a scheduled start above 0, a
        // meet start of 0 or less, no participants and is not ended. For example, scheduled 1000
        // with meet start 0 and nobody invited qualifies.
        boolean showPlaceholder = noConfirmedTime && !hasParticipants && !ended;

        // Each branch sets both visibilities because holders are recycled. INVISIBLE keeps the
        // badge's space, so rows keep the same size.
        if (!isRecurring && !showPlaceholder) {
            holder.nameText.setTextColor(ThemeColors.getColor(holder.nameText, ColorIds.text_primary));
            holder.placeholderImage.setVisibility(View.GONE);
            holder.infoLayout.setVisibility(View.VISIBLE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            // %td gives the two-digit day of the month, and %tb the abbreviated month name in the
            // default locale.
            holder.dayText.setText(String.format("%td", calendar));
            holder.monthText.setText(String.format("%tb", calendar));
        } else {
            holder.infoLayout.setVisibility(View.INVISIBLE);
            holder.placeholderImage.setVisibility(View.VISIBLE);
        }

        // Width is the screen width minus two page margins; for example, a 1080 px screen with a
        // 48 px margin gives 984 px. The last visible row gets page_margin on its right instead of
        // item_margin.
        int width = (int) (UiUtils.getScreenSize(context).width - (context.getResources().getDimensionPixelSize(DimenRes.page_margin) * 2));
        ViewGroup.MarginLayoutParams lp = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (position == getItemCount() - 1) {
            lp.setMargins(0, context.getResources().getDimensionPixelSize(DimenRes.item_margin), context.getResources().getDimensionPixelSize(DimenRes.page_margin), context.getResources().getDimensionPixelSize(DimenRes.item_margin));
        } else {
            lp.setMargins(0, context.getResources().getDimensionPixelSize(DimenRes.item_margin), context.getResources().getDimensionPixelSize(DimenRes.item_margin), context.getResources().getDimensionPixelSize(DimenRes.item_margin));
        }
        holder.itemView.setLayoutParams(lp);

        holder.itemView.setOnClickListener((v) -> onItemClick(binder, v));

        // Both states are set explicitly because recycled holders keep their old paint flags. OR
        // sets only the strike-through bit, and AND with its complement clears only that bit.
        if (binder.getRsvpStatus() == 20) {
            holder.dayText.setEnabled(false);
            holder.monthText.setEnabled(false);
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.dateText.setPaintFlags(holder.dateText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.dayText.setEnabled(true);
            holder.monthText.setEnabled(true);
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.dateText.setPaintFlags(holder.dateText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @NonNull
    @Override
    public BinderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_recent_binder, parent, false);
        return new BinderViewHolder(root);
    }

    /**
     * Although declared after the methods, this field is initialized at construction, so it exists
     * before any sort runs.
     */
    private Comparator<UserBinder> comparator = (binder1, binder2) -> RecentBinderAdapter.compareByTime(binder1, binder2);

    /**
     * Looks up the row's views once, so binding does not repeat findViewById.
     */
    class BinderViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView monthText;
        private AppCompatTextView dayText;
        private TextView dateText;
        private TextView nameText;
        private ConstraintLayout infoLayout;
        private ImageView placeholderImage;

        public BinderViewHolder(View itemView) {
            super(itemView);
            monthText = itemView.findViewById(ViewIds.month_text);
            dayText = itemView.findViewById(ViewIds.day_text);
            nameText = itemView.findViewById(ViewIds.name_text);
            dateText = itemView.findViewById(ViewIds.date_text);
            infoLayout = itemView.findViewById(ViewIds.info_layout);
            placeholderImage = itemView.findViewById(ViewIds.placeholder_image);
        }
    }

    /**
     * Package-private, so only classes in this package can implement it and pass it to the
     * constructor.
     */
    interface OnBinderClickListener {

        void onBinderClicked(UserBinder binder);
    }
}
