/*
 * Shows a list of MeetWrapper items in a RecyclerView, each in one of three row layouts picked by
 * the item's layout type (0 time, 1 action, 2 detail). With more than two items a footer row (type
 * 3) comes last and toggles between the first two items and the whole list. Clicks on buttons and
 * popup menu choices are passed to the Listener, which acts on them; the adapter keeps only the
 * list and the expanded flag. The postpone menu is offered only for type 0 rows and lists just the
 * delays that still fit before the meet starts.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.util2.DateFormatter;

import java.util.ArrayList;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final Resources resources;
    private final TimelineAdapter.Listener listener;
    /**
     * Replaced by reference in setItems, not copied.
     */
    private ArrayList<MeetWrapper> items = new ArrayList<>();
    /**
     * Has an effect only when there are more than two items, since only then is a footer shown.
     */
    private boolean expanded = false;

    /**
     * onPostponeMeet receives a delay in milliseconds; the hide choice on a time row sends -1 and
     * the "no postpone" choice sends 0.
     */
    static interface Listener {
        void onHideMeet(@NonNull MeetWrapper wrapper);

        void onReturnToMeet(@NonNull MeetWrapper wrapper);

        void onDetailPrimaryAction(@NonNull MeetWrapper wrapper);

        void onStartMeet(@NonNull MeetWrapper wrapper);

        void onCollapsed();

        void onDetailSecondaryAction(@NonNull MeetWrapper wrapper);

        void onJoinMeet(@NonNull MeetWrapper wrapper);

        void onPostponeMeet(@NonNull MeetWrapper wrapper, long postponeMs);
    }

    public TimelineAdapter(@NonNull Context context, @NonNull TimelineAdapter.Listener listener) {
        this.context = context;
        this.listener = listener;
        this.resources = context.getResources();
    }

    /**
     * Resets expanded when fewer than three items remain, so a later longer list starts collapsed.
     * No notify call is made here, so the visible rows change only when the caller notifies the
     * adapter.
     */
    void setItems(@NonNull ArrayList<MeetWrapper> items) {
        this.items = items;
        if (this.items.size() < 3) {
            expanded = false;
        }
    }

    boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public int getItemCount() {
        // For example 2 items give 2 rows with no footer; 5 items give 3 rows collapsed (two items
        // and the footer) and 6 rows expanded (all five and the footer).
        int itemSize = items.size();
        if (itemSize <= 2) {
            return itemSize;
        } else if (expanded) {
            return itemSize + 1;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last row when there are more than two items; every other
        // position maps straight to the same index in items. With 5 items collapsed, position 2 is
        // the footer.
        if (items.size() > 2 && position == getItemCount() - 1) {
            return 3;
        }
        return items.get(position).getLayoutType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer is bound without an item because its position can equal items.size() when
        // expanded, which would be out of range for items.get.
        if (holder instanceof TimeHolder) {
            bindTimeHolder(((TimeHolder) holder), items.get(position));
        } else if (holder instanceof ActionHolder) {
            bindActionHolder(((ActionHolder) holder), items.get(position));
        } else if (holder instanceof DetailHolder) {
            bindDetailHolder(((DetailHolder) holder), items.get(position));
        } else if (holder instanceof FooterHolder) {
            bindFooterHolder(((FooterHolder) holder));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // These numbers must match getItemViewType: 0 to 2 come from getLayoutType and 3 is the
        // footer. Any other type returns null.
        if (0 == viewType) {
            return new TimeHolder(inflater.inflate(LayoutRes.timeline_meet_time_item, parent, false));
        } else if (1 == viewType) {
            return new ActionHolder(inflater.inflate(LayoutRes.timeline_meet_action_item, parent, false));
        } else if (2 == viewType) {
            return new DetailHolder(inflater.inflate(LayoutRes.timeline_meet_detail_item, parent, false));
        } else if (3 == viewType) {
            return new FooterHolder(inflater.inflate(LayoutRes.timeline_meet_footer_item, parent, false));
        }

        return null;
    }

    private void bindFooterHolder(@NonNull FooterHolder holder) {
        if (expanded) {
            holder.toggleText.setText(StringRes.timeline_show_less);
        } else {
            // Collapsed, the footer text carries the total item count, not the number of hidden
            // rows.
            holder.toggleText.setText(resources.getString(StringRes.timeline_show_all, items.size()));
        }

        holder.toggleText.setOnClickListener(this::toggleExpanded);
    }

    private void bindDetailHolder(@NonNull DetailHolder holder, @NonNull MeetWrapper wrapper) {
        if (wrapper.isMeetingActive()) {
            holder.statusText.setText(StringRes.meet_status_alternate);
        } else {
            holder.statusText.setText(StringRes.meet_status_default);
        }

        long startTime = wrapper.getStartTime();
        long endTime = wrapper.getEndTime();

        holder.title.setText(wrapper.getTitle());
        holder.range.setText(formatRange(startTime, endTime));
        holder.ownerName.setText(wrapper.getOwnerName());

        holder.secondaryButton.setOnClickListener(v -> onDetailSecondaryClick(wrapper, v));
        holder.primaryButton.setOnClickListener(v -> onDetailPrimaryClick(wrapper, v));
    }


    private void bindActionHolder(@NonNull ActionHolder holder, @NonNull MeetWrapper wrapper) {
        // A start time above zero means the meet has its own window; otherwise the range runs from
        // the scheduled time to one hour later, for example scheduled time S gives S to S +
        // 3,600,000 ms.
        boolean hasWindow = wrapper.getStartTime() > 0;
        long startTime = hasWindow ? wrapper.getStartTime() : wrapper.getScheduledTime();
        long endTime = hasWindow ? wrapper.getEndTime() : wrapper.getScheduledTime() + DateUtils.HOUR_IN_MILLIS;

        holder.title.setText(wrapper.getTitle());
        holder.range.setText(formatRange(startTime, endTime));

        // Checked in order: the meet currently live gets Return, a meet not yet started that can
        // start gets Start, and every other case gets Join.
        if (LiveMeetManager.isCurrentMeet(wrapper.getMeetId())) {
            holder.actionButton.setText(StringRes.meet_return);
            holder.actionButton.setOnClickListener(v -> onReturnClick(wrapper, v));
        } else if (!wrapper.isStarted() && wrapper.canStart()) {
            holder.actionButton.setText(StringRes.meet_start);
            holder.actionButton.setOnClickListener(v -> onStartClick(wrapper, v));
        } else {
            holder.actionButton.setText(StringRes.meet_join);
            holder.actionButton.setOnClickListener(v -> onJoinClick(wrapper, v));
        }

        holder.moreButton.setOnClickListener(v -> onActionMoreClick(wrapper, holder, v));
    }

    private void bindTimeHolder(@NonNull TimeHolder holder, @NonNull MeetWrapper wrapper) {
        long startTime = wrapper.getStartTime();
        long endTime = wrapper.getEndTime();

        holder.title.setText(wrapper.getTitle());
        holder.range.setText(formatRange(startTime, endTime));
        holder.relativeText.setText(formatRelative(resources, startTime));
        holder.moreButton.setOnClickListener(v -> onTimeMoreClick(wrapper, holder, v));
    }

    private void onDetailPrimaryClick(@NonNull MeetWrapper wrapper, @NonNull View view) {
        listener.onDetailPrimaryAction(wrapper);
    }

    private void onReturnClick(@NonNull MeetWrapper wrapper, @NonNull View view) {
        listener.onReturnToMeet(wrapper);
    }

    private void onDetailSecondaryClick(@NonNull MeetWrapper wrapper, @NonNull View view) {
        listener.onDetailSecondaryAction(wrapper);
    }

    private void onJoinClick(@NonNull MeetWrapper wrapper, @NonNull View view) {
        listener.onJoinMeet(wrapper);
    }

    private void onStartClick(@NonNull MeetWrapper wrapper, @NonNull View view) {
        listener.onStartMeet(wrapper);
    }

    private void onActionMoreClick(@NonNull MeetWrapper wrapper, @NonNull ActionHolder holder, @NonNull View view) {
        showActionMenu(wrapper, holder.moreButton);
    }

    private void onTimeMoreClick(@NonNull MeetWrapper wrapper, @NonNull TimeHolder holder, @NonNull View view) {
        showActionMenu(wrapper, holder.moreButton);
    }

    private void toggleExpanded(@NonNull View view) {
        // The row count and the footer text both depend on expanded, so the whole list is
        // refreshed; onCollapsed fires only after collapsing, not after expanding.
        expanded = !expanded;
        notifyDataSetChanged();

        if (!expanded) {
            listener.onCollapsed();
        }
    }

    /**
     * Menu item ids 0 to 6 must match the cases in onMenuItemSelected, which turns each id back
     * into a listener call.
     */
    private void showActionMenu(@NonNull MeetWrapper wrapper, @NonNull View anchor) {
        final PopupMenu menu = new PopupMenu(context, anchor);
        // PopupMenu.setGravity needs API 23 (M) or later; older devices keep the default
        // placement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            menu.setGravity(Gravity.END);
        }

        final Menu menus = menu.getMenu();
        menus.add(Menu.NONE, 0, Menu.NONE, StringRes.meet_menu_hide);

        // Postpone options are only offered for upcoming meets
        if (wrapper.getLayoutType() == 0) {
            // Milliseconds until the meet starts; each option appears only if that time exceeds
            // its delay. For example with 12 minutes left the menu holds hide, no postpone, 5 and
            // 10 minutes; 15, 30 and 60 are left out. A meet that has started shows only hide.
            long time = wrapper.getStartTime() - System.currentTimeMillis();
            if (time > 0) {
                menus.add(Menu.NONE, 1, Menu.NONE, StringRes.meet_postpone_none);
            }

            if (time > DateUtils.MINUTE_IN_MILLIS * 5) {
                menus.add(Menu.NONE, 2, Menu.NONE, resources.getString(StringRes.meet_postpone_minutes, 5));
            }

            if (time > DateUtils.MINUTE_IN_MILLIS * 10) {
                menus.add(Menu.NONE, 3, Menu.NONE, resources.getString(StringRes.meet_postpone_minutes, 10));
            }

            if (time > DateUtils.MINUTE_IN_MILLIS * 15) {
                menus.add(Menu.NONE, 4, Menu.NONE, resources.getString(StringRes.meet_postpone_minutes, 15));
            }

            if (time > DateUtils.MINUTE_IN_MILLIS * 30) {
                menus.add(Menu.NONE, 5, Menu.NONE, resources.getString(StringRes.meet_postpone_minutes, 30));
            }

            if (time > DateUtils.HOUR_IN_MILLIS) {
                menus.add(Menu.NONE, 6, Menu.NONE, resources.getString(StringRes.meet_postpone_hours, 1));
            }
        }

        menu.setOnMenuItemClickListener(item -> onMenuItemSelected(wrapper, item));
        menu.show();
    }

    private boolean onMenuItemSelected(@NonNull MeetWrapper wrapper, @NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Hide means different calls per layout: action rows get onHideMeet, time rows get
            // onPostponeMeet with -1, and detail rows get no call.
            case 0:
                if (wrapper.getLayoutType() == 1) {
                    listener.onHideMeet(wrapper);
                } else if (wrapper.getLayoutType() == 0) {
                    listener.onPostponeMeet(wrapper, -1L);
                }

                break;
            case 1:
                listener.onPostponeMeet(wrapper, 0);
                break;
            case 2:
                listener.onPostponeMeet(wrapper, DateUtils.MINUTE_IN_MILLIS * 5);
                break;
            case 3:
                listener.onPostponeMeet(wrapper, DateUtils.MINUTE_IN_MILLIS * 10);
                break;
            case 4:
                listener.onPostponeMeet(wrapper, DateUtils.MINUTE_IN_MILLIS * 15);
                break;
            case 5:
                listener.onPostponeMeet(wrapper, DateUtils.MINUTE_IN_MILLIS * 30);
                break;
            case 6:
                listener.onPostponeMeet(wrapper, DateUtils.HOUR_IN_MILLIS);
                break;
        }

        // Returns true for every id, so the menu click always counts as handled.
        return true;
    }

    @NonNull
    private static String formatRange(long start, long end) {
        return DateFormatter.formatDayLabel(start, false) + "-" + DateFormatter.formatFullTimestamp(end);
    }

    @NonNull
    private static String formatRelative(@NonNull Resources resources, long startTime) {
        // Buckets the time until start; floorDiv rounds down. A start less than two minutes away,
        // or already past, gives the one-minute text. For example 45 minutes gives 45 minutes, 90
        // minutes gives one hour, 5 hours gives 5 hours, 10 days gives one week and 20 days gives
        // 2 weeks.
        long relativeTime = startTime - System.currentTimeMillis();
        if (relativeTime < DateUtils.MINUTE_IN_MILLIS * 2) {
            return resources.getString(StringRes.relative_minute_one, 1);
        } else if (relativeTime < DateUtils.HOUR_IN_MILLIS) {
            return resources.getString(StringRes.relative_minutes, Math.floorDiv(relativeTime, DateUtils.MINUTE_IN_MILLIS));
        } else if (relativeTime < DateUtils.HOUR_IN_MILLIS * 2) {
            return resources.getString(StringRes.relative_hour_one, 1);
        } else if (relativeTime < DateUtils.DAY_IN_MILLIS) {
            return resources.getString(StringRes.relative_hours, Math.floorDiv(relativeTime, DateUtils.HOUR_IN_MILLIS));
        } else if (relativeTime < DateUtils.DAY_IN_MILLIS * 2) {
            return resources.getString(StringRes.relative_day_one, 1);
        } else if (relativeTime < DateUtils.WEEK_IN_MILLIS) {
            return resources.getString(StringRes.relative_days, Math.floorDiv(relativeTime, DateUtils.DAY_IN_MILLIS));
        } else if (relativeTime < DateUtils.WEEK_IN_MILLIS * 2) {
            return resources.getString(StringRes.relative_week_one, 1);
        } else {
            return resources.getString(StringRes.relative_weeks, Math.floorDiv(relativeTime, DateUtils.WEEK_IN_MILLIS));
        }
    }

    /**
     * Row views for layout type 0; looked up once when the holder is created so binding only sets
     * their content.
     */
    private static class TimeHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView range;
        private final TextView relativeText;
        private final View moreButton;

        public TimeHolder(@NonNull View itemView) {
            super(itemView);

            this.title = ((TextView) itemView.findViewById(ViewIds.meet_title));
            this.range = ((TextView) itemView.findViewById(ViewIds.meet_time_range));
            this.relativeText = ((TextView) itemView.findViewById(ViewIds.meet_relative_time));
            this.moreButton = itemView.findViewById(ViewIds.meet_more);
        }
    }

    /**
     * Row views for layout type 1, with the Start, Join or Return button and the menu anchor.
     */
    private static class ActionHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView range;
        private final Button actionButton;
        private final View moreButton;

        public ActionHolder(@NonNull View itemView) {
            super(itemView);

            this.title = ((TextView) itemView.findViewById(ViewIds.meet_title));
            this.range = ((TextView) itemView.findViewById(ViewIds.meet_time_range));
            this.actionButton = ((Button) itemView.findViewById(ViewIds.meet_action));
            this.moreButton = itemView.findViewById(ViewIds.meet_more);
        }
    }

    /**
     * Row view for the footer, type 3; its text doubles as the expand and collapse control.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder {
        private final TextView toggleText;

        public FooterHolder(@NonNull View itemView) {
            super(itemView);

            this.toggleText = ((TextView) itemView.findViewById(ViewIds.meet_toggle));
        }
    }

    /**
     * Row views for layout type 2; its two buttons call the detail primary and secondary actions.
     */
    private static class DetailHolder extends RecyclerView.ViewHolder {
        private final TextView statusText;
        private final TextView title;
        private final TextView range;
        private final TextView ownerName;
        private final Button primaryButton;
        private final Button secondaryButton;

        public DetailHolder(@NonNull View itemView) {
            super(itemView);

            this.statusText = ((TextView) itemView.findViewById(ViewIds.meet_status));
            this.title = ((TextView) itemView.findViewById(ViewIds.meet_title));
            this.range = ((TextView) itemView.findViewById(ViewIds.meet_time_range));
            this.ownerName = ((TextView) itemView.findViewById(ViewIds.meet_owner));
            this.primaryButton = ((Button) itemView.findViewById(ViewIds.meet_primary_button));
            this.secondaryButton = ((Button) itemView.findViewById(ViewIds.meet_secondary_button));
        }
    }
}
