/*
 * Hosts a live meeting or call screen and joins audio and video automatically once the needed
 * permissions are granted. onCreate checks that a meet id exists, prepares the window, starts the
 * meet service on first creation when that feature is on, and adds a call or meet host fragment
 * chosen by the call_type extra. It then requests the permissions LiveMeetManager reports as
 * required; grants arrive through the PermissionHelper callback or onRequestPermissionsResult and
 * run one-shot audio and video blocks. Joining audio either happens at once or first fetches the
 * mute-on-entry setting through QueryMeetCallback or GetMeetCallback.
 */
package com.belrazo.binder.ui.meet;

import app.ApplicationDelegate;
import app.call3.CallFragment;
import app.flags.FlagManager;
import app.meet.AbsMeetFragment;
import app.resources.FeatureFlags;
import app.resources.ChatFeature;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import app.dialog.PermissionHelper;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.cobrowse.MeetHostFragment;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts the meet or call fragment, and joins audio and starts video once the
 * matching permissions are granted.
 */

public class LiveMeetActivity extends BaseActivity {

    final static String TAG = "LiveMeetActivity";
    /**
     * Read from the intent in onCreate; when true, finishing rebuilds the parent task in onPause
     * so the user does not drop out of the app after leaving from the notification.
     */
    private boolean fromForegroundNotification;
    /**
     * One-shot actions: each block is cleared after its first run, so a later grant, for example
     * from the repeated request in onNewIntent, does not join audio or start video again.
     */
    private Runnable joinAudioBlock = () -> joinAudioIfNeeded();
    private Runnable joinVideoBlock = () -> startVideo();

    private void runJoinAudioBlock() {
        Log.i(TAG, "runJoinAudioBlock: ");
        // For call type 0 while the phone is busy with another call, an alert is shown and the
        // block is kept rather than cleared, so a later grant can still join audio.
        if (getCallType(getIntent()) == 0 && AndroidUtils.isPhoneInUse(this)) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringById(StringRes.callInProgressAlert), null);
            return;
        }

        if (joinAudioBlock != null) {
            joinAudioBlock.run();
            joinAudioBlock = null;
        }
    }

    private void runJoinVideoBlock() {
        Log.i(TAG, "runJoinVideoBlock: ");
        if (joinVideoBlock != null) {
            joinVideoBlock.run();
            joinVideoBlock = null;
        }
    }

    private int getCallType(Intent intent) {
        // A missing intent or extra yields 2, which onCreate maps to MeetHostFragment.
        if (intent == null) return 2;
        return intent.getIntExtra("call_type", 2);
    }

    /**
     * Targets whichever activity class Navigator returns for 4; an Application context has no task
     * of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start from it.
     */
    public static Intent createIntent(Context context, Bundle data, int callType) {
        Intent intent = new Intent(context, Navigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (data != null) {
            // Extras from data are copied first, so a call_type inside data is overwritten by the
            // callType argument.
            intent.putExtras(data);
        }

        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Same as createIntent, but also stores the orientation under floating_orientation.
     */
    public static Intent createIntentWithOrientation(Context context, Bundle data, int orientation, int callType) {
        Intent intent = new Intent(context, Navigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra("floating_orientation", orientation);
        intent.putExtra("call_type", callType);
        return intent;
    }


    /**
     * Runs the audio block when RECORD_AUDIO is in the requested list and the video block when
     * CAMERA is, audio first.
     */
    private void handlePermissions(List permissions, int requestCode) {
        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "onCreate: mJoinAudioBlock");
            runJoinAudioBlock();
        }
        if (permissions.contains(Manifest.permission.CAMERA)) {
            runJoinVideoBlock();
        }
    }

    /**
     * Joins audio over VoIP with the given mute-on-entry choice; failure and success are only
     * logged, with no retry.
     */
    final void autoJoinAudio(boolean muteOnEntry) {
        LiveMeetManager.getInstance().joinAudioWithVoip2(muteOnEntry, true,
                new LiveMeetManager.AudioJoinCallback() {
                    @Override
                    public void onAudioJoinFailed(MeetError meetError) {
                        Log.e(TAG, "onAudioAutoJoinFailed: err={}", meetError);
                    }

                    @Override
                    public void onAudioJoined() {
                        Log.d(TAG, "onAudioAutoJoined: ");
                    }
                });
    }

    // function to auto join audio
    private void joinAudioIfNeeded() {
        Log.i(TAG, "mJoinAudioBlock: MyRoster = {}", LiveMeetManager.getInstance().getMyRoster());
        // Three cases: with the co-browse flag set, audio joins muted; with no roster entry or as
        // host, it joins unmuted right away; otherwise the meet's mute-on-entry setting is fetched
        // first and the callback joins.
        if (LiveMeetManager.getInstance().isCoBrowseFlagSet()) {
            autoJoinAudio(true);
        } else if (LiveMeetManager.getInstance().getMyRoster() == null ||
                LiveMeetManager.getInstance().getMyRoster().isHost()) {
            autoJoinAudio(false);
        } else {
            LiveMeetManager.getInstance().meetActive = true;
            // The feature flag picks the lookup: queryMeet with the current meet id, or
            // getMeetObj; both callbacks end in autoJoinAudio, joining with false on error.
            if (FeatureFlags.isEnabled()) {
                LiveMeetManager.getInstance().queryMeet(
                        LiveMeetManager.getInstance().getMeetId(), true, new QueryMeetCallback(this));
            } else {
                LiveMeetManager.getInstance().getMeetObj(new GetMeetCallback(this));
            }
        }
    }

    private static void startVideo() {
        Log.d(TAG, "auto start video.");
        LiveMeetManager.getInstance().turnOnVideoWithCameraId(MXCamerasUtil.getFrontCameraId(), null);
        LiveMeetManager.getInstance().resetVideoOnFlag();
    }

    private void requestMeetPermissions() {
        // request auto permissions
        List<String> permissions = LiveMeetManager.getInstance().getRequiredPermissions();
        if (!permissions.isEmpty()) {
            // The same request code is matched in onRequestPermissionsResult; whichever path runs
            // a block first clears it, so audio and video each start at most once.
            PermissionHelper.requestPermissions(this, permissions.toArray(new String[0]), 8225,
                    requestCode -> handlePermissions(permissions, requestCode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a meet id the meet has ended: an alert finishes the activity on OK, and the
        // early return skips the fragment and the permission request.
        if (TextUtils.isEmpty(LiveMeetManager.getInstance().getMeetId())) {
            Log.w(TAG, "onCreate: meet ended!");
            MXAlertDialog.showMessageWithButton(this,
                    getString(StringRes.meetEndedMessage),
                    StringRes.okButton, () -> finish());
            return;
        }

        // Lets the screen turn the display on when it appears; from Android P the layout also
        // extends into the display cutout on short edges.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }

        // The service starts only on first creation, not after recreation from saved state, so it
        // is not started twice.
        if (savedInstanceState == null && FlagManager.getInstance().isEnabled(ChatFeature.meetService)) {
            LiveMeetManager.getInstance().startMeetService2(this);
        }

        // This only takes effect if called before any WebView is created, hence before the layout
        // is inflated.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(LayoutRes.activityLiveMeet);

        Bundle data = null;
        Intent intent = getIntent();
        if (intent != null) {
            // All extras are later handed to the new fragment as its arguments.
            fromForegroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            data = intent.getExtras();
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager still holds the fragment, so a new one is added
        // only to an empty container.
        AbsMeetFragment fragment = (AbsMeetFragment) FragmentDialogHelper.findFragment(fm, ViewIds.meetContainer);
        if (fragment == null) {

            // call_type 0 and 1 select the two call fragments; any other value, including the
            // default 2, selects MeetHostFragment.
            switch (getCallType(intent)) {
                case 0:
                    FragmentDialogHelper.addFragment(getSupportFragmentManager(), new app.call2.CallFragment(),
                            data, app.call2.CallFragment.class.getSimpleName(), ViewIds.meetContainer);
                    break;
                case 1:
                    FragmentDialogHelper.addFragment(getSupportFragmentManager(), new CallFragment(),
                            data, CallFragment.class.getSimpleName(), ViewIds.meetContainer);
                    break;
                default:
                    FragmentDialogHelper.addFragment(getSupportFragmentManager(), new MeetHostFragment(),
                            data, MeetHostFragment.class.getSimpleName(), ViewIds.meetContainer);
                    break;
            }
        }

        // Volume keys control the voice-call stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // auto permission request when the activity is created.
        requestMeetPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The default stream type undoes the voice-call stream set in
        // onCreate.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected boolean isLandscapeLocked() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each new intent repeats the permission request; blocks that already ran stay null, so
        // only pending ones can still run.
        requestMeetPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when really finishing after a launch from the foreground notification: as task
        // root, or when the parent needs a new task, the parent stack is started fresh; otherwise
        // it navigates up to the existing parent. No declared parent skips this.
        if (isFinishing() && fromForegroundNotification) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent == null) {
                return;
            }
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        // Screen share is hidden on every pause and shown again in onResume.
        LiveMeetManager.getInstance().setScreenShareHidden(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes and empty results, which Android delivers when the request is
        // interrupted, are ignored.
        if (8225 != requestCode || grantResults.length <= 0) return;

        Log.d(TAG, "onRequestPermissionsResult: permissions={}, grantResults={}", permissions, grantResults);
        // grantResults runs parallel to permissions, so each result is found at its permission's
        // index.
        List<String> listPermissionsNeeded = Arrays.asList(permissions);
        int index = listPermissionsNeeded.indexOf(Manifest.permission.RECORD_AUDIO);
        Log.d(TAG, "onRequestPermissionsResult: index={}", index);
        if (index != -1) {
            // 0 equals PackageManager.PERMISSION_GRANTED; a denied microphone makes mute on entry
            // the meet default instead.
            if (grantResults[index] == 0) {
                Log.i(TAG, "onRequestPermissionsResult: mJoinAudioBlock");
                runJoinAudioBlock();
            } else {
                Log.d(TAG, "RECORD_AUDIO permission denied");
                // Set meet default 'mute on entry' to ON
                LiveMeetManager.getInstance().setDefaultMute(true);
            }
        }

        // join video
        index = listPermissionsNeeded.indexOf(Manifest.permission.CAMERA);
        Log.d(TAG, "onRequestPermissionsResult: index={}", index);
        if (index != -1) {
            if (grantResults[index] == 0) {
                runJoinVideoBlock();
            } else {
                Log.d(TAG, "CAMERA permission denied");
                // A denied camera locks attendee video rather than leaving the video block pending
                // for a retry.
                LiveMeetManager.getInstance().setAttendeeVideoLock(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LiveMeetManager.getInstance().setScreenShareHidden(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
