/*
 * Shows the current group's weekly office hours in a list that starts at today's weekday. Above
 * the list is a note whose links open the leave-message screen, and below it is the group's time
 * zone. onCreate builds everything once from the user manager's current group, its weekday
 * settings and its dated slot settings. The adapter computes a rotated row order when it is
 * constructed, and each view holder formats times in the group time zone and lets a dated slot
 * within the next seven days replace that weekday's regular hours. The activity is registered with
 * EventBus between onCreate and onDestroy so that ActionResult events can raise a snackbar.
 */
package com.belrazo.binder.ui.chat;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.CoreManager;
import app.feed.model.ActionResult;
import app.leavemessage.LeaveMessageFragment;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.helpers.UrlColorSpan;
import com.belrazo.mepsdk.util2.CalendarUtils;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import schedule.TimeSlotSetting;
import schedule.WeekdaySetting;

import theme.ThemeColors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.ThreadMode;

public class OfficeHoursActivity extends BaseActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView officeHoursText;
    private TextView timeZoneText;
    private long channelId;

    /**
     * When the caller passes the Application instead of an activity, FLAG_ACTIVITY_NEW_TASK is
     * added, because Android requires a new task when an activity is started from a non-activity
     * context.
     */
    public static Intent newIntent(Context context) {
        Intent newIntent = new Intent(context, OfficeHoursActivity.class);
        if (context instanceof Application) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return newIntent;
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Makes the group's zone ID readable by turning underscores into spaces and slashes into " -
     * ", so "America/New_York" becomes "America - New York".
     */
    private String getTimeZoneLabel() {
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        return group.getTimezoneOrDefault().replace("_", " ").replace("/", " - ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_office_hours);
        // channelId is 0 when the extra is absent; it is only used later, when it is passed to the
        // leave-message screen after a link in the note is tapped.
        channelId = getIntent().getLongExtra("channelId", 0L);
        EventBus.getDefault().register(this);

        // contentView is inherited and must be assigned here, because onSubscribeEvent anchors its
        // snackbar to it.
        contentView = findViewById(ViewIds.root_view);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        recyclerView = findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ScheduleAdapter());
        officeHoursText = findViewById(ViewIds.tv_text);
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        // If leave messages are disabled, the plain note with no link is shown; otherwise the
        // linked note is used, with "_blank" inserted as its format argument.
        String officeHoursDesc = group.isDisableAcdLeaveMessage() ?
                getString(StringRes.office_hours_note) :
                getString(StringRes.office_hours_note_with_link, "_blank");
        Spanned spanned = Html.fromHtml(officeHoursDesc);
        SpannableStringBuilder spannable = new SpannableStringBuilder(spanned);
        URLSpan[] spans = spannable.getSpans(0, spanned.length(), URLSpan.class);
        // Replace each link with a span that opens the leave-message screen
        for (URLSpan span : spans) {
            // The span keeps the link's URL for styling, but onClick ignores it and always opens
            // the leave-message fragment in a stacked activity, passing channelId in its
            // arguments.
            UrlColorSpan emailSpan = new UrlColorSpan(span.getURL(), this) {
                @Override
                public void onClick(View widget) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("channelId", channelId);
                    UiUtils.startStackActivityWithArg(OfficeHoursActivity.this, Navigator.getActivityClass(8),
                            LeaveMessageFragment.class.getName(), bundle, LeaveMessageFragment.class.getSimpleName());
                }
            };
            // The replacement span copies the old span's start, end and flags so it covers exactly
            // the same text, and the old span is then removed so a tap triggers only one handler.
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.setSpan(emailSpan, start, end, flags);
            spannable.removeSpan(span);
        }
        officeHoursText.setText(spannable);
        // Without LinkMovementMethod the spans would be drawn as links but taps on them would not
        // reach onClick.
        officeHoursText.setMovementMethod(LinkMovementMethod.getInstance());
        officeHoursText.setLinkTextColor(ThemeColors.getThemeColor(this, ColorIds.link_color, 0));
        timeZoneText = findViewById(ViewIds.tv_timezone);
        // getTimeZone falls back to GMT for an unknown ID, so in that case the label shows the GMT
        // offset next to the group's own zone text.
        TimeZone timeZone = TimeZone.getTimeZone(group.getTimezoneOrDefault());
        if (timeZone != null) {
            // The text passed to the string resource has the form "(formatted offset) readable
            // zone name", for example "(…) America - New York".
            timeZoneText.setText(getString(StringRes.time_zone_label, String.format("(%s) %s", CountFormatter.formatTimeZone(timeZone), getTimeZoneLabel())));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onSubscribeEvent(ActionResult result) {
        // Only results whose code is 214 show the snackbar; every other ActionResult is ignored.
        if (result.getCode() == 214) {
            SnackbarUtils.showSnackbarFromResId(contentView, StringRes.snackbar_message, 0);
        }
    }

    /**
     * Shows one row per weekday setting, and displayOrder decides which setting appears in each
     * row.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter<SlotViewHolder> {

        /**
         * Both lists are filled once in the constructor and are not refreshed, so changes in the
         * user manager appear only when a new adapter is created.
         */
        private List<WeekdaySetting> sessions = new ArrayList(7);
        private List<TimeSlotSetting> days = new ArrayList(7);
        /**
         * Maps a row position to an index in sessions. Its fixed length of 7 allows for at most
         * seven weekday settings.
         */
        private int[] displayOrder = new int[7];

        ScheduleAdapter() {
            sessions.addAll(CoreManager.getInstance().getUserManager().getWeekdaySettings());
            days.addAll(CoreManager.getInstance().getUserManager().getTimeSlotSettings());
            buildDisplayOrder();
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }

        /**
         * Office Days. Sorting the data to display starting from today.
         * The sequence is: today, tomorrow, after tomorrow.
         */
        void buildDisplayOrder() {
            TimeZone timeZone = TimeZone.getTimeZone(CoreManager.getInstance().getUserManager()
                    .getCurrentGroup().getTimezoneOrDefault());
            // The loops below treat today as an index into sessions. For example, with today = 3
            // and seven settings, displayOrder becomes 3,4,5,6,0,1,2, so row 0 shows today's
            // setting.
            int today = CalendarUtils.getDayOfWeek(timeZone);
            int p = 0;
            for (int i = today; i < sessions.size(); i++) {
                displayOrder[p++] = i;
            }
            // When today is 0, the first loop alone has already filled 0 through 6 in order.
            if (today > 0) {
                for (int i = 0; i < today; i++) {
                    displayOrder[p++] = i;
                }
            }
        }

        @Override
        public void onBindViewHolder(SlotViewHolder holder, int position) {
            // The position is translated through displayOrder, so the adapter position is never
            // used as a sessions index directly.
            int i = displayOrder[position];
            WeekdaySetting setting = sessions.get(i);
            holder.bind(setting, days);
        }

        @Override
        public SlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(LayoutRes.item_office_hours, parent, false);
            return new SlotViewHolder(view);
        }
    }

    /**
     * Holds the views of one schedule row: day name, hours text, "today" badge and an open or
     * closed icon.
     */
    private class SlotViewHolder extends RecyclerView.ViewHolder {

        private final TextView dayLabel;
        private final TextView timeText;
        private final TextView statusText;
        private final ImageView iconView;

        public SlotViewHolder(View itemView) {
            super(itemView);
            dayLabel = itemView.findViewById(ViewIds.tv_day);
            timeText = itemView.findViewById(ViewIds.tv_text);
            statusText = itemView.findViewById(ViewIds.tv_status);
            iconView = itemView.findViewById(ViewIds.iv_icon);
        }

        /**
         * Fills the row from the regular weekday setting first. A matching dated slot may then
         * overwrite the day label, icon and hours, so the order of these two steps matters.
         */
        void bind(WeekdaySetting setting, List<TimeSlotSetting> slots) {
            TimeZone timeZone = TimeZone.getTimeZone(CoreManager.getInstance()
                    .getUserManager().getCurrentGroup().getTimezoneOrDefault());
            // "h:mm a" gives 12-hour times such as "9:00 AM". The formatter uses the same group
            // zone as parseTime, so the parsed times display unchanged.
            DateFormat timeFormat = new SimpleDateFormat("h:mm a");
            timeFormat.setTimeZone(timeZone);
            Calendar today = Calendar.getInstance();
            today.setTimeZone(timeZone);
            // The setting's day index is shifted up by one before the weekday name is looked up,
            // so index 0 is passed as 1.
            dayLabel.setText(AndroidUtils.getWeekdayName(Integer.valueOf(setting.getDayIndex()) + 1));
            if (setting.isClosed()) {
                iconView.setImageResource(ResourceIdsMain.ic_closed);
                timeText.setText(StringRes.closed);
            } else {
                iconView.setImageResource(ResourceIdsMain.ic_open);
                Calendar startTime = CalendarUtils.parseTime(setting.getStartTime(), timeZone);
                Calendar endTime = CalendarUtils.parseTime(setting.getEndTime(), timeZone);
                String timeLabel = String.format("%s - %s",
                        timeFormat.format(startTime.getTime()), timeFormat.format(endTime.getTime()));
                timeText.setText(timeLabel);
            }
            // Visibility is set in both branches because holders are recycled; without the GONE
            // branch, a reused row could keep a stale "today" badge.
            if (CalendarUtils.isDayOfWeekMatch(today, setting)) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(StringRes.today);
            } else {
                statusText.setVisibility(View.GONE);
            }

            // With no slot list, only the regular weekly hours are shown.
            if (slots == null) {
                return;
            }

            // A dated slot within the coming days on this weekday overrides the regular hours
            for (TimeSlotSetting slot : slots) {
                Calendar date = CalendarUtils.parseDate(slot.getDate(), timeZone);
                long daysBetween = CalendarUtils.daysBetween(today, date);
                // Only slots dated today through 6 days ahead are considered. A slot on the same
                // weekday a week or more away is ignored.
                if (daysBetween >= 0 && daysBetween < 7 && CalendarUtils.isDayOfWeekMatch(date, setting)) {
                    // Appends the slot's date to the weekday name, giving a label in the form
                    // "<weekday> (Mar 05)".
                    DateFormat dateFormat = new SimpleDateFormat("MMM dd");
                    dayLabel.setText(String.format("%s (%s)",
                            AndroidUtils.getWeekdayName(Integer.valueOf(setting.getDayIndex()) + 1),
                            dateFormat.format(date.getTime())));
                    if (slot.isClosed()) {
                        iconView.setImageResource(ResourceIdsMain.ic_closed);
                        // Adjusted hours are wrapped in the adjusted_hours string, whether the
                        // slot is closed or has a time range.
                        timeText.setText(getString(StringRes.adjusted_hours, getString(StringRes.closed)));
                    } else {
                        iconView.setImageResource(ResourceIdsMain.ic_open);
                        Calendar startTime = CalendarUtils.parseTime(slot.getStartTime(), timeZone);
                        Calendar endTime = CalendarUtils.parseTime(slot.getEndTime(), timeZone);
                        String timeLabel = String.format("%s - %s",
                                timeFormat.format(startTime.getTime()), timeFormat.format(endTime.getTime()));
                        timeText.setText(getString(StringRes.adjusted_hours, timeLabel));
                    }
                    // Stops at the first matching slot, so when several slots match, the one
                    // earlier in the list wins.
                    break;
                }
            }

        }
    }
}
