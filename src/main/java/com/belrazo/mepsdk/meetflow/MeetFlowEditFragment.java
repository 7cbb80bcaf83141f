/*
 * Edits a scheduled meet for one binder: it shows the meet's fields, collects the user's changes
 * through pickers, sub-screens and invitee edits, and hands the result to a MeetFlowEditPresenter
 * to save or delete. onCreate builds the binder stub, presenter and activity-scoped
 * MembersCountViewModel, and onViewCreated binds the views and attaches the presenter. The
 * presenter calls back through showBinderInfo, showMembers and showSettings to fill the screen.
 * Edits build up in meetInfo, repeatEntity, meetTimeZone and the two invitee lists until saveMeet
 * copies the views into meetInfo and picks a save path by saveType. Results from the sub-screens
 * come back through ActivityResultLaunchers.
 */
package com.belrazo.mepsdk.meetflow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.token.ClientToken;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.helpers.TimeUtil;
import com.belrazo.mepsdk.helpers.TimeZoneUtil;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.schedule.MemberListView;
import com.belrazo.mepsdk.schedule.TimeZoneItem;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.TimePickerProxy;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.util2.ViewHelper;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.RepeatManager;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.flags.FlagManager;
import repeat.RepeatEndFragment;
import repeat.RepeatSettingsFragment;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;
import app.ui.BaseFragment3;
import app.ui.Presenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class MeetFlowEditFragment extends
        BaseFragment3<MembersView>implements View.OnClickListener,
        MemberListView.MemberListListener, MeetMembersView {
    /**
     * Working copy of the meet. Several of its fields carry other data: title holds the time zone
     * id, hostName the agenda, hostEmail the recurrence rule string and meetingId the reminder
     * offset.
     */
    protected MeetInfo meetInfo;
    /**
     * Created in setUserBinder with only the board id set. saveMeet and onDeleteNormalClicked read
     * its original session key, so it must exist before either runs.
     */
    protected BinderEntity meetSettings;
    /**
     * Recurrence settings. loadRepeatEntity parses them from the binder's rule, and the repeat
     * screens replace them. fillMeetInfoFromViews turns them back into a rule string.
     */
    protected RepeatEntity repeatEntity = null;
    /**
     * Draws the invitee rows into inviteesContainer and holds the selected contacts. It is created
     * in onCreate, before any view exists, and gets its container in onViewCreated.
     */
    protected MemberListView inviteeAdapter;
    /**
     * Contacts picked in this session that are not yet members. showMembers drops any entry once a
     * matching member arrives, and onItemRemoved drops an entry when the user removes it again.
     */
    private List<ContactInfo> addedInvitees = new ArrayList<>();
    /**
     * Board users the user removed in this session. onItemRemoved adds them, showMembers leaves
     * them out of the list, and addInvitees takes them back out when they are re-invited.
     */
    private List<BoardUser> existingInvitees = new ArrayList<>();

    /**
     * Zone used to show and pick the meet's times. showBinderInfo sets it from meetInfo's title,
     * and a time zone result replaces it. It must be set before any time text or picker is built.
     */
    private TimeZoneItem meetTimeZone = null;

    private EditText nameEdit;
    private EditText agendaEdit;

    private RelativeLayout dateLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;
    private RelativeLayout repeatLayout;
    private RelativeLayout repeatEndLayout;
    private TextView repeatText;
    private TextView repeatEndText;
    private Button deleteButton;
    private SwitchCompat meetLockCheck;

    private SwitchCompat autoRecordCheck;
    private SwitchCompat recordAudioCheck;
    private SwitchCompat joinBeforeHostCheck;
    private SwitchCompat muteOnEntryCheck;
    private RelativeLayout timeZoneLayout;
    private TextView descriptionText;

    protected MaterialToolbar toolbar;
    protected LinearLayout inviteesContainer;
    private MenuItem menuSaveItem;
    private TextView autoRecordLabel;
    private MembersCountViewModel viewModel;

    protected UserBinder binder;
    /**
     * End minus start. It is set when the binder loads and again when the end is picked, so a new
     * start keeps the length. For example, 10:00 to 11:00 gives 3,600,000 ms.
     */
    private long durationMillis = 0;
    /**
     * Makes the waiting-room tip show at most once. It is set after the tip is shown, and the
     * security screen can also report it.
     */
    private boolean hasPoppedWaitingRoom = false;
    /**
     * The binder from the presenter replaces the stub made in onCreate. A fresh BinderEntity
     * carrying only the board id becomes meetSettings, and the member list is pointed at the new
     * binder.
     */
    private void setUserBinder(UserBinder binder) {
        this.binder = binder;

        meetSettings = new BinderEntity();
        meetSettings.setObjectId(this.binder.getBoardId());

        inviteeAdapter.setBinder(this.binder);
    }

    private void updateViewsEnabled(UserBinder binder) {
        // With no presenter the screen counts as having members, so the rest hinges on the
        // binder's state alone.
        boolean hasMembers = presenter != null ? presenter.hasMembers() : true;

        // For saveType 30 the binder must be waiting to start; for any other type it must be
        // pending active. Both cases also need members.
        boolean enabled = (saveType == 30) ? (hasMembers && BinderUtil.isWaitingToStart(binder)) : (hasMembers && BinderUtil.isPendingActive(binder));
        if (nameEdit != null) {
            nameEdit.setEnabled(enabled);
        }

        if (agendaEdit != null) {
            agendaEdit.setEnabled(enabled);
        }

        if (dateLayout != null) {
            dateLayout.setEnabled(enabled);
        }

        if (endTimeLayout != null) {
            endTimeLayout.setEnabled(enabled);
        }

        if (repeatLayout != null) {
            repeatLayout.setEnabled(enabled);
        }

        if (remindLayout != null) {
            remindLayout.setEnabled(enabled);
        }

        if (repeatEndLayout != null) {
            repeatEndLayout.setEnabled(enabled);
        }

        if (meetLockCheck != null) {
            meetLockCheck.setEnabled(enabled);
        }

        if (autoRecordCheck != null) {
            // The auto-record switch also stays off whenever presenter.isEditable() is true,
            // matching onViewCreated, which locks it checked in that case.
            autoRecordCheck.setEnabled(enabled && !presenter.isEditable());
        }

        if (joinBeforeHostCheck != null) {
            joinBeforeHostCheck.setEnabled(enabled);
        }

        if (muteOnEntryCheck != null) {
            muteOnEntryCheck.setEnabled(enabled);
        }

        if (recordAudioCheck != null) {
            recordAudioCheck.setEnabled(enabled);
        }

        // The delete button stays enabled only while the binder is in the state that allows
        // deleting: waiting to start for type 30, pending join otherwise. In any other state it is
        // hidden rather than disabled.
        if (saveType == 30) {
            if (BinderUtil.isWaitingToStart(binder)) {
                if (deleteButton != null) {
                    deleteButton.setEnabled(hasMembers);
                }
            } else if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            if (BinderUtil.isPendingJoin(binder)) {
                if (deleteButton != null) {
                    deleteButton.setEnabled(hasMembers);
                }
            } else if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        }

        if (timeZoneLayout != null) {
            timeZoneLayout.setEnabled(enabled);
        }
        if (securityLayout != null)
            securityLayout.setEnabled(enabled);
    }

    private void onNavigationClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void onSaveClicked(View v) {
        saveMeet();
    }

    private void onDeleteClicked() {

        // A meet that has started and not yet ended gets an error toast instead of a delete
        // dialog.
        if (binder.isMeetStarted() && !binder.isMeetEnded()) {
            showPermissionDeniedDialog();
            return;
        }
        onDeleteNormalClicked();

    }

    private void setMeetAgenda(String agenda) {
        Log.i("MeetFlowEditFragment", "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    /**
     * Counts as recurring only if the repeat settings turn into a non-empty rule string and the
     * start time is above zero. With no RepeatManager host the rule is null, so the result is
     * false.
     */
    private boolean isRecurringMeet() {
        RepeatManager rm = ApplicationDelegate.getInstance().getUiHost();
        String rule = rm != null ? rm.getRecurrenceRule().toRRule(repeatEntity) : null;
        // meetInfo must already be set here, because its start date is read without a check.
        long startTime = meetInfo.getStartDate().getTime();
        return !TextUtils.isEmpty(rule) && startTime > 0L;
    }

    private void setMeetName(String name) {
        Log.i("MeetFlowEditFragment", "setMeetName");
        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }

    private void setMeetDescription(String desc) {
        if (desc != null) {
            descriptionText.setText(desc);
        }
    }

    /**
     * Save flow: check members, reject a start in the past, copy the views into meetInfo, then
     * close if nothing changed or hand off to a save path chosen by saveType.
     */
    private void saveMeet() {
        UiUtils.hideActivityKeyboard(getActivity());
        if (presenter != null && meetInfo != null) {
            if (presenter.hasMembers()) {
                Date startDate = meetInfo.getStartDate();

                // "Now" is cut down to the whole minute, so a start in the current minute still
                // passes. For example, at 10:00:45 the compare is against 10:00:00, and a 10:00
                // start is not before it.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (startDate.before(calendar.getTime())) {
                    Log.w("MeetFlowEditFragment", "Schedule meet start date is before now.");
                    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
                    alertDialogBuilder
                            .setTitle(StringRes.start_time_passed_title)
                            .setMessage(StringRes.start_time_passed_message)
                            .setNegativeButton(StringRes.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false);

                    alertDialogBuilder.show();
                    return;
                }
                // The views are copied into meetInfo only after the start check, so a rejected
                // save leaves meetInfo as it was.
                fillMeetInfoFromViews();
                // Nothing is saved and the screen just closes when hasMeetChanges is false and no
                // invitee was added or removed.
                if (!hasMeetChanges() && this.addedInvitees.isEmpty() && this.existingInvitees.isEmpty()) {
                    onMeetClosed();
                } else {
                    Log.d("MeetFlowEditFragment", "save: mSelectSaveType={}", this.saveType);
                    // For saveType 10 a recurring binder goes through the typed recurring save,
                    // and every other binder ends in updateNormalMeetInfo. saveType 30 takes the
                    // member dialog path in saveRecurringMeetInfo.
                    if (this.saveType == 10) {
                        if (binder.isRecurringMeet()) {
                            saveRecurringMeetInfoWithType();
                        } else if (!TextUtils.isEmpty(meetSettings.getOriginalSessionKey())) {
                            updateNormalMeetInfo();
                        } else {
                            updateNormalMeetInfo();
                        }
                    } else if (this.saveType == 30) {
                        saveRecurringMeetInfo();
                    }
                }
            } else {
                // Without members the meet cannot be edited, and the alert names the binder id
                // from the presenter.
                MXAlertDialog.showAlert(getActivity(), getString(StringRes.edit_not_allowed, presenter.getBinderId()), null);
            }
        } else if (meetInfo == null) {
            Log.w("MeetFlowEditFragment", "save: invalid meet info");
        }
    }

    /**
     * Plain delete confirmation. Its tag, "delete_confirm_dlg", is what onDialogResult matches to
     * run deleteNormalMeet.
     */
    private void showDeleteConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.delete_meet_confirm));
        builder.setPositiveButton(StringRes.delete, this, ApplicationDelegate.getColor2(ColorRes.destructive));
        builder.setNegativeButton(StringRes.cancel, this);
        super.showDialog3(builder.create(), "delete_confirm_dlg");
    }

    /**
     * Delete prompt for recurring meets. The message shows the occurrence text for saveType 10 and
     * the series text for 30. Its tag leads onDialogResult to
     * presenter.deleteRecurringMeet(saveType).
     */
    private void showDeleteRecurringDialog() {

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.delete_recurring_meet_title));
        builder.setListener(this);
        if (this.saveType == 10) {
            builder.setMessage(StringRes.delete_occurrence_message);
        } else if (this.saveType == 30) {
            builder.setMessage(StringRes.delete_series_message);
        }
        builder.setPositiveButton(StringRes.delete_meet, this);
        builder.setNegativeButton(StringRes.cancel, this);
        builder.setButtonsStacked(true);
        super.showDialog3(builder.create(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Switches the toolbar between its editable and read-only forms: the navigation icon changes,
     * and the save item shows only when editing is allowed.
     */
    private void updateToolbarState() {
        boolean hasMembers = presenter != null ? presenter.hasMembers() : true;

        // Same test as the views use for type 30. For other types the binder must be available for
        // chat instead of pending active.
        boolean hasValidMember = (saveType == 30) ? (hasMembers && BinderUtil.isWaitingToStart(binder)) : (hasMembers && BinderUtil.isAvailableForChat(binder));

        if (hasValidMember) {
            if (toolbar != null) {
                toolbar.setNavigationIcon(ResourceIdsMain.nav_icon_editable);
            }
            if (menuSaveItem != null) {
                menuSaveItem.setVisible(true);
            }
        } else {
            if (toolbar != null) {
                toolbar.setNavigationIcon(ResourceIdsMain.nav_icon_readonly);
            }
            if (menuSaveItem != null) {
                menuSaveItem.setVisible(false);
            }
        }
    }

    /**
     * Save path for saveType 30: it checks the user cap, then lets the presenter show its members
     * dialog with the meet and both invitee lists.
     */
    private void saveRecurringMeetInfo() {
        // The total from the view model minus one is passed as the invitee count; for example, 5
        // users gives 4. If the cap check returns true, nothing is saved.
        int inviteesCount = viewModel.getTotalUsers() - 1;
        if (UserCapUtil.checkSessionUsersLimit(true, inviteesCount)) {
            return;
        }

        if (presenter != null && meetInfo != null && inviteeAdapter != null) {
            presenter.showMembersDialog(meetInfo, addedInvitees, existingInvitees);
        }
    }

    /**
     * Recommends a waiting room and sets the flag right away, so later repeat results do not show
     * the tip again.
     */
    private void showWaitingRoomTip(Context context) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
        alertDialogBuilder
                .setTitle(StringRes.waiting_room_recommended_title)
                .setMessage(StringRes.waiting_room_recommended_message)
                .setPositiveButton(StringRes.ok, null);
        alertDialogBuilder.show();
        hasPoppedWaitingRoom = true;

    }

    /**
     * The launchers are registered as field initializers because registerForActivityResult must be
     * called before the fragment is created. Each one passes its result to the matching
     * on...Result method.
     */
    private ActivityResultLauncher<Intent> inviteContactsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onInviteContactsResult(result);
    });

    /**
     * Contacts chosen in InviteActivity come back in the "contacts" extra and are merged through
     * addInvitees. A cancel or a missing intent is ignored.
     */
    private void onInviteContactsResult(ActivityResult result) {
        Log.d("MeetFlowEditFragment", "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            List<ContactInfo> invitees = result.getData().getParcelableArrayListExtra("contacts");
            addInvitees(invitees);
        }
    }

    /**
     * Recurring save for saveType 10. It runs the same cap check as the other save paths, then
     * passes saveType to the presenter so it knows which kind of save to perform.
     */
    private void saveRecurringMeetInfoWithType() {
        int inviteesCount = viewModel.getTotalUsers() - 1;
        if (UserCapUtil.checkSessionUsersLimit(true, inviteesCount)) {
            return;
        }

        if (presenter != null && meetInfo != null && inviteeAdapter != null) {
            presenter.saveRecurringMeet(meetInfo, addedInvitees, existingInvitees, this.saveType);
        }
    }

    private ActivityResultLauncher<Intent> repeatEndLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onRepeatEndResult(result);
    });

    /**
     * The repeat-end screen returns a whole RepeatEntity wrapped with Parceler, which replaces the
     * current one; only the end text is redrawn.
     */
    private void onRepeatEndResult(ActivityResult result) {
        Log.d("MeetFlowEditFragment", "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle bundle = result.getData().getExtras();
            Parcelable parcelable = bundle.getParcelable("RepeatEntity");
            repeatEntity = Parcels.unwrap(parcelable);
            updateRepeatEndText();
        }
    }

    /**
     * End type 4 shows "never". Any other end type shows the end date shifted from the device zone
     * into the meet's zone, so meetTimeZone must be set.
     */
    private void updateRepeatEndText() {
        if (repeatEntity != null && repeatEndText != null) {
            if (repeatEntity.getEndType() == 4) {
                repeatEndText.setText(getString(StringRes.never));
            } else {
                repeatEndText.setText(TimeZoneUtil.formatDateTimeShiftedPlain(getActivity(), repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), meetTimeZone.getTimeZone()));
            }
        }
    }

    private ActivityResultLauncher<Intent> repeatLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onRepeatResult(result);
    });

    /**
     * The repeat screen returns a new RepeatEntity. When the meet has no waiting room, password or
     * private setting, now recurs, and the tip has not been shown yet, a waiting-room tip is
     * shown.
     */
    private void onRepeatResult(ActivityResult result) {
        Log.d("MeetFlowEditFragment", "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle bundle = result.getData().getExtras();
            Parcelable parcelable = bundle.getParcelable("RepeatEntity");
            repeatEntity = Parcels.unwrap(parcelable);
            updateRepeatText();
            if (!meetInfo.isWaitingRoomEnabled() && !meetInfo.isPassword() && !meetInfo.isPrivate() && isRecurringMeet() && !hasPoppedWaitingRoom)
                showWaitingRoomTip(requireContext());
        }
    }

    private ActivityResultLauncher<Intent> timeZoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onTimeZoneResult(result);
    });

    /**
     * The old zone is kept so the start can be compared across the two zones. The new zone's name
     * goes into meetInfo's title, and the zone label and both time texts are redrawn.
     */
    private void onTimeZoneResult(ActivityResult result) {
        Log.d("MeetFlowEditFragment", "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle extras = result.getData().getExtras();
            TimeZoneItem oldTimeZoneItem = meetTimeZone;
            meetTimeZone = (TimeZoneItem) extras.getSerializable("data");
            meetInfo.setTitle(meetTimeZone.getName());
            setMeetDescription(meetInfo.getDisplayTitle());
            setMeetStartTimes(meetInfo.getStartDate().getTime());
            setMeetEndTimes(meetInfo.getEndDate().getTime());
            // Recurrence days are recomputed only when TimeZoneUtil.isSameDisplayTime reports that
            // the start differs between the old and new zones.
            if (!TimeZoneUtil.isSameDisplayTime(getActivity(), meetInfo.getStartDate().getTime(), TimeZone.getDefault(), oldTimeZoneItem.getTimeZone(), meetTimeZone.getTimeZone()))
                updateRecurrence();
        }
    }

    /**
     * Recomputes the repeat days from the start in the meet's zone, then redraws the repeat text.
     * It does nothing before the views exist.
     */
    private void updateRecurrence() {
        if(repeatText == null)
            return;
        if (repeatEntity != null && meetTimeZone != null && meetInfo != null) {
            MeetUtils.initSelectDays(meetTimeZone.getTimeZone(), meetInfo.getStartDate().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    private ActivityResultLauncher<Intent> securityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onSecurityResult(result);
    });


    /**
     * The security screen returns one type and the waiting-room tip flag. The type sets the three
     * flags so that at most one is on.
     */
    private void onSecurityResult(ActivityResult result) {
        Log.d("MeetFlowEditFragment", "mSecurityLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle extras = result.getData().getExtras();
            hasPoppedWaitingRoom = extras.getBoolean("has_popped_up_waiting_room_recommended");
            int securityType = extras.getInt("arg_security_type");
            // 2: waiting room, 3: password, 4: private
            if (securityType == 2) {
                meetInfo.setPassword(false);
                meetInfo.setPrivate(false);
                meetInfo.setWaitingRoomEnabled(true);
            }
            else if (securityType == 3){
                meetInfo.setPassword(true);
                meetInfo.setPrivate(false);
                meetInfo.setWaitingRoomEnabled(false);
            }
            else if (securityType == 4){
                meetInfo.setPrivate(true);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(false);
            }
            else {
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(false);
            }
            updateSecurityText(meetInfo);
        }
    }

    private ActivityResultLauncher<Intent> remindLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onRemindResult(result);
    });

    /**
     * The reminder offset the screen returns is stored in meetInfo's meetingId and shown through
     * updateRemindText.
     */
    private void onRemindResult(ActivityResult result) {
        Log.d("MeetFlowEditFragment", "mRemindLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle extras = result.getData().getExtras();
            long remind = extras.getLong("remind_me_offset");
            meetInfo.setMeetingId(remind);
            updateRemindText(meetInfo);
        }
    }

    /**
     * The time is shifted from the device zone into meetTimeZone before formatting, so the text
     * shows the meet's own clock.
     */
    private void setMeetEndTimes(long time) {
        Log.i("MeetFlowEditFragment", "setMeetEndTimes");

        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtil.formatDateTimeShifted(getActivity(), time, TimeZone.getDefault(), meetTimeZone.getTimeZone()));
        }
    }

    private void setMeetStartTimes(long time) {
        Log.i("MeetFlowEditFragment", "setMeetStartTimes");

        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtil.formatDateTimeShifted(getActivity(), time, TimeZone.getDefault(), meetTimeZone.getTimeZone()));
        }
    }

    /**
     * For saveType 10, a binder that recurs or has an original session key hides both repeat rows,
     * and the repeat is left as it is.
     */
    private void updateRepeatText() {
        if(repeatText == null)
            return;
        if (saveType == 10 && (binder.isRecurringMeet() || !TextUtils.isEmpty(binder.getOriginalSessionKey()))) {
            if (repeatLayout != null) {
                repeatLayout.setVisibility(View.GONE);
            }
            if (repeatEndLayout != null) {
                repeatEndLayout.setVisibility(View.GONE);
            }
            return;
        }
        String text = null;

        if (repeatEntity != null) {

            // Frequency 0 shows "never" and hides the end row. Any other frequency shows the
            // repeat label, shows the end row and refreshes its text.
            if (repeatEntity.getFreqType() == 0) {
                text = getString(StringRes.never);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                text = BinderUtil.getRepeatLabel(repeatEntity);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }
                updateRepeatEndText();

            }
            repeatText.setText(text);
        }

    }

    /**
     * Entry point when the presenter has the binder. On the first call it builds meetInfo from the
     * binder. On every call it sets the zone and redraws all fields.
     */
    @Override
    public void showBinderInfo(UserBinder binder, boolean showLoadingMembers) {

        if (binder == null) {
            return;
        }
        setUserBinder(binder);
        updateToolbarState();

        // meetInfo is built only once, so later binder updates do not overwrite the user's unsaved
        // edits.
        if (meetInfo == null) {
            meetInfo = new MeetInfo();
            long startDate = BinderUtil.getStartTime(binder);
            long endDate = BinderUtil.getEndTime(binder);
            durationMillis = endDate - startDate;
            meetInfo.setMeetingName(binder.getDisplayName());
            meetInfo.setStartDate(new Date(startDate));
            meetInfo.setEndDate(new Date(endDate));
            meetInfo.setHostName(binder.getMeetAgenda());
            meetInfo.setHostEmail(binder.getRrule());
            // With a valid board item the binder's zone is looked up, and the default zone id is
            // used when the lookup gives an empty id. Without a valid item the default is used
            // directly.
            if (binder.getBoardItem().isValid()) {
                String id = TimeZoneUtil.findZoneId(binder.getMeetTimezone());
                id = TextUtils.isEmpty(id) ? TimeZoneUtil.getDefaultTimeZoneId() : id;
                meetInfo.setTitle(id);
            } else {
                meetInfo.setTitle(TimeZoneUtil.getDefaultTimeZoneId());
            }

            meetInfo.setMeetingId(binder.getMeetReminderInterval());
            meetInfo.setPrivate(binder.isPrivate());
            meetInfo.setPassword(binder.isPasswordProtected());
            meetInfo.setWaitingRoomEnabled(binder.isWaitingRoomEnabled());
        }
        // Must run before the time setters below, because they format with meetTimeZone.
        meetTimeZone = TimeZoneUtil.createZoneInfo(meetInfo.getTitle());

        setMeetName(meetInfo.getMeetingName());
        setMeetAgenda(meetInfo.getHostName());
        setMeetStartTimes(meetInfo.getStartDate().getTime());
        setMeetEndTimes(meetInfo.getEndDate().getTime());
        // Repeat settings load only while the recurring-meet feature flag is on; otherwise
        // repeatEntity stays as it was.
        if( FlagManager.getInstance().isEnabled(ChatFeature.recurring_meet))
            loadRepeatEntity(binder);
        setAutoRecordChecked(showLoadingMembers);

        updateRemindText(meetInfo);
        updateSecurityText(meetInfo);
        setMeetDescription(meetInfo.getDisplayTitle());
        // Runs last, so the enabled state reflects the binder that was just shown.
        updateViewsEnabled(binder);
    }

    public void setAutoRecordChecked(boolean autoRecordChecked) {
        if (autoRecordCheck != null) {
            autoRecordCheck.setChecked(autoRecordChecked);
        }
    }

    /**
     * Dispatches by the dialog's tag, which must match the tags given to showDialog3 in the two
     * delete dialogs.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();

        if ("delete_confirm_dlg".equals(tag)) {
            deleteNormalMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteRecurringMeet(this.saveType);
            }
        }
    }

    /**
     * Parses the binder's rule into repeatEntity and redraws the repeat row. It does nothing
     * without a binder or a RepeatManager host.
     */
    protected void loadRepeatEntity(UserBinder binder) {
        if (binder == null) {
            return;
        }
        RepeatManager rm = ApplicationDelegate.getInstance().getUiHost();
        if (rm != null) {
            repeatEntity = rm.getRecurrenceRule().fromRRule(binder.getRrule());
            updateRepeatText();
        }
    }

    @Override
    public void showMembers(List<BoardUser> members) {

        if (inviteeAdapter == null || members == null || binder == null) {
            return;
        }
        List<ContactInfo> contacts = new ArrayList<>();
        for (BoardUser member : members) {
            if (!existingInvitees.contains(member)) {
                contacts.add(new ContactInfo(member));
            }

            // Removes the first added contact that matches this member, so a contact that became a
            // member is not listed twice. A group-type member is matched by group id, and any
            // other member by user id.
            Iterator<ContactInfo> iterator = addedInvitees.iterator();
            while (iterator.hasNext()) {
                ContactInfo contact = iterator.next();

                if (!member.isBoardMemberType() && TextUtils.equals(contact.getUserId2(), member.getUserId())
                        || member.isBoardMemberType() && TextUtils.equals(contact.getUserId2(), member.getGroupId())) {
                    iterator.remove();
                    break;
                }
            }
        }

        if (addedInvitees != null && !addedInvitees.isEmpty()) {
            contacts.addAll(addedInvitees);
        }

        boolean hasMembers = presenter != null ? presenter.hasMembers() : true;
        // The add button follows the same state rules as the other views, except that non-30 types
        // need a pending conversation.
        boolean showAddButton = (saveType == 30) ? (hasMembers && BinderUtil.isWaitingToStart(binder)) : (hasMembers && BinderUtil.isPendingConversation(binder));

        if (inviteesContainer != null) {
            // The container stays hidden only when there are no members and no add button to show.
            if (!members.isEmpty() || showAddButton) {
                inviteesContainer.setVisibility(View.VISIBLE);
                inviteeAdapter.setItems(contacts, showAddButton);
                presenter.showContacts(inviteeAdapter.getSelectedItems());
            } else {
                inviteesContainer.setVisibility(View.GONE);
            }
        }
        // The shared count model is reset to the presenter's members and refetched; the cap checks
        // read its total.
        viewModel.setInitialMemberList(presenter.getMembers(), null);
        viewModel.fetchAllUsers(null);
    }

    /**
     * Called after a confirmed plain delete; it only asks the presenter to refresh its view.
     */
    protected void deleteNormalMeet() {
        Log.d("MeetFlowEditFragment", "deleteNormalMeet: ");
        if (presenter != null) {
            presenter.refreshView();
        }
    }

    /**
     * Passed to InviteActivity as "session_users_limitation_enabled". Subclasses can override it
     * to turn the limit off.
     */
    public boolean isSessionUsersLimitationEnabled() {
        return true;
    }

    /**
     * The add row opens InviteActivity. Contacts already picked and those removed this session are
     * passed as preselected, together with the model's selected members.
     */
    @Override
    public void onChildClick(View itemView) {
        int inviteesCount = viewModel.getTotalUsers() - 1;
        // checkMeetSessionUsers returning true stops the picker from opening; the count excludes
        // one user, as in the save paths.
        if (UserCapUtil.checkMeetSessionUsers(true, inviteesCount)) {
            return;
        }
        List<ContactInfo> preselectedContacts = new ArrayList();
        preselectedContacts.addAll(inviteeAdapter.getSelectedItems());
        preselectedContacts.addAll(presenter.mapToContacts(existingInvitees));
        Intent intent = InviteActivity.buildIntent(getActivity(), preselectedContacts, true, presenter.isLoading(), 22);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList(viewModel.getSelectedMembers()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitationEnabled());
        inviteContactsLauncher.launch(intent);
    }

    /**
     * Removing a row updates the count model. For a board entity, a contact added this session is
     * dropped from addedInvitees; any other entity is recorded as a removed member.
     */
    @Override
    public void onItemRemoved(ContactInfo item) {
        if (item == null)
            return;
        viewModel.removeSelectedItem(item);
        viewModel.fetchAllUsers(null);
        Object target = item.getTarget();
        if (target instanceof EntityBase) {
            BoardUser boardUser = new BoardUser();
            boardUser.setObjectId(((EntityBase) target).getObjectId());
            boardUser.setId(((EntityBase) target).getId());
            for (ContactInfo contact : addedInvitees) {
                Object contactTarget = contact.getTarget();
                if (contactTarget instanceof User2) {
                    User2 addedUser = (User2) contactTarget;
                    // A match needs both id and objectId. The return right after the remove ends
                    // the for-each loop, so the iterator never advances over the changed list.
                    if (addedUser.getId().equals(boardUser.getId()) && addedUser.getObjectId().equals(boardUser.getObjectId())) {
                        addedInvitees.remove(contact);
                        return;
                    }
                }
            }
            existingInvitees.add(boardUser);
        }

    }


    /**
     * Date picker, then time picker, both in the meet's zone. The date cannot be before the start
     * day, and on the start day the time cannot be before the start time.
     */
    public void showEndDatePicker() {
        final Calendar end = Calendar.getInstance(meetTimeZone.getTimeZone());
        end.setTime(meetInfo.getEndDate());
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                end.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimePickerProxy.createProxy((hourOfDay, minute, second) -> {
                    end.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    end.set(Calendar.MINUTE, minute);
                    setMeetEndTimes(end.getTimeInMillis());
                    if (meetInfo != null) {
                        // The new length is kept so that a later start change moves the end along
                        // with it.
                        durationMillis = end.getTimeInMillis() - meetInfo.getStartDate().getTime();
                        meetInfo.setEndDate(end.getTime());
                    }
                }), end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), false);
                tpd.enableSeconds(false);
                // Hours step by 1 and minutes by 5, so only five-minute marks can be picked.
                tpd.setTimeInterval(1, 5);
                Calendar calendar = Calendar.getInstance(meetTimeZone.getTimeZone());
                calendar.setTimeInMillis(meetInfo.getStartDate().getTime());
                // Same day as the start: the minimum is the start's time. On a later day any time
                // from midnight is allowed.
                if (CountFormatter.isSameDay(meetInfo.getStartDate().getTime(), end.getTimeInMillis())) {
                    tpd.setMinTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                tpd.setAccentColor(ThemeColors.resolveColor(getContext(), ColorIds.accent_color, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
                }
                AndroidUtils.showTimePicker(MeetFlowEditFragment.this, tpd, "Timepickerdialog");
            }

        }, end);

        Calendar current = Calendar.getInstance(meetTimeZone.getTimeZone());
        current.setTimeInMillis(meetInfo.getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(current);
        dpd.setAccentColor(ThemeColors.resolveColor(getContext(), ColorIds.accent_color, 0));
        AndroidUtils.showDatePickerDialog(this, dpd, "Datepickerdialog");

    }

    /**
     * Reads the "client_token" argument as a ZoomClientToken; it returns null when the fragment
     * has no arguments.
     */
    protected ClientToken.ZoomClientToken getClientToken() {
        if (super.getArguments() == null) {
            return null;
        }
        return (ClientToken.ZoomClientToken) getArguments().getParcelable("client_token");
    }


    /**
     * Copies three presenter settings onto switches in order: host video to the join-before-host
     * switch, participant video to mute-on-entry, and mute-upon-entry to the record-audio switch.
     */
    @Override
    public void showSettings(BinderEntity settings) {
        if (settings != null) {
            if (joinBeforeHostCheck != null) {
                joinBeforeHostCheck.setChecked(settings.isApiHostVideoOn());
            }

            if (muteOnEntryCheck != null) {
                muteOnEntryCheck.setChecked(settings.isApiParticipantVideoOn());
            }

            if (recordAudioCheck != null) {
                recordAudioCheck.setChecked(settings.isApiMuteParticipantsUponEntry());
            }

        }
    }

    /**
     * Whether the meet changed is decided by presenter.canAddMember(meetInfo); saveMeet closes the
     * screen when this is false and no invitee changed.
     */
    protected boolean hasMeetChanges() {
        return presenter.canAddMember(meetInfo);
    }

    @Override
    public void dismissProgress() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        alertDialogBuilder
                .setMessage(StringRes.meet_alert_message)
                .setPositiveButton(StringRes.ok, null);
        alertDialogBuilder.show();
    }

    /**
     * Merges picked contacts. A contact whose user id matches a member removed this session takes
     * back that member as its target and leaves the removed list. All others are added as new
     * invitees.
     */
    public void addInvitees(List<ContactInfo> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        List<ContactInfo> newContacts = new ArrayList<>();
        List<BoardUser> boardUsers = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            Object target = contact.getTarget();
            boolean hasFound = false;
            for (BoardUser boardUser : existingInvitees) {
                if (target instanceof User2 && TextUtils.equals(boardUser.getUserId(), ((User2) target).getUserId())) {
                    hasFound = true;
                    contact.setTarget(boardUser);
                    boardUsers.add(boardUser);
                    break;
                }
            }

            if (!hasFound) {
                newContacts.add(contact);
            }
        }
        existingInvitees.removeAll(boardUsers);
        addedInvitees.addAll(newContacts);
        if (inviteeAdapter != null) {
            // All picked contacts go to the list view. The presenter is told only when addMembers
            // reports that something was actually added.
            boolean newAdd = inviteeAdapter.addMembers(contacts, binder.isOwner());
            if (newAdd) {
                presenter.showContacts(contacts);
            }

        }
        // The count model is updated and refetched so the next cap check sees the new total.
        viewModel.addSelectedItems(contacts);
        viewModel.fetchAllUsers(null);
    }

    @Override
    public void onMeetClosed() {
        UiUtils.finishActivity(getActivity());
    }

    /**
     * The opening screen learns of the save through this activity's result: RESULT_OK, with
     * "meet_deleted" telling a removal from an edit.
     */
    @Override
    public void notifyMeetUpdated(boolean deleted) {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("meet_deleted", deleted));
        }
    }


    /**
     * Copies the editable views into meetInfo before a save. The name and agenda fields must
     * already be bound, because they are read without checks.
     */
    protected void fillMeetInfoFromViews() {
        if (meetInfo == null) {
            Log.w("MeetFlowEditFragment", "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String meetName = nameEdit.getText().toString();
        // An empty name falls back to the default meet name built from the user's profile name.
        if (TextUtils.isEmpty(meetName)) {
            meetName = ApplicationDelegate.getStringWithArgs(StringRes.default_meet_name, MyProfileInteractorImpl.getInstance().getSettings().getName());
        }

        meetInfo.setMeetingName(meetName);
        meetInfo.setHostName(agendaEdit.getText().toString());
        RepeatManager rm = ApplicationDelegate.getInstance().getUiHost();
        if (rm != null) {
            meetInfo.setHostEmail(rm.getRecurrenceRule().toRRule(repeatEntity));
        }

        // The lock switch is stored as the recurring flag and the auto-record switch as
        // join-before-host. A missing switch counts as off.
        meetInfo.setRecurring(meetLockCheck != null && meetLockCheck.isChecked());
        meetInfo.setJoinBeforeHost(autoRecordCheck != null && autoRecordCheck.isChecked());
        // Recording and chat are stored as off in both modes.
        if (CoreManager.getInstance().getBinderManager().isLimitedMode()) {
            meetInfo.setRecordingEnabled(false);

        } else {
            meetInfo.setRecordingEnabled(false);
        }
        if (CoreManager.getInstance().getBinderManager().isLimitedMode()) {
            meetInfo.setChatEnabled(false);

        } else {
            meetInfo.setChatEnabled(false);
        }
        // The record-audio switch sets screen sharing.
        meetInfo.setScreenSharingEnabled(recordAudioCheck.isChecked());

    }

    /**
     * Recurring binders that have not ended, and meets with an original session key, get the
     * recurring delete prompt; all others get the plain confirmation.
     */
    public void onDeleteNormalClicked() {
        if (binder != null && binder.isRecurringMeet() && !binder.isMeetEnded()) {
            showDeleteRecurringDialog();

        } else if (!TextUtils.isEmpty(meetSettings.getOriginalSessionKey())) {
            showDeleteRecurringDialog();
        } else {
            showDeleteConfirmDialog();
        }
    }

    /**
     * Only redraws the rows; the contacts passed in are not used.
     */
    @Override
    public void showPresence(List<ContactInfo> contacts) {
        if (inviteeAdapter != null) {
            inviteeAdapter.refresh();
        }
    }

    public void showPermissionDeniedDialog() {
        UiUtils.showErrorToast(getActivity(), getString(StringRes.cannot_delete_started_meet));
    }

    /**
     * Date picker, then time picker, both in the meet's zone. The date cannot be before today, and
     * on today the time cannot be before now after the rounding in TimeUtil.
     */
    public void showStartDatePicker() {
        final Calendar begin = Calendar.getInstance(meetTimeZone.getTimeZone());
        final Calendar calendar = Calendar.getInstance(meetTimeZone.getTimeZone());
        calendar.setTime(TimeUtil.roundUpToFiveMinutes(meetInfo.getStartDate()));
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimePickerProxy.createProxy((hourOfDay, minute, second) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // The previous start is kept so a day change can be detected after the update.
                    long lastStartTime = meetInfo.getStartDate().getTime();
                    setMeetStartTimes(calendar.getTimeInMillis());
                    if (meetInfo != null) {
                        meetInfo.setStartDate(calendar.getTime());
                    }

                    // The end follows the start with the same length. For example, with one hour
                    // saved, moving the start from 10:00 to 14:30 sets the end to 15:30.
                    long endTime = calendar.getTimeInMillis() + durationMillis;
                    setMeetEndTimes(endTime);
                    if (meetInfo != null) {
                        meetInfo.setEndDate(new Date(endTime));
                    }

                    // Only a change of day recomputes the repeat days, because those depend on the
                    // start's date.
                    if (!CountFormatter.isSameDay(meetInfo.getStartDate().getTime(), lastStartTime)) {
                        updateRecurrence();
                    }
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                tpd.enableSeconds(false);
                tpd.setTimeInterval(1, 5);
                final Calendar now = Calendar.getInstance(meetTimeZone.getTimeZone());
                now.setTime(TimeUtil.roundUpToFiveMinutes(now.getTime()));
                // "Today" is judged in the meet's zone, the same zone as the calendar fields.
                final Calendar today = Calendar.getInstance(meetTimeZone.getTimeZone());
                if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    tpd.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
                }
                tpd.setAccentColor(ThemeColors.resolveColor(getContext(), ColorIds.accent_color, 0));
                AndroidUtils.showTimePicker(MeetFlowEditFragment.this, tpd, "Timepickerdialog");
            }

        }, calendar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(begin);
        dpd.setAccentColor(ThemeColors.resolveColor(getContext(), ColorIds.accent_color, 0));
        AndroidUtils.showDatePickerDialog(this, dpd, "Datepickerdialog");
    }

    /**
     * Save path for non-recurring meets. After the cap check, the presenter gets the meet, the
     * selected contacts and both invitee lists.
     */
    protected void updateNormalMeetInfo() {
        int inviteesCount = viewModel.getTotalUsers() - 1;
        Log.d("MeetFlowEditFragment", "updateNormalMeetInfo: inviteesCount={}", inviteesCount);
        if (UserCapUtil.checkSessionUsersLimit(true, inviteesCount)) {
            return;
        }
        if (presenter != null && meetInfo != null && inviteeAdapter != null) {
            presenter.showMemberSelection(meetInfo, inviteeAdapter.getSelectedItems(), addedInvitees, existingInvitees);
        }
    }

    /**
     * Shows a custom toast about editability. Its text width is the screen width minus 48dp; for
     * example, if 48dp is 144px on a 1080px screen, the width is 936px.
     */
    @Override
    public void setEditable(boolean editable) {
        View v = LayoutInflater.from(getActivity()).inflate(LayoutRes.editable_toast, null);
        TextView textView = v.findViewById(ViewIds.toast_text);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = (int) UiUtils.getScreenSize(getActivity()).width - UiUtils.dpToPx(getActivity(), 48.0F);

        if (editable)
            textView.setText(getString(StringRes.meet_editable));
        else {
            textView.setText(getString(StringRes.meet_not_editable));
        }
        UiUtils.showViewToast(getActivity(), v);
    }

    /**
     * Routes clicks from the bound rows. Every branch reads meetInfo, so clicks before it exists
     * are logged and dropped.
     */
    @Override
    public void onClick(View v) {
        if (meetInfo == null) {
            Log.e("MeetFlowEditFragment", "mMeetInfo is null");
            return;
        }
        int viewId = v.getId();
        if (ViewIds.start_date_layout == viewId) {
            showStartDatePicker();
        } else if (ViewIds.end_date_layout == viewId) {
            showEndDatePicker();
        } else if (ViewIds.repeat_layout == viewId) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            arguments.putLong("startTime", meetInfo.getStartDate().getTime());
            arguments.putSerializable("extra_timezone", meetTimeZone.getTimeZone());
            UiUtils.launchStackActivity(getActivity(), repeatLauncher, Navigator.getActivityClass(8), RepeatSettingsFragment.class.getName(), arguments);
        } else if (ViewIds.repeat_end_layout == viewId) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            arguments.putLong("extra_schedule_meet_start_time", meetInfo.getStartDate().getTime());
            arguments.putSerializable("extra_timezone", meetTimeZone.getTimeZone());
            UiUtils.launchStackActivity(getActivity(), repeatEndLauncher, Navigator.getActivityClass(8), RepeatEndFragment.class.getName(), arguments);
        } else if (ViewIds.delete_button == viewId) {
            onDeleteClicked();
        } else if (ViewIds.time_zone_layout == viewId && !ViewHelper.isThrottled()) {// Timezone
            Intent intent = new Intent(getActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", meetInfo.getStartDate().getTime());
            timeZoneLauncher.launch(intent);
        } else if (ViewIds.remind_layout == viewId) {
            Bundle arguments = new Bundle();
            arguments.putLong("remind_me_offset", meetInfo.getMeetingId());
            UiUtils.launchStackActivity(getActivity(), remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), arguments);
        } else if (ViewIds.security_layout == viewId) { // Security
            // Reverse of the mapping in onSecurityResult: private wins over password, and password
            // over waiting room. 1 is sent when none is set.
            int securityType = 1;
            if (meetInfo.isPrivate()) {
                securityType = 4;
            }
           else if (meetInfo.isPassword()) {
                securityType  = 3;
            }
            else if (meetInfo.isWaitingRoomEnabled()) {
                securityType  = 2;
            }
            Bundle arguments = new Bundle();
            arguments.putInt("arg_security_type", securityType);
            arguments.putBoolean("has_popped_up_waiting_room_recommended", hasPoppedWaitingRoom);
            arguments.putBoolean("is_recurrent_meeting", isRecurringMeet());
            UiUtils.launchStackActivity(getActivity(), securityLauncher, Navigator.getActivityClass(8), SecurityFragment.class.getName(), arguments);
        }
    }

    // Save type from the arguments; 10 unless the caller passes another one
    private int saveType = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments give the binder's ids and saveType (default 10). The binder made here is a
        // stub that setUserBinder later replaces.
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            Parcelable parcelable = super.getArguments().getParcelable("UserBinderVO");
            UserBinderVO binderVO = Parcels.unwrap(parcelable);
            binder = new UserBinder();
            binder.setId(binderVO.getItemId());
            binder.setObjectId(binderVO.getObjectId());
            saveType = getArguments().getInt("RecurringMeetSaveType", 10);
        }

        // The list view and presenter are both created before any view exists, and both take
        // saveType.
        inviteeAdapter = new MemberListView(getActivity(), binder, 2, this);
        inviteeAdapter.setLayoutType(this.saveType);

        presenter = new MeetFlowEditPresenter();
        presenter.initialize(binder);
        presenter.setCount(this.saveType);

        // Scoped to the activity, so other fragments there share the same member counts.
        viewModel = new ViewModelProvider(requireActivity(), SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(MembersCountViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.meet_flow_edit_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar
        toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.edit_meet)));

        // Options
        menuSaveItem = toolbar.getMenu().findItem(ViewIds.menu_save);
        View actionView = menuSaveItem.getActionView();
        Button itemView = actionView.findViewById(ViewIds.save_button);
        itemView.setText(StringRes.save);
        itemView.setOnClickListener(this::onSaveClicked);

        // Content
        nameEdit = view.findViewById(ViewIds.meet_name_edit);
        agendaEdit = view.findViewById(ViewIds.meet_agenda_edit);
        dateLayout = view.findViewById(ViewIds.start_date_layout);
        dateLayout.setOnClickListener(this);
        startTimeText = view.findViewById(ViewIds.start_time_text);
        endTimeLayout = view.findViewById(ViewIds.end_date_layout);
        endTimeLayout.setOnClickListener(this);
        endTimeText = view.findViewById(ViewIds.end_time_text);
        repeatLayout = view.findViewById(ViewIds.repeat_layout);
        repeatLayout.setOnClickListener(this);
        repeatText = view.findViewById(ViewIds.repeat_text);
        repeatEndLayout = view.findViewById(ViewIds.repeat_end_layout);
        repeatEndLayout.setOnClickListener(this);
        repeatEndText = view.findViewById(ViewIds.repeat_end_text);
        deleteButton = view.findViewById(ViewIds.delete_button);
        deleteButton.setOnClickListener(this);
        meetLockCheck = view.findViewById(ViewIds.meet_lock_switch);
        autoRecordLabel = view.findViewById(ViewIds.auto_record_label);
        autoRecordCheck = view.findViewById(ViewIds.auto_record_switch);
        // The auto-record row shows only when presenter.canEditMembers() is true.
        view.findViewById(ViewIds.auto_record_layout).setVisibility(presenter.canEditMembers() ? View.VISIBLE: View.GONE);

        // This local hides the presenter field for the rest of this method.
        MembersView presenter = this.presenter;

        Log.d("MeetFlowEditFragment", "MeetFlowEditFragment isAutoRecordMeetEnable = {}", presenter.isEditable());

        // When isEditable is true, auto-record is forced on and locked, with the enforced label.
        // Otherwise it starts off and can be changed.
        if (presenter.isEditable()) {
            autoRecordLabel.setText(getString(StringRes.auto_record_enforced));
            autoRecordLabel.setEnabled(false);
            autoRecordCheck.setEnabled(false);
            autoRecordCheck.setChecked(true);
        } else {
            autoRecordCheck.setChecked(false);
            autoRecordCheck.setEnabled(true);
            autoRecordLabel.setEnabled(true);
            autoRecordLabel.setText(getString(StringRes.auto_record));
        }

        recordAudioCheck = view.findViewById(ViewIds.record_audio_switch);
        joinBeforeHostCheck = view.findViewById(ViewIds.join_before_host_switch);
        View joinBeforeHostLayout = view.findViewById(ViewIds.join_before_host_layout);
        // The join-before-host and mute-on-entry rows are hidden in both modes.
        if (CoreManager.getInstance().getBinderManager().isLimitedMode()) {
            joinBeforeHostLayout.setVisibility(View.GONE);
        } else {
            joinBeforeHostLayout.setVisibility(View.GONE);
        }
        muteOnEntryCheck = view.findViewById(ViewIds.mute_on_entry_switch);
        View muteOnEntryLayout = view.findViewById(ViewIds.mute_on_entry_layout);
        if (CoreManager.getInstance().getBinderManager().isLimitedMode()) {
            muteOnEntryLayout.setVisibility(View.GONE);
        } else {
            muteOnEntryLayout.setVisibility(View.GONE);
        }
        inviteesContainer = view.findViewById(ViewIds.invitees_layout);
        inviteeAdapter.setContainer(inviteesContainer);
        // Starts with no items and the add row shown, until showMembers fills the list.
        inviteeAdapter.setItems(null, true);
        timeZoneLayout = view.findViewById(ViewIds.time_zone_layout);
        timeZoneLayout.setOnClickListener(this);
        descriptionText = view.findViewById(ViewIds.time_zone_text);
        remindLayout = view.findViewById(ViewIds.remind_layout);
        remindLayout.setOnClickListener(this);
        remindText = view.findViewById(ViewIds.remind_text);
        securityLayout = view.findViewById(ViewIds.security_layout);
        securityLayout.setOnClickListener(this);
        securityText = view.findViewById(ViewIds.security_text);
        // The reminder row is hidden when the profile settings turn reminders off.
        if(MyProfileInteractorImpl.getInstance().getSettings().isRemindMeDisabled()) {
            if (remindLayout != null) {
                remindLayout.setVisibility(View.GONE);
            }
        }

        // Attaching comes last, after every view is bound, because the presenter's callbacks write
        // into those views.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Bound in onViewCreated; updateRemindText writes to it without a check.
     */
    protected TextView remindText;
    protected View remindLayout;

    protected View securityLayout;
    protected TextView securityText;

    /**
     * meetingId holds the reminder offset, which is formatted as a duration or as "none".
     */
    protected void updateRemindText(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }
        long id = meetInfo.getMeetingId();

        remindText.setText(TimeUtil.formatDurationOrNone(getResources(), id));
    }

    /**
     * The account's sync settings take priority: private meets enabled shows private, and meet
     * passwords enabled shows password. Otherwise the meet's own flags are used, with waiting room
     * first.
     */
    protected void updateSecurityText(MeetInfo meetInfo) {

        if (CoreManager.getInstance().getUserManager().getSyncManager().isPrivateMeetEnabled()) {
            securityText.setText(getResources().getString(StringRes.security_private));
        }
        else if (CoreManager.getInstance().getUserManager().getSyncManager().isMeetPasswordEnabled()) {
            securityText.setText(getResources().getString(StringRes.security_password));
        }
        else {
        if (meetInfo == null)
            return;
        if (meetInfo.isWaitingRoomEnabled()) {
            securityText.setText(StringRes.security_waiting_room);
        } else if (meetInfo.isPassword()) {
            securityText.setText(getResources().getString(StringRes.security_password));
        } else if (meetInfo.isPrivate()) {
            securityText.setText(getResources().getString(StringRes.security_private));
        } else {
            securityText.setText(getResources().getString(StringRes.security_none));
        }
    }
    }
}
