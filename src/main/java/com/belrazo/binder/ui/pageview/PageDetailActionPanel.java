/*
 * Drives the action toolbar of a page detail screen. It extends DrawingToolbar, sends button
 * clicks to the inherited listener, and shows or hides the pagination, comment count, record and
 * camera controls. The nested ClipActionController runs a clip panel, which is child 1 of the
 * mainPanel ViewFlipper. It keeps a stopwatch whose elapsed time survives pauses, and a fullscreen
 * camera view inflated lazily from a ViewStub. onFinishInflate must run before any other method:
 * it resolves the views and creates the controller that most public methods delegate to. The
 * controller's flags (cameraRunning, fullscreenCamera, clipLoaded, pauseMode, pendingStart) feed
 * refreshControls, which repaints the clip controls only while the flipper shows child 1.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.MeetCameraHost;
import com.belrazo.mepsdk.util2.Stopwatch;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import core.AppContext;
import app.feed.CoreManager;
import app.flags.listener.FlagListener;
import resources.Drawables;
import app.resources.StringRes;
import app.resources.ViewIds;

public class PageDetailActionPanel extends DrawingToolbar {
    private static final String TAG = PageDetailActionPanel.class.getSimpleName();

    /**
     * Created in onFinishInflate and null before it, so any delegating method called earlier would
     * dereference null.
     */
    private ClipActionController clipController;

    private PaginationView paginationView;

    private ConstraintLayout commentsPanel;
    private TextView commentsCountView;

    private AppCompatImageView clipButton;
    private AppCompatImageView frontCameraButton;
    private ImageView cameraButton;
    private ImageView recordButton;
    /**
     * Hidden whenever the flipper switches to the clip panel, and shown again by hideFlipMenu and
     * setCameraButtonEnabled.
     */
    private View mainPanel2;
    private View detailView;

    private MaterialButton primaryActionButton;
    private MaterialButton secondaryActionButton;

    /**
     * Optional; on every stopwatch tick it receives the clip's total elapsed seconds.
     */
    private FlagListener recordStatusListener;

    private ImageButton fullscreenSwitchButton;
    /**
     * This container and fullscreenSwitchButton are assigned only when startFullscreenCamera first
     * inflates the stub, so both stay null until then.
     */
    private ViewGroup fullscreenContainer;

    private ImageButton previousPageButton;
    private ImageButton nextPageButton;

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Any id not matched below, clipButton included, falls through
        // to DrawingToolbar's handler.
        final int id = v.getId();
        if (id == ViewIds.cameraButton) {
            onPrimaryButtonClick(v);
        } else if (id == ViewIds.frontCameraButton) {
            // cancelAutoHide also removes the pending message 1 that setAnnotationEnabled
            // schedules, before it notifies the listener.
            cancelAutoHide();
        } else if (id == ViewIds.recordButton) {
            onSecondaryButtonClick(v);
        } else if (id == ViewIds.previousPageButton) {
            // Every listener call in this dispatch is guarded, because the listener may not be
            // attached yet when a click arrives.
            if (listener != null) {
                listener.disableUndo();
            }
        } else if (id == ViewIds.nextPageButton) {
            if (listener != null) {
                listener.redo();
            }
        } else if (id == ViewIds.paginationView) {
            if (listener != null) {
                listener.enableUndo();
            }
        } else if (id == ViewIds.primaryActionButton) {
            if (listener != null) {
                listener.resetPosition();
            }
        } else if (id == ViewIds.secondaryActionButton) {
            if (listener != null) {
                listener.collapseToolbar();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onLayoutChanged() {
        super.onLayoutChanged();
        // The pagination is adjusted only while the listener reports the toolbar expanded. With a
        // detail view it is forced visible; otherwise it mirrors mainPanel, so a hidden main panel
        // also hides the pagination.
        if (paginationView != null && listener != null) {
            if (listener.isExpanded()) {
                paginationView.setVisibility(detailView != null ? View.VISIBLE : mainPanel.getVisibility());
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        frontCameraButton = findViewById(ViewIds.frontCameraButton);
        frontCameraButton.setOnClickListener(this);

        // If there is no binder manager, flipping counts as allowed. The button is then enabled
        // only when the device reports a front camera (an id other than -1) and flipping is
        // allowed.
        boolean isFlipCamEnabled = true;
        if(CoreManager.getInstance().getBinderManager() != null){
            isFlipCamEnabled = CoreManager.getInstance().getBinderManager().isFlipCameraEnabled();
        }
        boolean hasFrontCamera = MXCamerasUtil.getFrontCameraId() != -1;
        frontCameraButton.setEnabled(hasFrontCamera && isFlipCamEnabled);

        // The controller's constructor looks up its own children through this view, so it can only
        // be built after inflation has finished.
        clipController = new ClipActionController(this);

        cameraButton = findViewById(ViewIds.cameraButton);
        // The camera button is optional in the layout. Most other views looked up here are
        // dereferenced at once and so must exist.
        if (cameraButton != null) {
            cameraButton.setOnClickListener(this);
        }
        commentsCountView = findViewById(ViewIds.commentsCountView);

        mainPanel2 = findViewById(ViewIds.mainPanel2);

        clipButton = findViewById(ViewIds.clipButton);
        clipButton.setOnClickListener(this);

        recordButton = findViewById(ViewIds.recordButton);
        recordButton.setOnClickListener(this);

        primaryActionButton = findViewById(ViewIds.primaryActionButton);
        primaryActionButton.setOnClickListener(this);

        secondaryActionButton = findViewById(ViewIds.secondaryActionButton);
        secondaryActionButton.setOnClickListener(this);

        commentsPanel = findViewById(ViewIds.commentsPanel);
        // Hidden until setCommentsPanelVisible(true) is called.
        commentsPanel.setVisibility((GONE));

        previousPageButton = findViewById(ViewIds.previousPageButton);
        previousPageButton.setOnClickListener(this);

        nextPageButton = findViewById(ViewIds.nextPageButton);
        nextPageButton.setOnClickListener(this);

        paginationView = findViewById(ViewIds.paginationView);
        // Starts hidden; setPaginationVisible or onLayoutChanged reveals it.
        paginationView.setVisibility(View.GONE);
        paginationView.setOnClickListener(this);
    }

    @Override
    public void updateUndoRedo(final boolean canUndo, final boolean canRedo) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", canUndo, canRedo);
        super.updateUndoRedo(canUndo, canRedo);
        // The camera toggle counts as available only when undo is possible and the toolbar is not
        // visible. Redo alone decides the clip checkbox. Example: canUndo true with the toolbar
        // showing hides the camera toggle. The listener is not null-checked here.
        clipController.updateClipFlags(canUndo && !listener.isToolbarVisible(), canRedo);
    }

    @Override
    public void clearDirty() {
        super.clearDirty();
        // Clearing the dirty state resumes the clip timer and marking it dirty pauses it, so the
        // timer runs exactly while the panel is clean.
        clipController.resumeClip();
    }

    @Override
    public void markDirty() {
        super.markDirty();
        clipController.pauseClip();
    }

    @Override
    protected boolean canShowOptions() {
        // In view-only or tools-hidden mode options are never shown. Otherwise they are shown if
        // any one of five buttons exists and is enabled; if none is, the result is false.
        boolean show = true;
        if (isViewOnly()) {
            show = false;
        } else if (isToolsHidden()) {
            show = false;
        } else {
            if (cameraButton != null && cameraButton.isEnabled()) {
                show = true;
            } else if (clipButton != null && clipButton.isEnabled()) {
                show = true;
            } else if (toggleImage != null && toggleImage.isEnabled()) {
                show = true;
            } else if (recordButton != null && recordButton.isEnabled()) {
                show = true;
            } else if (frontCameraButton != null && frontCameraButton.isEnabled()) {
                show = true;
            } else {
                show = false;
            }
        }
        return show;
    }

    @Override
    public void setAnnotationEnabled(boolean enabled) {
        super.setAnnotationEnabled(enabled);
        if (!enabled) {
            if (handler != null) {
                handler.removeMessages(1);
            }
        } else {
            if (handler != null) {
                // Enabling schedules message 1 after 2000 ms and disabling removes any pending
                // one, so toggling quickly leaves at most the latest schedule.
                handler.sendEmptyMessageDelayed(1, 2 * 1000);
            }
        }
    }

    /**
     * Expects a zero-based index. With 3 pages, index 0 hides previous and shows next, and index 2
     * shows previous and hides next. With 0 pages both buttons are hidden.
     */
    public void updatePageNavigation(int currentPageIndex, int totalPages) {
        if (previousPageButton != null) {
            previousPageButton.setVisibility(currentPageIndex > 0 ? View.VISIBLE : View.GONE);
        }
        if (nextPageButton != null) {
            nextPageButton.setVisibility(currentPageIndex < totalPages - 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void showPaginationText(String page, boolean myView, int margin) {
        if (paginationView != null) {
            // The cast needs the parent to give MarginLayoutParams. Only the bottom margin is set,
            // and the other three are reset to zero.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paginationView.getLayoutParams();
            params.setMargins(0, 0, 0, margin);
            paginationView.setText(page);
            paginationView.setIndicatorVisible(myView);
        }
    }

    public void setCommentsPanelVisible(boolean isVisible) {
        if (commentsPanel != null) {
            commentsPanel.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void startFullscreenCameraAt(int facing) {
        // The facing value goes straight to CameraView.setFacing.
        clipController.startFullscreenCamera(facing);
    }

    public void showClipActionPanel(boolean showTtime) {
        Log.d(TAG, "showClipActionPanel...");
        if (mainPanel2 != null) {
            mainPanel2.setVisibility(GONE);
        }
        if (mainPanel != null) {
            // child 1 of the flipper is the clip action panel
            ((ViewFlipper) mainPanel).setDisplayedChild(1);
            mainPanel.setVisibility(VISIBLE);
        }

        // The flag becomes the controller's resumed argument: true enters pause mode and marks no
        // clip loaded.
        clipController.onClipPrepared(showTtime);
    }

    public void setClipButtonVisible(boolean visible) {
        if (clipButton != null) {
            clipButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Enabled state tracks visibility, so a hidden clip button never makes canShowOptions
            // true.
            clipButton.setEnabled(visible);
        }
        if (visible) {
            super.hideImage();
        }
    }

    public void setCameraButtonEnabled(boolean enabled) {
        if (mainPanel2 != null) {
            mainPanel2.setVisibility(VISIBLE);
            // cameraButton is dereferenced only when mainPanel2 exists. mainPanel2 is made visible
            // whatever the enabled value is.
            cameraButton.setEnabled(enabled);
        }
    }

    public void setFrontCameraButtonEnabled(boolean enabled) {
        // Follows the same flip-camera rule as onFinishInflate, but the front camera's presence is
        // not checked again here.
        boolean isFlipCamEnabled = true;
        if (CoreManager.getInstance().getBinderManager() != null) {
            isFlipCamEnabled = CoreManager.getInstance().getBinderManager().isFlipCameraEnabled();
        }
        if (frontCameraButton != null) {
            frontCameraButton.setEnabled(enabled && isFlipCamEnabled);
        }
    }

    public void toggleActionPanel() {
        if (canShowOptions()) {
            refresh();
        } else {
            hideToolbarIfVisible();
        }
    }

    public boolean isClipPanelShown() {
        // Assumes mainPanel is a non-null ViewFlipper; child index 1 is the clip panel.
        return ((ViewFlipper) mainPanel).getDisplayedChild() == 1;
    }

    @Override
    public void enableEditing() {
        // Switches panels the same way as showClipActionPanel, but starts the clip timer from zero
        // instead of preparing the clip.
        super.enableEditing();
        if (mainPanel2 != null) {
            mainPanel2.setVisibility(GONE);
        }
        if (mainPanel != null) {
            ((ViewFlipper) mainPanel).setDisplayedChild(1);
            mainPanel.setVisibility(VISIBLE);
        }
        // startClip refreshes the controls, so the flip to child 1 above must come first.
        clipController.startClip();
    }

    @SuppressWarnings("WeakerAccess")
    public void onClipFileOpened() {
        clipController.onClipFileOpenedState();
    }

    public void hideFlipper() {
        if (mainPanel != null) {
            // Only hides the flipper. The displayed child is unchanged, so isClipPanelShown can
            // still return true.
            mainPanel.setVisibility(GONE);
        }
    }

    public void setCommentsCount(int count) {
        if (commentsCountView != null) {
            // Zero clears and hides the badge, 1 to 99 shows the number and anything above 99
            // shows an ellipsis. A negative count passes both tests and is shown as its number,
            // for example -1.
            if (count == 0) {
                commentsCountView.setText("");
                commentsCountView.setVisibility(View.GONE);
            } else {
                commentsCountView.setVisibility(VISIBLE);
                if (count > 99) {
                    commentsCountView.setText("...");
                } else {
                    commentsCountView.setText(String.valueOf(count));
                }
            }
        }
    }

    public void updateRecordButton(boolean hasCloudRecording) {
        // With no binder manager, recording counts as allowed. The button then shows only when
        // there is a cloud recording and recording is allowed.
        boolean isRec = true;
        if (CoreManager.getInstance().getBinderManager() != null) {
            isRec = CoreManager.getInstance().getBinderManager().isRecordingEnabled();
        }
        if (recordButton != null) {
            recordButton.setVisibility(hasCloudRecording && isRec ? VISIBLE : View.GONE);
        }
    }

    public void setRecordButtonVisible(boolean hidden) {
        // Passing true hides the button. recordButton is not null-checked, so inflation must have
        // found it.
        recordButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setVideoClipEnabled(boolean enabled) {
        // pendingStart decides whether the record toggle appears and whether onClipPrepared clicks
        // it automatically.
        clipController.setPendingStart(enabled);
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        // Stored as frontFirst, which chooses between onColorPicked and onToolSelected when the
        // camera is started without the fullscreen view.
        clipController.setFacingPreference(enabled);
    }

    public void setPaginationVisible(boolean visible) {
        // In display mode 0 with the main panel not visible, both showing and hiding are ignored
        // and a warning is logged. mainPanel is not null-checked.
        if (mainPanel.getVisibility() != View.VISIBLE && AppContext.getInstance().getDisplayMode() == 0) {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
            return;
        }

        if (paginationView != null) {
            paginationView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideToolbarIfVisible() {
        // updateState(false) runs only when a panel is visible, so calling this again is harmless.
        if (isPanelVisible()) {
            updateState(false);
        }
    }

    public void resetCameraPanel() {
        // Marks the camera stopped. fullscreenCamera keeps its last value, so refreshControls
        // treats the camera as not running.
        clipController.onCameraStopped(false);
    }

    public void stopFullscreenCamera() {
        clipController.stopFullscreenCamera();
    }

    public void setOnRecordStatusListener(FlagListener listener) {
        this.recordStatusListener = listener;
    }

    public void disableCameraPanel() {
        // Calls onCameraStarted(false), which sets cameraRunning true and fullscreenCamera false:
        // the controls treat a non-fullscreen camera as running.
        clipController.onCameraStarted(false);
    }

    public CameraView getCameraView() {
        // Null until startFullscreenCamera has inflated the stub once.
        return clipController.cameraView;
    }

    public void hideFlipMenu() {
        // Restores the normal layout: the tool panel closes, mainPanel2 returns and the flipper
        // goes back to child 0. stopClip then resets the timer; its refreshes do nothing now
        // because the clip panel is no longer shown.
        super.hidePanel();

        if (mainPanel2 != null) {
            mainPanel2.setVisibility(VISIBLE);
        }
        if (mainPanel != null) {
            ((ViewFlipper) mainPanel).setDisplayedChild(0);
        }
        clipController.stopClip();
    }

    public void pauseViewIfClipShown() {
        // pauseView and resumeView form a pair, and both run only while the clip panel is shown,
        // so the saved resume flags are set and used under the same condition.
        if (isClipPanelShown()) {
            clipController.pauseView();
        }
    }

    public boolean hasDetailView() {
        return detailView != null;
    }

    public void resumeViewIfClipShown() {
        if (isClipPanelShown()) {
            clipController.resumeView();
        }
    }

    private void cancelAutoHide() {
        // Unlike setAnnotationEnabled, the handler is not null-checked here.
        handler.removeMessages(1);
        if (listener != null) {
            listener.undo();
        }
    }

    private void onPrimaryButtonClick(View v) {
        // reset state first
        resetState();
        if (listener != null) {
            listener.animatePanelOut(v);
        }
    }

    private void onSecondaryButtonClick(View v) {
        if (listener != null) {
            listener.hidePanel(v);
        }
    }

    /**
     * An inner class, so it reads the outer listener, checkBox, isViewVisible and isDirty
     * directly; every decision it makes depends on that outer state.
     */
    private class ClipActionController implements OnClickListener {
        private final ImageButton backButton;
        private final ImageButton switchCameraButton;
        private final ImageButton cameraToggleButton;
        private final View actionContainer;
        private final ImageView actionIcon;
        private final ImageButton recordToggleButton;
        private final ImageButton pauseButton;
        private final Button stopButton;
        private final ViewStub fullscreenStub;
        private final TextView clipTimeView;
        private final Stopwatch clipTimer;
        /**
         * The record, pause, stop and switch-camera listeners are built once. refreshControls
         * swaps them onto actionContainer and recordToggleButton as the state changes.
         */
        private final OnClickListener recordClickListener;
        private final OnClickListener switchCameraListener;
        private final OnClickListener switchBackCameraListener;
        private final OnClickListener pauseClickListener;
        private final OnClickListener stopClickListener;
        private final Stopwatch.TickListener clipTimeListener;

        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;

        /**
         * Zero or negative milliseconds. pauseClip stores startTime minus now: a start of 10000 at
         * 15000 gives -5000. resumeClip sets the start to now plus this offset: at 20000 that is
         * 15000, so the display carries on from 5 s.
         */
        private long elapsedOffset;
        /**
         * When true, the record toggle is shown and onClipPrepared clicks it automatically.
         */
        private boolean pendingStart = false;
        /**
         * Chooses onColorPicked (true) or onToolSelected (false) when the camera is opened without
         * the fullscreen view.
         */
        private boolean frontFirst = true;
        private boolean pauseMode = false;
        private boolean clipLoaded = false;
        private boolean cameraRunning = false;
        /**
         * Which camera the switch listeners aim at. It is flipped by a successful switch or by the
         * fallback in switchCameraListener.
         */
        private boolean useFrontCamera = true;
        private boolean fullscreenCamera = false;
        private boolean cameraAvailable = false;
        private boolean clipAllowed = false;
        /**
         * Set by pauseView so that resumeView can reopen the camera, then cleared.
         */
        private boolean resumeCameraOnView = false;
        /**
         * Set by pauseView so that resumeView can repeat hidePanels, then cleared.
         */
        private boolean resumeClipOnView = false;
        @SuppressWarnings("WeakerAccess")
        private CameraView cameraView;

        /**
         * Instance field initializers, blinkListener included, run before this body, so the
         * animations below can already use blinkListener. The back, switch, toggle, pause and stop
         * buttons are dereferenced at once and must exist under the parent.
         */
        ClipActionController(final View parent) {

            recordClickListener = this::onCameraButtonClicked;
            stopClickListener = this::onRecordClicked;

            // Tries the preferred camera and falls back to the other one, flipping the preference;
            // -1 means no camera. Example: front preferred, front id -1, back id 0 gives camera 0
            // and the preference becomes back.
            switchCameraListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int cameraId = useFrontCamera ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil.getBackCameraId();
                    if (cameraId == -1) {
                        // fallback to other camera
                        cameraId = useFrontCamera ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                        useFrontCamera = !useFrontCamera;
                    }

                    if (cameraId == -1) {
                        Log.i(TAG, "startPreview failed, camera is unavailable");
                        return;
                    }

                    // An attached fullscreen view just changes facing. Otherwise the listener is
                    // asked to open the camera, with the id used as a CameraEvent ordinal, so it
                    // must fall within that enum's range.
                    if (isCameraAttached()) {
                        cameraView.setFacing(cameraId);
                    } else {
                        if (clipLoaded && frontFirst) {
                            listener.onColorPicked(MeetCameraHost.CameraEvent.values()[cameraId]);
                        } else {
                            listener.onToolSelected(MeetCameraHost.CameraEvent.values()[cameraId]);
                        }
                    }
                }
            };

            pauseClickListener = this::onPauseClicked;

            // Aims at the camera opposite the current preference. If there is none, it logs and
            // leaves the preference as it was; otherwise it flips the preference before applying
            // it.
            switchBackCameraListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int cameraId = useFrontCamera ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                    if (cameraId == -1) {
                        Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                        return;
                    }
                    useFrontCamera = !useFrontCamera;
                    // The facing is changed in place only for an attached fullscreen view. Any
                    // other state goes through onStrokePicked with the id as a CameraEvent
                    // ordinal.
                    if (fullscreenCamera && isCameraAttached()) {
                        cameraView.setFacing(cameraId);
                    } else {
                        listener.onStrokePicked(MeetCameraHost.CameraEvent.values()[cameraId]);
                    }
                }
            };

            clipTimeListener = new Stopwatch.TickListener() {
                @Override
                public void onTick(long hours, long minutes, long seconds) {
                    if (clipTimeView != null) {
                        clipTimeView.setText(AndroidUtils.formatHms(hours, minutes, seconds));
                    }
                    if (recordStatusListener != null) {
                        // Reports total seconds: 1 h 2 min 3 s gives 3723.
                        recordStatusListener.onFlagChanged((int) (hours * 3600 + minutes * 60 + seconds));
                    }
                }
            };

            backButton = parent.findViewById(ViewIds.backButton);
            backButton.setOnClickListener(this::onClipActionClicked);

            switchCameraButton = parent.findViewById(ViewIds.switchCameraButton);
            // This button gets the opposite-camera listener. switchCameraListener goes on
            // recordToggleButton in refreshControls instead.
            switchCameraButton.setOnClickListener(switchBackCameraListener);

            cameraToggleButton = parent.findViewById(ViewIds.cameraToggleButton);
            // Hidden until updateClipFlags or refreshControls decide that a camera is available.
            cameraToggleButton.setVisibility(View.GONE);
            cameraToggleButton.setOnClickListener(this::onCameraToggleClicked);

            actionContainer = parent.findViewById(ViewIds.actionContainer);
            actionIcon = parent.findViewById(ViewIds.actionIcon);
            // The two 2000 ms fades run between half and full opacity. blinkListener chains each
            // one into the other to make the icon blink.
            fadeInAnimation = new AlphaAnimation(0.5f, 1f);
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(blinkListener);

            fadeOutAnimation = new AlphaAnimation(1f, 0.5f);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(blinkListener);

            recordToggleButton = parent.findViewById(ViewIds.recordToggleButton);
            pauseButton = parent.findViewById(ViewIds.pauseButton);
            // The pause button asks the listener to refresh; it does not touch the stopwatch.
            pauseButton.setOnClickListener(this::onRefreshClicked);
            stopButton = parent.findViewById(ViewIds.stopButton);
            stopButton.setOnClickListener(this::onStopButtonClicked);
            // Only stored here. It is inflated once, on the first fullscreen camera start.
            fullscreenStub = parent.findViewById(ViewIds.fullscreenCameraStub);
            clipTimeView = parent.findViewById(ViewIds.clipTimeView);

            // One stopwatch is kept for the whole panel and reused across clips through reset,
            // stop and start.
            clipTimer = Stopwatch.create();
            clipTimer.setListener(clipTimeListener);
        }

        private void onCameraToggleClicked(final View view) {
            PageDetailActionPanel.super.selectDefaultTool();
        }

        private void onRefreshClicked(final View view) {
            listener.refresh();
        }

        private void onStopButtonClicked(final View view) {
            listener.onPanelAttached(view);
        }

        private void onPauseClicked(final View view) {
            listener.clearSelection();
        }

        private void onClipActionClicked(final View v) {
            // The back button detaches the panel in pause mode and otherwise expands the toolbar.
            if (pauseMode) {
                listener.onPanelDetached(v);
            } else {
                listener.expandToolbar();
            }
        }

        private void onRecordClicked(final View view) {
            listener.resetTools();
        }

        private void onCameraButtonClicked(final View view) {
            // Does nothing unless undo is possible. It then hides the panels when the view is
            // visible and otherwise dismisses the panel for this view.
            if (listener.canUndo()) {
                if (isViewVisible()) {
                    listener.hidePanels();
                } else {
                    listener.dismissPanel(view);
                }
            }
        }

        void resumeClip() {
            Log.d(TAG, "onClipResumed");
            refreshControls();

            // Adding the negative offset from pauseClip makes the time before the pause count
            // toward the display.
            clipTimer.setStartTime(SystemClock.elapsedRealtime() + elapsedOffset);
            clipTimer.startTimer();
        }

        void setPendingStart(boolean pendingStart) {
            this.pendingStart = pendingStart;
            refreshControls();
        }

        void startClip() {
            Log.d(TAG, "onClipStarted");
            refreshControls();

            // Starts from zero and ignores elapsedOffset; only stopClip clears that offset.
            clipTimer.setStartTime(SystemClock.elapsedRealtime());
            clipTimer.startTimer();
            clipTimeView.setVisibility(View.VISIBLE);
        }

        void stopClip() {
            Log.d(TAG, "onClipStopped");
            backButton.setVisibility(View.GONE);
            clipTimeView.setVisibility(View.GONE);
            // Clearing the offset with the timer stops a later resume from adding time left over
            // from the previous clip.
            clipTimer.reset();
            elapsedOffset = 0;
            setTitleVisible(false, true);
        }

        void pauseView() {
            Log.d(TAG, "onViewPaused...");
            // Closes a running camera but remembers it, so resumeView can reopen it.
            if (cameraRunning) {
                listener.clearSelection();
                resumeCameraOnView = true;
            } else {
                resumeCameraOnView = false;
            }

            // The tools are reset only when the view is visible and clean; this state is recorded
            // so that resumeView can act on it.
            if (isViewVisible() && !isDirty()) {
                listener.resetTools();
                resumeClipOnView = true;
            } else {
                resumeClipOnView = false;
            }
        }

        void resumeView() {
            Log.d(TAG, "onViewResumed...");
            refreshControls();
            if (resumeCameraOnView) {
                // Reopens only if nothing restarted the camera meanwhile. Fullscreen mode or
                // frontFirst false uses onToolSelected, and otherwise onColorPicked is used.
                if (!cameraRunning) {
                    int cameraId = useFrontCamera
                            ? MXCamerasUtil.getFrontCameraId()
                            : MXCamerasUtil.getBackCameraId();

                    if (fullscreenCamera || !frontFirst) {
                        listener.onToolSelected(MeetCameraHost.CameraEvent.values()[cameraId]);
                    } else {
                        listener.onColorPicked(MeetCameraHost.CameraEvent.values()[cameraId]);
                    }
                }
                resumeCameraOnView = false;
            }

            if (resumeClipOnView) {
                // Repeats hidePanels only if undo is still possible and the view is visible when
                // resuming.
                if (listener.canUndo()) {
                    if (isViewVisible()) {
                        listener.hidePanels();
                    }
                }
                resumeClipOnView = false;
            }
        }

        void stopFullscreenCamera() {
            if (cameraView != null) {
                // Stops the camera. Its view is then detached but kept, so a later
                // startFullscreenCamera can add the same instance back instead of inflating again.
                cameraView.stop();
                if (isCameraAttached()) {
                    // remove video view
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");

                    fullscreenContainer.removeView(cameraView);
                    fullscreenContainer.removeView(fullscreenSwitchButton);
                    fullscreenContainer.setVisibility(View.GONE);
                }
            }
            // Runs even when no camera view was ever created, so cameraRunning always ends false.
            onCameraStopped(true);
        }

        void startFullscreenCamera(int facing) {
            Log.i(TAG, "startFullscreenCamera: facing={}", facing);

            // A ViewStub can be inflated only once, so inflation is keyed on cameraView still
            // being null.
            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                fullscreenContainer = (ViewGroup) fullscreenStub.inflate();
                cameraView = fullscreenContainer.findViewById(ViewIds.cameraView);

                fullscreenSwitchButton = fullscreenContainer.findViewById(ViewIds.fullscreenSwitchButton);
                fullscreenSwitchButton.setOnClickListener(this);
            }

            // A freshly inflated view already sits in the container. Only one removed by
            // stopFullscreenCamera has no parent and must be added again, since adding a view that
            // has a parent throws.
            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");

                fullscreenContainer.addView(cameraView);
                fullscreenContainer.addView(fullscreenSwitchButton);
                fullscreenContainer.setVisibility(View.VISIBLE);
            }
            // The switch button in the fullscreen view is offered only once a clip file is loaded.
            fullscreenSwitchButton.setVisibility(clipLoaded ? View.VISIBLE : View.GONE);
            cameraView.setFacing(facing);
            // An already opened camera is not started again; only its facing changes.
            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }

            onCameraStarted(true);
        }

        private boolean isCameraAttached() {
            return cameraView != null && cameraView.getParent() != null;
        }

        void updateClipFlags(boolean cameraAvailable, boolean clipAllowed) {
            // The flags are always stored, but visibility changes only while the view is visible
            // and clean. A camera running fullscreen hides both controls: available, running and
            // fullscreen together give GONE.
            this.cameraAvailable = cameraAvailable;
            this.clipAllowed = clipAllowed;
            if (isViewVisible() && !isDirty()) {
                cameraToggleButton.setVisibility(cameraAvailable && (!cameraRunning || !fullscreenCamera)
                        ? View.VISIBLE : View.GONE);
                checkBox.setVisibility(clipAllowed && (!cameraRunning || !fullscreenCamera)
                        ? View.VISIBLE : View.GONE);
            }
        }

        void setFacingPreference(boolean frontFirst) {
            this.frontFirst = frontFirst;
        }

        @Override
        public void onClick(final View v) {
            // Reacts only to the fullscreen switch button and only after a clip is loaded, passing
            // the current camera facing to the listener.
            if (v.getId() == ViewIds.fullscreenSwitchButton) {
                if (clipLoaded) {
                    listener.onPanelItemClicked(v, cameraView.getFacing());
                }
            }
        }

        void onCameraStopped(final boolean fullscreen) {
            Log.d(TAG, "onCameraStopped, isFullscreen={}", fullscreen);
            // The fullscreen argument is only logged, and fullscreenCamera keeps its last value.
            cameraRunning = false;
            refreshControls();
        }

        void onClipFileOpenedState() {
            Log.d(TAG, "onClipFileOpened");
            clipLoaded = true;
            // Opening a clip file clears fullscreen mode, so the controls no longer treat the
            // camera as fullscreen.
            if (fullscreenCamera) {
                fullscreenCamera = false;
            }
            refreshControls();
        }

        void onClipPrepared(final boolean resumed) {
            Log.d(TAG, "onClipPrepared");
            // Pause mode and clip loaded are set as opposites: resumed true gives pauseMode true
            // and clipLoaded false.
            pauseMode = resumed;
            clipLoaded = !resumed;

            refreshControls();

            // refreshControls runs first so that the automatic click uses the listener chosen for
            // the current camera state.
            if (pendingStart) {
                recordToggleButton.performClick();
            }
            setTitleVisible(true, false);
            clipTimeView.setVisibility(View.VISIBLE);
            // The display starts at zero until the first stopwatch tick.
            clipTimeView.setText(AndroidUtils.formatHms(0, 0, 0));
            PageDetailActionPanel.this.refresh();
        }

        void pauseClip() {
            Log.d(TAG, "onClipPaused");
            refreshControls();

            // Records how long the clip had run as a negative offset before stopping, so
            // resumeClip can continue from it.
            elapsedOffset = clipTimer.getStartTime() - SystemClock.elapsedRealtime();
            clipTimer.stopTimer();
            clipTimeView.setText(StringRes.clipPaused);
        }

        void onCameraStarted(final boolean fullscreen) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", fullscreen);
            cameraRunning = true;
            // Stores whether this camera runs in the fullscreen view; refreshControls uses that to
            // choose which controls to show.
            fullscreenCamera = fullscreen;
            refreshControls();
        }

        private void refreshControls() {
            // Every caller goes through this check, so flag changes made while child 0 is shown
            // take effect on the next refresh from the clip panel.
            if (!isClipPanelShown()) {
                // action panel is not visible
                return;
            }
            // A visible, clean view shows the stop icon, whose tap resets the tools. Otherwise the
            // record icon appears and routes taps to onCameraButtonClicked.
            if (isViewVisible() && !isDirty()) {
                cameraToggleButton.setVisibility(cameraAvailable && (!cameraRunning || !fullscreenCamera)
                        ? View.VISIBLE : View.GONE);
                checkBox.setVisibility(clipAllowed && (!cameraRunning || !fullscreenCamera)
                        ? View.VISIBLE : View.GONE);
                checkBox.setChecked(false);
                switchCameraButton.setVisibility(cameraRunning && fullscreenCamera && hasMultipleCameras()
                        ? View.VISIBLE : View.GONE);
                actionContainer.setOnClickListener(stopClickListener);
                actionContainer.setVisibility(View.VISIBLE);
                actionIcon.clearAnimation();
                actionIcon.setImageResource(Drawables.stopIcon);
                pauseButton.setVisibility(pauseMode ? View.VISIBLE : View.GONE);
                recordToggleButton.setVisibility(pendingStart && !pauseMode
                        ? View.VISIBLE : View.GONE);
                recordToggleButton.setImageResource(cameraRunning
                        ? Drawables.pauseIcon : Drawables.newClipIcon);
                recordToggleButton.setOnClickListener(cameraRunning
                        ? pauseClickListener : switchCameraListener);
                stopButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            } else {
                cameraToggleButton.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
                // In this branch many controls depend on the view being hidden. For example, the
                // switch camera button appears only when the view is hidden, the camera runs
                // fullscreen and there is more than one camera.
                switchCameraButton.setVisibility(!isViewVisible() && cameraRunning && fullscreenCamera
                        && hasMultipleCameras() ? View.VISIBLE : View.GONE);
                actionContainer.setOnClickListener(recordClickListener);
                actionContainer.setVisibility(View.VISIBLE);
                actionIcon.clearAnimation();
                actionIcon.setImageResource(Drawables.recordIcon);
                // Reaching here with the view visible means it is dirty, which is the state in
                // which blinkListener keeps the blink going.
                if (isViewVisible()) {
                    actionIcon.startAnimation(fadeOutAnimation);
                }
                pauseButton.setVisibility(!isViewVisible() && pauseMode ? View.VISIBLE : View.GONE);
                recordToggleButton.setVisibility(!isViewVisible() && pendingStart && !pauseMode
                        ? View.VISIBLE : View.GONE);

                recordToggleButton.setImageResource(!isViewVisible() && cameraRunning
                        ? Drawables.pauseIcon : Drawables.newClipIcon);
                recordToggleButton.setOnClickListener(!isViewVisible() && cameraRunning ?
                        pauseClickListener : switchCameraListener);
                stopButton.setVisibility(isViewVisible() ? View.VISIBLE : View.GONE);
                // This branch only ever shows the back button and never hides it, so it keeps
                // whatever visibility it had before.
                if (clipLoaded || (cameraRunning && fullscreenCamera)) {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        }

        private boolean hasMultipleCameras() {
            // Counts the device's cameras; the switch button is shown only when there are at least
            // two.
            return MXCamerasUtil.getCameraCount() > 1;
        }

        private final Animation.AnimationListener blinkListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each fade, once ended, starts the other one only while the view is visible and
                // dirty. The blink stops as soon as either condition fails.
                if (isViewVisible() && isDirty()) {
                    actionIcon.startAnimation(animation == fadeInAnimation
                            ? fadeOutAnimation : fadeInAnimation);
                }
            }
        };
    }

    public boolean isFullscreenCameraOpen() {
        // True only when a camera is running and it was started in the fullscreen view.
        return clipController.cameraRunning && clipController.fullscreenCamera;
    }

    /** primary: the signing action, secondary: the annotation action over the page. */
    public void setPrimaryButtonsEnabled(boolean primary, boolean secondary) {
        if (primaryActionButton != null) {
            primaryActionButton.setEnabled(primary);
        }
        if (secondaryActionButton != null) {
            secondaryActionButton.setEnabled(secondary);
        }
    }

    /** Signing is offered through the primary action button only while it is enabled here. */
    public void setSignatureEnabled(boolean enabled, boolean animate) {
        // Changes only visibility; the enabled state set by setPrimaryButtonsEnabled is left as it
        // was.
        if (primaryActionButton != null) {
            primaryActionButton.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void hideKeyboard() {
        // Uses this view's window token with no flags; a missing input manager is skipped.
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /** An open tool panel or clip panel closes first; true when back was taken here. */
    public boolean handleBackPressed() {
        // The tool panel is checked before the clip panel, so one back press closes one layer: a
        // press with both open only hides the tool panel, and the next one leaves the clip panel.
        if (isPanelVisible()) {
            hidePanel();
            return true;
        }
        if (isClipPanelShown()) {
            hideFlipMenu();
            return true;
        }
        return false;
    }
}
