/*
 * Shows the participant list of a live meeting, including waiting-room entrants, in a
 * RecyclerView, and turns row actions into calls on a presenter or a waiting-room view model.
 * onCreate builds the presenter and the view model. onViewCreated then builds the adapter,
 * attaches the presenter, subscribes to the view model's LiveData and starts the waiting room.
 * onDestroy releases the adapter and the presenter in turn. List changes come from two sources:
 * the view model's observers and the presenter's calls through ParticipantsScreen. Each row's
 * context menu is built from the caller's role and audio state, and a selected item is dispatched
 * by its id.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.ApprovalStatus;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.cobrowse.WaitingRoomViewModel;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.chatmodel.AsyncResult;
import app.ui.BaseFragment2;
import app.binder.support.SharedCache;
import app.meet.MeetSessionController;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.feature.FeatureConfigHolder;
import app.feature.MeetFeatureConfig;
import app.flags.FlagManager;
import org.parceler.Parcels;
import participant.BaseParticipantFragment;
import participants.ParticipantListHelper;
import participant.ParticipantViewHolder;
import participant.ParticipantsPresenter;
import participant.ParticipantsScreen;
import app.resources.ClientInternal;
import app.resources.R;
import theme.ThemeColors;
import app.ui2.ActionTextView;

/**
 * Acts as the presenter's screen, which pushes list, message and invite callbacks into it, and as
 * the adapter's context-menu listener, which routes a row's long-press back to the RecyclerView.
 */
public class ParticipantFragment extends BaseFragment2 implements ParticipantsScreen, BaseParticipantAdapter.OnShowContextMenuListener {
    private static final String TAG = "c";

    /**
     * Created in onCreate and set to null in onDestroy, so most callers check it for null before
     * use.
     */
    private ParticipantsPresenter presenter;
    private RecyclerView recyclerView;
    /**
     * Null until onViewCreated and again after onDestroy; the presenter callbacks guard on that,
     * because they can arrive outside that window.
     */
    private ParticipantListAdapter adapter;
    private WaitingRoomViewModel viewModel;
    /**
     * Set only in onCreateOptionsMenu, so setInviteVisible has no effect until the options menu
     * has been built.
     */
    private MenuItem inviteMenuItem;

    /**
     * Observers are tied to the view's lifecycle, so they are dropped when the view is destroyed
     * and registered again on the next onViewCreated without stacking up. Roster and room lists
     * both go into the adapter. A deleted-users event forces a full redraw. The approve and block
     * results drive only the progress indicator.
     */
    private void observeViewModel() {
        viewModel.getRosterUsers().observe(getViewLifecycleOwner(), this::onParticipantsChanged);
        viewModel.getRoomUsersEvent().observe(getViewLifecycleOwner(), this::onPendingListChanged);
        viewModel.getDeletedUsers().observe(getViewLifecycleOwner(), this::onListReset);
        viewModel.getUpdatedUsers().observe(getViewLifecycleOwner(), this::onListUpdated);
        viewModel.getApproveResult().observe(getViewLifecycleOwner(), this::onVoipStateChanged);
        viewModel.getBlockResult().observe(getViewLifecycleOwner(), this::onDialInStateChanged);
    }

    /**
     * Context item 3, offered only on the caller's own row while it is in VoIP.
     */
    private void onLeaveVoip() {
        LiveMeetManager.logEvent("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Adds the roster list delivered by the view model; the adapter decides how new and existing
     * entries are merged.
     */
    private void onParticipantsChanged(List<SessionRoster> participants) {
        adapter.addParticipants(participants);
    }

    private void onMuteAll() {
        LiveMeetManager.logEvent("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAllParticipants();
        }
    }

    private void onPendingListChanged(List<SessionRoster> participants) {
        adapter.addParticipants(participants);
    }

    /**
     * The deleted list itself is not read; the adapter redraws from the data it already holds, so
     * removed rows must already be gone from that data.
     */
    private void onListReset(List<SessionRoster> participants) {
        adapter.refresh();
    }

    private void onListUpdated(List<SessionRoster> participants) {
        adapter.updateParticipants(participants);
    }

    /**
     * Confirmation for removing one waiting-room user. The Remove label is tinted with the theme's
     * destructive colour. Only the positive button leads to a block; Cancel has no listener, so
     * nothing is blocked.
     */
    private void showConfirmDialog(Context context, SessionRoster participant) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(
                        context.getString(
                                R.string.dialog_title_remove_specific_participant,
                                participant.getName()))
                .setMessage(R.string.dialog_message_remove_participant)
                .setPositiveButton(
                        AndroidUtils.colorText(
                                getString(R.string.Remove_Participant),
                                ThemeColors.resolveColor(context, R.attr.colorDestructive, 0)),
                        (dialog, which) -> removeParticipant(participant, dialog, which))
                .setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    /**
     * Reached from the confirmation dialog's positive button. Blocking goes through the view
     * model, and its block result later shows or hides progress via onDialInStateChanged.
     */
    private void removeParticipant(SessionRoster participant, DialogInterface dialog, int which) {
        viewModel.blockWaitingRoomUser(participant);
    }

    /**
     * Inserts the roster if no row has its participant id yet. Otherwise the whole list is redrawn
     * so the existing row shows the new invite state. A null roster is logged and dropped.
     */
    @Override
    public void onReinvite(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (adapter != null) {
            if (adapter.findParticipant(roster.getParticipantId()) == null) {
                adapter.addParticipant(roster);
            } else {
                adapter.refresh();
            }
        }
    }

    /**
     * Context item 6. The row is resolved from the context menu's adapter position, which is the
     * position captured when the menu was opened.
     */
    private void onInviteAgain(ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo) {
        LiveMeetManager.logEvent("User Action", "onInviteAgain of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(invokedMenuInfo.position);
        FeatureConfigHolder.getInstance();
        if (presenter != null) {
            presenter.reinvite(roster);
        }
    }

    /**
     * Media states are not shown on this screen, so the presenter's push is ignored.
     */
    @Override
    public void showMediaStates(List<AudioComponent.AudioState> states) {}

    /**
     * Observes the approve result. REQUESTING shows progress, while COMPLETED and FAILED both hide
     * it. Any other state leaves the indicator as it was.
     */
    private void onVoipStateChanged(AsyncResult result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showProgress();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideProgress();
        } else if (state == AsyncResult.RequestState.FAILED) {
            hideProgress();
        }
    }

    /**
     * Context item 7. Unlike the neighbouring handlers, this one checks the row rather than the
     * presenter before acting.
     */
    private void onMakeHost(ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo) {
        LiveMeetManager.logEvent("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(invokedMenuInfo.position);
        if (roster != null) {
            presenter.makeHost(roster);
        }
    }

    /**
     * Observes the block result with the same mapping as the approve result: progress appears
     * while the request runs and disappears on success or failure.
     */
    private void onDialInStateChanged(AsyncResult result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showProgress();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideProgress();
        } else if (state == AsyncResult.RequestState.FAILED) {
            hideProgress();
        }
    }

    /**
     * Context item 1, offered only to a host or presenter for in-session rows that are neither
     * presenters nor guests.
     */
    private void onMakePresenter(ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo) {
        LiveMeetManager.logEvent("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(invokedMenuInfo.position);
        if (presenter != null) {
            presenter.makePresenter(roster);
        }
    }

    /**
     * Context item 0. The caller's own row mutes the local audio; any other row asks the presenter
     * to mute that participant.
     */
    private void onMute(ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo) {
        LiveMeetManager.logEvent("User Action", "onMute of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(invokedMenuInfo.position);
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(roster);
            }
        }
    }

    /**
     * Looks up the RSVP status of the single new roster, then adds the row in both the success and
     * the error callback, so a failed lookup never hides the entrant. The adapter is checked
     * inside the callbacks because they may fire after onDestroy. With no presenter, the roster is
     * not added at all.
     */
    public void onUserRosterEnter(final SessionRoster r) {
        if (r == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }
        if (presenter != null) {
            presenter.retrieveRsvpStatus(
                    Arrays.asList(new MeetParticipant2[]{r}),
                    new Callback<List<MeetParticipant2>>() {
                        @Override
                        public void onSuccess(List<MeetParticipant2> users) {
                            if (adapter != null) {
                                adapter.addParticipant(r);
                            }
                        }

                        @Override
                        public void onError(final int errCode, final String message) {
                            if (adapter != null) {
                                adapter.addParticipant(r);
                            }
                        }
                    });
        }
    }

    /**
     * Context item 8, offered only to a host in a team-chat binder and never on the caller's own
     * row. This path is not logged as a user action.
     */
    private void onRemoveParticipant(ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo) {
        SessionRoster roster = adapter.getParticipantAt(invokedMenuInfo.position);
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    /**
     * The caller's own row is always unmuted. Another row is unmuted only when the caller's roster
     * is host with host-unmute enabled, or presenter with presenter-unmute enabled; otherwise the
     * item does nothing. This mirrors the conditions addContextMenuItems uses to offer the item.
     */
    private void onUnmute(ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo) {
        LiveMeetManager.logEvent("User Action", "onUnmute of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(invokedMenuInfo.position);
        SessionRoster me = LiveMeetManager.getInst().getMyRoster();
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else if ((me.isHost() && MeetFeatureConfig.isHostUnmuteEnabled())
                    || (me.isPresenter() && MeetFeatureConfig.isPresenterUnmuteEnabled())) {
                presenter.unmuteParticipant(roster);
            }
        }
    }

    /**
     * Marks the participant screen as shown for the whole fragment lifetime; onDestroy clears the
     * mark. The view model is scoped to this fragment, so it outlives view re-creation within it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ParticipantsPresenter();
        presenter.initialize(null);
        LiveMeetManager.getInst().setParticipantsShown(true);
        viewModel =
                new ViewModelProvider(this, SignViewModelFactory.getDefaultInstance()).get(WaitingRoomViewModel.class);
    }

    /**
     * Placeholder rows and waiting users still pending approval get no menu. Every other row's
     * items are added under group 13, the same group onContextItemSelected checks before
     * dispatching.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo).position;
        SessionRoster roster = adapter.getParticipantAt(position);
        if (roster != null && roster != ParticipantListHelper.PLACEHOLDER) {
            if (roster.getWaitingUserStatus() == ApprovalStatus.pending) {
                return;
            }
            addContextMenuItems(menu, roster, 13);
        }
    }

    /**
     * The inflated view is kept in the inherited rootView, which onViewCreated uses to find the
     * list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_waiting_room, container, false);
        return rootView;
    }

    /**
     * The invite item gets a custom action view, so a tap on it goes to onInviteClick. The item is
     * hidden when any of these holds: invites are disabled, the current user cannot invite, the
     * caller is an attendee while attendee invites are off, or the meeting is locked. The lock is
     * checked only if no earlier condition already hid the item. For example, an attendee with
     * attendee invites disabled hides the item without querying the lock. The app-name test adds
     * one more hiding case: that app, no global invite listener and client feature 16 absent.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.meet_participant_menu, menu);
        inviteMenuItem = menu.findItem(R.id.action_invite);
        ActionTextView actionTextView = new ActionTextView(getContext());
        actionTextView.setText(getString(R.string.Meet_Invite));
        actionTextView.setOnClickListener(this::onInviteClick);
        inviteMenuItem.setActionView(actionTextView);

        boolean isAttendee = LiveMeetManager.getInst().isAttendee();
        boolean hide = !MeetFeatureConfig.isInviteEnabled();

        hide = hide || (!CoreManager.getInstance().getUserManager().getCurrentUser().canInviteToMeet());
        hide = hide || (!MeetFeatureConfig.isAttendeeInviteEnabled() && isAttendee);

        if (!hide) {
            hide = presenter != null && presenter.isMeetingLocked();
        }
        boolean isSdk = "Example Kit".equals(ApplicationDelegate.getInstance().getAppConfig().getAppInfo().getName());

        if (hide || (isSdk && LiveMeetManager.getInviteListener() == null && !ClientInternal.hasFeature(16))) {
            inviteMenuItem.setVisible(false);
        }
    }

    /**
     * Selecting the menu item and tapping its action view both end in showInviteScreen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_invite) {
            this.showInviteScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Images bound to the adapter's views are released before the adapter reference is dropped.
     * The presenter is cleaned up, and the shown mark set in onCreate is cleared before the
     * superclass is destroyed.
     */
    @Override
    public void onDestroy() {
        ImageRecycler.releaseViews(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        LiveMeetManager.getInst().setParticipantsShown(false);
        super.onDestroy();
    }

    /**
     * The toolbar becomes the support action bar only when the host is an AppCompatActivity. The
     * options menu is enabled only when that action bar exists, so in other hosts no invite item
     * appears.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            AppCompatActivity actionBarActivity = (AppCompatActivity) activity;
            actionBarActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = actionBarActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }

        recyclerView = rootView.findViewById(R.id.participant_list);
        // An exception thrown while laying out children is logged instead of propagated, so that
        // layout pass ends early rather than crashing the screen.
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity()) {
                    @Override
                    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                        try {
                            super.onLayoutChildren(recycler, state);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
        adapter = new ParticipantListAdapter(getActivity());
        // A single-participant action asks for confirmation before blocking. A bulk action
        // approves the whole list at once, with no dialog.
        adapter.setListener(new ParticipantListAdapter.ParticipantActionListener() {
            @Override
            public void onParticipantAction(SessionRoster participant) {
                showConfirmDialog(requireContext(), participant);
            }

            @Override
            public void onParticipantsAction(List<SessionRoster> participants) {
                viewModel.approveWaitingRoomUsers(participants);
            }
        });

        // The adapter asks this fragment to open a row menu. Registering the RecyclerView lets the
        // system build that menu through onCreateContextMenu.
        adapter.setOnShowContextMenuListener(this);
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        // The presenter is attached only after the adapter is installed, so its first callbacks,
        // such as setListItems, find a list to fill.
        if (presenter != null) {
            presenter.attachView(this);
        }
        observeViewModel();
        // Without a binder object the hosting activity is finished. Otherwise the waiting room is
        // started for the binder's object id before it is loaded.
        EntityBase session = LiveMeetManager.getInst().getBinderObject();
        if (session == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null");
            getActivity().finish();
        } else {
            viewModel.startWaitingRoom(session.getObjectId());
            viewModel.loadWaitingRoom();
        }
    }

    private void onInviteClick(View view) {
        showInviteScreen();
    }

    private void onNavigationClick(View view) {
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Opens the RecyclerView's context menu anchored at the pressed row's view, which leads to
     * onCreateContextMenu. The call is ignored if the list has not been created yet.
     */
    @Override
    public void onShowContextMenu(BaseParticipantAdapter adapter, ParticipantViewHolder holder, int groupPosition, int childPosition, View anchorView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.showContextMenuForChild(anchorView);
    }

    /**
     * Short transient text, whereas showNotice uses an alert dialog that the user must dismiss.
     */
    @Override
    public void showMessage(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNotice(int resId) {
        MXAlertDialog.showAlert(getContext(), getString(resId), null);
    }

    /**
     * Lets callers outside the options-menu build toggle the invite item once it exists.
     */
    public void setInviteVisible(boolean visible) {
        if (inviteMenuItem != null) {
            inviteMenuItem.setVisible(visible);
        }
    }

    /**
     * The adapter is read into a local once, so the null check and the refresh use the same
     * reference.
     */
    @Override
    public void onRefresh() {
        BaseParticipantAdapter participantAdapter = this.adapter;
        if (participantAdapter != null) {
            participantAdapter.refresh();
        }
    }

    /**
     * Items outside group 13 belong to other menus and go to the superclass. Ids 0 to 8 act on the
     * row held in the menu info, except ids 2 and 3, which ignore the row. Ids 9 and 10 post
     * meeting bus events instead of calling the presenter. Any other id in the group, for example
     * 4, falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        }
        ContextMenuRecyclerView.RecyclerContextMenuInfo invokedMenuInfo =
                (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                onMute(invokedMenuInfo);
                break;
            case 1:
                onMakePresenter(invokedMenuInfo);
                break;
            case 2:
                onMuteAll();
                break;
            case 3:
                onLeaveVoip();
                break;
            case 5:
                onUnmute(invokedMenuInfo);
                break;
            case 6:
                onInviteAgain(invokedMenuInfo);
                break;
            case 7:
                onMakeHost(invokedMenuInfo);
                break;
            case 8:
                onRemoveParticipant(invokedMenuInfo);
                break;
            case 9:
                LiveMeetManager.logEvent("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                MeetEventBus.post(new MeetEventBus.Event(4097));
                break;
            case 10:
                LiveMeetManager.logEvent("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                MeetEventBus.post(new MeetEventBus.Event(4098));
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the row's menu from the caller's role and from both sides' audio state. Every item
     * uses the given group id, and its item id is the one onContextItemSelected switches on.
     */
    protected void addContextMenuItems(ContextMenu menu, SessionRoster roster, int groupId) {
        if (roster == null) {
            return;
        }
        // Rows that BaseParticipantFragment reports as having no context actions get an empty
        // menu.
        if (!BaseParticipantFragment.hasContextActions(roster)) {
            return;
        }
        SessionRoster.InviteResponse inviteState = roster.getInviteResponse();
        // Invite-again is offered to anyone, whatever their role, for a participant outside the
        // session whose response is none, left or waiting, unless the user type is 20.
        if (!roster.isInSession() &&
                (inviteState == SessionRoster.InviteResponse.NO_RESPONSE
                || inviteState == SessionRoster.InviteResponse.LEFT
                || inviteState == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE)
                && roster.getUserType() != 20) {
            menu.add(groupId, 6, 0, R.string.Meet_Again);
        }
        boolean isHost = LiveMeetManager.getInst().isHost();
        boolean isPresenter = LiveMeetManager.getInst().isPresenter();
        // Host or presenter branch. For a participant not in the session, the invite-again item is
        // the most they get.
        if (isHost || isPresenter) {
            if (!roster.isInSession()) {
                return;
            }
            // Make-host needs all of the following: the caller is host, the target is not host or
            // a guest, and the make-host flag is enabled.
            if (isHost && !roster.isHost() && FlagManager.getInstance().isEnabled(R.bool.make_host_enabled) && !roster.isGuest()) {
                menu.add(groupId, 7, 0, R.string.Make_Host);
            }
            if (!roster.isPresenter() && !roster.isGuest()) {
                menu.add(groupId, 1, 0, R.string.Make_Presenter);
            }
            // Removal is offered only to a host in a team-chat binder, and never on the caller's
            // own row.
            if (isHost && LiveMeetManager.getInst().getBinderObject().isTeamChat() && !roster.isMyself()) {
                menu.add(
                        groupId,
                        8,
                        0,
                        R.string.Remove_Participant);
            }
            SessionRoster me = LiveMeetManager.getInst().getMyRoster();
            // Every mute and unmute item in this branch depends on the caller having audio, either
            // VoIP or telephony.
            boolean canMute =
                    me != null && (me.isInVoipChannel() || me.isInTelephonySession());
            if (me != null && canMute) {
                menu.add(groupId, 2, 0, R.string.Mute_all);
            }
            // At most one mute item is added: an unmuted VoIP channel is checked first, then an
            // unmuted telephony session.
            if (canMute && roster.isInVoipChannel() && !roster.isVoipMuted()) {
                menu.add(groupId, 0, 0, R.string.Mute_Participant);
            } else if (canMute && roster.isInTelephonySession() && !roster.isTelephoneMuted()) {
                menu.add(groupId, 0, 0, R.string.Mute_Participant);
            }
            // The caller's own row. In VoIP, unmute appears if muted and leave-VoIP always
            // appears. In telephony, only unmute can appear. With no audio, join options appear:
            // VoIP if supported, and dial-in if telephony is supported and a dial-in number
            // exists.
            if (roster.isMyself()) {
                if (roster.isInVoipChannel()) {
                    if (roster.isVoipMuted()) {
                        menu.add(
                                groupId,
                                5,
                                0,
                                R.string.Unmute_Participant);
                    }
                    menu.add(
                            groupId, 3, 0, R.string.Leave_VoIP);
                } else if (roster.isInTelephonySession()) {
                    if (roster.isTelephoneMuted()) {
                        menu.add(
                                groupId,
                                5,
                                0,
                                R.string.Unmute_Participant);
                    }
                } else {
                    if (MeetFeatureConfig.hasVOIP()) {
                        menu.add(
                                groupId,
                                9,
                                0,
                                R.string.Call_Using_VoIP);
                    }
                    if (MeetFeatureConfig.hasTelephony() &&
                            LiveMeetManager.getInst().hasDialInNumber()) {
                        menu.add(
                                groupId,
                                10,
                                0,
                                R.string.Dial_In);
                    }
                }
            } else {
                // For another participant, unmute needs the role-specific unmute config, the
                // caller's own audio, and the target muted on the channel it is in. VoIP is
                // checked before telephony.
                if ((isHost && MeetFeatureConfig.isHostUnmuteEnabled())
                        || (isPresenter && MeetFeatureConfig.isPresenterUnmuteEnabled())) {
                    if (canMute && roster.isInVoipChannel() && roster.isVoipMuted()) {
                        menu.add(
                                groupId,
                                5,
                                0,
                                R.string.Unmute_Participant);
                    } else if (canMute && roster.isInTelephonySession() && roster.isTelephoneMuted()) {
                        menu.add(
                                groupId,
                                5,
                                0,
                                R.string.Unmute_Participant);
                    }
                }
            }
        } else {
            // Attendee branch: only the caller's own row gets items. For example, an attendee
            // muted in VoIP while the invite-allowed config is off sees only leave-VoIP, while an
            // unmuted one sees mute and leave-VoIP.
            if (!roster.isMyself()) {
                return;
            }
            if (roster.isInVoipChannel()) {
                if (roster.isVoipMuted()) {
                    if (MeetFeatureConfig.isInviteAllowed()) {
                        menu.add(groupId, 5, 0, R.string.Unmute_Participant);
                    }
                } else {
                    menu.add(groupId, 0, 0, R.string.Mute_Participant);
                }
                menu.add(groupId, 3, 0, R.string.Leave_VoIP);
            } else if (roster.isInTelephonySession()) {
                if (roster.isTelephoneMuted()) {
                    if (MeetFeatureConfig.isInviteAllowed()) {
                        menu.add(groupId, 5, 0, R.string.Unmute_Participant);
                    }
                } else {
                    menu.add(groupId, 0, 0, R.string.Mute_Participant);
                }
            } else {
                if (MeetFeatureConfig.hasVOIP()) {
                    menu.add(groupId, 9, 0, R.string.Call_Using_VoIP);
                }
                if (MeetFeatureConfig.hasTelephony() && LiveMeetManager.getInst().hasDialInNumber()) {
                    menu.add(groupId, 10, 0, R.string.Dial_In);
                }
            }
        }
    }

    /**
     * Confirms a sent invite with a short toast.
     */
    @Override
    public void onInviteSent() {
        UiUtils.showShortToast(getContext(), R.string.Meet_Invite_Sent);
    }

    /** The rows show the recording state; they are redrawn when it changes. */
    @Override
    public void setRecordingEnabled(boolean enabled) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantRemoved(SessionRoster roster) {
        if (roster != null && adapter != null) {
            adapter.removeParticipant(roster);
        }
    }

    @Override
    public void onParticipantInvited(SessionRoster roster) {
        if (roster == null) {
            return;
        }
        if (adapter != null) {
            adapter.updateParticipant(roster);
        }
    }

    @Override
    public void showAudioMembers(List<MeetParticipant2> list) {
        List<SessionRoster> results = new ArrayList<>();
        for (MeetParticipant2 member : list) {
            results.add((SessionRoster) member);
        }
        if (this.adapter != null) {
            adapter.updateSelection(results);
        }
    }

    @Override
    public void setListItems(List<MeetParticipant2> list) {
        List<SessionRoster> results = new ArrayList<>();

        for (MeetParticipant2 member : list) {
            results.add((SessionRoster) member);
        }
        if (this.adapter != null) {
            adapter.setParticipants(results);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * Invite entry point for both the menu item and its action view. The user cap is checked first
     * against the filtered member count minus one; when the check returns true, no invite is made.
     * Next comes a session controller found in the shared cache under the session key, then the
     * global invite listener. Each of these handles the invite itself and returns early. Only when
     * neither exists is a local invite broadcast built.
     */
    protected void showInviteScreen() {
        if (UserCapUtil.checkMeetSessionUsers(true, LiveMeetManager.getInst().getBinderObject().getFilteredMembers(true).size() - 1)) {
            return;
        }
        String meetId = LiveMeetManager.getInst().getSessionKey();
        MeetSessionController controller =
                (MeetSessionController)
                        SharedCache.getInstance()
                                .get(
                                        meetId,
                                        "MeetSessionController");
        if (controller != null && controller.getInviteListener() != null) {
            controller.getInviteListener().onInvite(null, null);
            return;
        } else {
            if (LiveMeetManager.getInviteListener() != null) {
                Log.i(TAG, "click invite: notify callback");
                // The global listener receives the retrieved meeting, or null if retrieval fails,
                // so it is notified in either case.
                LiveMeetManager.getInst()
                        .retrieveMeet(
                                new Callback<Meet>() {
                                    @Override
                                    public void onSuccess(Meet meet) {
                                        LiveMeetManager.getInviteListener().onInvite(null, meet);
                                    }

                                    @Override
                                    public void onError(int httpCode, String reason) {
                                        LiveMeetManager.getInviteListener().onInvite(null, null);
                                    }
                                });
                return;
            }
        }
        // Default path: gathers binder members and, when a presenter exists, its teams as the
        // candidate lists.
        List<BoardUser> boardMemberList = LiveMeetManager.getInst().getBinderObject().getFilteredMembers(true);
        List<BoardUser> boardTeamList = new ArrayList<>();
        if (presenter != null) {
            boardTeamList = presenter.getTeams();
        }

        Bundle bundle = new Bundle();
        boolean allowPrivateMeeting = MeetUtils.canDeleteMeetEntity(LiveMeetManager.getInst().getBinderObject());

        List<MeetParticipant2> list = LiveMeetManager.getInst().getRosters();
        // Already-invited entries are sent only when the roster is non-empty. Guests are skipped,
        // and teams are appended after the rosters. With an empty roster, the extra is omitted
        // entirely, teams included.
        if (list != null && !list.isEmpty()) {
            List<EntityVO> tempEntityVOs = new ArrayList<>();
            EntityVO objectVO;
            for (MeetParticipant2 meetParticipant : list) {
                if(meetParticipant instanceof SessionRoster) {
                    SessionRoster sessionRoster = (SessionRoster)meetParticipant;
                    if (sessionRoster.isGuest()) {
                        continue;
                    }
                    objectVO = new UserObjectVO();
                    objectVO.setItemId(sessionRoster.getId());
                    objectVO.setObjectId(sessionRoster.getObjectId());
                    tempEntityVOs.add(objectVO);
                }
            }
            for(BoardUser u : boardTeamList) {
                objectVO = new UserObjectVO();
                objectVO.setItemId(u.getId());
                objectVO.setObjectId(u.getObjectId());
                tempEntityVOs.add(objectVO);
            }

            bundle.putParcelable(
                    "extra_invited_members", Parcels.wrap(tempEntityVOs));
        }
        // Initial members list the binder members first, then the teams, each wrapped as a parcel.
        List<Parcelable> members = new ArrayList<Parcelable>();
        for (BoardUser user : boardMemberList) {
            members.add(Parcels.wrap(BinderMemberVO.from(user)));
        }

        for (BoardUser team : boardTeamList) {
            members.add(Parcels.wrap(UserTeamVO.from(team.getTeam())));
        }

        bundle.putBoolean("invite_support_email", true);
        bundle.putBoolean(
                "invite_enable_private_meeting",
                allowPrivateMeeting);
        bundle.putParcelableArrayList("initial_members",
                new ArrayList<Parcelable>(members));
        // Sent through the local broadcast manager, so only receivers registered in this process
        // get the invite request.
        Intent intent = new Intent(BroadcastActions.INVITE_ACTION);
        intent.putExtra(
                "invite_type", 5);
        intent.putExtras(bundle);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
