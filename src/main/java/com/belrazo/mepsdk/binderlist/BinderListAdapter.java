package com.belrazo.mepsdk.binderlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;

/**
 * RecyclerView adapter over UserBinders. Sorting happens only in sortBinders, and of the list
 * mutators only replaceBinders notifies the RecyclerView.
 */
public class BinderListAdapter extends RecyclerView.Adapter<BinderListAdapter.BinderViewHolder> {

    private final Comparator<UserBinder> binderComparator = (lhs, rhs) -> compareByActivityTime(lhs, rhs);

    private boolean selectable = false;
    private List<UserBinder> binders = new ArrayList<>();
    private Context context;

    public BinderListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Newest first, e.g. 200 against 100 returns -1, so the 200 binder is listed first.
     */
    private int compareByActivityTime(UserBinder lhs, UserBinder rhs) {
        // reversed order
        long lhsActivityTime = getActivityTime(lhs);
        long rhsActivityTime = getActivityTime(rhs);
        if (lhsActivityTime < rhsActivityTime) {
            return 1;
        } else if (lhsActivityTime > rhsActivityTime) {
            return -1;
        }
        return 0;
    }

    /**
     * A meet uses its start time once started, otherwise its created time. Other binders use the
     * last feed timestamp and fall back to the inner board's last update time when that timestamp
     * is 0 or negative.
     */
    private long getActivityTime(UserBinder binder) {
        long lastActivityTime;
        if (binder.isMeet()) {
            if (binder.isMeetStarted()) {
                lastActivityTime = binder.getMeetStartTime();
            } else {
                lastActivityTime = binder.getCreatedTime();
            }
        } else {
            lastActivityTime = binder.getLastFeedTimestamp();
            if (lastActivityTime <= 0) {
                lastActivityTime = binder.getInnerBoard().getUpdatedTime();
            }
        }
        return lastActivityTime;
    }

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_binder, parent, false);
        return new BinderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final BinderViewHolder holder, int position) {
        UserBinder binder = binders.get(position);

        // init name view
        holder.nameView.setText(BinderUtil.getBinderTitle(binder));

        long lastActivityTime = getActivityTime(binder);
        String relativeTime = CountFormatter.formatTime(lastActivityTime, false);
        String text = ApplicationDelegate.getStringWithArgs(StringRes.last_activity_time, relativeTime);
        holder.timeView.setText(text);

        // Set unread counter
        int unreadCount = binder.getFeedUnreadCount();
        holder.unreadBadge.setUnreadCount(unreadCount);

        // Set cover
        bindCover(holder, binder);

        // set on click listener
        holder.itemView.setOnClickListener(v -> onItemClick(binder, v));
    }

    private void onItemClick(UserBinder binder, View view) {
        new OpenChat(context, null).openChat(binder);
    }

    private void bindCover(BinderViewHolder holder, UserBinder binder) {

        int totalMembers = binder.getTotalMembers();
        // Three covers are shown and the rest are counted, e.g. 5 members puts 2 in the extra
        // count.
        if (totalMembers > 3) {
            holder.extraCountView.setText(app.ApplicationDelegate.getStringWithArgs(StringRes.extra_member_count, (totalMembers - 3)));
            holder.extraCountView.setVisibility(View.VISIBLE);
        } else {
            holder.extraCountView.setVisibility(View.GONE);
        }
        holder.coverView.setVisibility(View.VISIBLE);

        if (!binder.hasCover()) {
            CoverViews.showBinderGrid(holder.coverView, binder, false);
        } else {
            CoverViews.showBinderDefault(holder.coverView, binder);
        }
    }

    @Override
    public int getItemCount() {
        return binders != null ? binders.size() : 0;
    }

    /**
     * Appends only. The caller must sort and notify.
     */
    public void addBinders(List<UserBinder> newBinders) {
        if (this.binders == null) {
            this.binders = new ArrayList<>();
        }
        this.binders.addAll(newBinders);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isEmpty() {
        return binders == null ? true : binders.isEmpty();
    }

    /**
     * Caching is turned on only for the duration of the sort.
     */
    public void sortBinders() {
        for (UserBinder binder : binders) {
            binder.setCacheEnabled(true);
        }
        Collections.sort(binders, binderComparator);
        for (UserBinder binder : binders) {
            binder.setCacheEnabled(false);
        }
    }

    /**
     * Removal matches by equals and does not notify the view.
     */
    public void removeBinders(List<UserBinder> deletedBinders) {
        if (this.binders == null) {
            this.binders = new ArrayList<>();
        }
        this.binders.removeAll(deletedBinders);
    }

    /**
     * Replaces the list, sorts it and notifies the view, in that order.
     */
    public void replaceBinders(List<UserBinder> newBinders) {
        binders.clear();
        binders.addAll(newBinders);
        sortBinders();
        notifyDataSetChanged();
    }

    class BinderViewHolder extends RecyclerView.ViewHolder {

        private ExUnreadBadgeTextView unreadBadge;
        private TextView nameView;
        private TextView timeView;

        public MXCoverView coverView;
        public TextView extraCountView;

        public BinderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds.name_text);
            timeView = itemView.findViewById(ViewIds.time_text);
            unreadBadge = itemView.findViewById(ViewIds.unread_badge);
            coverView = itemView.findViewById(ViewIds.cover_view);
            extraCountView = itemView.findViewById(ViewIds.extra_count_text);
        }
    }
}
