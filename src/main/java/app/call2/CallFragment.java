/*
 * Shows the progress of the current audio call and closes the call screen when the call ends.
 * onCreate takes the call, its meet and its user from CallManager2 and builds a presenter that
 * onViewCreated attaches. onViewCreated either ends the meeting or inflates the keypad.
 * updateConnectionState turns call statuses into status text, ringtone changes and finishing.
 * onResume and onConnected share the inherited connectedAt timestamp to show elapsed time, and
 * each posts a message with what 1004 to uiHandler one second later.
 */
package app.call2;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import app.ApplicationDelegate;
import app.feature.MeetFeatureConfig;
import app.meet.AbsMeetFragment;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import app.call.Call;
import app.callstate.CallStatus;

import java.util.List;

public class CallFragment extends AbsMeetFragment {

  private static final String TAG = "a";

  private Meet meet;

  /**
   * Reads the "call_peer_user" parcelable from the fragment arguments, or returns null when there
   * are none. onCreate uses it as the fallback when the call carries no user.
   */
  private User getPeerUser() {
    if (getArguments() == null) {
      return null;
    }

    return super.getArguments().getParcelable("call_peer_user");
  }

  /**
   * True only when CallManager2 holds a call whose state is CONNECTED. onConnected checks this so
   * that elapsed time shows only for a live call.
   */
  private boolean isCallConnected() {
    Call call = CallManager2.getInstance().getCall();
    return call != null && (call.getState() == CallStatus.CONNECTED);
  }

  @Override
  protected void onMeetFinished() {
    // The host activity is closed only when LiveMeetManager reports no active call info; otherwise
    // it stays open.
    if(!LiveMeetManager.getInstance().isCallInfoActive()) {
      super.finishMeetActivity();
    }
  }

  @Override
  protected void updateConnectionState(final CallStatus state) {
    Log.i(TAG, "updateCallState: state={}", state);

    // Without an activity or an attached keypad the status is ignored, so no status text changes
    // before the keypad exists.
    if (getActivity() == null || !isKeypadAttached()) {
      return;
    }

    // isPeer1on1 is set only when the meet's host is the current user. It decides between the
    // alert and the plain finish on FAILED, and it gates the ringtone handling at the end.
    boolean isPeer1on1 = false;
    if (meet != null) {
      final User user = meet.getHost();
      if (user != null && user.isMyself()) {
        isPeer1on1 = true;
      }
    }

    // A null state skips the switch and is handled only in the host block below.
    if (state != null) {
      if (connectingText != null) {
        connectingText.setVisibility(View.VISIBLE);
      }

      switch (state) {
        case INITIALIZED:
          break;

        case ENDED:
          // ENDED and DECLINED reset connectedAt to 0, so onConnected stops showing elapsed time.
          // CANCELED, FAILED and NO_ANSWER leave it as it was.
          this.connectedAt = 0;
          if (connectingText != null) {
            connectingText.setText(StringRes.call_ended);
          }

          finishWithResult(0, 2000);
          break;
        case CANCELED:
          if (connectingText != null) {
            connectingText.setText(StringRes.call_canceled);
          }

          finishWithResult(0, 2000);
          break;
        case DECLINED:
          this.connectedAt = 0;
          if (connectingText != null) {
            connectingText.setText(StringRes.call_declined);
          }
          // DECLINED only changes the text and does not call finishWithResult here.
          break;
        case FAILED:
          if (connectingText != null) {
            connectingText.setText(StringRes.call_failed);
          }

          // For the host, a failure shows an alert and finishes only when it is accepted, passing
          // 0 as the second argument. Everyone else goes straight to finishWithResult(0, 2000).
          if (isPeer1on1) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.call_failed_message), new MXAlertDialog.AlertCallback() {
              @Override
              public void onAccept() {
                finishWithResult(0, 0);
              }
            });
          } else {
            finishWithResult(0, 2000);
          }
          break;
        case NO_ANSWER:
          if (connectingText != null) {
            connectingText.setText(StringRes.call_no_answer);
          }

          // While recorded files are waiting to be saved and recording is enabled, only the
          // ringtone stops and the fragment stays open.
          if (LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isRecordingEnabled()) {
            stopRingtone();
          } else {
            finishWithResult(0, 2000);
          }

          break;
        default:
          // CONNECTED and every other status not listed above are handled by the base class.
          super.updateConnectionState(state);
          break;
      }
    }

    // For the host, a null state shows the calling text and plays the ringtone. CONNECTED stops
    // the ringtone and hides the controls.
    if (isPeer1on1) {
      boolean isConnected = state == CallStatus.CONNECTED;
      if (state == null) {
        connectingText.setText(StringRes.calling);
        playRingtone();
      }

      if (isConnected) {
        stopRingtone();
        hideControls();
      }
    }
  }

  @Override
  public void onMeetingEnded() {
    super.onMeetingEnded();
    stopRingtone();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the application is not initialized, meet and presenter stay null. onResume and
    // onViewCreated check for that before using them.
    if (!ApplicationDelegate.isInitialized()) {
      return;
    }

    Call call = CallManager2.getInstance().getCall();

    if (call != null) {
      meet = call.getMeet();
      currentUser = call.getUser();
      if (currentUser == null) {
        currentUser = getPeerUser();
      }
    }

    // The presenter is built even when call is null, with that null passed in.
    presenter = new LiveMeetPresenter(call);
    presenter.initialize(null);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Rebuilds connectedAt from the call duration, which is treated as seconds: a duration of 65
   * gives now minus 65000 ms, so the elapsed text reads 01:05. It then posts message 1004 one
   * second later. This runs before super.onResume.
   */
  @Override
  public void onResume() {
    if (uiHandler != null && meet != null) {
      connectedAt = System.currentTimeMillis() - LiveMeetManager.getInstance().getCallDuration() * 1000;
      Message msg = uiHandler.obtainMessage(1004, 1004, 0);
      uiHandler.sendMessageDelayed(msg, 1000L);
    }
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    List<MeetParticipant2> list = LiveMeetManager.getInstance().getSessionParticipants();
    // The condition parses as (list non-null and more than 2 participants) or call info inactive.
    // Either case ends the meeting instead of building the keypad.
    if (list != null && list.size() > 2 || !LiveMeetManager.getInstance().isCallInfoActive()) {
      super.onMeetingEnded();
    } else {
      // The keypad is inflated only when keypad_container holds no fragment, so recreating the
      // view does not add a second keypad.
      if (FragmentDialogHelper.findFragmentById(super.getChildManager(), ViewIds.keypad_container) == null) {
        inflateKeypadPanel();
      }
    }

    // presenter is null when onCreate returned early, so attaching is skipped.
    if (presenter != null) {
      presenter.attachView(this);
    }
  }

  /**
   * The elapsed value is (now minus connectedAt) / 1000 seconds, so 125000 ms gives 125, shown as
   * 02:05. With the keypad attached it swaps between elapsedText and connectingText; otherwise it
   * uses statusText only. It always ends by posting another message 1004 one second later.
   */
  @Override
  protected void onConnected() {
    if (isKeypadAttached()) {
      if (connectedAt > 0 && isCallConnected()) {
        elapsedText.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedAt) / 1000));
        elapsedText.setVisibility(View.VISIBLE);
        connectingText.setVisibility(View.GONE);
      } else {
        elapsedText.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
      }
    } else if (statusText != null) {
      if (connectedAt > 0 && isCallConnected()) {
        statusText.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedAt) / 1000));
        statusText.setVisibility(View.VISIBLE);
      } else {
        statusText.setVisibility(View.GONE);
      }
    }

    if (uiHandler != null) {
      Message msg = uiHandler.obtainMessage(1004, 1004, 0);
      uiHandler.sendMessageDelayed(msg, 1000L);
    }
  }
}
