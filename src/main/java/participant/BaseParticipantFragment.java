/*
 * Shows the participants of a live meeting in a list whose adapter a subclass supplies, and turns
 * row taps and long presses into context-menu actions. The lifecycle order matters: the presenter
 * is created in onCreate, the adapter is built and the presenter attached in onViewCreated, the
 * presenter is detached in onDestroyView, and it is cleaned up in onDestroy. The presenter reports
 * roster changes through the ParticipantsScreen callbacks, which add, remove or refresh adapter
 * items. populateContextMenu picks menu entries from the local user's role and the member's
 * online, channel and mute state. onContextItemSelected maps the chosen entry either to a
 * presenter call or to an event posted on MeetEventBus.
 */
package participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.BroadcastActions;
import app.ui.BaseFragment2;
import app.binder.support.SharedCache;
import app.feature.FeatureConfigHolder;
import app.feature.MeetFeatureConfig;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.cobrowse.ConfirmationDialogFragment;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import com.belrazo.meetsdk.MeetSession2;

import app.meet.MeetSessionController;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the adapter through createAdapter and a layout holding an AbsListView with id
 * android.R.id.list, and call populateContextMenu themselves when a menu is built.
 */
public abstract class BaseParticipantFragment extends BaseFragment2 implements ParticipantsScreen, AdapterView.OnItemClickListener {

    private static final String TAG = "b";

    /**
     * populateContextMenu puts its entries in this group when a subclass passes it in.
     * onContextItemSelected passes items from any other group straight to the superclass.
     */
    static final int MENU_GROUP_GRID = 13;

    /**
     * onContextItemSelected switches on these ids, so each must stay distinct within
     * MENU_GROUP_GRID.
     */
    private static final int MENU_ID_MUTE = 0;
    private static final int MENU_ID_MAKE_PRESENTER = 1;
    private static final int MENU_ID_MUTE_ALL = 2;
    private static final int MENU_ID_LEAVE_VOIP = 3;
    private static final int MENU_ID_UNMUTE = 5;
    private static final int MENU_ID_INVITE_AGAIN = 6;
    private static final int MENU_ID_MAKE_HOST = 7;
    private static final int MENU_ID_REMOVE_MEMBER = 8;
    private static final int MENU_ID_CALL_USING_VOIP = 9;
    private static final int MENU_ID_DIAL_IN = 10;

    /**
     * Created in onViewCreated and set to null in onDestroy, which is why most callbacks check it
     * before use.
     */
    private ParticipantAdapter adapter;
    protected AbsListView listView;
    /**
     * Lives from onCreate until onDestroy, but is attached to this view only between onViewCreated
     * and onDestroyView.
     */
    private ParticipantsView presenter;
    /**
     * Dismissed and cleared either when the view is torn down or when onReinvite runs for the
     * local non-host user under the host-only-invite flag.
     */
    private ConfirmationDialogFragment inviteFragment;

    /**
     * Looked up in SharedCache by the current meet id. When nothing is cached, both this and
     * session stay null.
     */
    protected MeetSessionController sessionController;
    protected MeetSession2 session;

    /**
     * Static check of whether member would get at least one action, judged from the local roster
     * p. It returns false when member or the local roster is null. Example: a host in a VoIP
     * channel looks at an online attendee who is in VoIP and unmuted. canMute becomes true, so the
     * result is true. If that attendee is offline with response JOINED, every flag ends false and
     * the result is false.
     */
    public static boolean hasContextActions(SessionRoster member) {
        boolean hasActions = false;
        SessionRoster p = LiveMeetManager.getInstance().getMyRoster();
        if (member == null || p == null) {
            return false;
        }
        boolean canRevokeHost = false;
        boolean canMakePresent = false;
        boolean canLeaveVoip = false;
        boolean canMute = false;
        boolean canUnmute;
        boolean canUnmuteAll = false;
        boolean canCallVoip;
        boolean canInviteAgain = false;

        // Role and channel state come from the local user's roster p. The member only decides who
        // the action targets.
        boolean isHostOrPresent = p.isHost() || p.isPresenter();
        boolean isMyself = member.isMyself();
        boolean isInChannel = p.isInVoipChannel() || p.isInTelephonySession();

        // Leaving is offered only on one's own entry, and only while the local user is in a VoIP
        // channel or a telephony session.
        if (isInChannel && isMyself) {
            canLeaveVoip = true;
        }

        // Any host or presenter may promote a member who is not yet presenter. Only a local host
        // gets the host-related action, and only for a member who is not already host.
        if (isHostOrPresent) {
            canRevokeHost = p.isHost() && !member.isHost();
            canMakePresent = !member.isPresenter();
            isInChannel = p.isInVoipChannel() || p.isInTelephonySession();
            // Mute is judged against the channel the member is actually in: VoIP audio mute first,
            // otherwise telephone mute. A member in neither channel gets no mute.
            if (isInChannel && !isMyself) {
                if (member.isInVoipChannel()) {
                    canMute = !member.isAudioMuted();
                } else if (member.isInTelephonySession()) {
                    canMute = !member.isTelephoneMuted();
                }
            }
            if (isInChannel) {
                canUnmuteAll = true;
            }
        }

        // Unmute on one's own entry needs only the local user in VoIP; the current mute state is
        // not checked here. Calling in is offered only to oneself while in no audio channel at
        // all.
        canUnmute = isMyself && p.isInVoipChannel();
        canCallVoip = isMyself && !p.isInVoipChannel() && !p.isInTelephonySession();

        // An offline member keeps invite again only for NO_RESPONSE, LEFT or WAIT_FOR_RESPONSE,
        // and loses every other action computed above except leave VoIP.
        if (!member.isOnline()) {
            if (member.getInviteResponse() == SessionRoster.InviteResponse.NO_RESPONSE
                    || member.getInviteResponse() == SessionRoster.InviteResponse.LEFT
                    || member.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE) {
                canInviteAgain = true;
            }

            canMakePresent = false;
            canRevokeHost = false;
            canUnmute = false;
            canUnmuteAll = false;
            canMute = false;
            canCallVoip = false;
        }
        if (canRevokeHost || canMakePresent || canMute || canLeaveVoip || canUnmute || canCallVoip || canUnmuteAll || canInviteAgain) {
            hasActions = true;
        }
        return hasActions;
    }

    @Override
    public void showMediaStates(List<AudioComponent.AudioState> items) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists from here on, but attachView is only called in onViewCreated.
        presenter = new ParticipantsPresenter();
        presenter.initialize(null);

        // The controller is shared under the meet id with the key "MeetSessionController".
        // inviteMembers repeats the same lookup when an invite starts.
        sessionController = (MeetSessionController) SharedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (sessionController != null) {
            session = sessionController.getMeetState();
        }
    }

    @Override
    public void onReinvite(SessionRoster member) {
        if (member == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }

        if (FlagManager.getInstance().isEnabled(ChatFeature.HOST_ONLY_INVITE)
                && member.isMyself() && !member.isHost()) {
            if (inviteFragment != null && inviteFragment.isVisible()) {
                inviteFragment.dismiss();
                inviteFragment = null;
            }
        }

        if (adapter != null) {
            // Notify-on-change is switched off so that add and refresh do not each trigger a
            // redraw. The single notifyDataSetChanged at the end redraws once, even when the
            // member was already present and nothing was added.
            adapter.setNotifyOnChange(false);
            if (adapter.findItemById(member.getSsrc()) == null) {
                adapter.add(member);
                adapter.refresh();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position; //which item was long clicked.
        SessionRoster member = (SessionRoster) listView.getItemAtPosition(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group = item.getGroupId();
        if (group != MENU_GROUP_GRID) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ID_MUTE:
                mute(info);
                return true;

            case MENU_ID_UNMUTE:
                unmute(info);
                return true;

            case MENU_ID_MUTE_ALL:
                muteAll();
                return true;

            case MENU_ID_LEAVE_VOIP:
                leaveVoip();
                return true;

            case MENU_ID_MAKE_PRESENTER:
                makePresenter(info);
                return true;

            case MENU_ID_REMOVE_MEMBER:
                removeMember(info);
                return true;

            case MENU_ID_MAKE_HOST:
                makeHost(info);
                return true;

            case MENU_ID_INVITE_AGAIN:
                inviteAgain(info);
                return true;

            // These two entries do not use the presenter. They are logged and posted as
            // ReadyEvents on MeetEventBus for another listener to act on.
            case MENU_ID_CALL_USING_VOIP:
                LiveMeetManager.logUserAction("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                MeetEventBus.post(new MeetEventBus.ReadyEvent(4097));
                return true;
            case MENU_ID_DIAL_IN:
                LiveMeetManager.logUserAction("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                MeetEventBus.post(new MeetEventBus.ReadyEvent(4098));
                return true;
        }
        // Ids inside the grid group that match no case also fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Scans the current adapter items for one that has JOINED and is in VoIP or telephony. It
     * returns false when the adapter is gone or empty. populateContextMenu uses it to decide
     * whether Mute all is offered.
     */
    private boolean hasJoinedVoipMember() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                SessionRoster member = adapter.getItem(i);
                if (member.getInviteResponse() == SessionRoster.InviteResponse.JOINED
                        && (member.isInTelephonySession() || member.isInVoipChannel())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void leaveVoip() {
        LiveMeetManager.logMeetEvent("User Action", "onLeaveVoip of ParticipantFragment");

        if (presenter != null) {
            presenter.muteAllParticipants();
        }
    }

    /**
     * Logs first, then delegates. After onDestroy the presenter is null and nothing happens.
     */
    private void muteAll() {
        LiveMeetManager.logMeetEvent("User Action", "onMuteAllButtonPressed of ParticipantFragment");

        if (presenter != null) {
            presenter.muteAllParticipants();
        }
    }

    /**
     * One's own entry goes through muteMyself; any other member goes through muteParticipant.
     */
    private void mute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logMeetEvent("User Action", "onMute of ParticipantFragment");

        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            if (member.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(member);
            }
        }
    }

    /**
     * For one's own entry the presenter unmutes the local user. For another member the presenter's
     * inviteParticipant is called, but only for a host with isInviteAllowed or a presenter with
     * isAttendeeInviteAllowed. That is the same check that gates the Unmute entry in
     * populateContextMenu; without it the action does nothing.
     */
    private void unmute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logMeetEvent("User Action", "onUnmute of ParticipantFragment");

        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        SessionRoster myself = LiveMeetManager.getInstance().getMyRoster();

        if (presenter != null) {
            if (member.isMyself()) {
                presenter.unmuteMyself();
            } else if (myself.isHost() && MeetFeatureConfig.isInviteAllowed() ||
                    myself.isPresenter() && MeetFeatureConfig.isAttendeeInviteAllowed()) {
                presenter.inviteParticipant(member);
            }
        }
    }

    /**
     * The menu only offers this to a local host in a team chat; the removal itself is left to the
     * presenter.
     */
    private void removeMember(AdapterView.AdapterContextMenuInfo info) {

        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);

        if (presenter != null) {
            presenter.removeParticipant(member);
        }
    }

    /**
     * The menu offers this only for offline members whose invite got no response, who left, or who
     * are still awaited.
     */
    private void inviteAgain(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logMeetEvent("User Action", "onInviteAgain of ParticipantFragment");
        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        FeatureConfigHolder.getAvatarSize();
        if (presenter != null) {
            presenter.reinvite(member);
        }
    }

    private void makeHost(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logMeetEvent("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        if (member != null) {
            presenter.revokePresenter(member);
        }
    }

    /**
     * The menu offers this only for online members who are not yet presenter and not
     * telephony-only.
     */
    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logMeetEvent("User Action", "onMakePresenter of ParticipantFragment");

        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.makePresenter(member);
        }
    }

    @Override
    public void hideProgress() {
        ProgressHelper.showProgress(getActivity(), false);
    }

    @Override
    public void onDestroy() {
        ImageRecycler.releaseViews(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        dismissInviteFragment();
        super.onDestroyView();
    }

    @Override
    public void onParticipantRemoved(SessionRoster sessionRoster) {
        if (adapter != null) {
            adapter.remove(sessionRoster);
        }
    }

    @Override
    public void onParticipantInvited(SessionRoster sessionRoster) {
        if (sessionRoster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.add(sessionRoster);
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.showContextMenuForChild(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = createAdapter();
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showNotice(int msg) {
        MXAlertDialog.showAlert(getContext(), getString(msg), null);
    }

    @Override
    public void onInviteSent() {
        UiUtils.showShortToast(getContext(), StringRes.invite_sent);
    }

    @Override
    public void setRecordingEnabled(boolean enabled) {
        if (adapter != null) {
            adapter.setEnabled(enabled);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setListItems(List<MeetParticipant2> participants) {
        if (participants != null && !participants.isEmpty()) {
            adapter.setEnabled(isMuteAllEnabled());
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (MeetParticipant2 p : participants) {
                adapter.add((SessionRoster) p);
            }

            adapter.refresh();
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by onViewCreated each time a view is created; the subclass returns the adapter that
     * matches its layout.
     */
    protected abstract ParticipantAdapter createAdapter();

    /**
     * Adds entries for member to menu under group, and adds nothing unless hasContextActions
     * reports some action. The role checks here read LiveMeetManager's isHost and isPresenter, not
     * the roster flags that hasContextActions uses. Hosts and presenters get management entries
     * only for online members. Other users get entries only on their own row, plus invite again.
     */
    protected void populateContextMenu(ContextMenu menu, SessionRoster member, int group) {
        if (member != null && hasContextActions(member)) {
            SessionRoster.InviteResponse responseType = member.getInviteResponse();
            boolean isOnline = member.isOnline();

            // Invite again needs all of the following: the member offline with no response, left
            // or awaiting response; either no cached session or a valid one; and a participant
            // number other than 20.
            if (!isOnline
                    && (responseType == SessionRoster.InviteResponse.NO_RESPONSE
                    || responseType == SessionRoster.InviteResponse.LEFT
                    || responseType == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE)
                    && (session == null || session.isValid())
                    && member.getParticipantNumber() != 20) {
                menu.add(group, MENU_ID_INVITE_AGAIN, 0, StringRes.invite_again);
            }

            boolean isMyHost = LiveMeetManager.getInstance().isHost();
            boolean isMyPresenter = LiveMeetManager.getInstance().isPresenter();

            if (isMyHost || isMyPresenter) {
                // Scanned once per menu build, before the online check, and used only for Mute
                // all.
                boolean hasJoinedVoip = hasJoinedVoipMember();

                if (isOnline) {
                    // Handing over host needs a local host, a target who is not host and not
                    // telephony-only, and the TRANSFER_HOST flag.
                    if (isMyHost && !member.isHost() && FlagManager.getInstance().isEnabled(ChatFeature.TRANSFER_HOST) && !member.isPureTelephonyRoster()) {
                        menu.add(group, MENU_ID_MAKE_HOST, 0, StringRes.make_host);
                    }

                    if (!member.isPresenter() && !member.isPureTelephonyRoster()) {
                        menu.add(group, MENU_ID_MAKE_PRESENTER, 0, StringRes.make_presenter);
                    }

                    if (isMyHost && LiveMeetManager.getInstance().getBinderObject().isTeamChat()) {
                        menu.add(group, MENU_ID_REMOVE_MEMBER, 0, StringRes.remove_member);
                    }

                    SessionRoster myself = LiveMeetManager.getInstance().getMyRoster();
                    // The local user's channel state gates Mute, Mute all and other members'
                    // Unmute. A missing local roster counts as not in a channel.
                    boolean isInChannel = (myself != null && myself.isInVoipChannel()) || (myself != null && myself.isInTelephonySession());
                    // The telephony branch is tried whenever the VoIP condition fails, so a member
                    // muted in VoIP but unmuted on the phone still gets Mute.
                    if (isInChannel && member.isInVoipChannel() && !member.isAudioMuted()) {
                        menu.add(group, MENU_ID_MUTE, 0, StringRes.mute);
                    } else if (isInChannel && member.isInTelephonySession() && !member.isTelephoneMuted()) {
                        menu.add(group, MENU_ID_MUTE, 0, StringRes.mute);
                    }

                    if (isInChannel && hasJoinedVoip) {
                        menu.add(group, MENU_ID_MUTE_ALL, 0, StringRes.mute_all);
                    }

                    // On one's own row: Unmute appears only when muted, Leave VoIP appears
                    // whenever in VoIP, and the call-in options appear only when in no channel,
                    // each subject to the feature config.
                    if (member.isMyself()) {
                        if (member.isInVoipChannel()) {
                            if (member.isAudioMuted()) {
                                menu.add(group, MENU_ID_UNMUTE, 0, StringRes.unmute);
                                // Add Unmute menu
                            }
                            menu.add(group, MENU_ID_LEAVE_VOIP, 0, StringRes.leave_voip);
                        } else if (member.isInTelephonySession()) {
                            if (member.isTelephoneMuted()) {
                                menu.add(group, MENU_ID_UNMUTE, 0, StringRes.unmute);
                            }
                        } else {
                            if (MeetFeatureConfig.hasVOIP()) {
                                menu.add(group, MENU_ID_CALL_USING_VOIP, 0, StringRes.call_using_voip);
                            }
                            if (MeetFeatureConfig.hasTelephony() && LiveMeetManager.getInstance().hasTelephony()) {
                                menu.add(group, MENU_ID_DIAL_IN, 0, StringRes.dial_in);
                            }
                        }
                    } else {
                        // Unmuting another member uses the same invite permission check as
                        // unmute(), so the entry is only shown when that action will do something.
                        if ((isMyHost && MeetFeatureConfig.isInviteAllowed()) || (isMyPresenter && MeetFeatureConfig.isAttendeeInviteAllowed())) {
                            if (isInChannel && member.isInVoipChannel() && member.isAudioMuted()) {
                                menu.add(group, MENU_ID_UNMUTE, 0, StringRes.unmute);
                            } else if (isInChannel && member.isInTelephonySession() && member.isTelephoneMuted()) {
                                menu.add(group, MENU_ID_UNMUTE, 0, StringRes.unmute);
                            }
                        }
                    }
                }
            } else {
                // An attendee in an audio channel gets Mute or Unmute on their own row, and Unmute
                // also needs isInviteAllowed. Leave VoIP is added in VoIP, and the call-in options
                // are added in no channel.
                if (member.isMyself()) {
                    if (member.isInVoipChannel()) {
                        if (member.isAudioMuted()) {
                            if (MeetFeatureConfig.isInviteAllowed()) {
                                menu.add(group, MENU_ID_UNMUTE, 0, StringRes.unmute);
                            }
                            // Add Unmute menu
                        } else {
                            menu.add(group, MENU_ID_MUTE, 0, StringRes.mute);
                        }
                        menu.add(group, MENU_ID_LEAVE_VOIP, 0, StringRes.leave_voip);
                    } else if (member.isInTelephonySession()) {
                        if (member.isTelephoneMuted()) {
                            if (MeetFeatureConfig.isInviteAllowed()) {
                                menu.add(group, MENU_ID_UNMUTE, 0, StringRes.unmute);
                            }
                            // Add Unmute menu
                        } else {
                            menu.add(group, MENU_ID_MUTE, 0, StringRes.mute);
                        }
                    } else {
                        if (MeetFeatureConfig.hasVOIP()) {
                            menu.add(group, MENU_ID_CALL_USING_VOIP, 0, StringRes.call_using_voip);
                        }
                        if (MeetFeatureConfig.hasTelephony() && LiveMeetManager.getInstance().hasTelephony()) {
                            menu.add(group, MENU_ID_DIAL_IN, 0, StringRes.dial_in);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false once the presenter is gone. setListItems uses it for the adapter's enabled
     * flag, and the grid uses it to block invites from the placeholder.
     */
    public boolean isMuteAllEnabled() {
        return presenter != null && presenter.isMeetingLocked();
    }

    /**
     * Tries three routes in order and uses the first that exists. The first is the cached
     * controller's invite handler. The second is the meet provider, which gets the Meet object, or
     * null when fetching it fails. Otherwise an ACTION_INVITE local broadcast carries the current
     * members and teams.
     */
    protected void inviteMembers() {
        // The capacity check is given the filtered member count minus one; for example, 10
        // filtered members pass 9. A full session stops the invite before anything is logged.
        if (UserCapUtil.isSessionUsersAtCapacity(true, LiveMeetManager.getInstance().getBinderObject().getFilteredMembers(true).size() - 1)) {
            return;
        }

        LiveMeetManager.logMeetEvent("User Action", "Invite button clicked");

        String meetId = LiveMeetManager.getInstance().getMeetId();

        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(meetId, "MeetSessionController");

        if (controller != null && controller.getInviteHandler() != null) {
            controller.getInviteHandler().invite(null, null);
        } else {
            boolean allowPrivateMeeting;
            Intent intent;
            if (LiveMeetManager.getMeetProvider() != null) {
                Log.i(TAG, "click invite: notify callback");
                LiveMeetManager.getInstance().getMeetObj(new Callback<Meet>() {
                    @Override
                    public void onSuccess(Meet meet) {
                        LiveMeetManager.getMeetProvider().invite(null, meet);
                    }

                    @Override
                    public void onError3(int erroCode, String errorMsg) {
                        LiveMeetManager.getMeetProvider().invite(null, null);
                    }
                });
            } else {
                // initial_members receives every filtered binder member wrapped as a
                // BinderMemberVO, followed by each team as a UserTeamVO.
                List<BoardUser> initialInvitees = LiveMeetManager.getInstance().getBinderObject().getFilteredMembers(true);
                List<BoardUser> teams = new ArrayList<>();
                if (presenter != null) {
                    teams = presenter.getTeams();
                }
                Bundle bundle = new Bundle();
                // Private meetings are offered only when the binder's meet entity may be deleted.
                if (MeetUtils.canDeleteMeetEntity(LiveMeetManager.getInstance().getBinderObject())) {
                    allowPrivateMeeting = true;
                } else {
                    allowPrivateMeeting = false;
                }

                List<MeetParticipant2> participantList = LiveMeetManager.getInstance().getSessionParticipants();
                List<Parcelable> parcelables = new ArrayList<>();
                // extra_invited_members is put in the bundle only when live participants exist. It
                // lists each SessionRoster that is not telephony-only by item id and object id.
                if (participantList != null && !participantList.isEmpty()) {
                    List<EntityVO> extra_invited_members = new ArrayList<>();
                    for (MeetParticipant2 member : participantList) {
                        if (member instanceof SessionRoster) {
                            SessionRoster user = (SessionRoster) member;
                            if (!user.isPureTelephonyRoster()) {
                                EntityVO entityVO = new UserObjectVO();
                                entityVO.setItemId(user.getId());
                                entityVO.setObjectId(user.getObjectId());
                                extra_invited_members.add(entityVO);
                            }
                        }
                    }
                    //at the same time pass in the teams as part of the invitees
                    //but mark them as already in the meeting
                    for (BoardUser userObject : teams) {
                        EntityVO entityVO = new UserObjectVO();
                        entityVO.setItemId(userObject.getId());
                        entityVO.setObjectId(userObject.getObjectId());
                        extra_invited_members.add(entityVO);
                    }
                    bundle.putParcelable("extra_invited_members", Parcels.wrap(extra_invited_members));
                }
                for (BoardUser participant : initialInvitees) {
                    Parcelable parcelItcpt = Parcels.wrap(BinderMemberVO.from(participant));
                    parcelables.add(parcelItcpt);
                }

                for (BoardUser team : teams) {
                    Parcelable parcelTeam = Parcels.wrap(UserTeamVO.from(team.getUserGroup()));
                    parcelables.add(parcelTeam);
                }

                bundle.putBoolean("invite_support_email", true);
                bundle.putBoolean("invite_enable_private_meeting", allowPrivateMeeting);
                bundle.putParcelableArrayList("initial_members", new ArrayList<>(parcelables));
                intent = new Intent(BroadcastActions.ACTION_INVITE);
                intent.putExtra("invite_type", 5);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
    }

    private void dismissInviteFragment() {
        // Any exception from dismiss is caught and printed so that onDestroyView still reaches
        // super.onDestroyView.
        try {
            if (inviteFragment != null) {
                inviteFragment.dismiss();
                inviteFragment = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }
}
