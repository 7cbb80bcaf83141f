/*
 * Coordinates starting, joining and declining calls through a single shared instance, and looks up
 * users in the contact repository. joinCall starts a new meet when the call record has no session
 * id, and otherwise joins the existing one by key. Both paths end in createCallSession, which
 * fetches the binder for the meet id, wraps it with the call record into the current MeetCall and
 * hands that to the caller. After each asynchronous step, tryCancelCall checks whether the
 * caller's callback is flagged in canceledCallbacks, and if so leaves the meet and stops the
 * chain. currentCallSession and lastIncomingCall are shared state that ensureCallSessionNull
 * clears before a new meet may start.
 */
package call.session;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import app.ApplicationDelegate;
import app.binder.support.InteractorFactory;
import app.call.MeetCall;
import app.resources.StringRes;

import binder.members.ContactRepository;

import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.meet.MeetSessionImpl;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import app.call.Call;

import app.callstate.CallStatus;

public class CallManager {

    private static final String TAG = "a";

    private Map<String, CallRecord> pendingCallsById = new HashMap<>();
    private Map<String, CallRecord> pendingCallsByUserId = new HashMap<>();

    /**
     * The call and meet pair most recently built by createCallSession; ensureCallSessionNull drops
     * it once its meet is no longer started.
     */
    private MeetCall currentCallSession;
    /**
     * ensureCallSessionNull resets this when it equals the call of the session being discarded.
     */
    private CallRecord lastIncomingCall;

    /**
     * Keyed by the hashCode of a caller's ResultCallback; a true entry means that caller's pending
     * join should stop at its next asynchronous step.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    private CallManager() {
    }

    /**
     * The JVM initializes this holder class, and with it the single instance, on the first access
     * from getInstance.
     */
    private static class CallManagerHolder {

        private static final CallManager INSTANCE = new CallManager();
    }

    public static CallManager getInstance() {
        return CallManagerHolder.INSTANCE;
    }

    /**
     * Wraps the repository member in a UserContactAdapter; returns null when no member matches the
     * id.
     */
    public User getUser(String userId) {
        User2 contact = ContactRepository.getInstance().findMember(userId);
        return contact != null ? new UserContactAdapter(contact) : null;
    }

    /**
     * Fetches the binder named by the meet id. On success it checks cancellation again, because
     * the fetch is asynchronous. It then stores the new MeetCall as currentCallSession before
     * reporting it. A fetch error is passed straight to the callback and leaves currentCallSession
     * unchanged.
     */
    private void createCallSession(final CallRecord call, final String binderId, final ResultCallback<Call> callback) {
        InteractorFactory.getInstance().getBinderInteractor().fetchBinder(binderId, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                Log.i(TAG, "queryMeet: completed");
                // The caller may have cancelled while the fetch was in flight; in that case the
                // meet is left and the callback gets no result.
                if (tryCancelCall(callback, null)) {
                    return;
                }

                MeetSession meetSession = new MeetSessionImpl(binder);
                currentCallSession = new MeetCall(call, meetSession);
                if (callback != null) {
                    callback.onSuccess(currentCallSession);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * A null call is only logged, and the callback is never invoked, so callers get no error for
     * it.
     */
    public void joinCall(final CallRecord call, final ResultCallback<Call> callback) {

        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);

        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }

        LiveMeetManager.getInstance().applyMeetFlags(true, false);

        // Used only on the existing-session path; a successful join forwards the meet id to
        // createCallSession, and a failed join reports the error code and message.
        final LiveMeetManager.JoinCallback joinCallback = new LiveMeetManager.JoinCallback() {
            @Override
            public void onJoinSuccess(String meetId) {
                Log.i(TAG, "joinCall() success.");
                if (tryCancelCall(callback, null)) {
                    return;
                }

                createCallSession(call, meetId, callback);
            }

            @Override
            public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);

                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        };

        // TextUtils.isEmpty treats both null and "" as having no session. If a previous meet is
        // still started, ensureCallSessionNull returns false and joinCall returns without calling
        // the callback.
        if (TextUtils.isEmpty(call.getSessionId())) {
            // no session yet: start a new meet
            if (!ensureCallSessionNull()) {
                return;
            }

            SessionApi.MxSessionConfig config = new SessionApi.MxSessionConfig();
            // The meet topic is the personal-room string filled in with the current user's display
            // name.
            config.topic = ApplicationDelegate.getStringWithArgs(
                    StringRes.PERSONAL_ROOM_NAME,
                    MyProfileInteractorImpl.getInstance().getSettings().getDisplayName());
            config.isUCCall = true;

            LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
            liveMeetManager.applyMeetFlags(true, false);
            liveMeetManager.startMeetAfterPrecheck(config, null, false, new LiveMeetManager.StartCallback() {
                @Override
                public void onStartSuccess(final String meetId) {
                    Log.i(TAG, "joinCall() success.");

                    if (tryCancelCall(callback, null)) {
                        return;
                    }

                    // Before the session is built, the call log is marked CONNECTING with the new
                    // meet's id and shared document name, both read back from LiveMeetManager.
                    CallStatus status = CallStatus.CONNECTING;
                    MeetCall.updateCallLog(call, status, LiveMeetManager.getInstance().getMeetId(), LiveMeetManager.getInstance().getSharedDocumentName(), null);

                    createCallSession(call, meetId, callback);
                }

                @Override
                public void onStartFailed(int errCode, String errMsg) {
                    Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            // join the existing session
            final LiveMeetManager.AudioJoinCallback audioJoinCallback = new LiveMeetManager.AudioJoinCallback() {
                @Override
                public void onAudioJoined() {
                    Log.i(TAG, "onAudioAutoJoined");
                    if (tryCancelCall(callback, null)) {
                        return;
                    }

                    if (!TextUtils.isEmpty(call.getSessionId())) {
                        MeetCall.setCallStatus(call, CallStatus.CONNECTED, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // no-op
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (callback != null) {
                                    callback.onError(errorCode, errorMessage);
                                }

                                LiveMeetManager.getInstance().leaveMeetSafely(null);
                            }
                        });
                    }
                }

                @Override
                public void onAudioJoinFailed(MeetError error) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", error.getErrorCode(), error.getErrorMessage());
                    MeetCall.setCallStatus(call, CallStatus.FAILED, null);
                    LiveMeetManager.getInstance().leaveMeetSafely(null);
                }
            };

            // The join by key starts only after the CONNECTING status is stored; if storing fails,
            // the error goes to the caller and no join is attempted.
            MeetCall.setCallStatus(call, CallStatus.CONNECTING, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    LiveMeetManager.getInstance().joinMeetWithKey(call.getSessionId(), false, joinCallback, audioJoinCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Marks the call DECLINED and relays the outcome of that status update to the optional
     * callback.
     */
    public void rejectCall(final CallRecord call, final ResultCallback<Void> callback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, callback);

        MeetCall.setCallStatus(call, CallStatus.DECLINED, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });

    }

    /**
     * A null callback never counts as cancelled; a hash code with no entry reads as false.
     */
    private boolean isCanceled(ResultCallback<Call> apiCallback) {
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    /**
     * When the callback is flagged, this optionally sets the call log to the canceled status,
     * leaves the meet and clears the flag, then returns true so the caller stops. The call log
     * update only logs its result.
     */
    private boolean tryCancelCall(ResultCallback<Call> apiCallback, CallLog callLog) {
        if (isCanceled(apiCallback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", apiCallback);
            if (callLog != null) {
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", callLog);
                // 200 is the CANCELED call status
                InteractorFactory.getInstance().getUserInteractor().updateCallLog(callLog, 200, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "tryCancelCall: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

            LiveMeetManager.getInstance().leaveMeetSafely(null);

            // Consumes the flag, so each cancellation stops the chain once and the entry does not
            // stay in the array.
            removeCanceledCallback(apiCallback);
            return true;
        }

        return false;
    }

    private void removeCanceledCallback(ResultCallback<Call> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    /**
     * Returns true, after discarding the old session, when there is no session or its meet is not
     * started. Returns false and leaves all state untouched while a meet is still running.
     */
    private boolean ensureCallSessionNull() {
        if (currentCallSession == null) {
            // existing call session doesn't exist.
            return true;
        }

        MeetSession meetSession = currentCallSession.getMeetSession();
        // A missing meet session or a missing meet counts as not running, so the old session is
        // discarded.
        if (meetSession != null && meetSession.getMeet() != null
                && meetSession.getMeet().isStarted()) {
            // the existing call session is still running.
            Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
            return false;
        } else {
            Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
        }

        if (lastIncomingCall != null && lastIncomingCall.equals(currentCallSession.getCall())) {
            Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
            lastIncomingCall = null;
        }

        currentCallSession = null;
        return true;
    }

    /**
     * An empty id returns without calling the callback. A successful load with a null entry also
     * produces no callback.
     */
    public void addContact(final String userId, final ResultCallback<User> callback) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        ContactRepository.getInstance().loadMembers(userId, new Callback<ResourceEntry>() {
            @Override
            public void onSuccess(ResourceEntry resourceEntry) {
                Log.i(TAG, "addContactWithUserId: completed");

                if (callback != null && resourceEntry != null) {
                    callback.onSuccess(new UserContactAdapter(resourceEntry));
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Log.e(TAG, "onError: errorCode={}, message={}", errCode, errMessage);

                if (callback != null) {
                    callback.onError(errCode, errMessage);
                }
            }
        });
    }

    /**
     * Same as getUser, but the lookup is by phone number or email.
     */
    public User getUserByIdentifier(String phoneOrEmail) {
        User2 contact = ContactRepository.getInstance().lookupMember(phoneOrEmail);
        return contact != null ? new UserContactAdapter(contact) : null;
    }
}
