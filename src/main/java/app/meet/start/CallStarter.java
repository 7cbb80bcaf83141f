/*
 * Starts or joins the call or meet of one binder and returns whether the request went ahead. A
 * null binder returns true at once. If a meet is already live, the user is sent to that meet or
 * shown a status alert, and the method returns false. Otherwise the binder is passed to
 * openBinder, and if openBinder returns true the method stops there. A call-flagged binder then
 * joins an audio call, and any other binder joins a meet by its session key. Both joins finish
 * asynchronously.
 */
package app.meet.start;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.call.Call;
import app.call2.CallManager2;
import app.callback.ResultCallback;
import app.meet.ui.MeetFloatingManager;
import app.resources.ClientInternal;
import app.resources.StringRes;

/**
 * CallStarter - starts or joins the call or meet of the attached {@link UserBinder}.
 */
public class CallStarter {
    private static final String TAG = "a";

    private final Context context;
    private final UserBinder binder;

    public CallStarter(Context context, UserBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    public boolean startOrJoinCall() {
        if (binder == null) {
            return true;
        }
        // A live meet blocks a new join; only the meet whose session key matches this binder's is
        // brought back to full screen.
        if (LiveMeetManager.isMeetInProgress()) {
            // check whether current channel's meet is in progress
            if (LiveMeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                MeetFloatingManager.getInstance().switchToFullScreen();
            } else {
                MeetUtils.showMeetStatusAlert(true);
            }
            return false;
        }

        MeetUtils.removeBinder(binder);

        // A true result from openBinder ends the method before any call or meet is joined.
        if (BinderLauncher.openBinder(binder, ApplicationDelegate.getContext())) {
            return true;
        }

        if (binder.isCallFlagged()) {
            // Joining while the device is on a phone call is refused with an alert built on the
            // application context, and the method returns false.
            if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
                Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.cannot_join_during_phone_call), null);
                return false;
            }
            // The progress indicator is dismissed in both callbacks, so it closes on success and
            // on error alike.
            ProgressHelper.showSimple(context);
            Meet meet = new MeetItem(binder);
            LiveMeetManager.getInstance().joinAudioCall(meet, new ResultCallback<Call>() {
                @Override
                public void onCompleted(Call call) {
                    Log.i(TAG, "joinAudioCall: completed");
                    ProgressHelper.dismiss2();
                    // The call is registered with the call manager before the audio-call screen
                    // opens, and the binder's board item is passed to that screen as the peer.
                    CallManager2.getInstance().setCall(call);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("call_peer_user", new UserContactAdapter(binder.getBoardItem()));
                    Navigator.navigateToAudioCall(context, meet, bundle);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    ProgressHelper.dismiss2();
                }
            });
        } else {
            // Meet flags are set to (true, false) before the join request is sent.
            LiveMeetManager.getInstance().applyMeetFlags(true, false);
            ClientInternal.joinMeet(binder.getMeetSessionKey(), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    Log.i(TAG, "joinMeet: success");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "joinMeet: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    // Error code 106 and error code 4 each get their own alert text, and any other
                    // code gets the generic failure alert.
                    if (errorCode == 106) {
                        MXAlertDialog.showAlertWithButton(context, ApplicationDelegate.getStringById(StringRes.join_meet_error_106),
                                StringRes.alert_button_label, null);
                    } else if (errorCode != 4) {
                        MXAlertDialog.showAlertWithButton(context, ApplicationDelegate.getStringById(StringRes.join_meet_failed),
                                StringRes.alert_button_label, null);
                    } else {
                        MXAlertDialog.showAlertWithButton(context, ApplicationDelegate.getStringById(StringRes.join_meet_error_4),
                                StringRes.alert_button_label, null);
                    }
                }
            });
        }
        // Returned before either asynchronous join completes, so true means only that a join was
        // started.
        return true;
    }
}
