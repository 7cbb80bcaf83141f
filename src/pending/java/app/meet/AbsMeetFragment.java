package app.meet;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.callstate.CallStatus;
import app.resources.RawRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.ui.call.KeypadView;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.meetsdk.MeetCallback;

/**
 * Base of the meeting screens (call2/call3 CallFragment, MeetHostFragment): holds the meet
 * presenter, the call status views and the connection time, the ringtone and the keypad panel, and
 * closes the host activity when the meeting ends.
 */
public abstract class AbsMeetFragment extends BaseFragment2 implements KeypadView.KeypadListener {
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** The meet presenter, under the names the subclasses use. */
    protected LiveMeetPresenter presenter;
    protected LiveMeetPresenter meetPresenter;
    protected LiveMeetPresenter meetSession;
    protected TextView connectingText;
    protected TextView elapsedText;
    protected TextView statusText;
    protected View callButton;
    protected View shareButton;
    /** Call time at connection, 0 while not connected. */
    protected long connectedAt;
    protected boolean wasConnected;
    private MediaPlayer ringtonePlayer;
    private KeypadView keypadView;

    /** Called when the meeting is over; subclasses decide whether the screen closes. */
    protected void onMeetFinished() {
        finishMeetActivity();
    }

    protected void finishMeetActivity() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Sets the activity's result and closes it after delayMs (at once for 0). */
    protected void finishWithResult(int resultCode, long delayMs) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(resultCode);
        if (delayMs <= 0) {
            finishMeetActivity();
        } else {
            uiHandler.postDelayed(this::finishMeetActivity, delayMs);
        }
    }

    public void onMeetingEnded() {
        stopRingtone();
        onMeetFinished();
    }

    protected void leaveMeetSession() {
        LiveMeetManager.getInstance().leaveMeetSafely(null);
        onMeetFinished();
    }

    /** Shows the state in the status line; a connected call starts the duration display. */
    protected void updateConnectionState(CallStatus state) {
        if (state == CallStatus.CONNECTED) {
            if (!wasConnected) {
                connectedAt = System.currentTimeMillis();
            }
            wasConnected = true;
            stopRingtone();
            onConnected();
        }
    }

    protected void onConnected() {
        updateCallDuration();
    }

    protected void updateCallDuration() {
    }

    /** Loops the ringtone until stopRingtone. */
    protected void playRingtone() {
        if (ringtonePlayer == null && getContext() != null) {
            ringtonePlayer = MediaPlayer.create(getContext(), RawRes.ringtone);
            if (ringtonePlayer == null) {
                return;
            }
            ringtonePlayer.setLooping(true);
        }
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    protected void stopRingtone() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /** Hides the call controls once the call is connected. */
    protected void hideControls() {
        if (callButton != null) {
            callButton.setVisibility(View.GONE);
        }
    }

    protected FragmentManager getPanelFragmentManager() {
        return getChildManager();
    }

    /** Puts a keypad into the keypad container, with this fragment taking its keys. */
    protected void inflateKeypadPanel() {
        View root = getView();
        ViewGroup container = root == null ? null : root.findViewById(ViewIds.keypad_container);
        if (container == null || keypadView != null && keypadView.getParent() == container) {
            return;
        }
        keypadView = new KeypadView(container.getContext(), null);
        keypadView.setOnKeypadListener(this);
        container.addView(keypadView);
    }

    protected boolean isKeypadAttached() {
        return keypadView != null && keypadView.getParent() != null;
    }

    /** Sharing files through the meet's file share. */
    protected boolean isFileSharing() {
        return LiveMeetManager.getInstance().isTalvaVia();
    }

    protected void stopFileSharing(MeetCallback<Void> callback) {
        LiveMeetPresenter p = meetPresenter != null ? meetPresenter : presenter != null ? presenter : meetSession;
        if (p != null) {
            p.endTalvaVia(callback);
        }
    }

    /** Ends the meet for everyone and closes the screen. */
    protected void endSession() {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        onMeetFinished();
    }

    @Override
    public void onTextKey(String keyCode) {
    }

    @Override
    public void onDigitKey(int digit, int length) {
    }

    @Override
    public void onKeysReleased() {
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        stopRingtone();
        super.onDestroy();
    }
}
