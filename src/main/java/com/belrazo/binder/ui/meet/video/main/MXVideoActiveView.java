/*
 * Shows the active speaker's video: it keeps the active ParticipantState, letterboxes the frame to
 * that participant's video aspect ratio in onLayout, and shows a name strip coloured by
 * resolution. It also runs the switch-back control. That control is an unlock prompt while the
 * active video is locked; otherwise it is switch-to-active-speaker text for presenters and a bare
 * icon for others, and clicks go to a SwitchBackListener. setActiveRoster moves the audio-on flag
 * from the previous participant to the new one and calls onVideoSizeChanged when the role's size
 * changes, which in turn requests a new layout.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import meet.video.state.ParticipantState;

public class MXVideoActiveView extends ConstraintLayout implements MXVideoSurfaceContainerView.SurfaceContainerListener {
    private static final String LOG_TAG = "MXVideoActiveView";
    private MXVideoFrameView frameView;
    private TextView switchBackText;
    private ImageButton switchBackIcon;
    /**
     * Last reported video size. A 0 in either dimension means unknown, and onLayout then fills the
     * whole view.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set by lockActiveVideo and cleared by unlockActiveVideo. While it is set, a click unlocks
     * instead of switching back.
     */
    private boolean activeLocked = false;
    private ParticipantState activeRoster;
    private boolean switchBackEnabled = false;
    /**
     * In one-on-one mode the unlock prompt is not shown.
     */
    private boolean is1On1Mode;
    private SwitchBackListener switchBackListener = null;
    private MXRosterNameView rosterNameView;

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Calls onVideoSizeChanged when the new role exists and either the old role is missing or its
     * width or height differs. A new roster with no role leaves the size untouched.
     */
    private void updateVideoSizeIfChanged(ParticipantState oldRoster, ParticipantState newRoster) {
        if (newRoster.getRole() == null) {
            return;
        }
        if (oldRoster == null || oldRoster.getRole() == null) {
            onVideoSizeChanged(newRoster.getRole().width, newRoster.getRole().height);
            return;
        }
        if (oldRoster.getRole().width != newRoster.getRole().width
                || oldRoster.getRole().height != newRoster.getRole().height) {
            onVideoSizeChanged(newRoster.getRole().width, newRoster.getRole().height);
        }
    }

    /**
     * A locked view unlocks first and tells the listener. Otherwise the switch-back request goes
     * out only when switch-back is enabled and this user is a presenter.
     */
    private void onSwitchBackClick() {
        if (activeLocked) {
            unlockActiveVideo();
            if (switchBackListener != null) {
                switchBackListener.onActiveVideoUnlocked();
            }
        } else {
            if (switchBackEnabled) {
                boolean isPresenter = LiveMeetManager.getInstance().getMyRoster().isPresenter();
                if (isPresenter) {
                    switchBackListener.onSwitchBackRequested();
                }
            }
        }
    }

    /**
     * Size class for the name colour: 2 when the width is at least 640 or the height is at least
     * 600; 1 when below both but the width is at least 320 or the height at least 300; otherwise
     * 0. For example, 1280x720 gives 2, 480x360 and 320x180 give 1, and 160x120 gives 0.
     */
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        Log.w(LOG_TAG, "onVideoSizeChanged width=" + videoWidth + " height=" + videoHeight);
        if (rosterNameView != null) {
            int roster = 0;
            if (this.videoWidth < 640 && this.videoHeight < 600) {
                if (this.videoWidth >= 320 || this.videoHeight >= 300) {
                    roster = 1;
                }
            } else {
                roster = 2;
            }
            rosterNameView.updateNameColorForVideoSize(roster);
        }
        // The layout request lets onLayout refit the frame to the new aspect ratio.
        requestLayout();
    }

    protected void initView(Context context) {
        // Force dark exists from API 29 (Q); turning it off keeps the video area's colours as set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.video_active_view, this);
        frameView = findViewById(ViewIds.video_frame_view);
        // This view listens to its own surface container, so it learns when a renderer is attached
        // or detached.
        frameView.setOnSurfaceContainerViewListener(this);
        frameView.setSurfaceFrameColor(Color.DKGRAY);
        rosterNameView = findViewById(ViewIds.roster_name_view);
        // The name strip and both switch-back controls start hidden until a roster or mode shows
        // them.
        rosterNameView.setVisibility(View.GONE);
        switchBackText = findViewById(ViewIds.switch_back_text);
        switchBackText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchBackClick();
            }
        });
        switchBackText.setVisibility(View.GONE);
        switchBackIcon = findViewById(ViewIds.switch_back_button);
        switchBackIcon.setVisibility(View.GONE);
    }

    public void showProgressBar(boolean flip) {
        if (frameView != null && frameView.getSurfaceContainer() != null) {
            frameView.getSurfaceContainer().showProgressBar(flip);
        }
    }

    /**
     * Two nulls count as the same roster; otherwise ParticipantState.equals on the stored roster
     * decides.
     */
    public boolean isActiveRoster(ParticipantState roster) {
        if (activeRoster == null && roster == null) {
            return true;
        } else if (activeRoster == null) {
            return false;
        }
        return activeRoster.equals(roster);
    }

    /**
     * Re-reads whether this user is a presenter and shows the matching control; it does nothing
     * while switch-back is disabled.
     */
    public void refreshSwitchBackView() {
        if (switchBackEnabled) {
            boolean isPresenter = LiveMeetManager.getInstance().getMyRoster().isPresenter();
            if (isPresenter) {
                switchBackText.setText(StringRes.switch_to_active_speaker);
                switchBackText.setVisibility(VISIBLE);
                switchBackIcon.setVisibility(View.GONE);
            } else {
                switchBackIcon.setVisibility(VISIBLE);
                switchBackText.setVisibility(View.GONE);
            }
        }
    }

    public boolean isSwitchBackEnabled() {
        return switchBackEnabled;
    }

    /**
     * Only the first call after a disable changes anything; presenters get the text control and
     * others get the icon.
     */
    public void enableSwitchBack() {
        if (!switchBackEnabled) {
            switchBackEnabled = true;
            boolean isPresenter = LiveMeetManager.getInstance().getMyRoster().isPresenter();
            if (isPresenter) {
                switchBackText.setText(StringRes.switch_to_active_speaker);
                switchBackText.setVisibility(VISIBLE);
                switchBackIcon.setVisibility(View.GONE);
            } else {
                switchBackIcon.setVisibility(VISIBLE);
                switchBackText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The unlock prompt reuses the switch-back text view, so it replaces any switch-to-speaker
     * text shown there.
     */
    public void lockActiveVideo() {
        Log.d(LOG_TAG, "lockActiveVideo");
        activeLocked = true;
        if (!is1On1Mode) {
            switchBackText.setText(StringRes.unlock_video);
            switchBackText.setVisibility(VISIBLE);
        }
    }

    public void disableSwitchBack() {
        if (switchBackEnabled) {
            switchBackEnabled = false;
            switchBackText.setVisibility(View.GONE);
            switchBackIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the shared text view also hides any switch-to-speaker text it was showing.
     */
    public void unlockActiveVideo() {
        Log.d(LOG_TAG, "unlockActiveVideo");
        activeLocked = false;
        switchBackText.setVisibility(View.GONE);
    }

    public interface SwitchBackListener {
        void onSwitchBackRequested();
        void onActiveVideoUnlocked();
    }

    @Override
    public void onRenderViewDetached() {
        Log.d(LOG_TAG, "onRenderViewDeattched");
    }

    @Override
    public void onRenderViewAttached(ViewGroup renderView) {
        Log.d(LOG_TAG, "onRenderViewAttached");
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    public ParticipantState getActiveRoster() {
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return frameView.getSurfaceContainer();
    }

    /**
     * Fits the frame inside the view, keeping the video's aspect ratio, and centres it. For
     * example, a 1280x720 video in a 1000x1000 view gives ratios 0.78125 and about 1.389; the
     * scale is 0.78125, and the frame is 1000x562 with its top at 219.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = videoWidth;
        int height = videoHeight;
        final int myWidth = getWidth();
        final int myHeight = getHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            width = getWidth();
            height = getHeight();
        }
        float Hratio = myWidth * 1.0f / width;
        float Vratio = myHeight * 1.0f / height;
        float scale = Math.min(Hratio, Vratio);
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        int frameLeft = (myWidth - newWidth) / 2;
        int frameTop = (myHeight - newHeight) / 2;
        frameView.layout(frameLeft, frameTop, frameLeft + newWidth, frameTop + newHeight);
        // Both switch-back controls sit at the top-left corner at their measured size.
        switchBackText.layout(0, 0, switchBackText.getMeasuredWidth(), switchBackText.getMeasuredHeight());
        switchBackIcon.layout(0, 0, switchBackIcon.getMeasuredWidth(), switchBackIcon.getMeasuredHeight());
    }

    /** Mirrors the active video (this user's front camera is shown mirrored). */
    public void setHorizontalFlip2(boolean flip) {
        MXVideoSurfaceContainerView container = getSurfaceContainer();
        if (container != null) {
            container.setHorizontalFlip(flip);
        }
    }

    /**
     * Entering one-on-one hides the text control; leaving it brings the unlock prompt back only if
     * the video is still locked.
     */
    public void set1On1Mode(boolean call1ON1) {
        is1On1Mode = call1ON1;
        if (is1On1Mode) {
            switchBackText.setVisibility(View.GONE);
        } else {
            if (activeLocked) {
                switchBackText.setText(StringRes.unlock_video);
                switchBackText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setActiveRoster(ParticipantState activeRoster) {
        if (this.activeRoster != null) {
            this.activeRoster.setAudioOn(false);
        }
        // Runs before the field is replaced, since it compares the new roster against the previous
        // one.
        updateVideoSizeIfChanged(this.activeRoster, activeRoster);
        this.activeRoster = activeRoster;
        this.activeRoster.setAudioOn(true);
        if (frameView != null) {
            this.frameView.setSurfaceFrameColor(Color.DKGRAY);
            // Binds with showRenderView true, so the avatar is made visible unless the container's
            // conditions for showing the renderer hold.
            this.frameView.getSurfaceContainer().bindAvatar(activeRoster, true);
        }
        if (rosterNameView != null) {
            // The name strip shows only once the participant's video has started; the status icon
            // marks a presenter.
            if (activeRoster.isVideoStarted()) {
                rosterNameView.setVisibility(VISIBLE);
                rosterNameView.setNameAndStatus(activeRoster.getDisplayName(), activeRoster.isPresenter());
            } else {
                rosterNameView.setVisibility(GONE);
            }
        }
    }

    public void setSwitchBackToActiveSpeakerListener(SwitchBackListener listener) {
        switchBackListener = listener;
    }
}
