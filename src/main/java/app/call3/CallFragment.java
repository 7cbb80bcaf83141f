/*
 * Drives a call screen built on AbsMeetFragment. It reads a CallRecord and peer number from its
 * arguments and, when there is no record, falls back to the call inside CallManager's current
 * MeetCall session, which it wraps in a LiveMeetPresenter. updateConnectionState turns each status
 * into a status text and, for terminal states, a finishWithResult. It also starts or stops the
 * ringtone while the call is pending and shows the call button only when connected. For a
 * connected call, onResume and updateCallDuration post message 1004 to uiHandler one second out
 * while the elapsed time is shown. Keypad text is sent as DTMF through the presenter.
 */
package app.call3;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import app.ApplicationDelegate;
import app.call.Call;
import app.call.MeetCall;
import app.callstate.CallMode;
import app.callstate.CallStatus;
import app.meet.AbsMeetFragment;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Fragment for a call screen.
 */
public class CallFragment extends AbsMeetFragment {
    private static final String TAG = "e";

    /**
     * Null when the arguments lack "call_item" and the current session is not a MeetCall.
     */
    private CallRecord call;
    private String peerNumber;

    /**
     * Returns null when the fragment was created without arguments.
     */
    private CallRecord getCall() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("call_item");
    }

    private String getPeerNumber() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("call_peer_number");
    }

    /**
     * A call counts as pending when there is no record or the record reports isMissed. Only then
     * are the ringing, declined, canceled and no-answer texts and the ringtone updated.
     */
    private boolean isCallPending() {
        return call == null || call.isMissed();
    }

    /**
     * Passed to the failure alert as its callback; it uses 0 for both arguments, where the other
     * terminal states pass 2000.
     */
    private void finishCall() {
        finishWithResult(0, 0L);
    }

    /**
     * Closes the hosting activity only once LiveMeetManager reports that no call info is active.
     */
    @Override
    protected void onMeetFinished() {
        if (!LiveMeetManager.getInstance().isCallInfoActive()) {
            super.finishMeetActivity();
        }
    }

    /**
     * For example, RINGING on a pending call sets the ringing text, plays the ringtone and leaves
     * the call button hidden and disabled. A null state skips the switch but still stops the
     * ringtone for a pending call and hides the button.
     */
    @Override
    protected void updateConnectionState(CallStatus state) {
        boolean enabled = true;
        Log.i(TAG, "updateCallState: state={}", state);
        if (state != null) {
            if (connectingText != null) {
                connectingText.setVisibility(View.VISIBLE);
            }
            // States with no case here, CONNECTED among them, go to the base class handling.
            switch (state) {
                case INITIALIZED:
                    break;
                case RINGING: {
                    if (connectingText != null && isCallPending()) {
                        connectingText.setText(StringRes.ringing);
                    }
                    break;
                }
                case DECLINED: {
                    if (connectingText != null && isCallPending()) {
                        connectingText.setText(StringRes.callDeclined);
                    }
                    // For a missed call, a decline also ends the meet session explicitly before
                    // finishing.
                    if (call != null && call.isMissed() && meetSession != null) {
                        meetSession.endCall();
                    }
                    finishWithResult(0, 2000);
                    break;
                }
                case CANCELED: {
                    if (connectingText != null && isCallPending()) {
                        connectingText.setText(StringRes.callCanceled);
                    }
                    finishWithResult(0, 2000);
                    break;
                }
                case FAILED: {
                    if (connectingText != null) {
                        connectingText.setText(StringRes.callFailed);
                    }
                    // A pending call shows a retry alert and finishes only through the alert's
                    // finishCall callback; otherwise it finishes like the other terminal states.
                    if (isCallPending()) {
                        Context context = ApplicationDelegate.getContext();
                        String msg = ApplicationDelegate.getStringById(StringRes.callFailedRetry);
                        MXAlertDialog.showAlert(context, msg, this::finishCall);
                    } else {
                        finishWithResult(0, 2000);
                    }
                    break;
                }
                case ENDED: {
                    if (connectingText != null) {
                        connectingText.setText(StringRes.callEnded);
                    }
                    // A phone-mode call that ends without ever having connected has its session
                    // ended explicitly here.
                    if (call != null && call.getMode() == CallMode.PHONE &&
                            !wasConnected && meetSession != null) {
                        meetSession.endCall();
                    }
                    finishWithResult(0, 2000);
                    break;
                }
                case NO_ANSWER: {
                    if (connectingText != null && isCallPending()) {
                        connectingText.setText(StringRes.noAnswer);
                    }
                    finishWithResult(0, 2000);
                    break;
                }
                default:
                    super.updateConnectionState(state);
            }
        }
        // The ringtone is only managed for pending calls; any state other than RINGING, null
        // included, stops it.
        if (isCallPending()) {
            if (state == CallStatus.RINGING) {
                playRingtone();
            } else {
                stopRingtone();
            }
        }
        if (state != CallStatus.CONNECTED) {
            enabled = false;
        }

        // Only CONNECTED makes the button visible and enabled; every other state, null included,
        // hides and disables it.
        if (callButton != null) {
            final int visibility = state != CallStatus.CONNECTED ? View.GONE : View.VISIBLE;
            callButton.setVisibility(visibility);
            callButton.setEnabled(enabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An uninitialised application finishes the host activity and skips setup. If the activity
        // is already finishing, setup continues below.
        if (!ApplicationDelegate.isInitialized()) {
            if (!getActivity().isFinishing()) {
                getActivity().finish();
                return;
            }
        }

        call = getCall();
        peerNumber = getPeerNumber();
        Log.i(TAG, "onCreate: mCall={}", call);

        Call session = CallManager.getInstance().getSession();
        // Arguments take priority; the session's call is used only when no record came in the
        // arguments.
        if (call == null && session instanceof MeetCall) {
            call = ((MeetCall) session).getCall();
        }
        // The presenter is built even when CallManager holds no session.
        meetSession = new LiveMeetPresenter(session);
        meetSession.initialize(null);
    }

    @Override
    public void onResume() {
        // For a connected call, the elapsed time counts from the call's start time, and the first
        // 1004 message is queued one second out before the base onResume runs.
        if (uiHandler != null && call != null) {
            if (call.getStatus() == CallStatus.CONNECTED) {
                connectedAt = call.getStartTime();
                Message msg = uiHandler.obtainMessage(1004, 1004, 0);
                uiHandler.sendMessageDelayed(msg, 1000);
            }
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<MeetParticipant2> participants = LiveMeetManager.getInstance().getSessionParticipants();
        // More than two participants, or no active call info, ends the meeting through the base
        // class. Otherwise the keypad is inflated only when the container holds no fragment yet,
        // so a recreated view does not add a second one.
        if ((participants != null && participants.size() > 2) ||
                (!LiveMeetManager.getInstance().isCallInfoActive())) {
            super.onMeetingEnded();
        } else {
            if (FragmentDialogHelper.findFragment(getPanelFragmentManager(), ViewIds.fragmentContainer) == null) {
                inflateKeypadPanel();
                callButton.setVisibility(View.VISIBLE);
                callButton.setEnabled(true);
            }
        }
        // The view is attached in either branch, after the panel decision.
        if (this.meetSession != null) {
            meetSession.attachView(this);
        }
    }

    /**
     * The duration is whole seconds since connectedAt; for example, 65 seconds gives "01:05" and
     * replaces the connecting text. The message is posted again whether or not the call is
     * connected, so the display keeps being rechecked; only a missing call stops it.
     */
    @Override
    protected void updateCallDuration() {
        if (call == null) {
            Log.w(TAG, "updateCallDuration: no call object");
            return;
        }
        if (connectedAt > 0 && call.getStatus() == CallStatus.CONNECTED) {
            long duration = (System.currentTimeMillis() - connectedAt) / 1000;
            if (elapsedText != null) {
                elapsedText.setText(DateUtils.formatElapsedTime(duration));
                elapsedText.setVisibility(View.VISIBLE);
            }
            if (connectingText != null) {
                connectingText.setVisibility(View.GONE);
            }
        } else {
            if (elapsedText != null) {
                elapsedText.setVisibility(View.GONE);
            }
            if (connectingText != null) {
                connectingText.setVisibility(View.VISIBLE);
            }
        }
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Key press and digit callbacks do nothing; only text keys produce DTMF.
     */
    @Override
    public void onKeysReleased() {
    }

    @Override
    public void onDigitKey(int toneGroup, int toneType) {
    }

    @Override
    public void onTextKey(String text) {
        if (meetSession != null) {
            meetSession.sendDtmf(text);
        }
    }
}
