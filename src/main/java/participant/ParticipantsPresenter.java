/*
 * Drives a meeting participants screen. It reads the live participant list from LiveMeetManager,
 * adds RSVP data from BinderInteractor2 to each SessionRoster, and passes the result to the
 * attached ParticipantsScreen. It also forwards mute, unmute, invite, host and removal requests to
 * LiveMeetManager. The expected order is initialize, then attachView, then any action, with
 * detachView and cleanup last; initialize creates the interactor that attachView and
 * retrieveRsvpStatus rely on. Results arrive through asynchronous callbacks and MeetEventBus
 * subscribers, so every callback that touches the view checks it first, because detachView sets it
 * to null.
 */
package participant;

import android.text.TextUtils;

import com.belrazo.binder.model.SyncState;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.resources.StringRes;

import org.greenrobot.eventbus.Subscribe;

import util.StringUtils2;

/**
 * Presenter of the participants screen
 */
public class ParticipantsPresenter implements ParticipantsView, BinderInteractor.ItemListener {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String logTag = "h";

    /**
     * Set by attachView and cleared by detachView; callbacks may run after detaching, which is why
     * each use checks it for null.
     */
    private ParticipantsScreen view;

    /**
     * Rosters found by refreshMembers; they stay null until a matching participant is seen and
     * keep their old values if a later refresh finds none.
     */
    private SessionRoster myRoster = null;
    private SessionRoster hostRoster = null;
    /**
     * Created in initialize and set to null in cleanup; methods that need it either assume it
     * exists (attachView) or silently do nothing without it (retrieveRsvpStatus).
     */
    private BinderInteractor2 binderInteractor;
    /**
     * Live list returned by getTeams; subscribeTeams replaces the reference, and the item listener
     * callbacks edit whichever list is current.
     */
    private List<BoardUser> teams = new ArrayList<>();

    /**
     * Read once in initialize; it decides whether attachView registers the item listener and
     * whether going offline or online resubscribes teams.
     */
    private boolean canManage = false;

    /**
     * Empties the team list at once and fills it only when the subscription succeeds, so on error
     * getTeams keeps returning an empty list.
     */
    private void subscribeTeams() {
        teams.clear();
        binderInteractor.subscribeTeams( new Callback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> boardUsers) {
                Log.d(logTag, "subscribeTeams teams = {}", boardUsers);
                // The reference is swapped, not copied, so later onItemsAdded and onItemsRemoved
                // calls change the list the interactor delivered.
                teams = boardUsers;
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(logTag, "subscribeTeams errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    private void refreshMembers() {
        // Every participant must be a SessionRoster; the cast below and the casts in
        // retrieveRsvpStatus throw ClassCastException otherwise.
        final List<MeetParticipant2> participants = (List<MeetParticipant2>) LiveMeetManager.getInstance().getSessionParticipants();
        for (MeetParticipant2 participant : participants) {
            final SessionRoster roster = (SessionRoster) participant;
            // If several participants match, the last one in list order wins for host and for
            // myself.
            if (roster.isHost()) {
                hostRoster = roster;
            }
            if (roster.isMyself()) {
                myRoster = roster;
            }
        }
        // The view gets the list only after the RSVP lookup calls back; if binderInteractor is
        // null, no callback comes and the view is not updated.
        retrieveRsvpStatus(participants, new Callback<List<MeetParticipant2>>() {
            @Override
            public void onSuccess(List<MeetParticipant2> rosterList) {
                if (null != view) {
                    // Passes the same list object that retrieveRsvpStatus changed in place;
                    // rosterList refers to that same list.
                    view.setListItems(participants);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessages) {
                Log.e(logTag, "retrieveMembersRSVPStatus errorCode={},message={}", errorCode, errorMessages);
            }
        });
    }

    /**
     * detach view
     */
    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void startRecording() {
        if (LiveMeetManager.getInstance().getMyRoster() == null) {
            return;
        }
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            LiveMeetManager.getInstance().muteAll2(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (null != view) {
                        view.showNotice(StringRes.recording_failed);
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    if (null != view) {
                        view.showMessage(StringRes.recording_started);
                    }
                }

            });
        }

    }

    /**
     * make someone as presenter
     */
    @Override
    public void makePresenter(SessionRoster participant) {
        LiveMeetManager.getInstance().setPresenterTo2(participant);
    }


    /**
     * revoke presenter
     */
    @Override
    public void revokePresenter(SessionRoster participant) {
        // Uses the same LiveMeetManager call as makeHost.
        LiveMeetManager.getInstance().setHostTo2(participant);
    }

    /**
     * reinvite to meet
     */
    @Override
    public void reinvite(SessionRoster roster) {
        // A null roster is logged and ignored; no request is sent.
        if (roster == null) {
            Log.w(logTag, "reInvite(), <roster> cannot be null!");
            return;
        }

        String email = roster.getEmail();
        String userType = String.valueOf(roster.getUserType());
        String uniqueId = roster.getUniqueId();
        String phoneNumber = roster.getPhoneNumber();
        List<String> emails = new ArrayList<String>();
        List<String> userTypes = new ArrayList<String>();
        List<String> teamIds = new ArrayList<String>();
        List<String> uniqueIds = new ArrayList<String>();
        List<String> phoneNumbers = new ArrayList<String>();
        // A single contact is chosen by priority: email, then phone number, then unique id, then
        // user type. Example: an empty email and a set phone number put one entry in phoneNumbers
        // and leave the other lists empty.
        if (!roster.isTeam()) {
            if (!StringUtils2.isEmpty(email)) {
                emails.add(email);
            } else if (!StringUtils2.isEmpty(phoneNumber)) {
                phoneNumbers.add(phoneNumber);
            } else if (!StringUtils2.isEmpty(uniqueId)) {
                uniqueIds.add(uniqueId);
            }else if (!StringUtils2.isEmpty(userType)) {
                userTypes.add(userType);
            }
        }else {
            // A team is invited by its group id only, and only when the team object exists and has
            // a non-empty id.
            UserTeam userTeam = roster.getTeam();
            if (userTeam != null && !StringUtils2.isEmpty(userTeam.getGroupId())) {
                teamIds.add(userTeam.getGroupId());
            }
        }
        // If nothing usable was found, no request is made and only a warning is logged.
        if (emails.size() > 0 || userTypes.size() > 0 || teamIds.size() > 0 || uniqueIds.size() > 0 || phoneNumbers.size() > 0) {
            // The arguments are positional, and their order (phones, emails, user types, unique
            // ids, team ids) differs from the order the lists were declared in, so keep it in step
            // with inviteToMeet2.
            LiveMeetManager.getInstance().inviteToMeet2(phoneNumbers, emails, userTypes, uniqueIds, teamIds, null, null, new MeetCallback<Void>() {

                @Override
                public void onError(MeetError error) {
                    Log.e(logTag, "invite(), errorCode={}, message={}", error.getErrorCode(), error.getMessage());
                }

                @Override
                public void onCompleted(Void data) {
                    if (null != view) {
                        view.onInviteSent();
                    }
                }
            });
        } else {
            Log.w(logTag, "reInvite(), invalid parameters!");
        }
    }

    /**
     * retrieve Rsvp Status
     */
    @Override
    public void retrieveRsvpStatus(final List<MeetParticipant2> participants, final Callback<List<MeetParticipant2>> resultCallback) {
        // Collects the user ids first because the RSVP request takes ids, not rosters; a
        // non-SessionRoster entry throws here.
        final List<String> userIds = new ArrayList<>();
        for (MeetParticipant2 roster : participants) {
            userIds.add(((SessionRoster) roster).getUserId());
        }
        // After cleanup this is null, and the method returns without calling resultCallback.
        if (binderInteractor != null) {
            BinderEntity binderObject = LiveMeetManager.getInstance().getBinderObject();
            // Without a binder object there is nothing to query, so the caller gets the
            // participants back unchanged.
            if(binderObject == null) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(participants);
                }
                return;
            }
            // Board members are fetched once, before the request, and read in the callback to
            // adjust status 0.
            final List<BoardUser> members = binderObject.getFilteredMembers(true);
            binderInteractor.retrieveMembersRSVPStatus(binderObject.getUserBoard(), userIds, false, new Callback<Map<String, Integer>>() {
                @Override
                public void onSuccess(Map<String, Integer> map) {
                    Log.d(logTag, "retrieveMembersRSVPStatus: {}", map);
                    for (MeetParticipant2 participant : participants) {
                        SessionRoster roster = (SessionRoster) participant;
                        String userId = roster.getUserId();
                        // A participant missing from the map keeps its current audio level; a
                        // present status is stored through setAudioLevel.
                        Integer rsvpStatus = map.get(userId);
                        if (rsvpStatus != null) {
                            roster.setAudioLevel(rsvpStatus);
                            // Status 0 is raised to 10 only if a board member has the same user id
                            // and a member status of 0. Example: map {u1=0} with board member u1
                            // at status 0 gives 10; map {u2=2} gives 2. TextUtils.equals treats
                            // two null ids as equal.
                            if (rsvpStatus == 0) {
                                if (null != members) {
                                    for (BoardUser member : members) {
                                        if (TextUtils.equals(member.getUserId(), userId) && member.getStatus() == 0) {
                                            Log.d(logTag,"retrieveMembersRSVPStatus: {} RSVP_ACCEPTED", roster.getEmail());
                                            roster.setAudioLevel(10);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (resultCallback != null) {
                        resultCallback.onSuccess(participants);
                    }
                }

                // On failure the caller still gets onSuccess with the participants unchanged, so
                // the list is shown without RSVP data.
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(logTag, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, errorMessage);
                    if (resultCallback != null) {
                        resultCallback.onSuccess(participants);
                    }
                }
            });
        }
    }

    /**
     * Registered only when canManage is true; removal relies on BoardUser equality.
     */
    @Override
    public void onItemsRemoved(List<BoardUser> items) {
        teams.removeAll(items);
    }

    /**
     * invite some one to live meet
     */
    @Override
    public void inviteParticipant(SessionRoster roster) {
        // Sends the single roster through unmutePeers2; both outcomes only hide the progress
        // indicator.
        List<MeetParticipant2> participants = new ArrayList<>();
        participants.add(roster);
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().unmutePeers2(participants, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }


    /**
     * release
     */
    @Override
    public void cleanup() {
        // After this, attachView and subscribeTeams need initialize again, because binderInteractor
        // is left null.
        MeetEventBus.unregister(this);
        // Clearing listeners first detaches the binder and item listeners that attachView added
        // before the interactor reference is dropped.
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
            binderInteractor = null;
        }
    }

    /**
     * judge whether the meet is locked
     */
    @Override
    public boolean isMeetingLocked() {
        // The result comes from the recording state reported by LiveMeetManager.
        return LiveMeetManager.getInstance().isRecordingActive();
    }

    /**
     * remove one participant
     */
    @Override
    public void removeParticipant(SessionRoster participant) {
        // The outcome is only logged; the view is not told from here.
        LiveMeetManager.getInstance().removeParticipant(participant, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(logTag,"onRemoveParticipant sucess");
            }

            @Override
            public void onError3(int errCode, String message) {
                Log.e(logTag, "invonRemoveParticipantite(), errorCode={}, message={}",
                        errCode, message);
            }

        });
    }

    /**
     * unmute my self
     */
    @Override
    public void unmuteMyself() {
        if (view != null) {
            view.showProgress();
        }
        // The audio component path shows no notice on failure, unlike the path that falls back to
        // unmutePeers2.
        if (null != LiveMeetManager.getInstance().getAudioComponent()) {
            Log.i(logTag, "unmuteMyself: send unmute request to mms.");
            LiveMeetManager.getInstance().getAudioComponent().unmute(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(logTag, "unmuteMyself: send unmute request to biz.");
            // showProgress has already run above, so on this path it is called twice before any
            // hideProgress.
            if (view != null) {
                view.showProgress();
            }
            List<MeetParticipant2> participants = new ArrayList<MeetParticipant2>();
            // myRoster is whatever refreshMembers last found and is null if no participant was
            // marked as myself.
            participants.add(myRoster);
            LiveMeetManager.getInstance().unmutePeers2(participants, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showNotice(StringRes.audio_request_failed);
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * initialize
     */
    @Override
    public void initialize(Void param) {
        // This must run before attachView, which uses binderInteractor without a null check.
        // canManage is read only here, so later setting changes are not seen.
        MeetEventBus.register(this);
        // A new interactor each time replaces any earlier one without clearing its listeners.
        canManage = MyProfileInteractorImpl.getInstance().getSettings().canManageTeams();
        binderInteractor = new BinderInteractor2();
    }

    /**
     * on audio event
     */
    @Subscribe
    public void onAudioEvent(final MeetEventBus.DataEvent event) {
        // Other codes are ignored. The payload casts are unchecked, so a list holding elements of
        // another type fails only when the view reads them.
        switch (event.getCode()) {
            case 1797:
                List<AudioComponent.AudioState> states = (List<AudioComponent.AudioState>) event.getPayload();
                if (view != null) {
                    view.showMediaStates(states);
                }
                break;
            case 1802:
                List<MeetParticipant2> participants = (List<MeetParticipant2>) event.getPayload();
                if (view != null) {
                    view.showAudioMembers(participants);
                }
                break;
            default:
                break;
        }
    }

    /**
     * on subscribe event
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.BinderEvent event) {
        // Codes 1028 and 1034 both trigger a full view refresh; any other code is ignored.
        // EventBus selects this overload or the DualEvent one by the event's parameter type.
        switch (event.getCode()) {
            case 1025:
                if (view != null) {
                    view.onParticipantInvited(event.getRoster());
                }
                break;
            case 1026:
                if (view != null) {
                    view.onReinvite(event.getRoster());
                }
                break;
            case 1027:
                if (view != null) {
                    view.onParticipantRemoved(event.getRoster());
                }
                break;
            case 1028:
                if (view != null) {
                    view.onRefresh();
                }
                break;
            case 1034:
                if (view != null) {
                    view.onRefresh();
                }
                break;
            default:
                break;
        }
    }


    /**
     * bind view
     */
    @Override
    public void attachView(ParticipantsScreen view) {
        this.view = view;
        // Only onOfflineChanged and onBinderClosed act; the other callbacks are deliberately
        // empty.
        BinderInteractor.BinderListener listener = new BinderInteractor.BinderListenerAdapter() {
            @Override
            public void onOfflineChanged(boolean isOffline) {
                // Resubscribing after each connectivity change rebuilds the team list from scratch
                // through subscribeTeams.
                if (canManage) {
                    subscribeTeams();
                }
            }
            
            @Override
            public void onConnected() {

            }
            
            @Override
            public void onBinderClosed() {
                Log.d(logTag, "onBinderRSVPUpdated");
                // Rereads participants and their RSVP status whenever this callback fires.
                refreshMembers();
            }
            
            @Override
            public void onItemsLoaded(List<BoardUser> items) {

            }
            
            @Override
            public void onItemsUpdated(List<BoardUser> items) {

            }
            
            @Override
            public void onItemsDeleted(List<BoardUser> items) {

            }
        };
        // Each attachView adds another listener; only cleanup's clearListeners removes them.
        binderInteractor.addBinderListener(listener);
        // Team item updates reach onItemsAdded and onItemsRemoved only for users who may manage
        // teams.
        if (canManage) {
            binderInteractor.addItemListener(this);
        }
        EntityBase eb = LiveMeetManager.getInstance().getBinderObject();
        if (eb != null) {
            // The load result is not used here; only an error is logged.
            binderInteractor.loadAccount(eb.getObjectId(), new Callback<SyncState>() {
                @Override
                public void onSuccess(SyncState state) {

                }

                @Override
                public void onError3(int code, String message) {
                    Log.e(logTag, "load errorCode={},message={}", code, message);
                }
            });
        } else {
            Log.e(logTag, "onViewCreate binder object is null");
        }
        // Runs whether or not a binder object exists; without one, retrieveRsvpStatus returns the
        // participants unchanged.
        refreshMembers();
    }

    /**
     * mimic remote mute
     */
    @Override
    public void muteParticipant(SessionRoster participant) {
        if (view != null) {
            view.showProgress();
        }
        // Your own entry goes through mms when possible; anyone else goes through biz.
        if (participant.isMyself() && null != LiveMeetManager.getInstance().getAudioComponent()) {
            Log.i(logTag, "mute: sent mute request to mms.");
            // On this path a failure only hides the progress indicator; the path through
            // mutePeers2 also shows a notice.
            LiveMeetManager.getInstance().getAudioComponent().mute(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(logTag, "mute: sent mute request to biz.");
            List<MeetParticipant2> participants = new ArrayList<MeetParticipant2>();
            participants.add(participant);
            LiveMeetManager.getInstance().mutePeers2(participants, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showNotice(StringRes.audio_request_failed);
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * mute myself
     */
    @Override
    public void muteMyself() {
        // The audio component path passes a null callback and shows no progress, so success and
        // failure produce no feedback.
        if (null != LiveMeetManager.getInstance().getAudioComponent()) {
            Log.i(logTag, "muteMyself: send mute request to mms.");
            LiveMeetManager.getInstance().getAudioComponent().mute(null);
        } else {
            Log.i(logTag, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<MeetParticipant2> participants = new ArrayList<MeetParticipant2>();
            // As in unmuteMyself, this relies on refreshMembers having found the caller's own
            // roster.
            participants.add(myRoster);
            LiveMeetManager.getInstance().mutePeers2(participants, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showNotice(StringRes.audio_request_failed);
                    }
                }

                @Override
                public void onCompleted(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * get all teams
     */
    @Override
    public List<BoardUser> getTeams() {
        // Returns the live list, not a copy; callers see later additions and removals.
        return teams;
    }

    /**
     * mute all participants
     */
    @Override
    public void muteAllParticipants() {
        if (view != null) {
            view.showProgress();
        }
        // Both outcomes only hide progress; no notice is shown on failure.
        LiveMeetManager.getInstance().muteAll(new MeetCallback<Void>() {
            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onItemsAdded(List<BoardUser> items) {
        teams.addAll(items);
    }
    
    @Override
    public void onItemsChanged(List<BoardUser> items) {

    }

    /**
     * on subscribe event
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        switch (event.getCode()) {
            case 267:
                // Unboxes event.first, which must be a non-null Boolean or the cast throws.
                final boolean isRecording = (boolean) event.first;
                if (view != null) {
                    view.setRecordingEnabled(isRecording);
                }
                break;
            default:
                break;
        }
    }

    /** Leaves the meet's VoIP audio. */
    public void leaveVoip() {
        // Passes a null callback, so the result is not reported.
        LiveMeetManager.getInstance().leaveAudio(null);
    }

    /** Hands the host role to participant. */
    public void makeHost(SessionRoster participant) {
        // Same call as revokePresenter.
        LiveMeetManager.getInstance().setHostTo2(participant);
    }

    /** Asks the meet to unmute participant, as muteParticipant's request does the other way. */
    public void unmuteParticipant(SessionRoster participant) {
        if (view != null) {
            view.showProgress();
        }
        List<MeetParticipant2> participants = new ArrayList<MeetParticipant2>();
        participants.add(participant);
        // Unlike inviteParticipant, a failure here also shows the audio request notice.
        LiveMeetManager.getInstance().unmutePeers2(participants, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    view.showNotice(StringRes.audio_request_failed);
                }
            }

            @Override
            public void onCompleted(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }
}
