/*
 * Shows an incoming-call screen over the lock screen for the CallRecord passed in its Intent under
 * "call_item", filling in the peer's label and avatar. A looping ringtone and the keep-screen-on
 * flag follow the resume and pause callbacks. Accepting checks meeting preconditions, joins the
 * call through LiveMeetManager, stores the resulting MeetCall in CallManager and opens the live
 * call screen. Rejecting goes through a CallPresenterImpl, which calls back into dismiss. From
 * onCreate until onDestroy, CallManager holds this call as the last ringing call.
 */
package app.call3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.callback.ResultCallback;
import app.callstate.CallStatus;
import app.resources.LayoutRes;
import app.resources.RawRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import com.belrazo.sdk.meet.model.MeetSession;
import app.call.MeetCall;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Dialog for an incoming call
 */
public class CallActivity extends AppCompatActivity implements View.OnClickListener, CallView {
    private static final String TAG = "a";
    private TextView peerNameView;

    /**
     * Null when the Intent carries no "call_item" extra; the label, avatar, notification and
     * status checks are then skipped.
     */
    private CallRecord call;
    private RoundedImageView avatarView;
    private FancyButton acceptButton;
    private FancyButton rejectButton;
    /**
     * Created and set to loop in onCreate, started in onResume, paused in onPause, and released
     * and nulled in onDestroy.
     */
    private MediaPlayer ringtonePlayer;
    private CallPresenter presenter;

    /**
     * Before onCreate has built the presenter a click here does nothing; the presenter only calls
     * back into dismiss when the rejection reports an error.
     */
    private void rejectCall() {
        if (presenter != null) {
            presenter.reject();
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The target class comes from Navigator. FLAG_ACTIVITY_NEW_TASK allows the Intent to be
     * started from a non-activity context. A null call leaves the extra out, so onCreate then
     * reads null.
     */
    public static Intent newIntent(Context context, CallRecord call) {
        Intent intent = new Intent(context, Navigator.getActivityClass(17));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The notification id is the call's start time cast to int, which keeps only its low 32 bits;
     * for example, a start time of 0x100000005 gives id 5.
     */
    private void cancelNotification() {
        if (call != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int id = (int) (call.getStartTime());
            nm.cancel(id);
        }
    }

    /**
     * Any non-null result from checkMeetPreconditions stops here without joining, and the screen
     * stays open. On success the MeetCall is handed to CallManager, which then listens to it,
     * before the live call opens. Success and error both finish this activity.
     */
    private void acceptCall() {
        if (LiveMeetManager.getInstance().checkMeetPreconditions(null) != null) {
            return;
        }

        LiveMeetManager.getInstance().joinPBXCall(call, new ResultCallback<MeetSession>() {
            @Override
            public void onCompleted(MeetSession session) {
                CallManager.getInstance().setSession(new MeetCall(call, session));
                Navigator.openLiveMeetCall(CallActivity.this, call, null);
                CallActivity.super.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                CallActivity.super.finish();
            }
        });
    }

    /**
     * Errors are only logged, not shown to the user.
     */
    @Override
    public void showToast(String errorMessage) {
        Log.e(TAG, "showError={}", errorMessage);
    }

    /**
     * Progress is never displayed; both progress callbacks do nothing.
     */
    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * Reached from the presenter when a rejection fails.
     */
    @Override
    public void dismiss() {
        CallActivity.super.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.acceptButton) {
            acceptCall();
        } else if (id == ViewIds.rejectButton) {
            rejectCall();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the dialog appear over the keyguard and wake the screen.
        // setFinishOnTouchOutside(false) stops a tap outside the dialog from closing it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setFinishOnTouchOutside(false);
        setContentView(LayoutRes.activityCall);

        Intent intent = getIntent();
        call = intent.getParcelableExtra("call_item");
        // Set before the views are built and cleared first thing in onDestroy, so CallManager
        // reports this call as ringing for the activity's whole life.
        CallManager.getInstance().setLastRingCall(call);
        cancelNotification();

        ringtonePlayer = MediaPlayer.create(this, RawRes.ringtone);
        // Looping keeps the ringtone going until onPause pauses it or onDestroy releases it;
        // playback itself begins in onResume.
        ringtonePlayer.setLooping(true);

        peerNameView = findViewById(ViewIds.peerName);

        rejectButton = CallActivity.super.findViewById(ViewIds.rejectButton);
        rejectButton.setOnClickListener(this);

        acceptButton = CallActivity.super.findViewById(ViewIds.acceptButton);
        acceptButton.setOnClickListener(this);

        avatarView = findViewById(ViewIds.avatar);

        // A null or empty label falls back to the generic unknown-peer string. The placeholder
        // avatar stays unless fetchPeerAvatar completes with a URL.
        if (call != null) {
            String label = call.getDisplayLabel();
            if (!TextUtils.isEmpty(label)) {
                peerNameView.setText(label);
            } else {
                peerNameView.setText(StringRes.unknownPeer);
            }
            avatarView.setImageResource(ResourceIdsMain.avatarPlaceholder);

            call.fetchPeerAvatar(new ResultCallback<String>() {
                @Override
                public void onCompleted(String avatarUrl) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    ImageLoader.loadImage(avatarView, avatarUrl);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        // initialize stores the call and registers the presenter on EventBus; attachView then
        // gives it this view so a failed reject can call dismiss.
        presenter = new CallPresenterImpl();
        presenter.initialize(call);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // cleanup undoes the EventBus registration made in initialize, and the player is released
        // only once because it is nulled afterwards.
        CallManager.getInstance().setLastRingCall(null);
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseScreenOn();
        // The isPlaying checks make repeated pause and resume cycles toggle playback without
        // pausing a stopped player or restarting a playing one.
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    /**
     * onStart runs before onResume, so a call that already reports a finished status closes the
     * screen before the ringtone starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (call != null) {
            CallStatus state = call.getStatus();
            Log.i(TAG, "onStart: state={}", state);
            if (state != null && state.isFinished()) {
                CallActivity.super.finish();
            }
        }
    }
}
