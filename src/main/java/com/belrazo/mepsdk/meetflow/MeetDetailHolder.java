/*
 * Binds one meet (a UserBinder) into a detail card and turns taps on the card into
 * MeetDetailListener callbacks. bind(position) runs the base binding and then bindBinder on the
 * holder's model, which fills in the name, date badge, agenda, times and recurrence, link, info
 * notice, buttons, reminder, RSVP status and background corners in a fixed order. setRecords,
 * setFiles and setCreatorName are called separately with data the model does not carry, and
 * setShown re-runs the button logic whenever the base visibility flag changes. onClick dispatches
 * by view id, and for the primary and secondary buttons also by the integer tag that setButtons
 * stored on them. The holder's model, the base visible flag and countdownEnabled are shared
 * between these paths.
 */
package com.belrazo.mepsdk.meetflow;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.helpers.TimeUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import app.ApplicationDelegate;
import app.RepeatManager;
import app.feed.CoreManager;
import app.feed.GroupManager;
import app.feed2.BaseFeedViewHolder;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.res.StyleIds;
import app.resources.ViewIds;
import theme.ThemeColors;

public class MeetDetailHolder extends BaseFeedViewHolder<UserBinder> {
    private static final String TAG = "j";

    private TextView creatorView;
    private TextView nameLayout;
    private RelativeLayout agendaLayout;
    private ExpandableTextView agendaText;
    private View agendaContainer;
    private TextView timeView;
    private TextView timeRangeView;
    private TextView repeatView;
    private View repeatContainer;
    private TextView linkView;
    private ImageView linkButton;
    private View linkLayout;
    private final RelativeLayout recordLayout;
    private final LinearLayout recordContainer;
    private View infoLayout;
    private TextView infoText;
    private ImageView infoIcon;
    private RelativeLayout notesLayout;
    private TextView statusText;
    private Button secondaryButton2;
    private Button button1;
    private Button button2;
    private LinearLayout buttonContainer2;
    private View backgroundView;
    private TextView nameView2;
    private TextView monthView;
    private TextView dayView;
    private TextView recordingDurationView;
    private View joinButton;
    private View spacerView;
    private View recordCoverLayout;
    private View rootView;
    private MXCoverView coverView;

    /**
     * Read only by setButtons. While true, and while the scheduled end is still in the future, the
     * primary button shows the countdown. Changing it has no effect until setButtons runs again
     * through bind or setShown.
     */
    private boolean countdownEnabled = false;
    private boolean expanded2 = false;

    /**
     * May be null. Every callback into it is guarded, so a holder built without a listener just
     * ignores taps.
     */
    private final MeetDetailListener listener2;
    /**
     * Bound to tv_notes_count and filled by showCovers with a pluralised contact count.
     */
    private TextView agendaCountView;
    public final int pageSize = 25;

    /**
     * Finds every view once. Each clickable view registers the holder itself as its listener, so
     * all taps arrive in onClick and are told apart by view id.
     */
    public MeetDetailHolder(
            Context context, View view, BaseFeedViewHolder.FeedItemListener listener, MeetDetailListener listener2) {
        super(context, view, listener);
        rootView = view;
        agendaContainer = view.findViewById(ViewIds.agenda_container);
        nameView2 = view.findViewById(ViewIds.tv_meet_name);
        nameLayout = view.findViewById(ViewIds.tv_meet_subtitle);
        creatorView = view.findViewById(ViewIds.tv_creator);
        agendaLayout = view.findViewById(ViewIds.layout_agenda);
        agendaText = view.findViewById(ViewIds.tv_agenda);
        agendaLayout.setLongClickable(false);
        timeView = view.findViewById(ViewIds.tv_meet_date);
        timeRangeView = view.findViewById(ViewIds.tv_meet_time);
        repeatContainer = view.findViewById(ViewIds.layout_repeat);
        repeatView = view.findViewById(ViewIds.tv_repeat);
        linkView = view.findViewById(ViewIds.tv_meet_link);
        linkButton = view.findViewById(ViewIds.iv_meet_link);
        linkLayout = view.findViewById(ViewIds.layout_meet_link);
        recordLayout = view.findViewById(ViewIds.layout_records);
        recordContainer = view.findViewById(ViewIds.records_container);
        infoLayout = view.findViewById(ViewIds.layout_info);
        infoText = view.findViewById(ViewIds.tv_info);
        infoIcon = view.findViewById(ViewIds.iv_info);
        infoIcon.setOnClickListener(this);
        statusText = view.findViewById(ViewIds.tv_rsvp_status);
        statusText.setOnClickListener(this);
        secondaryButton2 = view.findViewById(ViewIds.btn_secondary);
        secondaryButton2.setOnClickListener(this);
        button1 = view.findViewById(ViewIds.btn_primary);
        button1.setOnClickListener(this);
        button2 = view.findViewById(ViewIds.btn_tertiary);
        button2.setOnClickListener(this);
        buttonContainer2 = view.findViewById(ViewIds.layout_buttons);
        backgroundView = view.findViewById(ViewIds.layout_background);
        notesLayout = view.findViewById(ViewIds.layout_notes);
        agendaCountView = view.findViewById(ViewIds.tv_notes_count);

        this.listener2 = listener2;

        // A ViewStub can be inflated only once, so the date badge layout is swapped in here, a
        // single time per holder. The month and day views are looked up inside the inflated
        // layout, not inside the root view.
        ViewStub layoutStub = view.findViewById(ViewIds.stub_date);
        layoutStub.setLayoutResource(LayoutRes.layout_meet_date);
        View innerLayout = layoutStub.inflate();

        monthView = innerLayout.findViewById(ViewIds.tv_month);
        dayView = innerLayout.findViewById(ViewIds.tv_day);

        recordingDurationView = view.findViewById(ViewIds.tv_reminder);
        joinButton = view.findViewById(ViewIds.btn_join);
        joinButton.setOnClickListener(this);
        spacerView = view.findViewById(ViewIds.spacer);
        recordCoverLayout = view.findViewById(ViewIds.layout_record_cover);
        // The found view is cast to ImageView, so the layout must put an ImageView under
        // iv_record_cover.
        View mdContainer = recordCoverLayout.findViewById(ViewIds.iv_record_cover);
        ((ImageView)mdContainer).setImageResource(ResourceIdsMain.ic_record_cover);
        coverView = view.findViewById(ViewIds.cover_view);
    }

    /**
     * A null or empty list returns before touching anything, so the previous count text and grid
     * stay on screen. For 3 contacts, the size 3 picks the plural form and is also the format
     * argument.
     */
    private void showCovers(List<User2> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        if (agendaCountView != null) {
            agendaCountView.setText(ApplicationDelegate.getQuantityString2(PluralRes.contacts_count,
                    contacts.size(), contacts.size()));
        }
        CoverViews.showMemberGrid(coverView, contacts);
    }

    private void onNotesClick(View v) {
        if (listener2 != null) {
            listener2.onNotesOpen();
        }
    }

    /**
     * The sort key is used as epoch milliseconds. %td gives a two-digit day of month and %tb the
     * abbreviated month name in the default locale, so a key falling on the 5th of March gives
     * "05" and "Mar".
     */
    private void bindCreatedTime(UserBinder binder) {
        Log.i(TAG, "setCreatedTime");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(BinderUtil.getSortKey(binder));
        dayView.setText(String.format("%td", c));
        monthView.setText(String.format("%tb", c));
    }

    /**
     * Popup adapter with two fixed Integer items, 10 and 20. They are labelled as RSVP yes and no,
     * and each row's check icon shows when the model's RSVP status equals that item's value.
     */
    private class MenuAdapter extends ArrayAdapter<Integer> {
        MenuAdapter(Context context) {
            super(context, LayoutRes.item_popup_menu, android.R.id.text1, new Integer[]{10,
                    20});
        }

        /**
         * Builds each row with the base ArrayAdapter.getView inside a throwaway FrameLayout and
         * keeps the widest measured width. A row view is reused only while the view type stays the
         * same. The result becomes the popup content width.
         */
        int measureMaxWidth() {
            FrameLayout contentView = new FrameLayout(getContext());
            // Size 0 with mode UNSPECIFIED, so rows are not constrained and report their full
            // width.
            int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int position = 0;
            int lastType = 0;
            int maxWidth = 0;
            View lastView = null;
            for (; position < getCount(); ++position) {
                final int type = super.getItemViewType(position);
                if (type != lastType) {
                    lastType = type;
                    lastView = null;
                }
                lastView = super.getView(position, lastView, contentView);
                lastView.measure(wSpec, hSpec);
                int n = lastView.getMeasuredWidth();
                if (n > maxWidth) {
                    maxWidth = n;
                }
            }
            return maxWidth;
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the Integer item, so the id is the item value itself, 10 or 20. getView and
            // onPopupItemSelected both compare against these values.
            return (int) getItem(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Lets the base class inflate or reuse the row, then overwrites the text with the RSVP
            // label and toggles the check icon from the model's current status.
            long id = getItemId(position);
            View rootView = super.getView(position, view, viewGroup);
            TextView label = rootView.findViewById(android.R.id.text1);
            ImageView checkView = rootView.findViewById(android.R.id.icon1);
            if (id == 10) {
                label.setText(StringRes.rsvp_yes);
                if (model.getRsvpStatus() == 10) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.GONE);
                }
            } else if (id == 20) {
                label.setText(StringRes.rsvp_no);
                if (model.getRsvpStatus() == 20) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.GONE);
                }
            }

            return rootView;
        }
    }

    /**
     * Built fresh on every tap of the RSVP status text and anchored to it. The width must be set
     * before show(), and modal mode makes an outside touch dismiss the popup instead of passing
     * through.
     */
    private void showPopupMenu(View view) {
        final ListPopupWindow popupMenu = new ListPopupWindow(context);
        // The lambda captures the window so that the selection handler can dismiss it.
        popupMenu.setOnItemClickListener((adapterView, view1, pos, id) -> onPopupItemSelected(popupMenu, adapterView, view1, pos, id));
        popupMenu.setAnchorView(view);
        MenuAdapter menuAdapter = new MenuAdapter(context);
        popupMenu.setAdapter(menuAdapter);
        popupMenu.setContentWidth(menuAdapter.measureMaxWidth());
        popupMenu.setModal(true);
        popupMenu.show();
    }

    /**
     * A null or empty agenda clears the text and hides the layout. agendaLayout is only touched
     * when agendaText exists.
     */
    private void bindAgenda(UserBinder binder) {
        Log.i(TAG, "setMeetAgenda");
        String agenda = binder.getMeetAgenda();
        if (agendaText != null) {
            agendaText.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            agendaLayout.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Link visibility follows the current group's flag when a user manager exists, and is visible
     * otherwise. When the bound meet has the same meet id as the profile interactor's own binder
     * (Objects.equals, so two null ids also match), the URL-decoded owner id is shown instead of
     * the meet URL. A decode exception is printed and leaves the previous text in place.
     */
    private void bindLink(UserBinder binder) {
        Log.i(TAG, "setMeetLink");
        GroupManager um = CoreManager.getInstance().getUserManager();
        if (um != null) {
            GroupObject group = um.getCurrentGroup();
            linkLayout.setVisibility(group.isShowMeetLink() ? View.VISIBLE : View.GONE);
        } else {
            linkLayout.setVisibility(View.VISIBLE);
        }
        // The session's own binder shows the session link instead of the meet URL
        UserBinder cpMeet = MyProfileInteractorImpl.getInstance().getUserBinder();
        boolean isCpm = cpMeet != null &&
                Objects.equals(cpMeet.getMeetId(), binder.getMeetId());
        String meetId = null;
        if (linkView != null) {
            if (isCpm) {
                try {
                    linkView.setText(URLDecoder.decode(MyProfileInteractorImpl.getInstance().getOwnerId(), "UTf-8"));
                } catch (Exception uee) {
                    uee.printStackTrace();
                }
            } else {
                meetId = MeetUtils.getMeetUrl(binder);
                linkView.setText(meetId);
            }
        }

        // The tag read by the link click handler is the raw, undecoded owner id for the session
        // meet, and the meet URL when the vendor service type equals 1. Otherwise it is an empty
        // string. meetId is only filled when linkView exists, so without linkView the type-1 tag
        // is null.
        if (linkButton != null) {
            if (isCpm) {
                linkButton.setTag(MyProfileInteractorImpl.getInstance().getOwnerId());
            } else if (binder.getVendorServiceType() == 1) {
                linkButton.setTag(meetId);
            } else {
                linkButton.setTag("");
            }
            linkButton.setOnClickListener(this);
        }
    }

    /**
     * Reapplies the meet_title text appearance on every bind, so recycled views get the title
     * style back. The subtitle is always hidden here.
     */
    private void bindName(UserBinder binder) {
        Log.i(TAG, "setMeetName");
        if (nameView2 != null) {
            nameView2.setTextAppearance(context, StyleIds.meet_title);
            nameView2.setText(binder.getDisplayName());
        }
        if (nameLayout != null) {
            nameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-runs the button logic for the currently bound model. setShown uses it after the
     * visibility flag changes.
     */
    private void refreshButtons() {
        UserBinder binder = model;
        setButtons(binder);
    }


    /**
     * The branches are checked in priority order. A user who may delete the meet sees the notice
     * with no copy icon, even if they could also edit it and it has a password. The password line
     * and copy icon appear only for an editable meet with a non-empty password.
     */
    private void bindInfo(UserBinder binder) {
        if (infoLayout == null || infoText == null) {
            return;
        }
        if (MeetUtils.canDeleteMeet(binder)) {
            infoLayout.setVisibility(View.VISIBLE);
            infoText.setText(ApplicationDelegate.getStringById(StringRes.info_meet_notice));
            infoIcon.setVisibility(View.GONE);
        } else if (MeetUtils.canEditMeet(binder) && !TextUtils.isEmpty(binder.getPassword())) {
            infoLayout.setVisibility(View.VISIBLE);
            infoIcon.setVisibility(View.VISIBLE);
            infoText.setText(ApplicationDelegate.getStringWithArgs(StringRes.info_meet_password, binder.getPassword()));
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The date line uses CountFormatter. The range is two time-of-day strings whose 12- or 24-hour
     * style comes from AndroidUtils.getTimeFormatFlag.
     */
    private void bindTimes(UserBinder binder) {
        Log.i(TAG, "setMeetTimes");
        long startTime = BinderUtil.getStartTime(binder);
        long endTime = BinderUtil.getEndTime(binder);
        if (timeView != null) {
            timeView.setText(CountFormatter.formatDate(startTime));
        }
        if (timeRangeView != null) {
            String startTimeStr = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME |
                    AndroidUtils.getTimeFormatFlag(context));
            String endTimeStr = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME |
                    AndroidUtils.getTimeFormatFlag(context));
            timeRangeView.setText(ApplicationDelegate.getStringWithArgs(StringRes.meet_time_range, startTimeStr, endTimeStr));
        }

        // The recurrence row depends on the RRULE parse. Frequency type 0 hides it, and any other
        // type shows the repeat description, a line break, and the "until" text. If the repeat
        // manager or the parsed entity is null, the row keeps whatever visibility it had before.
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        if (repeatManager != null) {
            RepeatEntity repeatEntity = repeatManager.getRecurrenceRule().fromRRule(binder.getRrule());
            if (repeatEntity != null && repeatView != null) {
                if (repeatEntity.getFreqType() != 0) {
                    String repeatDesc = BinderUtil.getRepeatDescription(repeatEntity);
                    // End type 4 uses the no-end string. Any other end type formats the end date
                    // with an abbreviated month, the day and the year.
                    String lastTimeStr = repeatEntity.getEndType() != 4 ?
                            DateUtils.formatDateTime(context, repeatEntity.getEndDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_YEAR) : context.getString(StringRes.repeat_no_end);
                    repeatDesc = repeatDesc + " \n" + context.getString(StringRes.repeat_until, lastTimeStr);
                    repeatView.setText(repeatDesc);
                    repeatContainer.setVisibility(View.VISIBLE);
                } else {
                    repeatContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The record cover shows only for the current user's own meet that is scheduled (start time >
     * 0), has not started (meet start time <= 0), has no participants and has not ended.
     */
    private void updateCorners(UserBinder binder) {
        // Round only the top corners of the background while the record cover is shown below it
        if (recordCoverLayout != null) {
            BoardUser boardUser = binder.getBoardItem();
            float bottomCorner = context.getResources().getDimension(DimenRes.card_corner_radius);
            if (boardUser.isMyself() && binder.getScheduledStartTime() > 0 &&
                    binder.getMeetStartTime() <= 0 && !binder.hasParticipants() && !BinderUtil.isEnded(binder)) {
                recordCoverLayout.setVisibility(View.VISIBLE);
                if (backgroundView != null && backgroundView.getBackground() != null) {
                    GradientDrawable backgroundBorder = (GradientDrawable) backgroundView.getBackground();
                    // setCornerRadii takes four x/y pairs in the order top-left, top-right,
                    // bottom-right, bottom-left. Zeroing the last four values squares the bottom
                    // edge so the cover can sit flush below it. The cast requires the background
                    // to be a GradientDrawable.
                    backgroundBorder.setCornerRadii(new float[]{bottomCorner, bottomCorner, bottomCorner,
                            bottomCorner, 0, 0, 0, 0});
                }
            } else {
                recordCoverLayout.setVisibility(View.GONE);
                if (backgroundView != null && backgroundView.getBackground() != null) {
                    GradientDrawable backgroundBorder = (GradientDrawable) backgroundView.getBackground();
                    backgroundBorder.setCornerRadii(new float[]{bottomCorner, bottomCorner, bottomCorner,
                            bottomCorner, bottomCorner, bottomCorner, bottomCorner, bottomCorner});
                }
            }
        }
    }

    /**
     * The order matters. bindRecordTime re-enables the join button and bindJoinState may then
     * disable it for a declined RSVP. Swapping the two calls would undo that disable.
     */
    private void bindBinder(UserBinder binder) {
        if (binder == null) {
            return;
        }
        bindName(binder);
        bindCreatedTime(binder);
        bindAgenda(binder);
        bindTimes(binder);
        bindLink(binder);
        bindInfo(binder);
        setButtons(binder);
        bindRecordTime(binder);
        bindJoinState(binder);
        updateCorners(binder);
    }

    /**
     * The play button's tag is set to its Resource in setRecords, and this cast depends on that.
     */
    private void onRecordClick(View view) {
        if (listener2 != null) {
            listener2.onRecordItemClick(view, (Resource) view.getTag());
        }
    }

    /**
     * itemId is the adapter id, 10 or 20. Item 10 calls onStartMeeting and item 20 calls
     * onEditMeet. The window is dismissed in every case, even when there is no listener.
     */
    private void onPopupItemSelected(ListPopupWindow popupMenu, AdapterView<?> adapterView, View view, int place,
                                     long itemId) {
        if (itemId == 10) {
            if (listener2 != null) {
                listener2.onStartMeeting();
            }
        } else if (itemId == 20) {
            if (listener2 != null) {
                listener2.onEditMeet();
            }
        }
        popupMenu.dismiss();
    }

    /**
     * Wired to each record row's delete button. It reports the resource id, then fires the card's
     * own long-click so the item listener sees it as well.
     */
    private void onRecordLongClick(Resource resource, View view) {
        if (listener2 != null) {
            String id = resource.getId();
            listener2.onRecordDelete(view, id);
        }

        itemView.performLongClick();
    }

    /**
     * Both buttons are re-enabled first so state left by a previous bind does not carry over. When
     * the base visible flag is false, all three buttons are hidden and nothing else is decided.
     */
    public void setButtons(UserBinder binder) {
        if (secondaryButton2 == null || button1 == null || button2 == null) {
            return;
        }
        if (binder == null) {
            return;
        }
        // 设置按钮的可点击状态默认为true
        secondaryButton2.setEnabled(true);
        button1.setEnabled(true);
        if (!visible) {
            secondaryButton2.setVisibility(View.GONE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        } else {
            // The first matching branch wins: countdown, then can-join, then joinable (start),
            // then scheduled (RSVP yes/no), then nothing. For example, with countdown enabled and
            // the scheduled end an hour away, the countdown branch runs even if the meet is
            // joinable.
            boolean autoStartMeeting = false;
            boolean modify = true;
            if (countdownEnabled && (model.getScheduledEndTime() > System.currentTimeMillis())) {
                button1.setVisibility(View.VISIBLE);
                button1.setText(StringRes.join_countdown);
                // Tag values used by onClick: 1 start, 2 join/return, 3 RSVP yes, 4 RSVP no, 5
                // edit, 6 countdown.
                button1.setTag(6);
                secondaryButton2.setVisibility(View.GONE);
                autoStartMeeting = true;
                modify = false;
            } else if (BinderUtil.canJoinMeet(binder, BinderUtil.isUnscheduled(binder), true)) {
                button1.setVisibility(View.VISIBLE);
                button1.setText(StringRes.join_meet);
                button1.setTag(2);
                if (LiveMeetManager.isCurrentMeet(binder.getMeetId())) {
                    button1.setText(StringRes.return_to_meet);
                } else {
                    button1.setText(StringRes.join_meet);
                }
            } else if (BinderUtil.isJoinable(binder)) {
                button1.setVisibility(View.VISIBLE);
                button1.setText(StringRes.start_meet);
                button1.setTag(1);
            } else if (BinderUtil.isScheduledMeet(binder)) {
                button1.setVisibility(View.VISIBLE);
                button1.setText(StringRes.rsvp_yes_button);
                button1.setTag(3);
                secondaryButton2.setVisibility(View.VISIBLE);
                secondaryButton2.setText(StringRes.rsvp_no_button);
                secondaryButton2.setTag(4);
                autoStartMeeting = true;
                modify = false;
            } else {
                button1.setVisibility(View.GONE);
            }
            // modify is false only in the countdown and scheduled branches, so the secondary
            // button they configured is kept. Every other branch shows the edit button only if the
            // meet is available for chat and the group enables the schedule UI.
            if (modify) {
                GroupManager um = CoreManager.getInstance().getUserManager();
                GroupObject group = um.getCurrentGroup();
                boolean meetScheduleUIEnabled = group.isScheduleMeetingUiEnabled();
                Log.d(TAG, "setButtons: canEdit={}", meetScheduleUIEnabled);

                if (BinderUtil.isAvailableForChat(binder) && meetScheduleUIEnabled) {
                    secondaryButton2.setVisibility(View.VISIBLE);
                    secondaryButton2.setText(StringRes.edit_meet);
                    secondaryButton2.setTag(5);
                } else {
                    secondaryButton2.setVisibility(View.GONE);
                }
            }

            // The tertiary button shows only in the countdown or scheduled branches, and only
            // while the model is pending join.
            if (autoStartMeeting &&
                    BinderUtil.isPendingJoin(model)) {
                button2.setVisibility(View.VISIBLE);
            } else {
                button2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the recording rows. A null model or missing layout skips everything.
     */
    public void setRecords(List<Resource> list, boolean isAutoRecording) {
        // The list must not be null, because isEmpty is called on it. Each non-empty call clears
        // the container first, so rows are rebuilt rather than appended.
        if (recordLayout == null || model == null) {
            return;
        }
        if (!list.isEmpty()) {
            recordContainer.removeAllViews();
            recordLayout.setVisibility(View.VISIBLE);
            for (Resource resource : list) {
                LayoutInflater lif = LayoutInflater.from(this.context);
                // Inflating with a null parent drops the row root's layout params, and addView
                // then gives the row default ones.
                View recordView = lif.inflate(LayoutRes.item_meet_record, null);
                TextView recordNameView = recordView.findViewById(ViewIds.tv_record_name);
                recordNameView.setTextColor(ThemeColors.getColor(recordNameView, ColorIds.text_primary));
                MaterialButton playButton = recordView.findViewById(ViewIds.btn_record_play);
                MaterialButton deleteButton = recordView.findViewById(ViewIds.btn_record_delete);
                GroupManager um = CoreManager.getInstance().getUserManager();
                GroupObject group = um.getCurrentGroup();
                // The delete button follows the group's recording-sharing flag. With no current
                // group it is hidden.
                deleteButton.setVisibility(group != null && group.isMeetRecordingSharingEnabled() ? View.VISIBLE : View.GONE);
                recordNameView.setText(resource.getFileBaseName());
                playButton.setTag(resource);
                playButton.setOnClickListener(this::onRecordClick);
                deleteButton.setOnClickListener(x -> onRecordLongClick(resource, x));
                // On Android Q and later, in dark mode, force-dark is turned off for the name text
                // so its explicit theme colour is not inverted a second time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                        recordNameView.setForceDarkAllowed(false);
                    }
                }
                recordContainer.addView(recordView);
            }
        } else {
            Log.d(TAG, "setMeetRecord: isAutoRecording={}", isAutoRecording);
            // With no files, a meet that auto-records and has not ended by time shows one
            // placeholder row with both buttons hidden and secondary text colour. Any other case
            // hides the whole records section.
            if (isAutoRecording && !BinderUtil.isEndedWithTime(model)) {
                recordContainer.removeAllViews();
                LayoutInflater lif = LayoutInflater.from(context);
                View recordView = lif.inflate(LayoutRes.item_meet_record, null);
                TextView recordNameView = recordView.findViewById(ViewIds.tv_record_name);
                MaterialButton playButton = recordView.findViewById(ViewIds.btn_record_play);
                MaterialButton deleteButton = recordView.findViewById(ViewIds.btn_record_delete);
                playButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                recordNameView.setTextColor(ThemeColors.getColor(recordNameView, ColorIds.text_secondary));
                recordContainer.addView(recordView);
                recordLayout.setVisibility(View.VISIBLE);
            } else {
                recordLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty list leaves the notes click handler and covers unchanged. Otherwise a tap on
     * the notes area reaches onNotesOpen.
     */
    protected void setFiles(List<User2> contents) {
        if (contents == null || contents.isEmpty()) {
            return;
        }
        if (notesLayout != null) {
            notesLayout.setOnClickListener(this::onNotesClick);
        }
        showCovers(contents);
    }

    /**
     * The callbacks are reached from onClick, the RSVP popup and the record rows. Which one a
     * button triggers depends on the tag that setButtons stored.
     */
    public interface MeetDetailListener {
        void onStartMeeting();

        void onLinkClick(View view);

        void onScheduleClick();

        void onNotesOpen();

        void onRecordDelete(View view, String id);

        void onRecordItemClick(View view, Resource resource);

        void onEditMeet();

        void onEndMeet();

        void onJoinMeet(boolean didEnter);

        void onLeaveClick();

        void onCancelMeet();

    }

    /**
     * needJoin becomes true only when the profile's user id appears among the model's inner board
     * members. The loop stops at the first match. An unlinked client or a null model leaves it
     * false, which hides the status.
     */
    public void bindJoinState(UserBinder userBinder) {
        boolean needJoin = false;
        // Membership is checked only when the client is linked and a model is bound. Otherwise the
        // status is hidden.
        if (MepClient.isLinked() && model != null) {
            for (BoardUser binderUser : model.getInnerBoard().getMembers()) {
                if (binderUser.getUserId().equals(
                        MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    needJoin = true;
                    break;
                }
            }
        }

        if (BinderUtil.isEnded(userBinder) || userBinder.isDeleted() || !needJoin
                || BinderUtil.isUnscheduled(userBinder)) {
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
            return;
        }

        // && binds tighter than ||, so the status reads accepted for RSVP 10, or for RSVP 0 with
        // status 0. For example, RSVP 0 with status 1 falls to the last branch and hides the
        // status.
        int rsvpStatus = userBinder.getRsvpStatus(true);
        if (rsvpStatus == 10 ||
                rsvpStatus == 0 && userBinder.getStatus()
                        == 0) {
            if (statusText != null) {
                statusText.setText(StringRes.rsvp_accepted);
                statusText.setVisibility(View.VISIBLE);
            }
        } else if (rsvpStatus == 20) {
            if (statusText != null) {
                statusText.setText(StringRes.rsvp_declined);
                statusText.setVisibility(View.VISIBLE);
            }
            if (joinButton != null) {
                joinButton.setEnabled(false);
            }
        } else {
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only stores the flag. Call refresh through bind or setShown to update the buttons.
     */
    public void setCountdownEnabled(boolean enabled) {
        this.countdownEnabled = enabled;
    }

    public void setExpanded2(boolean expanded2) {
        this.expanded2 = expanded2;
    }

    /**
     * Only ever makes the agenda visible. Nothing in this holder hides it again.
     */
    public void showAgenda() {
        agendaContainer.setVisibility(View.VISIBLE);
    }

    /**
     * For anonymous users the join button is hidden and the reminder text is left untouched.
     * Otherwise the button is re-enabled here before bindJoinState may disable it.
     */
    public void bindRecordTime(UserBinder binder) {
        if (MyProfileInteractorImpl.getInstance().getSettings().isAnonymous()) {
            if (joinButton != null) {
                joinButton.setVisibility(View.GONE);
            }
            return;
        }
        if (joinButton != null) {
            joinButton.setEnabled(true);
            // Only scheduled, non-ended meets of which the current user is a member show the join button.
            // 针对非当前用户meet不显示加入按钮
            joinButton.setVisibility(BinderUtil.isEnded(binder) || BinderUtil.isUnscheduled(binder) || !MeetUtils.isCurrentUserMember(binder) ?
                    View.GONE : View.VISIBLE);
        }
        // A reminder of -1, or a declined RSVP (20), shows "none". 0 shows "at start". Any other
        // value goes through TimeUtil.formatDuration as a lead time.
        if (recordingDurationView != null) {
            long reminderTime = binder.getReminderTime();
            if (reminderTime == -1 || binder.getRsvpStatus() == 20) {
                recordingDurationView.setText(context.getResources().getString(StringRes.reminder_none));
            } else if (reminderTime == 0) {
                recordingDurationView.setText(context.getResources().getString(StringRes.reminder_at_start));
            } else {
                recordingDurationView.setText(context.getResources().getString(StringRes.reminder_before,
                        TimeUtil.formatDuration(context.getResources(), reminderTime)));
            }
        }
    }

    @Override
    public void bind(int position) {
        // The base bind runs first, then the holder's model is bound.
        super.bind(position);
        bindBinder(model);
    }

    @Override
    public void setShown(boolean isShown) {
        // setButtons reads the base visible flag, so the buttons are recomputed after it changes.
        super.setShown(isShown);
        refreshButtons();

    }

    @Override
    public void onPostBind(View convertView, int position) {

    }

    /**
     * The primary and secondary buttons are told apart by the int tag from setButtons. Secondary
     * tag 5 calls onCancelMeet and tag 4 calls onEditMeet. Primary tag 2 calls onEndMeet, 1 calls
     * onJoinMeet(false), 3 calls onStartMeeting and 6 calls onJoinMeet(true). Other tag values do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.iv_meet_link) {
            if (listener2 != null) {
                listener2.onLinkClick(v);
            }
        } else if (id == ViewIds.btn_secondary) {
            int tag = (int) v.getTag();
            if (tag == 5) {
                if (listener2 != null) {
                    listener2.onCancelMeet();
                }
            } else if (tag == 4) {
                if (listener2 != null) {
                    listener2.onEditMeet();
                }
            }
        } else if (id == ViewIds.btn_primary) {
            int tag = (int) v.getTag();
            if (tag == 2) {
                if (listener2 != null) {
                    listener2.onEndMeet();
                }
            } else if (tag == 1) {
                if (listener2 != null) {
                    listener2.onJoinMeet(false);
                }
            } else if (tag == 3) {
                if (listener2 != null) {
                    listener2.onStartMeeting();
                }
            } else if (tag == 6) {
                if (listener2 != null) {
                    listener2.onJoinMeet(true);
                }
            }
        } else if (id == ViewIds.btn_tertiary) {
            if (listener2 != null) {
                listener2.onScheduleClick();
            }
        } else if (id == ViewIds.btn_join) {
            if (listener2 != null) {
                listener2.onLeaveClick();
            }
        } else if (id == ViewIds.tv_rsvp_status) {
            showPopupMenu(v);
        } else if (id == ViewIds.iv_info) {
            // The info icon copies the model's password to the clipboard, then confirms with a
            // snackbar on the card's root view.
            ToastUtil.copyToClipboard(context, model.getPassword());
            SnackbarUtils.showSnackbarFromResId(rootView, StringRes.password_copied, 0);
        } else {
            super.onClick(v);
        }
    }

    /**
     * A null creator clears the text rather than leaving the previous card's name in place.
     * Otherwise the contact's display name is inserted into the "created by" string.
     */
    public void setCreatorName(BoardUser creator) {
        Log.i(TAG, "setCreatorName");
        if (creator == null) {
            if (this.creatorView != null) {
                this.creatorView.setText("");
            }
            return;
        }
        if (this.creatorView != null) {
            String creatorName = ActorNames.getNameForContact(creator);
            this.creatorView.setText(ApplicationDelegate.getStringWithArgs(StringRes.created_by, creatorName));
        }
    }
}
