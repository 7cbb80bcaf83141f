/*
 * Starts a binder's scheduled meet, or joins it through CallStarter if the meet has already
 * started. A null binder returns true with no action. A new start is refused, returning false,
 * while another meet is live. A start shows progress, asks the meet manager to start the meet with
 * the audio-only choice, sets the meet flags, and then opens the live-meet screen.
 */
package app.meet.start;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.resources.StringRes;

/**
 * ScheduledMeetStarter - starts the scheduled meet of the attached {@link UserBinder}, or joins it
 * if it has already started.
 */
public class ScheduledMeetStarter {
    private static final String TAG = "b";

    private final Context context;
    private final UserBinder binder;
    private final boolean audioOnly;

    public ScheduledMeetStarter(Context context, UserBinder binder, boolean audioOnly) {
        this.context = context;
        this.binder = binder;
        this.audioOnly = audioOnly;
    }

    private void startMeet(UserBinder binder) {
        ProgressHelper.show(context, ApplicationDelegate.getStringById(StringRes.start_meet_progress_message));
        // Progress is dismissed on both outcomes. A failed start does only that and shows no
        // alert.
        LiveMeetManager.getInstance().startScheduledMeet2(binder, null, audioOnly, new LiveMeetManager.StartCallback() {
            @Override
            public void onStarted(String meetId) {
                // The second meet flag is true only when the meet item has video enabled and the
                // host's video is on; audio-only or host-video-off gives (true, false).
                if (new MeetItem(binder).isVideoEnabled() && binder.isHostVideoOn()) {
                    LiveMeetManager.getInstance().applyMeetFlags(true, true);
                } else {
                    LiveMeetManager.getInstance().applyMeetFlags(true, false);
                }

                Bundle bundle = new Bundle();
                // The live-meet screen opens with an empty bundle.
                Navigator.openLiveMeetMode2Default(context, bundle);
                ProgressHelper.dismiss2();
            }

            @Override
            public void onStartFailed(int errorCode, String errorMsg) {
                ProgressHelper.dismiss2();
            }
        });
    }

    public boolean startScheduledMeet() {
        if (binder == null) {
            return true;
        }
        if (binder.isMeetStarted()) {
            // The result of CallStarter is ignored here, so this path returns true even when
            // CallStarter returns false.
            new CallStarter(context, binder).startOrJoinCall();
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return false;
            }

            // The single counterpart is looked up only to be written to the log.
            BoardUser peer = BinderUtil.getSingleCounterpart(binder);
            Log.i(TAG, "startScheduledMeet: peer={}", peer);
            startMeet(binder);
        }
        return true;
    }
}
