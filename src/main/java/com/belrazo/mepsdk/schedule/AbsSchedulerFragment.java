/*
 * Runs a form for scheduling a meet. onCreate reads the fragment arguments into a schedule type, a
 * start time, a presenter and a preselected invitee list. onViewCreated binds the views and
 * attaches the presenter, and the ScheduleView callback showForm fills the form through
 * setMeetInfo. One shared MeetInfo and repeatEntity hold every choice. Date/time pickers and
 * several launched screens (repeat, repeat end, time zone, remind, security) write their results
 * into them and then redraw the matching text, while the invite screen feeds the invitee selector
 * and view model. The done button runs performSchedule, which validates, copies the inputs into
 * MeetInfo and hands them to the presenter.
 */
package com.belrazo.mepsdk.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.helpers.TimeUtil;
import com.belrazo.mepsdk.helpers.TimeZoneUtil;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.meetflow.RemindMeFragment;
import com.belrazo.mepsdk.meetflow.SecurityFragment;
import com.belrazo.mepsdk.token.ClientToken;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.TimePickerProxy;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.util2.ViewHelper;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.RepeatManager;
import androidx.activity.result.contract.ActivityResultContracts;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.flags.FlagManager;
import app.ui.BaseFragment2;
import repeat.RepeatEndFragment;
import repeat.RepeatSettingsFragment;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

/**
 * Base fragment providing the UI for scheduling a meet.
 */
public abstract class AbsSchedulerFragment extends BaseFragment2
        implements View.OnClickListener, ScheduleView, MemberListView.MemberListListener {

    private static final String TAG = "AbsSchedulerFragment";

    protected MaterialToolbar toolbar;
    private EditText nameEdit;
    private EditText agendaEdit;
    private RelativeLayout startTimeLayout;
    private TextView meetStartText;
    private RelativeLayout endTimeLayout;
    private TextView meetEndText;
    private RelativeLayout repeatLayout;
    private TextView repeatText;
    private RelativeLayout repeatEndLayout;
    private TextView repeatEndText;
    protected LinearLayout attendeesLayout;
    private TextView autoRecordText;
    /**
     * Its checked state is stored in MeetInfo through setJoinBeforeHost in collectMeetInputs, and
     * only while presenter.isLoading() is true.
     */
    private androidx.appcompat.widget.SwitchCompat autoRecordCheck;
    private androidx.appcompat.widget.SwitchCompat joinBeforeHostCheck;
    private androidx.appcompat.widget.SwitchCompat passcodeCheck;
    /**
     * Its checked state becomes MeetInfo's screen-sharing flag in collectMeetInputs.
     */
    private androidx.appcompat.widget.SwitchCompat lockCheck;
    protected View remindContainer;
    protected TextView remindText;
    protected View securityContainer;
    protected TextView securityText;
    private TextView timeZoneText;
    /**
     * Read from the "schedule_type" argument in onCreate. 0 builds the invitee selector in mode 1
     * with no preloaded invitees. Any other value uses mode 3 and loads the "invitees" argument.
     * The value 1 also makes the default name and the presenter call use the binder from the
     * arguments.
     */
    protected int scheduleType = 0;
    /**
     * Current recurrence. onCreate seeds it, and it is replaced by the repeat and repeat-end
     * screen results and by updateRepeatSchedule from the rule string stored in MeetInfo.
     */
    protected RepeatEntity repeatEntity = null;
    /**
     * Contacts preloaded from the "invitees" argument. syncInvitees pushes them into
     * inviteeSelector each time the form is shown.
     */
    protected List<ContactInfo> memberList = new ArrayList<>();
    /**
     * Binder members set aside because they are clients while filterContacts is true. They are not
     * in the selector but are sent along with the selection to the invite screen.
     */
    List<ContactInfo> pendingMembers = new ArrayList<>();
    protected List<BoardUser> binderMembers =
            new ArrayList<BoardUser>(); // workspace members selected as group invitees

    /**
     * Recommended name from the latest showForm call. collectMeetInputs uses
     * resolveMeetName(topic) when the name box is left empty.
     */
    protected String topic = "";
    /**
     * Zone that times are displayed and picked in; null until setMeetInfo runs. setMeetStartTime,
     * setMeetEndTime, the pickers and the repeat and time-zone launches dereference it, so
     * showForm must have run first.
     */
    private TimeZoneItem timeZoneItem = null;
    private TextView userLimitText;
    /**
     * Entities whose count the view model tracks: the preloaded invitees plus the current user,
     * handed over once through setInitialMemberList at the end of onCreate.
     */
    private final List<EntityBase> invitees = new ArrayList<>();
    protected MeetInfo meetInfo;
    /**
     * When true, binder members for whom isClient() holds go to pendingMembers instead of the
     * invitee lists.
     */
    private boolean filterContacts = true;

    /**
     * Obtained from a ViewModelProvider scoped to the activity, so other fragments of the same
     * activity see the same instance. It tracks the selected members and the total user count.
     */
    protected MembersCountViewModel viewModel;
    /**
     * Created in onCreate, attached to this view at the end of onViewCreated, detached in
     * onDestroyView, and cleaned up and nulled in onDestroy.
     */
    protected MemberListView2 presenter;
    /**
     * Created in onCreate before any view exists. onViewCreated later gives it attendeesLayout as
     * its container.
     */
    protected MemberListView inviteeSelector;
    /**
     * Set once the recurring-meet warning is shown, or from the security screen's result, so the
     * warning is not repeated. It is also forwarded to the security screen.
     */
    private boolean hasPoppedWaitingRoomTip = false;

    /**
     * All launchers are created as field initializers because AndroidX requires
     * registerForActivityResult to be called before the fragment is created. Each routes its
     * ActivityResult to the matching on...Result method below.
     */
    private final ActivityResultLauncher<Intent> inviteLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onInviteContactsResult);

    private final ActivityResultLauncher<Intent> repeatEndOptionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onRepeatEndResult);

    private final ActivityResultLauncher<Intent> repeatOptionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onRepeatResult);

    private final ActivityResultLauncher<Intent> timeZoneLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onTimeZoneResult);

    private final ActivityResultLauncher<Intent> securityLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onSecurityResult);

    private final ActivityResultLauncher<Intent> remindLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onRemindResult);

    /**
     * Replaces the zone with the picked one and stores its name in MeetInfo through setTitle. It
     * then redraws both times: their instants stay the same, and only the wall-clock text shifts
     * to the new zone.
     */
    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Kept so the comparison below can still see the zone that was in effect before the
            // change.
            final TimeZoneItem oldZone = timeZoneItem;
            timeZoneItem =
                    (TimeZoneItem) result.getData().getExtras().getSerializable("data");
            meetInfo.setTitle(timeZoneItem.getName());
            updateTimeZoneText();
            setMeetStartTime(meetInfo.getStartDate().getTime());
            setMeetEndTime(meetInfo.getEndDate().getTime());
            // Compares how the start instant displays in the old zone against the new zone. When
            // they differ, the repeat's day selection is recomputed against the start.
            boolean sameDay = TimeZoneUtil.isSameDisplayTime(getActivity(),
                    meetInfo.getStartDate().getTime(), TimeZone.getDefault(),
                    oldZone.getTimeZone(), timeZoneItem.getTimeZone());
            if (!sameDay) {
                syncRepeatWithStartTime();
            }
        }
    }

    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            hasPoppedWaitingRoomTip =
                    result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
            // Codes are the inverse of the mapping built in onClick: 2 = waiting room, 3 =
            // password, 4 = private, anything else clears all three. Each branch sets exactly one
            // flag or none, so the options stay mutually exclusive.
            final int type = result.getData().getExtras().getInt("arg_security_type");
            if (type == 2) {
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(true);
            } else if (type == 3) {
                meetInfo.setPassword(true);
                meetInfo.setPrivate(false);
                meetInfo.setWaitingRoomEnabled(false);
            } else if (type == 4) {
                meetInfo.setPrivate(true);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(false);
            } else {
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(false);
            }
            // Redrawn from the flags just set, unless an org setting overrides the label in
            // updateSecurityText.
            updateSecurityText(meetInfo);
        }
    }

    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The offset is kept in MeetInfo's meeting-id field. onClick reads it back from there
            // when reopening the remind screen, and updateRemindText formats it.
            long minutes =
                    result.getData().getExtras().getLong("remind_me_offset");
            meetInfo.setMeetingId(minutes);
            updateRemindText(meetInfo);
        }
    }

    /**
     * Takes the start time from the "schedule_time" argument and clamps it to now. A missing, zero
     * or past value yields the current time; for example, an argument one hour in the past returns
     * System.currentTimeMillis().
     */
    private long defaultStartTime() {
        long startTime = 0;
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            startTime = getArguments().getLong("schedule_time");
        }
        long now = System.currentTimeMillis();
        if (startTime == 0 || startTime < now) {
            startTime = now;
        }
        return startTime;
    }

    /**
     * Fills the form. On the first call (meetInfo null) only the start and end dates of info are
     * copied into a new MeetInfo, which gets a resolved name, the default zone id, remind offset 0
     * and a security default. After a restore from saved state, the saved meetInfo is kept and
     * info is ignored.
     */
    private void setMeetInfo(MeetInfo info, String recommendedMeetName) {
        // Runs before the null check, so invitees are resynced on every call.
        syncInvitees();
        if (meetInfo == null) {
            meetInfo = new MeetInfo();
            meetInfo.setMeetingName(resolveMeetName(recommendedMeetName));
            meetInfo.setStartDate(info.getStartDate());
            meetInfo.setEndDate(info.getEndDate());
            meetInfo.setNewMeet(true);
            meetInfo.setTitle(TimeZoneUtil.getDefaultTimeZoneId());
            meetInfo.setMeetingId(0);
            // The security default follows org config in priority order: private if enabled, else
            // password, else waiting room.
            if (CoreManager.getInstance().getUserManager().getOrgConfig().isPrivateMeetEnabled()) {
                meetInfo.setPrivate(true);
            } else if (CoreManager.getInstance().getUserManager().getOrgConfig().isMeetPasswordEnabled()) {
                meetInfo.setPassword(true);
            } else {
                meetInfo.setWaitingRoomEnabled(true);
            }
        }

        // The zone comes from MeetInfo's title, falling back to the default zone id when empty. It
        // must be set here before the start and end times are formatted below.
        timeZoneItem = TimeZoneUtil.createZoneInfo(!TextUtils.isEmpty(meetInfo.getTitle()) ? meetInfo.getTitle() :
                TimeZoneUtil.getDefaultTimeZoneId());
        setMeetName(meetInfo.getMeetingName());
        // The agenda is stored in MeetInfo's host-name field, and collectMeetInputs writes it back
        // there.
        setMeetAgenda(meetInfo.getHostName());
        setMeetStartTime(meetInfo.getStartDate().getTime());
        setMeetEndTime(meetInfo.getEndDate().getTime());

        // Repeat state is loaded only when the repeat_meet flag is on. Otherwise repeatEntity
        // keeps the value seeded in onCreate.
        if (FlagManager.getInstance().isEnabled(ChatFeature.repeat_meet)) {
            updateRepeatSchedule(meetInfo);
        }
        updateRemindText(meetInfo);
        updateSecurityText(meetInfo);
        this.topic = recommendedMeetName;
        updateTimeZoneText();
    }

    private void updateTimeZoneText() {
        if (timeZoneItem != null && timeZoneText != null) {
            timeZoneText.setText(timeZoneItem.getDisplayName());
        }
    }

    /**
     * Counts as recurring when the repeat manager turns repeatEntity into a non-empty rule and the
     * start instant is positive. With no repeat manager the rule is null, so the result is false.
     */
    private boolean isRecurrentMeeting() {
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        String repeatText = repeatManager != null ? repeatManager.getRecurrenceRule().toRRule(repeatEntity)
                : null;
        final long startTime = meetInfo.getStartDate().getTime();
        return !TextUtils.isEmpty(repeatText) && startTime > 0;
    }

    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity =
                    (RepeatEntity) Parcels.unwrap(result.getData().getExtras().getParcelable(
                            "RepeatEntity"));
            updateRepeatText();
            // Warns about an unprotected recurring meet only when none of waiting room, password
            // or private is set, the new repeat yields a rule, and the tip has not been shown
            // before.
            if (!meetInfo.isWaitingRoomEnabled() && !meetInfo.isPassword() && !meetInfo.isPrivate()
                    && isRecurrentMeeting() && !hasPoppedWaitingRoomTip) {
                showRecurringWarning(requireContext());
            }
        }
    }

    private void onRepeatEndResult(ActivityResult result) {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The repeat-end screen returns the whole entity, which replaces repeatEntity, so only
            // the end text needs redrawing.
            repeatEntity =
                    (RepeatEntity) Parcels.unwrap(result.getData().getExtras().getParcelable(
                            "RepeatEntity"));
            updateRepeatEndText();
        }
    }

    /**
     * Asks the view model for all users asynchronously. The warning appears only when a positive
     * session limit exists and the fetched count exceeds it; for example, 12 users with a limit of
     * 10 shows "<label> (12/10)". Errors are only logged and leave the label as it was.
     */
    private void updateUserLimitText() {
        viewModel.fetchAllUsers(new Callback<Map<String, Object>>() {

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "fetchAllUsers",
                        "errorCode={},message={}", errorCode, message);
            }

            @Override
            public void onSuccess(Map<String, Object> data) {
                long sessionUserLimitations = UserCapUtil.getSessionUsersMax();
                // A limit of zero or less is treated as no limit, so the label is hidden.
                if (sessionUserLimitations > 0) {
                    if (data.size() > sessionUserLimitations) {
                        userLimitText.setText(String.format(Locale.getDefault(),
                                "%s (%d/%d)",
                                getString(StringRes.session_users_limit),
                                data.size(),
                                sessionUserLimitations));
                        userLimitText.setVisibility(View.VISIBLE);
                    } else {
                        userLimitText.setVisibility(View.GONE);
                    }
                } else {
                    userLimitText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads memberList into the selector, shows the selector's resulting selection through the
     * presenter, and refreshes the limit warning.
     */
    private void syncInvitees() {
        inviteeSelector.setItems(memberList, true);
        presenter.showMembers(inviteeSelector.getSelectedItems());
        updateUserLimitText();
    }

    protected void setMeetName(String meetName) {
        Log.i(TAG, "setMeetName");
        // The null check lets this be called before onViewCreated has bound the field.
        if (nameEdit != null) {
            nameEdit.setText(meetName);
        }
    }

    protected void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    protected void setMeetStartTime(long startTime) {
        Log.i(TAG, "setMeetStartTimes");
        // Formats the instant shifted from the device zone to timeZoneItem's zone, so timeZoneItem
        // must be set even when the view exists.
        if (meetStartText != null) {
            meetStartText.setText(
                    TimeZoneUtil.formatDateTimeShifted(getActivity(), startTime, TimeZone.getDefault(),
                            timeZoneItem.getTimeZone()));
        }
    }

    protected void setMeetEndTime(long endTime) {
        Log.i(TAG, "setMeetEndTimes");
        if (meetEndText != null) {
            meetEndText.setText(
                    TimeZoneUtil.formatDateTimeShifted(getActivity(), endTime, TimeZone.getDefault(),
                            timeZoneItem.getTimeZone()));
        }
    }

    protected void updateSecurityText(MeetInfo item) {
        // Org settings win over the meet's own flags and are checked before item is. Otherwise the
        // order is waiting room, then password, then private, and else the meet-link label.
        if (CoreManager.getInstance().getUserManager().getOrgConfig().isPrivateMeetEnabled()) {
            securityText.setText(getResources().getString(StringRes.security_members_only));
            return;
        }
        if (CoreManager.getInstance().getUserManager().getOrgConfig().isMeetPasswordEnabled()) {
            securityText.setText(getResources().getString(StringRes.security_password));
            return;
        }

        if (item == null) return;
        String securityTip = null;
        if (item.isWaitingRoomEnabled()) {
            // Uses the resource-id overload of setText.
            securityText.setText(StringRes.security_waiting_room);
            return;
        }

        if (item.isPassword()) {
            securityTip = getResources().getString(StringRes.security_password);
        } else if (item.isPrivate()) {
            securityTip = getResources().getString(StringRes.security_members_only);
        } else {
            securityTip = getResources().getString(StringRes.security_meet_link);
        }
        securityText.setText(securityTip);
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        // Code 413 gets its own dialog, 130 and 120 go to UserCapUtil.handleMeetError, and any
        // other code shows its message as a toast if the app is in the foreground.
        if (errorCode == 413) {
            AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
            builder.setMessage(StringRes.schedule_error_too_large);
            builder.setPositiveButton(StringRes.ok, null);
            builder.show();
        } else if (errorCode == 130
                || errorCode == 120) {
            UserCapUtil.handleMeetError(errorCode);
        } else {
            UiUtils.showToastIfForeground(ApplicationDelegate.getContext(), errorMessage, true);
        }
    }

    @Override
    public void showSelectedInvitees(List<ContactInfo> contactList) {
        // Do Nothing
    }

    @Override
    public void showScheduled() {
        // Uses the application context, so it does not need this fragment's activity.
        UiUtils.showToastIfForeground(ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringById(StringRes.meet_scheduled), true);
    }

    @Override
    public void dismiss() {
        // Hides the keyboard from the name field before finishing the host activity; getActivity()
        // must be non-null here.
        UiUtils.hideSoftInputView(getActivity(), nameEdit);
        getActivity().finish();
    }

    @Override
    public void onItemRemoved(ContactInfo item) {
        // The removal is mirrored into the shared view model so its total drops, then the limit
        // warning is recomputed.
        viewModel.removeSelectedItem(item);
        updateUserLimitText();
    }

    @Override
    public void refreshInvitees(List<ContactInfo> contactList) {
        // Redraws the selector from its own items. The guard covers calls made before onCreate has
        // created it.
        if (inviteeSelector != null) {
            inviteeSelector.refresh();
        }
    }

    protected void performSchedule() {
        Log.d(TAG, "performSchedule: ");
        // checkScheduleConditions also copies the form inputs into MeetInfo, so scheduleMeet
        // relies on it having run and passed.
        if (!checkScheduleConditions()) {
            Log.w(TAG, "performSchedule: conditions not satisfied!");
            return;
        }
        scheduleMeet();
    }

    protected boolean checkScheduleConditions() {
        Log.d(TAG, "checkConditions: ");
        // The limit check receives one less than the total the view model reports, while the alert
        // shows the full total against the limit.
        if (UserCapUtil.checkSessionUsersLimit(false, viewModel.getTotalUsers() - 1)) {
            final long limit = UserCapUtil.getSessionUsersMax();
            final long count = viewModel.getTotalUsers();
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringById(StringRes.session_users_limit_title),
                    String.format(Locale.getDefault(), "%s (%d/%d)",
                            ApplicationDelegate.getStringById(StringRes.session_users_limit_message), count,
                            limit),
                    StringRes.ok, null);
            return false;
        }
        // Inputs are collected only after the limit check passes, so a rejected attempt at that
        // stage leaves MeetInfo untouched.
        UiUtils.hideActivityKeyboard(getActivity());
        collectMeetInputs();

        Date startDate = meetInfo.getStartDate();
        Date endDate = meetInfo.getEndDate();

        // Now is truncated to the whole minute, so a start picked in the current minute still
        // passes. For example, at 10:15:40 a start of 10:15:00 is not before 10:15:00.
        Calendar nowOfMinutes = Calendar.getInstance();
        nowOfMinutes.set(Calendar.SECOND, 0);
        nowOfMinutes.set(Calendar.MILLISECOND, 0);
        if (startDate.before(nowOfMinutes.getTime())) {
            // Meet start date must be future date than now
            Log.w(TAG, "Schedule meet start date is before now.");
            AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
            builder.setTitle(StringRes.invalid_start_time_title)
                    .setMessage(StringRes.invalid_start_time_message)
                    .setNegativeButton(StringRes.ok, (dialog, which) -> dismissDialog(dialog, which))
                    .setCancelable(false);
            builder.show();
            return false;
        }

        // An end before the start fails with only a log entry and no dialog. An end equal to the
        // start passes.
        if (endDate.before(startDate)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return false;
        }
        // Applied to the rule string held in MeetInfo's host-email field only after both time
        // checks pass.
        MeetUtils.clearRepeatEndIfPassed(meetInfo.getHostEmail(), meetInfo);
        return true;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    protected void collectMeetInputs() {
        // Returns early, with only a log entry, when no form has been shown yet.
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String meetName = nameEdit.getText().toString();
        // An empty name falls back to the "input_topic" argument, then to the default name built
        // from topic.
        if (TextUtils.isEmpty(meetName)) {
            meetName = resolveMeetName(this.topic);
        }
        meetInfo.setMeetingName(meetName);
        meetInfo.setHostName(agendaEdit.getText().toString());
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        // The rule is written only when a repeat manager exists. Otherwise the field keeps what
        // setMeetInfo or a restore left there.
        if (repeatManager != null) {
            meetInfo.setHostEmail(repeatManager.getRecurrenceRule().toRRule(repeatEntity));
        }
        //添加是否自动录制
        if (presenter.isLoading()) {
            // This is the same condition that shows the auto-record row in onViewCreated. When the
            // row is hidden, false is stored.
            meetInfo.setJoinBeforeHost(autoRecordCheck.isChecked());
        } else {
            meetInfo.setJoinBeforeHost(false);
        }
        CoreManager.getInstance().getMeetConfig().isFeatureEnabled();
        // Recording and chat are set to false on every collect, whatever the form shows.
        meetInfo.setRecordingEnabled(false);
        CoreManager.getInstance().getMeetConfig().isFeatureEnabled();
        meetInfo.setChatEnabled(false);
        meetInfo.setScreenSharingEnabled(
                lockCheck.isChecked());
    }

    protected void scheduleMeet() {
        Log.d(TAG, "scheduleMeet: ");
        // Does nothing once onDestroy has nulled the presenter. In schedule type 1 the binder and
        // its selected members go along; in every other type both are null.
        if (presenter != null) {
            final List<ContactInfo> selectedItems =
                    inviteeSelector != null ? inviteeSelector.getSelectedItems() : null;
            if (scheduleType == 1) {
                presenter.showMemberSelection(meetInfo, selectedItems,
                        getUserBinder(), binderMembers);
            } else {
                presenter.showMemberSelection(meetInfo, selectedItems, null, null);

            }
        }
    }

    protected ClientToken.ZoomClientToken getClientToken() {
        // Returns null when the fragment has no arguments.
        if (super.getArguments() == null) {
            return null;
        }
        return (ClientToken.ZoomClientToken) getArguments().getParcelable("client_token");
    }

    protected UserBinder getUserBinder() {
        // Returns null without arguments. Otherwise it unwraps the "UserBinderVO" argument and
        // converts it.
        if (getArguments() == null) return null;
        UserBinder userBinder =
                ((UserBinderVO) Parcels.unwrap(
                        getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        return userBinder;
    }

    private String defaultMeetName(String recommendedMeetName) {
        // Type 1 uses the binder's display name. Other types, or type 1 without arguments, format
        // default_meet_name with the recommended name.
        if (scheduleType == 1) {
            final UserBinder userBinder = getUserBinder();
            if (userBinder != null) {
                return BinderUtil.getBinderDisplayName(userBinder);
            }
        }

        return ApplicationDelegate.getStringWithArgs(StringRes.default_meet_name,
                recommendedMeetName);
    }

    private String getInputTopic() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("input_topic", null);
    }

    protected String resolveMeetName(String recommendedMeetName) {
        // Precedence: a non-empty "input_topic" argument wins, then defaultMeetName.
        String providedMeetName = getInputTopic();
        if (TextUtils.isEmpty(providedMeetName)) {
            providedMeetName = defaultMeetName(recommendedMeetName);
        }
        return providedMeetName;
    }

    @Override
    public void showForm(MeetInfo meetInfo, String recommendedMeetName) {
        // Each call resyncs invitees and redraws from meetInfo. Only a call made while meetInfo is
        // null takes the dates passed here.
        setMeetInfo(meetInfo, recommendedMeetName);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ViewIds.layout_start_time == id) {//开始时间
            showStartDatePicker();
        } else if (ViewIds.layout_end_time == id) {//结束时间
            showEndTimePicker();
        } else if (ViewIds.layout_repeat == id) {//重复
            // The repeat screen gets the current entity, the start instant and the zone, and
            // returns a replacement entity handled by onRepeatResult.
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity",
                    Parcels.wrap(repeatEntity));
            args.putLong("startTime", meetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZoneItem.getTimeZone());
            UiUtils.launchStackActivity(getActivity(), repeatOptionLauncher,
                    Navigator.getActivityClass(8),
                    RepeatSettingsFragment.class.getName(), args);
        } else if (ViewIds.layout_repeat_end == id) {//重复结束
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity",
                    Parcels.wrap(repeatEntity));
            // The repeat-end screen reads the start under a different key than the repeat screen.
            args.putLong("extra_schedule_meet_start_time",
                    meetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZoneItem.getTimeZone());

            UiUtils.launchStackActivity(getActivity(), repeatEndOptionLauncher,
                    Navigator.getActivityClass(8),
                    RepeatEndFragment.class.getName(), args);
        } else if (ViewIds.layout_time_zone == id) {
            // While ViewHelper.isThrottled() is true the tap is ignored, so quick repeated taps do
            // not open the time-zone screen twice.
            if (ViewHelper.isThrottled()) {
                return;
            }
            Intent intent =
                    new Intent(getActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", meetInfo.getStartDate().getTime());
            timeZoneLauncher.launch(intent);
        } else if (ViewIds.layout_remind_me == id) {//remind me
            Bundle args = new Bundle();
            // The current remind offset is read back from MeetInfo's meeting-id field.
            args.putLong("remind_me_offset", meetInfo.getMeetingId());

            UiUtils.launchStackActivity(getActivity(), remindLauncher,
                    Navigator.getActivityClass(8),
                    RemindMeFragment.class.getName(), args);
        } else if (ViewIds.layout_security == id) {//security
            Bundle args = new Bundle();
            // Priority private, then password, then waiting room picks one code, and 1 when none
            // is set. onSecurityResult maps the returned code back to flags.
            int securityType = 1;
            if (meetInfo.isPrivate()) {
                securityType = 4;
            } else if (meetInfo.isPassword()) {
                securityType = 3;
            } else if (meetInfo.isWaitingRoomEnabled()) {
                securityType = 2;
            }
            // Send the current value to the next Fragment
            args.putInt("arg_security_type", securityType);
            args.putBoolean("has_popped_up_waiting_room_recommended", hasPoppedWaitingRoomTip);
            // Lets the security screen know whether the current repeat forms a rule with a
            // positive start.
            args.putBoolean("is_recurrent_meeting", isRecurrentMeeting());

            UiUtils.launchStackActivity(getActivity(), securityLauncher,
                    Navigator.getActivityClass(8),
                    SecurityFragment.class.getName(), args);
        }
    }

    /**
     * Two-step pick: a date dialog, then a time dialog, both in the meeting's zone. The earliest
     * allowed date is the current date in that zone.
     */
    private void showStartDatePicker() {
        final Calendar minDate = Calendar.getInstance(timeZoneItem.getTimeZone());
        final Calendar startDate = Calendar.getInstance(timeZoneItem.getTimeZone());
        startDate.setTime(meetInfo.getStartDate());
        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year,
                                   int monthOfYear, int dayOfMonth) {
                        // Only year, month and day change, so the previous hour and minute remain
                        // and seed the time dialog.
                        startDate.set(year, monthOfYear, dayOfMonth);
                        //Turn to the select time window
                        TimePickerDialog timePickerDialog =
                                TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimePickerProxy.createProxy(
                                        (hourOfDay, minute, second) -> applyTime(startDate, hourOfDay, minute, second)),
                                        startDate.get(Calendar.HOUR_OF_DAY),
                                        startDate.get(Calendar.MINUTE), false
                                );
                        timePickerDialog.enableSeconds(false);
                        // Hours step by 1 and minutes by 5 in the picker.
                        timePickerDialog.setTimeInterval(1, 5);
                        timePickerDialog.setAccentColor(
                                ThemeColors.resolveColor(getContext(),
                                        ColorIds.accent,
                                        0));

                        Calendar currentTime = Calendar.getInstance(timeZoneItem.getTimeZone());

                        // "Today" is judged in the meeting's zone, the same zone as startDate
                        // and currentTime.
                        if (startDate.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR)
                                && startDate.get(Calendar.DAY_OF_YEAR) == currentTime.get(Calendar.DAY_OF_YEAR)) {
                            // On today only times from the current hour and minute onward can be
                            // chosen; any other date allows the whole day.
                            timePickerDialog.setMinTime(currentTime.get(Calendar.HOUR_OF_DAY),
                                    currentTime.get(Calendar.MINUTE),
                                    currentTime.get(Calendar.SECOND));
                        } else {
                            timePickerDialog.setMinTime(0, 0, 0);
                        }

                        // Dark theme follows the system setting only on API 29 (Q) and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            timePickerDialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
                        }

                        AndroidUtils.showTimePicker(AbsSchedulerFragment.this,
                                timePickerDialog, "Timepickerdialog");
                    }


                    // Sets the start, then sets the end to exactly one hour later, replacing any
                    // end chosen before. For example, a start of 14:05 gives an end of 15:05.
                    // Repeat days are resynced only when the start moved to a different day.
                    private void applyTime(Calendar startDate, int hourOfDay,
                                           int minute,
                                           int second) {
                        startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startDate.set(Calendar.MINUTE, minute);

                        // Captured before the update so the day comparison can see the old start.
                        long originStartTime = meetInfo.getStartDate().getTime();

                        setMeetStartTime(startDate.getTimeInMillis());
                        if (meetInfo != null) {
                            meetInfo.setStartDate(startDate.getTime());
                        }
                        // auto add meet end time offset.
                        startDate.add(Calendar.HOUR_OF_DAY, 1);
                        setMeetEndTime(startDate.getTimeInMillis());
                        if (meetInfo != null) {
                            meetInfo.setEndDate(startDate.getTime());
                        }
                        final boolean sameDay =
                                CountFormatter.isSameDay(
                                        meetInfo.getStartDate().getTime(),
                                        originStartTime);
                        if (!sameDay) {
                            syncRepeatWithStartTime();
                        }
                    }
                }, startDate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.setAccentColor(ThemeColors.resolveColor(getContext(),
                ColorIds.accent, 0));
        AndroidUtils.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    /**
     * Guarded against a null MeetInfo. The offset comes from the meeting-id field and is formatted
     * by TimeUtil.formatDurationOrNone.
     */
    protected void updateRemindText(MeetInfo item) {
        if (item == null) return;
        long remindMe = item.getMeetingId();
        remindText.setText(TimeUtil.formatDurationOrNone(getResources(), remindMe));
    }

    /**
     * Same two-step pick as the start, but bounded by the meeting's start instead of now. The end
     * picker leaves the start and the repeat untouched.
     */
    private void showEndTimePicker() {
        final Calendar endDate = Calendar.getInstance(timeZoneItem.getTimeZone());
        endDate.setTime(meetInfo.getEndDate());
        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year,
                                   int monthOfYear, int dayOfMonth) {
                        endDate.set(year, monthOfYear, dayOfMonth);

                        //Turn to the select time window
                        TimePickerDialog timePickerDialog =
                                TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimePickerProxy.createProxy(
                                        (hourOfDay, minute, second) -> applyTime(endDate, hourOfDay, minute, second)),
                                        endDate.get(Calendar.HOUR_OF_DAY),
                                        endDate.get(Calendar.MINUTE), false
                                );
                        timePickerDialog.enableSeconds(false);
                        timePickerDialog.setTimeInterval(1, 5);
                        timePickerDialog.setAccentColor(
                                ThemeColors.resolveColor(getContext(), ColorIds.accent, 0));

                        Calendar currentTime = Calendar.getInstance(timeZoneItem.getTimeZone());
                        // Holds the start instant, not the current time, and supplies the minimum
                        // time below.
                        currentTime.setTimeInMillis(meetInfo.getStartDate().getTime());

                        // When the picked end falls on the start's day, times before the start's
                        // hour and minute are blocked; other days allow any time.
                        if (CountFormatter.isSameDay(meetInfo.getStartDate().getTime(), endDate.getTimeInMillis())) {
                            timePickerDialog.setMinTime(currentTime.get(Calendar.HOUR_OF_DAY),
                                    currentTime.get(Calendar.MINUTE),
                                    currentTime.get(Calendar.SECOND));
                        } else {
                            timePickerDialog.setMinTime(0, 0, 0);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            timePickerDialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
                        }

                        AndroidUtils.showTimePicker(AbsSchedulerFragment.this,
                                timePickerDialog, "Timepickerdialog");
                    }


                    private void applyTime(Calendar endDate, int hourOfDay,
                                           int minute, int second) {
                        // Only the end changes here; there is no repeat resync, because
                        // syncRepeatWithStartTime works from the start.
                        endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endDate.set(Calendar.MINUTE, minute);

                        setMeetEndTime(endDate.getTimeInMillis());
                        if (meetInfo != null) {
                            meetInfo.setEndDate(endDate.getTime());
                        }
                    }
                }, endDate);

        Calendar currentTime = Calendar.getInstance(timeZoneItem.getTimeZone());
        currentTime.setTimeInMillis(meetInfo
                .getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        // The earliest selectable end date is the start's date in the meeting's zone.
        datePickerDialog.setMinDate(currentTime);
        datePickerDialog.setAccentColor(ThemeColors.resolveColor(getContext(), ColorIds.accent, 0));

        AndroidUtils.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    private void updateRepeatText() {
        // Skipped before views are bound. A null repeatEntity leaves the text as it is.
        if (repeatText == null) return;
        if (repeatEntity != null) {
            String repeatTip;
            // Frequency 0 shows "never" and hides the repeat-end row. Any other value shows the
            // repeat label, reveals the row and refreshes the end text.
            if (repeatEntity.getFreqType() == 0) {
                repeatTip = getString(StringRes.never);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                repeatTip = BinderUtil.getRepeatLabel(repeatEntity);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }
                updateRepeatEndText();
            }
            repeatText.setText(repeatTip);
        }
    }

    private void updateRepeatEndText() {
        if (repeatEntity != null && repeatEndText != null) {
            // End type 4 shows "never". Otherwise the end date is shown shifted from the device
            // zone into the meeting's zone.
            if (repeatEntity.getEndType() == 4) {
                repeatEndText.setText(getString(StringRes.never));
            } else {
                repeatEndText.setText(
                        TimeZoneUtil
                                .formatDateTimeShiftedPlain(getActivity(), repeatEntity
                                        .getEndDate()
                                                .getTime(), TimeZone.getDefault(),
                                        timeZoneItem.getTimeZone()));
            }
        }
    }

    protected void updateRepeatSchedule(MeetInfo item) {
        // item is only checked for null. The entity is rebuilt from the rule string held in
        // meetInfo's host-email field whenever a repeat manager exists.
        if (item == null) return;
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        if (repeatManager != null) {
            repeatEntity = repeatManager
                    .getRecurrenceRule().fromRRule(meetInfo.getHostEmail());
        }
        updateRepeatText();
    }

    private void syncRepeatWithStartTime() {
        // Skipped before views are bound. The day selection is recomputed only when entity, zone
        // and meet are all present, and the text is redrawn either way.
        if (repeatText == null) return;
        if (repeatEntity != null && timeZoneItem != null && meetInfo != null) {
            MeetUtils.initSelectDays(timeZoneItem.getTimeZone(),
                    meetInfo.getStartDate()
                            .getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    private void showRecurringWarning(Context builder) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(builder);
        alertDialogBuilder.setTitle(StringRes.recurring_security_title)
                .setMessage(StringRes.recurring_security_message)
                .setPositiveButton(StringRes.ok, null);
        alertDialogBuilder.show();
        // The flag is set as soon as the dialog is shown, not when it is dismissed.
        hasPoppedWaitingRoomTip = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Seeded with frequency 0 and end type 4, which updateRepeatText and updateRepeatEndText
        // display as "never".
        repeatEntity = new RepeatEntity(0, 4);
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            scheduleType = super.getArguments().getInt("schedule_type");
        }
        final long defaultStartTime = defaultStartTime();
        presenter = new SchedulePresenter();
        // The presenter is given the clamped default start time before any view exists.
        presenter.initialize(defaultStartTime);//设定开始日期

        if (savedInstanceState != null) {
            // A restored meetInfo makes setMeetInfo keep the user's edits instead of building a
            // new one.
            meetInfo =
                    savedInstanceState.getParcelable("mMeetInfo");
        }

        // Type 0 starts with an empty invitee list. All other types read the "invitees" argument
        // below.
        if (scheduleType == 0) {
            inviteeSelector = new MemberListView(getActivity(),
                    1, false, this);
        } else {
            inviteeSelector = new MemberListView(getActivity(),
                    3, false, this);
            final ArrayList contactList =
                    (ArrayList) Parcels
                            .unwrap(super.getArguments().getParcelable("invitees"));
            EntityBase base;
            UserContactVO userContactVO;
            if (contactList != null) {
                // Each recognised VO becomes an entity carrying its object id and item id and is
                // added to both invitees and memberList. Binder members also go to binderMembers.
                // Objects of other types are skipped.
                for (Object o : contactList) {
                    if (o instanceof UserContactVO) {
                        base = new ResourceEntry();
                        userContactVO = (UserContactVO) o;
                        base.setObjectId(userContactVO.getObjectId());
                        base.setId(userContactVO.getItemId());
                        invitees.add(base);
                        memberList.add(new ContactInfo(base));
                    } else if (o instanceof BinderMemberVO) {
                        BoardUser user = new BoardUser();
                        BinderMemberVO binderMemberVO = (BinderMemberVO) o;
                        user.setObjectId(binderMemberVO.getObjectId());
                        user.setId(binderMemberVO.getItemId());
                        // Binder members that are unmigrated owners, or the current user, are left
                        // out entirely.
                        if (!user.isMigrated() && user.isOwner()) {
                            continue;
                        }
                        if (user.isMyself()) {
                            continue;
                        }
                        // While filtering is on, clients are kept aside in pendingMembers and not
                        // counted as invitees.
                        if (filterContacts && user.isClient()) {
                            pendingMembers.add(ContactInfo.fromUser(user));
                            continue;
                        }
                        invitees.add(user);
                        binderMembers.add(user);
                        memberList.add(new ContactInfo(user));
                    } else if (o instanceof UserTeamVO) {
                        base = new UserTeam();
                        UserTeamVO userTeamVO = (UserTeamVO) o;
                        base.setObjectId(userTeamVO.getObjectId());
                        base.setId(userTeamVO.getItemId());
                        invitees.add(base);
                        memberList.add(new ContactInfo(base));
                    } else if (o instanceof BizGroupMemberVO) {
                        base = new BizGroupMember();
                        BizGroupMemberVO bizGroupMemberVO = (BizGroupMemberVO) o;
                        base.setObjectId(bizGroupMemberVO.getObjectId());
                        base.setId(bizGroupMemberVO.getItemId());
                        invitees.add(base);
                        memberList.add(new ContactInfo(base));
                    }
                }
            }
        }
        // Selection is turned off on the selector in every schedule type.
        inviteeSelector.setSelectionEnabled(false);

        final ApplicationDelegate application = ApplicationDelegate.getInstance();
        viewModel =
                new ViewModelProvider(getActivity(),
                        SignViewModelFactory.getOrCreateInstance(
                                application.getApplication()))
                        .get(MembersCountViewModel.class);

        // The current user is counted as an invitee as well.
        invitees.add(MyProfileInteractorImpl.getInstance().getSettings());
        // The list now includes the current user added just above.
        viewModel.setInitialMemberList(invitees, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Stored in the base class's rootView field.
        rootView =
                inflater.inflate(LayoutRes.fragment_scheduler,
                        container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cleanup and nulling happen here rather than in onDestroyView, so the presenter outlives
        // a destroyed view and is detached there.
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (presenter != null) {
            // Detaches only; the presenter is reattached at the end of the next onViewCreated.
            presenter.detachView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads back, so a recreated fragment keeps the form's
        // MeetInfo.
        outState.putParcelable("mMeetInfo", meetInfo);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        // The done button lives in the action view of the toolbar's done menu item.
        MenuItem doneItem = toolbar.getMenu().findItem(ViewIds.menu_done);
        Button doneStatusBtn =
                doneItem.getActionView().findViewById(ViewIds.btn_done);
        doneStatusBtn.setText(StringRes.schedule);
        doneStatusBtn.setOnClickListener(this::onDoneClick);

        userLimitText = view.findViewById(ViewIds.tv_user_limit);
        nameEdit =
                view.findViewById(ViewIds.et_meet_name);
        agendaEdit =
                view.findViewById(ViewIds.et_meet_agenda);
        agendaEdit.setHint(getString(StringRes.agenda_hint));
        startTimeLayout =
                view.findViewById(ViewIds.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        meetStartText =
                view.findViewById(ViewIds.tv_start_time);
        endTimeLayout =
                view.findViewById(ViewIds.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        meetEndText =
                view.findViewById(ViewIds.tv_end_time);
        repeatLayout =
                view.findViewById(ViewIds.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText =
                view.findViewById(ViewIds.tv_repeat);
        repeatEndLayout =
                view.findViewById(ViewIds.layout_repeat_end);
        repeatEndLayout.setOnClickListener(this);
        repeatEndText =
                view.findViewById(ViewIds.tv_repeat_end);
        attendeesLayout =
                view.findViewById(ViewIds.layout_attendees);
        // The selector was created in onCreate and only now gets a container to render into.
        inviteeSelector.setContainer(attendeesLayout);

        autoRecordText =
                view.findViewById(ViewIds.tv_auto_record);
        autoRecordCheck =
                view.findViewById(ViewIds.switch_auto_record);
        // The auto-record row is shown only when presenter.isLoading() is true, the same condition
        // collectMeetInputs uses.
        view.findViewById(ViewIds.layout_auto_record)
                .setVisibility(presenter.isLoading() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "ScheduleMeetFragment isAutoRecordMeetEnable = {}",
                presenter.hasMoreMembers());
        // When hasMoreMembers() is true, auto record is forced on and the switch and label are
        // disabled. Otherwise it starts off and stays editable.
        if (presenter.hasMoreMembers()) {
            autoRecordText.setText(getString(StringRes.auto_record_enforced));
            autoRecordText.setEnabled(false);
            autoRecordCheck.setEnabled(false);
            autoRecordCheck.setChecked(true);
        } else {
            autoRecordCheck.setChecked(false);
            autoRecordCheck.setEnabled(true);
            autoRecordText.setEnabled(true);
            autoRecordText.setText(getString(StringRes.auto_record));
        }

        joinBeforeHostCheck =
                view.findViewById(ViewIds.switch_join_before_host);

        View recContainer =
                view.findViewById(ViewIds.layout_recording);
        CoreManager.getInstance().getMeetConfig().isFeatureEnabled();
        // The recording and passcode rows are hidden whatever the feature check returns.
        recContainer.setVisibility(View.GONE);

        passcodeCheck =
                view.findViewById(ViewIds.switch_passcode);
        final View passcodeContainer =
                view.findViewById(ViewIds.layout_passcode);
        CoreManager.getInstance().getMeetConfig().isFeatureEnabled();
        passcodeContainer.setVisibility(View.GONE);

        view.findViewById(ViewIds.layout_time_zone)
                .setOnClickListener(this);
        timeZoneText = view.findViewById(ViewIds.tv_time_zone);
        lockCheck =
                view.findViewById(ViewIds.switch_chat_share);

        remindContainer =
                view.findViewById(ViewIds.layout_remind_me);
        remindContainer.setOnClickListener(this);
        remindText = view.findViewById(ViewIds.tv_remind_me);
        securityContainer =
                view.findViewById(ViewIds.layout_security);
        securityContainer.setOnClickListener(this);
        securityText =
                view.findViewById(ViewIds.tv_security);

        // The remind row is hidden when the user's settings report remind-me as disabled.
        if (MyProfileInteractorImpl.getInstance().getSettings().isRemindMeDisabled()) {
            if (remindContainer != null) {
                remindContainer.setVisibility(View.GONE);
            }
        }
        // Attached last, so presenter callbacks such as showForm find every view already bound.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void onBackClick(View view) {
        requireActivity().onBackPressed();
    }

    private void onDoneClick(View view) {
        performSchedule();
    }

    @Override
    public void onChildClick(View childView) {
        // Stops without opening the invite screen when the session-user check, given the total
        // minus one, returns true.
        if (UserCapUtil.checkMeetSessionUsers(true, viewModel.getTotalUsers() - 1)) {
            return;
        }
        final List<ContactInfo> members = new ArrayList<>();
        // The invite screen receives the current selection plus the set-aside client members,
        // along with the view model's selected members.
        members.addAll(inviteeSelector.getSelectedItems());
        members.addAll(pendingMembers);
        final Intent intent = InviteActivity.buildIntent(getActivity(), members,
                true,
                presenter.isEmpty(),
                7);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getSelectedMembers()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitEnabled());
        inviteLauncher.launch(intent);
    }

    /**
     * Always true here. The method is public and non-final, so subclasses can change what the
     * invite screen receives.
     */
    public boolean isSessionUsersLimitEnabled() {
        return true;
    }

    private void onInviteContactsResult(ActivityResult result) {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Returned contacts are added to the selector, shown by the presenter and added to the
            // view model. The limit warning is refreshed on any OK result with data, even when no
            // contacts come back.
            final ArrayList inviteContacts = result.getData()
                    .getParcelableArrayListExtra("contacts");
            if (inviteContacts != null) {
                inviteeSelector.addMembers(inviteContacts);
                presenter.showMembers(inviteContacts);
                viewModel.addSelectedItems(inviteContacts);
            }
            updateUserLimitText();
        }
    }
}
