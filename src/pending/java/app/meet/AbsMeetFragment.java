package app.meet;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.callstate.CallStatus;

/**
 * Base of the meeting screens (call2/call3 CallFragment, MeetHostFragment): holds the call status
 * views and the connection time, and closes the host activity when the meeting ends.
 */
public abstract class AbsMeetFragment extends Fragment {
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected TextView connectingText;
    protected TextView elapsedText;
    protected TextView statusText;
    protected View callButton;
    protected View shareButton;
    /** Call time at connection, 0 while not connected. */
    protected long connectedAt;
    protected boolean wasConnected;

    /** Called when the meeting is over; subclasses decide whether the screen closes. */
    protected void onMeetFinished() {
        finishMeetActivity();
    }

    protected void finishMeetActivity() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    protected void onMeetingEnded() {
        onMeetFinished();
    }

    protected void leaveMeetSession() {
        onMeetFinished();
    }

    /** Shows the state in the status line; a connected call starts the duration display. */
    protected void updateConnectionState(CallStatus state) {
        if (state == CallStatus.CONNECTED) {
            wasConnected = true;
            updateCallDuration();
        }
    }

    protected void updateCallDuration() {
    }
}
