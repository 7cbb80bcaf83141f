/*
 * Shows the details of one meeting, held as a UserBinder entity, and turns the user's actions on
 * it into starts, joins, edits, deletions and reminders. Clicks arrive from the header holder
 * through the MeetDetailListener callbacks; results from MeetPresenter arrive through the MeetView
 * methods. Most actions first check for a callback registered on the client delegate, then open a
 * confirmation dialog identified by a string tag, and finish in onDialogResult, which switches on
 * that tag. The arguments read in onCreate decide whether starting or joining runs inside this
 * fragment or is returned to the calling activity as a result intent. The JoinMeetingViewModel's
 * join and session states, observed once the view exists, drive the loading indicator, the waiting
 * room and finishing the activity.
 */
package com.belrazo.mepsdk.meetflow;

import app.ApplicationDelegate;
import app.binder.list2.SelectBinderFragment;
import listeners.Callback;
import app.chatmodel.AsyncResult;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.meet.error.MeetErrorCode;
import app.feed2.AbsFlowDetailsFragment;
import app.flags.FlagManager;
import app.meet.ui.MeetFloatingManager;
import joinmeeting.JoinMeetingViewModel;
import app.livechat.MEPClientDelegate;
import app.resources.ChatFeature;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.share.TextShare;
import app.meet.start.CallStarter;
import app.meet.start.ScheduledMeetStarter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.join.JoinMeetingData;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the presenter's view and as the listener of its own header holder, so the holder's
 * clicks and the presenter's results both land in this class.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment<MeetPresenter, UserBinder, MeetDetailHolder>
        implements MeetView, MeetDetailHolder.MeetDetailListener {
    /**
     * Tags given to showDialog3; onCreateDialogView and onDialogResult compare dialog.getTag()
     * against them, so each value must stay distinct. START_RECURRING_ONLY_ONCE_CHOICE is the tag
     * that showUpdateRecurringConfirm uses.
     */
    private static final String DELETE_ONLY_ONCE_CHOICE = "delete_confirm_dlg";
    private static final String EDIT_RECURRING_ONLY_ONCE_CHOICE = "edit_recurring_meet_confirm_dlg";
    private static final String DELETE_RECURRING_ONLY_ONCE_CHOICE = "delete_recurring_meet_confirm_dlg";
    private static final String DELETE_EXPIRED_RECURRING_ONLY_ONCE_CHOICE = "delete_expired_recurring_confirm_dlg";
    private static final String START_RECURRING_ONLY_ONCE_CHOICE = "update_recurring_meet_confirm_dlg";
    private static final String EXTERNAL_MEET_EDIT_CONFIRM = "edit_external_meet_confirm_dlg";
    private static final String EXTERNAL_MEET_DELETE_CONFIRM = "delete_external_meet_confirm_dlg";

    private static final String START_TEMP_MEET_CONFIRM = "start_temp_meet_confirm_dlg";

    private static final String TAG = "MeetDetails";

    /**
     * onContextItemSelected handles only items in this group; buildContextMenu adds
     * MENU_COPY_TRANSCRIPT to it.
     */
    private static final int MENU_GROUP = 11;
    private static final int MENU_CHECK_MEMBER_ID = 1;
    private static final int MENU_COPY_TRANSCRIPT = 2;

    /**
     * Request code for the RemindMeFragment that onLeaveClick starts; onActivityResult matches it
     * before it reads "remind_me_offset".
     */
    private static int REQUEST_CODE_REMIND_OPTION = 1003;

    /**
     * Set by onRecordDelete and cleared by buildContextMenu, so the copy entry appears in only one
     * context menu per record tap; selectedRecordId stays set for the menu actions that follow.
     */
    private boolean showCopyMenu = false;
    private String selectedRecordId = null;

    /**
     * Header holder made in createListAdapter; it is null before then, which is why most callers
     * check it.
     */
    private MeetDetailHolder adapter;

    /**
     * Set in onCreate when there is no binderFlow; onViewCreated then binds the entity taken from
     * the arguments.
     */
    private boolean needsBinderLoad = false;
    /**
     * From the "arg_handler" argument. When true, starting and joining run here; when false, the
     * choice is handed back to the calling activity in a result intent.
     */
    private boolean mNeedHandlerJoin = false;
    /**
     * Set false by onEditMeet and true by onStartMeeting. Both open the same START_RECURRING
     * dialog, and this flag decides whether its result goes to deleteMeetByType or
     * modifyMeetByType.
     */
    private boolean applyToAllInstances = true;
    /**
     * Read from the "start_meet_is_restart_flag" argument or set by setUserInMeet; it enables the
     * holder's countdown and is passed on to MemberListFragment.
     */
    private boolean mStartMeetWithRestart = false;

    /**
     * Rebuilt each time a recurring-options dialog view is built, so getSelectedEditScope reads
     * the most recent dialog; while it is null, the scope stays 10.
     */
    private RadioListAdapter optionAdapter;
    private JoinMeetingViewModel viewModel3;
    /**
     * From the "join_meeting_data" argument. When it is null, joinMoxoMeet falls back to
     * CallStarter.
     */
    private JoinMeetingData joinParams;

    /**
     * Stores the binder as the entity, passes it to the holder and the presenter, empties the
     * feed, then refills the holder's member list from the inner board. entity.getInnerBoard()
     * must be non-null once the holder exists.
     */
    public void bindBinder(UserBinder binder) {
        entity = binder;
        if (adapter != null) {
            adapter.setModel(binder);
        }
        if (presenter != null) {
            presenter.setBinder(binder);
        }

        // Empties the feed so that rows left over from a previously bound binder are not shown.
        if (feedAdapter != null) {
            feedAdapter.setItems(null);
            feedAdapter.notifyDataSetChanged();
        }

        if (adapter != null) {
            // BoardUser entries are copied one by one into a List<User2> because setFiles takes
            // that element type.
            List<User2> signers = new ArrayList<>();
            for (BoardUser user : entity.getInnerBoard().getMembers()) {
                signers.add(user);
            }
            adapter.setFiles(signers);
        }
    }

    /**
     * Deletes nothing: it only arms the copy entry for the next context menu and remembers which
     * record that menu acts on.
     */
    @Override
    public void onRecordDelete(View view, String recordId) {
        showCopyMenu = true;
        selectedRecordId = recordId;
    }

    @Override
    protected MeetPresenter createPresenter() {
        return new MeetPresenter();
    }

    /**
     * Prefers the flow's binder id, then the entity's board id, and returns an empty string when
     * neither exists.
     */
    @Override
    protected String getBinderId() {
        if (binderFlow != null) {
            return binderFlow.getBinderId();
        }

        if (entity != null) {
            return entity.getBoardId();
        }

        return "";
    }

    /**
     * Inflates the details header with no parent and wraps it in the holder. The holder is
     * expanded only when the arguments carry "arg_meet_from_calendar", and the agenda is shown
     * only when a binderFlow exists.
     */
    @Override
    protected MeetDetailHolder createListAdapter() {
        View headerView = LayoutInflater.from(getActivity()).inflate(
                LayoutRes.layout_meet_details_header, null, false);
        adapter = new MeetDetailHolder(getContext(), headerView, this, this);
        adapter.setExpanded2(super.getArguments().containsKey("arg_meet_from_calendar"));
        adapter.setCountdownEnabled(mStartMeetWithRestart);
        if (binderFlow != null) {
            adapter.showAgenda();
        }
        return adapter;
    }

    /**
     * The input bar appears only when the enable_input_bar feature flag is on; otherwise the
     * attach bar is hidden, if it exists.
     */
    @Override
    protected void refreshInputBar() {
        if (FlagManager.getInstance().isEnabled(ChatFeature.enable_input_bar)) {
            super.refreshInputBar();
        } else {
            if (attachBar != null) {
                attachBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isTodoEditable() {
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        }

        return super.isTodoEditable();
    }

    /**
     * Shows a custom toast view whose message width is the screen width minus 48 dp; on a 1080 px
     * wide screen at density 3 that is 1080 − 144 = 936 px.
     */
    @Override
    public void onMeetDeleted() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutRes.layout_meet_deleted_toast,
                null);
        TextView tvMessage = view.findViewById(ViewIds.toast_message);
        tvMessage.getLayoutParams().width =
                (int) UiUtils.getScreenSize(getActivity()).width - UiUtils.dpToPx(getActivity(), 48.0F);
        tvMessage.setText(getString(StringRes.meet_deleted));
        UiUtils.showViewToast(getActivity(), view);
    }

    @Override
    public void resetMembers() {
        // Refreshes only adapter position 0 instead of the whole feed.
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void showMemberList(List<User2> members) {
        if (adapter != null) {
            adapter.setFiles(members);
        }
    }

    @Override
    public void setMembers(List<Resource> files, boolean hasMore) {
        if (adapter != null) {
            adapter.setRecords(files, hasMore);
        }
    }

    @Override
    public void showMemberError() {
        // Closes the progress dialog opened by showProgress2 before showing the error toast.
        ProgressHelper.dismiss2();
        UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.member_action_failed);
    }

    @Override
    public void onMemberRemoved(String sessionKey) {
        // Closes the progress dialog, then shares the session key it receives as plain text.
        ProgressHelper.dismiss2();
        UiUtils.shareText(ApplicationDelegate.getContext(), null, sessionKey);
    }

    @Override
    public void showProgress2() {
        // Skipped once the fragment is detached, because getActivity() would no longer return the
        // host.
        if (isDetached()) {
            return;
        }
        ProgressHelper.show(getActivity(),
                ApplicationDelegate.getStringById(StringRes.progress_message));
    }

    @Override
    public void showUploadError(int code, String msg) {
        // Only code 110 gets its own message; every other code shows the generic upload failure,
        // and msg is not displayed.
        if (code == 110) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.upload_recording_stopped);
        } else {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.upload_failed);
        }
    }

    /**
     * Builds the invite to share. The format depends on two things: whether a dial-in entry is
     * selected and whether the user may edit the meet and a password exists.
     */
    @Override
    public void showTelConferences(List<SignInfo> signInfoList) {
        if (entity == null || !entity.isMeet()) {
            return;
        }

        // The invite starts from the meet's link.
        String message = entity.getMeetUrl();

        // Takes the first SignInfo marked selected; any later selected entries are ignored.
        SignInfo selected = null;
        if (signInfoList != null) {
            for (SignInfo signInfo : signInfoList) {
                if (signInfo.isSelected()) {
                    selected = signInfo;
                    break;
                }
            }
        }

        // True only when the user can edit the meet and it has a password, so a password-less meet
        // never reaches the two password formats.
        boolean attemptToStartMeet = MeetUtils.canEditMeet(entity) && !TextUtils.isEmpty(entity.getPassword());

        // Four cases: selected and password use the full format (URL, password, session key, name
        // and email, dial-in URL); no selection with a password uses password then URL; a
        // selection without a password uses the dial-in format; with neither, only the bare URL is
        // shared.
        if (selected != null && attemptToStartMeet) {
            message = String.format(ApplicationDelegate.getStringById(StringRes.share_meet_full_format),
                    message,
                    entity.getPassword(),
                    entity.getMeetSessionKey(),
                    selected.getName() + " " + selected.getEmail(),
                    ApplicationDelegate.getInstance().getDialInUrl());
        } else if (selected == null && attemptToStartMeet) {
            message = String.format(ApplicationDelegate.getStringById(StringRes.share_meet_password_format),
                    entity.getPassword(),
                    message);
        } else if (selected != null && !attemptToStartMeet) {
            message = String.format(ApplicationDelegate.getStringById(StringRes.share_meet_dial_in_format),
                    message,
                    entity.getMeetSessionKey(),
                    selected.getName() + " " + selected.getEmail(),
                    ApplicationDelegate.getInstance().getDialInUrl());
        }

        showMessage(message);
    }

    /**
     * Null or empty text is dropped, so nothing is shared.
     */
    private void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            TextShare.shareText(message);
        }
    }

    @Override
    public void showBinder(BoardUser boardUser) {
        if (adapter != null) {
            adapter.setCreatorName(boardUser);
        }
    }

    /**
     * A prebuilt message stored as the view's tag is shared at once. Without one, the presenter
     * loads the conference lines, and the result comes back through showTelConferences; entity
     * must be non-null on that path.
     */
    @Override
    public void onLinkClick(View view) {
        String message = (String) view.getTag();
        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
        } else if (presenter != null) {
            presenter.loadTelConferences(entity.getMeetSessionKey());
        }
    }

    /**
     * Opens the reminder picker only when the client is linked and the current user is among the
     * meet's inner board members or the binder's members. The chosen offset comes back in
     * onActivityResult; anyone else gets no response.
     */
    @Override
    public void onLeaveClick() {
        boolean isAttendance = false;
        boolean isBinderMember = false;
        if (MepClient.isLinked() && entity != null) {
            List<BoardUser> members = entity.getInnerBoard().getMembers();
            for (BoardUser u : members) {
                if (u.getUserId().equals(MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    isAttendance = true;
                    break;
                }
            }
        }

        if (MepClient.isLinked() && binder != null) {
            List<BoardUser> members = binder.getMembers();
            for (BoardUser u : members) {
                if (u.getUserId().equals(MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    isBinderMember = true;
                    break;
                }
            }
        }

        if (isAttendance || isBinderMember) {
            Bundle data = new Bundle();
            data.putLong("remind_me_offset", entity.getReminderTime());
            UiUtils.startStackActivityForResultFragment(getActivity(), this, REQUEST_CODE_REMIND_OPTION,
                    Navigator.getActivityClass(8),
                    RemindMeFragment.class.getName(), data);
        }
    }

    /**
     * Checks run in a fixed order: temp-binder notice, host join callback, meet already in
     * progress, then start. A true updateRestart skips the early-start check. When
     * confirmStartEarly returns true, starting is left to its dialog's button through
     * onStartDialogConfirm.
     */
    @Override
    public void onJoinMeet(boolean updateRestart) {
        if (entity != null) {
            // A throwaway BinderEntity carrying only the board id, made so that isTemp() can be
            // asked about this meet.
            BinderEntity binderEntity = new BinderEntity();
            binderEntity.setBoardId(entity.getBoardId());
            if (binderEntity.isTemp()) {
                showStartTempMeetConfirm();
                return;
            }
        }
        // Assumes the client delegate is an MEPClientDelegate. When a join listener is registered,
        // it receives the meet wrapped in a MeetItem, and nothing else happens here.
        Callback<Meet> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click start button: notify callback");
            listener.onCallback(null, new MeetItem(entity));
            return;
        }
        //Meet in-progress.
        if (LiveMeetManager.isMeetInProgress()) {
            startMeetInSdk(false);
            return;
        }
        if (updateRestart || !MeetUtils.confirmStartEarly(entity, getContext(), (dialogInterface, i) -> onStartDialogConfirm(updateRestart, dialogInterface, i))) {
            startMeet(updateRestart);
        }

    }

    /**
     * Ignores which dialog and button called it and starts with the restart flag captured by the
     * lambda.
     */
    private void onStartDialogConfirm(boolean updateRestart, DialogInterface dialogInterface, int i) {
        startMeet(updateRestart);
    }

    /**
     * This dialog only has an OK button, and onCreateDialogView returns null for its tag, so it is
     * purely a notice.
     */
    private void showStartTempMeetConfirm() {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setMessage(ApplicationDelegate.getStringById(StringRes.start_temp_meet_message));
        lAlertDialog.setViewProvider(this);
        lAlertDialog.setNegativeButton(StringRes.ok, this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, START_TEMP_MEET_CONFIRM);
    }

    /**
     * Routes to the edit flow. External meets first get the external-meet notice; recurring meets,
     * or single occurrences that carry an original session key, get the scope dialog; anything
     * else edits with scope 10.
     */
    @Override
    public void onCancelMeet() {
        if (entity.isExternalMeet()) {
            showExternalMeetConfirm(EXTERNAL_MEET_EDIT_CONFIRM);
        } else {
            if (entity.isRecurringMeet() || !TextUtils.isEmpty(entity.getOriginalSessionKey())) {
                showEditRecurringConfirm();
            } else {
                editMeet();
            }
        }
    }

    /**
     * Clears applyToAllInstances so the shared recurring dialog later calls modifyMeetByType. A
     * recurring meet with RSVP status 0 is modified at scope 30 without asking; other recurring
     * meets get the dialog; non-recurring meets go to modifyMeet.
     */
    @Override
    public void onEditMeet() {
        applyToAllInstances = false;
        if (entity != null) {
            if (entity.isRecurringMeet()) {
                if (entity.getRsvpStatus() == 0) {
                    if (presenter != null) {
                        presenter.modifyMeetByType(entity, 30);
                    }
                } else {
                    showUpdateRecurringConfirm();
                }
            } else {
                if (presenter != null) {
                    presenter.modifyMeet(entity);
                }
            }
        }
    }

    /**
     * A registered join listener takes precedence. If a different meet is already in progress,
     * only the status alert appears; vendor service type 1 opens the vendor's join URL externally;
     * every other meet goes through joinMoxoMeet.
     */
    @Override
    public void onEndMeet() {
        Callback<Meet> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click join button: notify callback");
            listener.onCallback(null, new MeetItem(entity));
        } else {
            //Meet in-progress.
            if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isCurrentMeet(entity.getMeetSessionKey())) {
                startMeetInSdk(true);
            } else {
                if (entity.getVendorServiceType() == 1) {
                    Log.d(TAG, "joinMeet: join zoom meeting");
                    UiUtils.launchZoomUrl(requireContext(), entity.getVendorJoinMeetUrl(), true);
                } else {
                    joinMoxoMeet();
                }
            }
        }
    }

    /**
     * Uses the same membership test as onLeaveClick; members open MemberListFragment with a copy
     * of the entity and the current restart flag.
     */
    @Override
    public void onNotesOpen() {
        boolean isAttendance = false;
        boolean isBinderOwner = false;
        if (MepClient.isLinked() && entity != null) {
            List<BoardUser> members = entity.getInnerBoard().getMembers();
            for (BoardUser u : members) {
                if (u.getUserId().equals(MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    isAttendance = true;
                    break;
                }
            }
        }

        if (MepClient.isLinked() && binder != null) {
            List<BoardUser> members = binder.getMembers();
            for (BoardUser u : members) {
                if (u.getUserId().equals(MyProfileInteractorImpl.getInstance().getSettings().getUserId())) {
                    isBinderOwner = true;
                    break;
                }
            }
        }
        if (isAttendance || isBinderOwner) {
            Bundle data = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(entity);
            data.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            data.putBoolean("start_meet_is_restart_flag", mStartMeetWithRestart);
            UiUtils.showFragmentClass(getActivity(), MemberListFragment.class, data, true, MemberListFragment.TAG);
        }
    }

    @Override
    public void onUploadFinished() {
        UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.upload_finished);
    }

    /**
     * Sets applyToAllInstances so the shared recurring dialog later calls deleteMeetByType. A
     * recurring meet with RSVP status 0 goes to deleteMeetByType at scope 30 without asking; other
     * recurring meets get the dialog; non-recurring meets call editRecurringMeet.
     */
    @Override
    public void onStartMeeting() {
        applyToAllInstances = true;
        if (entity != null) {
            if (entity.isRecurringMeet()) {
                if (entity.getRsvpStatus() == 0) {
                    if (presenter != null) {
                        presenter.deleteMeetByType(entity, 30);
                    }
                } else {
                    showUpdateRecurringConfirm();
                }
            } else {
                if (presenter != null) {
                    presenter.editRecurringMeet(entity);
                }
            }
        }
    }

    /**
     * A meet that has started and not ended cannot be acted on. External meets need the notice
     * confirmed first, and that confirmation then reaches deleteMeet, which shows its own dialog,
     * so the user sees two in a row.
     */
    @Override
    public void onScheduleClick() {
        if (entity.isMeetStarted() && !entity.isMeetEnded()) {
            showUnsupportedError();
        } else {
            if (entity.isExternalMeet()) {
                showExternalMeetConfirm(EXTERNAL_MEET_DELETE_CONFIRM);
            } else {
                deleteMeet();
            }
        }
    }

    public void showUnsupportedError() {
        UiUtils.showErrorToast(getActivity(), getString(StringRes.action_not_supported));
    }

    /**
     * Only a recurring meet that is not ended gets a recurring dialog: the expired variant when
     * BinderUtil reports the series ended, otherwise the scope dialog. Everything else, including
     * a null entity, gets the plain delete confirmation.
     */
    public void deleteMeet() {
        if (entity != null && entity.isRecurringMeet() && !entity.isMeetEnded()) {
            if (BinderUtil.isEnded(entity)) {
                showDeleteExpiredRecurringConfirm();
            } else {
                showDeleteRecurringConfirm();
            }
        } else {
            showDeleteConfirm();
        }
    }

    /**
     * A missing recording or URL is only logged; nothing opens.
     */
    private void playRecording(Resource fileItem) {
        if (fileItem != null) {
            String uri = fileItem.getUrl();
            if (uri != null) {
                UiUtils.openMediaFile(getActivity(), uri);
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
        }
    }

    /**
     * Assumes the holder and feed adapter already exist; it updates the countdown and refreshes
     * position 0.
     */
    @Override
    public void setUserInMeet(boolean updateRestart) {
        Log.d(TAG, "updateRestart = {}", updateRestart);
        mStartMeetWithRestart = updateRestart;
        adapter.setCountdownEnabled(updateRestart);
        feedAdapter.notifyItemChanged(0);
    }

    /**
     * Starts nothing itself; it shows the in-progress status alert, passing the flag along.
     */
    private void startMeetInSdk(boolean restart) {
        MeetUtils.showMeetStatusAlert(restart);
    }

    /**
     * Vendor service type 1 first sends an invitation with the join URL to the meet's original
     * board, then opens the vendor's start URL; every other meet goes through startMoxoMeet.
     */
    private void startMeet(boolean restart) {
        if (entity.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");

            MeetUtils.sendZoomInvitation(requireContext(), entity.getMeetOriginalBoardId(),
                    entity.getVendorJoinMeetUrl(), null);

            UiUtils.launchZoomUrl(requireContext(), entity.getVendorStartMeetUrl(), false);
        } else {
            startMoxoMeet(restart);
        }
    }

    /**
     * With the handler flag set, ScheduledMeetStarter starts the meet here. Otherwise the activity
     * finishes with RESULT_OK and an intent carrying the meet copy, "join_meer_flag" false and the
     * restart flag, which the caller uses to tell a start from a join.
     */
    private void startMoxoMeet(boolean restart) {
        Log.d(TAG, "startMoxoMeet: mNeedHandlerJoin={}", mNeedHandlerJoin);
        if (mNeedHandlerJoin) {
            new ScheduledMeetStarter(getActivity(), entity, restart).startScheduledMeet();
        } else {
            Intent data = new Intent();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(entity);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(userBinderVO));
            data.putExtra("join_meer_flag", false);
            data.putExtra("start_meet_is_restart_flag", restart);
            data.putExtras(bundle);
            // The presenter is cleaned up before the activity finishes.
            if (presenter != null) {
                presenter.cleanup();
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private void joinMoxoMeet() {
        Log.d(TAG, "joinMoxoMeet: mNeedHandlerJoin={}", mNeedHandlerJoin);
        // With the handler flag set, saved join data is used if present, and CallStarter is used
        // if not. Without it, a meet already running with this session key is brought back to full
        // screen; any other meet is returned to the caller with "join_meer_flag" true.
        if (mNeedHandlerJoin) {
            String sessionKey;
            String accessCode;
            String zoneId;
            String name;
            if (joinParams != null) {
                sessionKey = joinParams.getSessionCode();
                accessCode = joinParams.getPassword();
                zoneId = joinParams.getZoneId();
                name = joinParams.getDisplayName();
            } else {
                new CallStarter(getActivity(), entity).startOrJoinCall();
                return;
            }

            if (MepClient.isLinked()) {
                MeetUtils.removeBinder(entity);
            }
            // When openBinderWithData returns false, the join goes through the view model, and a
            // COMPLETED join state later opens the waiting room through onJoinStateChanged.
            boolean membersContain = BinderLauncher.openBinderWithData(entity, requireContext(), name, zoneId, accessCode, sessionKey);
            if (!membersContain) {
                viewModel3.joinMeeting2(sessionKey, name, zoneId, accessCode);
            }
        } else if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.isCurrentMeet(entity.getMeetSessionKey())) {
            MeetFloatingManager.getInstance().switchToFullScreen();
            if (presenter != null) {
                presenter.cleanup();
            }
            getActivity().finish();
        } else {
            Intent data = new Intent();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(entity);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(userBinderVO));
            data.putExtra("join_meer_flag", true);
            data.putExtras(bundle);
            if (presenter != null) {
                presenter.cleanup();
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Scope 10 is the value getSelectedEditScope gives for the this-meeting option.
     */
    private void editMeet() {
        editMeetWithScope(10);
    }

    /**
     * A registered edit listener takes over and receives the meet only; the scope is not passed to
     * it. Without a listener, the edit page opens with the scope.
     */
    private void editMeetWithScope(int scope) {
        Callback<Meet> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getEditMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click edit button: notify callback");
            listener.onCallback(null, new MeetItem(entity));
        } else {
            openEditPage(scope);
        }
    }

    private void openEditPage(int scope) {
        Navigator.navigateToMeetEdit(getActivity(), entity, scope);
    }

    /**
     * Sets no view provider, so the dialog shows only the message, a coloured delete button and
     * cancel; confirming calls presenter.deleteMeet in onDialogResult.
     */
    private void showDeleteConfirm() {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setMessage(ApplicationDelegate.getStringById(StringRes.delete_meet_message));
        lAlertDialog.setColoredPositiveButton(StringRes.delete, this,
                ApplicationDelegate.getColor2(ColorRes.delete_button_color));
        lAlertDialog.setNegativeButton(StringRes.cancel, this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, DELETE_ONLY_ONCE_CHOICE);
    }

    /**
     * The tag decides what confirming does: edit or delete. onCreateDialogView returns null for
     * both tags, so only the title and message show.
     */
    private void showExternalMeetConfirm(String tag) {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setTitle(ApplicationDelegate.getStringById(StringRes.external_meet_title));
        lAlertDialog.setMessage(ApplicationDelegate.getStringById(StringRes.external_meet_message));
        lAlertDialog.setViewProvider(this);
        lAlertDialog.setPositiveButtonText(ApplicationDelegate.getStringById(StringRes.external_meet_continue), this);
        lAlertDialog.setNegativeButtonText(ApplicationDelegate.getStringById(StringRes.cancel), this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, tag);
    }

    /**
     * Its custom view offers this meeting or all meetings; confirming passes the chosen scope to
     * presenter.onMenuItemSelected.
     */
    private void showDeleteRecurringConfirm() {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setTitle(ApplicationDelegate.getStringById(StringRes.delete_recurring_meet_title));
        lAlertDialog.setViewProvider(this);
        lAlertDialog.setPositiveButton(StringRes.proceed, this);
        lAlertDialog.setNegativeButton(StringRes.cancel, this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, DELETE_RECURRING_ONLY_ONCE_CHOICE);
    }

    /**
     * Same two options as the delete variant; confirming calls editMeetWithScope with the chosen
     * scope.
     */
    private void showEditRecurringConfirm() {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setTitle(ApplicationDelegate.getStringById(StringRes.edit_recurring_meet_title));
        lAlertDialog.setViewProvider(this);
        lAlertDialog.setPositiveButtonText(ApplicationDelegate.getStringById(StringRes.proceed), this);
        lAlertDialog.setNegativeButtonText(ApplicationDelegate.getStringById(StringRes.cancel), this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, EDIT_RECURRING_ONLY_ONCE_CHOICE);
    }

    /**
     * Shows the same text as the plain delete dialog, but its own tag routes confirmation to
     * presenter.editRepeatRule.
     */
    private void showDeleteExpiredRecurringConfirm() {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setMessage(ApplicationDelegate.getStringById(StringRes.delete_meet_message));
        lAlertDialog.setColoredPositiveButton(StringRes.delete, this,
                ApplicationDelegate.getColor2(ColorRes.delete_button_color));
        lAlertDialog.setNegativeButton(StringRes.cancel, this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, DELETE_EXPIRED_RECURRING_ONLY_ONCE_CHOICE);
    }

    /**
     * Shared by onEditMeet and onStartMeeting; applyToAllInstances, set just before, decides which
     * presenter call runs when it is confirmed.
     */
    private void showUpdateRecurringConfirm() {
        AlertDialogFragment.Builder lAlertDialog = new AlertDialogFragment.Builder(getActivity());
        lAlertDialog.setTitle(ApplicationDelegate.getStringById(StringRes.update_recurring_meet_title));
        lAlertDialog.setViewProvider(this);
        lAlertDialog.setPositiveButtonText(ApplicationDelegate.getStringById(StringRes.proceed), this);
        lAlertDialog.setNegativeButtonText(ApplicationDelegate.getStringById(StringRes.cancel), this);
        AlertDialogFragment lAlertDialogFragment = lAlertDialog.create();
        super.showDialog3(lAlertDialogFragment, START_RECURRING_ONLY_ONCE_CHOICE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
        // Only an OK result for the reminder request is handled; the offset is read from the
        // extras, so data must be non-null on that path.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_REMIND_OPTION) {
            long remindOffset = data.getExtras().getLong("remind_me_offset");
            Log.i(TAG, "onActivityResult: REQUEST_CODE_REMIND_OPTION, remind={}", remindOffset);
            if (presenter != null) {
                presenter.createReminder(remindOffset);
            }
        }
    }

    /**
     * Handles only items in MENU_GROUP and always returns super's result. Both actions use
     * selectedRecordId, which is set by the last onRecordDelete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_GROUP) {
            switch (item.getItemId()) {
                case MENU_CHECK_MEMBER_ID:
                    if (presenter != null) {
                        presenter.loadMemberDetail(selectedRecordId);
                    }
                    break;

                case MENU_COPY_TRANSCRIPT:
                    // Opens the binder picker in folder-only mode with the current binder hidden,
                    // and forwards this fragment's UserBinderVO argument and the record id so the
                    // picker can copy the record.
                    Bundle args = new Bundle();
                    args.putInt("action_id", 107);
                    args.putBoolean("only_show_folders", true);
                    args.putBoolean("show_current_binder", false);
                    args.putString("action_type", "action_copy");
                    args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
                    args.putString("record_id", selectedRecordId);
                    UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8),
                            SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The copy entry is added once, then the flag is cleared, so a later long-press without a new
     * onRecordDelete shows no entry.
     */
    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (showCopyMenu) {
            showCopyMenu = false;
            menu.add(MENU_GROUP, MENU_COPY_TRANSCRIPT, 0, StringRes.copy_to);
        }
    }

    /**
     * getArguments() must be non-null here. The entity comes from the calendar argument when
     * present, and the view model is scoped to this fragment through the shared factory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (binderFlow == null) {
            needsBinderLoad = true;
        }
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("arg_meet_from_calendar"));
            entity = userBinderVO.toUserBinder();
        }
        if (super.getArguments().containsKey("arg_handler")) {
            mNeedHandlerJoin = getArguments().getBoolean("arg_handler");
        }
        if (super.getArguments().containsKey("start_meet_is_restart_flag")) {
            mStartMeetWithRestart = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        if (getArguments().containsKey("join_meeting_data")) {
            joinParams = (JoinMeetingData) getArguments().getParcelable("join_meeting_data");
        }
        viewModel3 = new ViewModelProvider(this, SignViewModelFactory.getDefaultInstance()).get(JoinMeetingViewModel.class);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar title is the details title with each word capitalised; the navigation icon acts
     * as back. The entity is bound only when onCreate marked the binder as needing a load.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.meet_details_title)));
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        if (super.feedController != null) {
            super.feedController.setToggleVisible(false);
        }
        if (needsBinderLoad) {
            if (entity != null) {
                bindBinder(entity);
            }
        }

        // Runs after super.onViewCreated, so getViewLifecycleOwner() is available for the
        // observers.
        subscribeViewModel();
    }

    private void subscribeViewModel() {
        // Observers are tied to the view's lifecycle owner, so they end with the view and are
        // registered again when the view is recreated.
        viewModel3.getJoinState().observe(getViewLifecycleOwner(), this::onJoinStateChanged);
        viewModel3.getSessionState().observe(getViewLifecycleOwner(), this::onStartStateChanged);
    }

    @Override
    public void onRecordItemClick(View view, Resource recording) {
        playRecording(recording);
    }

    /**
     * Builds the radio-list body only for the recurring tags; any other tag gets null and a dialog
     * with no custom view. The first option is preselected, and each tap enables the positive
     * button.
     */
    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        if (START_RECURRING_ONLY_ONCE_CHOICE.equals(dialog.getTag())) {
            View choiceView = getActivity().getLayoutInflater().inflate(
                    LayoutRes.layout_recurring_options, null);
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(StringRes.option_this_meeting));
            // The "this and following" option is left out for the first occurrence, so there the
            // list is [this, all], and index 1 maps to scope 30.
            if (!MeetUtils.isFirstOccurrence(entity)) {
                list.add(getString(StringRes.option_this_and_following));
            }
            list.add(getString(StringRes.option_all_meetings));
            RecyclerView recyclerView = choiceView.findViewById(ViewIds.options_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            optionAdapter = new RadioListAdapter();
            optionAdapter.setItems(list);
            optionAdapter.setSelectedIndex(0);
            optionAdapter.setListener(() -> updateChoiceClicked(dialog));
            recyclerView.setAdapter(optionAdapter);

            return choiceView;
        } else if (EDIT_RECURRING_ONLY_ONCE_CHOICE.equals(dialog.getTag())
                || DELETE_RECURRING_ONLY_ONCE_CHOICE.equals(dialog.getTag())) {
            View choiceView = getActivity().getLayoutInflater().inflate(
                    LayoutRes.layout_recurring_options, null);
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(StringRes.option_this_meeting));
            list.add(getString(StringRes.option_all_meetings));
            RecyclerView recyclerView = choiceView.findViewById(ViewIds.options_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            optionAdapter = new RadioListAdapter();
            optionAdapter.setItems(list);
            optionAdapter.setSelectedIndex(0);
            optionAdapter.setListener(() -> deleteChoiceClicked(dialog));
            recyclerView.setAdapter(optionAdapter);

            return choiceView;
        }
        return null;
    }

    /**
     * Dispatches on the tag of the confirmed dialog, and super.onDialogResult runs after every
     * branch, including tags not listed here.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (DELETE_ONLY_ONCE_CHOICE.equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if (DELETE_RECURRING_ONLY_ONCE_CHOICE.equals(tag)) {
            if (presenter != null) {
                presenter.onMenuItemSelected(getSelectedEditScope());
            }
        } else if (DELETE_EXPIRED_RECURRING_ONLY_ONCE_CHOICE.equals(tag)) {
            if (presenter != null) {
                presenter.editRepeatRule();
            }
        } else if (START_RECURRING_ONLY_ONCE_CHOICE.equals(tag)) {
            if (applyToAllInstances) {
                if (presenter != null) {
                    presenter.deleteMeetByType(entity, getSelectedEditScope());
                }
            } else {
                if (presenter != null) {
                    presenter.modifyMeetByType(entity, getSelectedEditScope());
                }
            }
        } else if (EXTERNAL_MEET_EDIT_CONFIRM.equals(tag)) {
            editMeet();
        } else if (EXTERNAL_MEET_DELETE_CONFIRM.equals(tag)) {
            deleteMeet();
        } else if (EDIT_RECURRING_ONLY_ONCE_CHOICE.equals(tag)) {
            editMeetWithScope(getSelectedEditScope());
        }
        super.onDialogResult(dialog);
    }

    /**
     * Called on each option tap to enable the dialog's positive button.
     */
    private static void updateChoiceClicked(AlertDialogFragment alertDialogFragment) {
        alertDialogFragment.setPositiveButtonEnabled(true);
    }

    private static void deleteChoiceClicked(AlertDialogFragment alertDialogFragment) {
        alertDialogFragment.setPositiveButtonEnabled(true);
    }

    // Maps the option chosen in the recurring dialog to its scope code (10, 20 or 30).
    private int getSelectedEditScope() {
        // Matches the displayed label against the string resources, so the three labels must
        // differ. With no adapter, or no match, the result is 10; choosing "this and following"
        // gives 20.
        int scope = 10;
        if (optionAdapter != null) {
            String selected = optionAdapter.getSelectedItem();
            if (TextUtils.equals(selected, getString(StringRes.option_this_meeting))) {
                scope = 10;
            } else if (TextUtils.equals(selected, getString(StringRes.option_this_and_following))) {
                scope = 20;
            } else if (TextUtils.equals(selected, getString(StringRes.option_all_meetings))) {
                scope = 30;
            }
        }
        return scope;
    }

    /**
     * The incorrect-password code and codes 4 and 106 get their own messages; all others get the
     * generic one. The dialog cannot be cancelled, so OK, which finishes the activity, is the only
     * way out.
     */
    private void showJoinErrorDialog(Context context, int code) {
        int msg = StringRes.join_error_generic;
        if (code == MeetErrorCode.MEPIncorrectMeetPasswordError.getCode()) {
            msg = StringRes.incorrect_meet_password;
        } else if (code == 4) {
            msg = StringRes.join_error_4;
        } else if (code == 106) {
            msg = StringRes.join_error_106;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.withMessage(getString(msg)).setPositiveButton(StringRes.ok, this::onErrorDialogClick).setCancelable(false);

        builder.display();
    }

    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Only a completed join opens the waiting room. Any other result just hides the loading indicator.
     */
    private void onJoinStateChanged(@NonNull AsyncResult result) {
        // REQUESTING shows the loading indicator; every other state hides it first.
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showLoading();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideLoading();
            openWaitingRoom();
        } else {
            hideLoading();
        }
    }

    /**
     * A COMPLETED start finishes the activity; FAILED shows the join error for the result's code;
     * other states only hide the indicator.
     */
    private void onStartStateChanged(@NonNull AsyncResult result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showLoading();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideLoading();
            if (getActivity() != null){
                getActivity().finish();
            }
        } else if (state == AsyncResult.RequestState.FAILED) {
            hideLoading();
            showJoinErrorDialog(getContext(), result.getCode());
        } else {
            hideLoading();
        }
    }

    /**
     * Finishes the host activity, if it is still attached, whichever button was pressed.
     */
    private void onErrorDialogClick(DialogInterface dialog, int which) {
        if (getActivity() != null){
            getActivity().finish();
        }
    }

    /**
     * Builds new join data from the entity's session key and the profile's time zone and name; the
     * local variable shadows the joinParams field, which is not used here.
     */
    private void openWaitingRoom() {
        String zoneId = MyProfileInteractorImpl.getInstance().getSettings().getTimezone();
        String userName = MyProfileInteractorImpl.getInstance().getSettings().getName();

        JoinMeetingData joinParams = new JoinMeetingData(entity.getMeetSessionKey());
        joinParams.setZoneId(zoneId);
        joinParams.setDisplayName(userName);

        WaitingRoomActivity.start(requireContext(), joinParams, entity);
    }
}
