/*
 * Holds one participant's video: a renderer view group from the meet SDK that fills the whole
 * area, or an avatar label when no renderer is attached, plus a centred progress spinner.
 * attachRenderView and detachRenderView swap between renderer and avatar and tell a
 * SurfaceContainerListener. onLayout gives the whole area to whichever is present and keeps the
 * spinner square and centred. setZOrderOnTop passes the stacking choice on to each SurfaceView
 * directly inside the renderer.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.util.Log;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import meet.video.state.ParticipantState;

public class MXVideoSurfaceContainerView extends ConstraintLayout {
    private static final String TAG = "MXVideoSurfaceContainerView";
    @Nullable
    private RenderViewGroup renderView;
    @Nullable
    private MXAvatarImageView avatarView;
    @Nullable
    private ProgressBar progressBar;
    @Nullable
    private SurfaceContainerListener listener;
    private boolean horizontalFlip;

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.video_surface_container, this);
        avatarView = findViewById(ViewIds.avatar_view);
        // Avatar and spinner start hidden; the avatar appears after a detach or through
        // bindAvatar.
        avatarView.setVisibility(View.GONE);

        progressBar = findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    public MXVideoSurfaceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Replaces any current renderer, stretches the new one to match the parent, and hides the
     * avatar before telling the listener.
     */
    public void attachRenderView(RenderViewGroup renderView) {
        if (this.renderView != null) {
            removeView(this.renderView);
        }
        addView(renderView);
        this.renderView = renderView;
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.renderView.setLayoutParams(layoutParams);
        avatarView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onRenderViewAttached(renderView);
        }
    }

    /**
     * Always updates the avatar label. The avatar is made visible unless the renderer is wanted,
     * the roster is the host, and the meet's video is on or joining; in that case its visibility
     * is left as it was.
     */
    public void bindAvatar(ParticipantState roster, boolean showRenderView) {
        avatarView.setRoster(roster);
        if (showRenderView && roster.isHost() &&
                (LiveMeetManager.getInstance().isVideoOn() || LiveMeetManager.getInstance().isVideoJoining())) {

        } else {
            avatarView.setVisibility(VISIBLE);
        }
    }

    public void showProgressBar(boolean flip) {
        Log.d(TAG, "showProgressingBar bShow=" + flip);
        progressBar.setVisibility(flip ? VISIBLE : GONE);
    }

    /**
     * Does nothing when no renderer is attached, so the listener hears only about real detaches.
     */
    public void detachRenderView() {
        if (renderView == null) {
            return;
        }
        removeView(renderView);
        renderView = null;
        avatarView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRenderViewDetached();
        }
    }

    /**
     * Sets the renderer to the container's current size without waiting for a layout pass.
     */
    public void relayoutRenderView() {
        if (renderView != null) {
            renderView.layout(0, 0, getWidth(), getHeight());
        }
    }

    public RenderViewGroup getRenderView() {
        return renderView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int myWidth = right - left;
        int myHeight = bottom - top;
        Log.d(TAG, "onLayout myWidth=" + myWidth);
        // Only the renderer or the avatar is laid out, whichever applies.
        if (renderView != null) {
            renderView.layout(0, 0, myWidth, myHeight);
        } else {
            avatarView.layout(0, 0, myWidth, myHeight);
        }
        // The spinner's side is a quarter of the height, capped at 120 px, and the spinner is
        // centred. For example, a 400x300 container gives a 75 px spinner with its left at 162 and
        // its top at 112.
        int progressbarWidth = myHeight / 4;
        if (progressbarWidth > 120)
            progressbarWidth = 120;
        int progressbarLeft = (myWidth - progressbarWidth) / 2;
        int progressbarTop = (myHeight - progressbarWidth) / 2;
        progressBar.layout(progressbarLeft, progressbarTop,
                progressbarLeft + progressbarWidth, progressbarTop + progressbarWidth);
    }

    public void setHorizontalFlip(boolean horizontalFlip) {
        Log.d(TAG, "Flip={}", horizontalFlip);
        this.horizontalFlip = horizontalFlip;
    }

    public interface SurfaceContainerListener {
        void onRenderViewDetached();
        void onRenderViewAttached(ViewGroup renderView);
    }

    public void setOnSurfaceContainerViewListener(SurfaceContainerListener listener) {
        this.listener = listener;
    }

    /**
     * Only direct SurfaceView children of the renderer are changed, and both z-order flags get the
     * same value. Without a renderer it returns after logging.
     */
    public void setZOrderOnTop(boolean bTop) {
        Log.d(TAG, "bTop=" + bTop + " childs=" + getChildCount());
        if (renderView == null) {
            return;
        }
        if (renderView.getChildCount() > 0) {
            for (int i = 0; i < renderView.getChildCount(); i++) {
                View child = renderView.getChildAt(i);
                if (child instanceof SurfaceView) {
                    SurfaceView sv = (SurfaceView) child;
                    sv.setZOrderOnTop(bTop);
                    sv.setZOrderMediaOverlay(bTop);
                }
            }
        }
    }
}
