/*
 * A thumbnail tile that switches between the default landscape frame and the narrower 1-on-1
 * frame, depending on whether the participant's video is portrait. setRoster passes the role's
 * video width and height to onVideoSizeChanged2. That method compares the new orientation with the
 * one implied by the previous roster and the stored size, and it resizes the child views only when
 * the orientation flips. The size getters consult isVideoPortrait, so resizeChildViews picks the
 * matching dimensions. A click on the video frame reaches the listener only when the listener
 * implements CollapsedClickListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.View;

import com.belrazo.util.Log;

import meet.video.state.ParticipantState;

public class CollapsedVideoView extends VideoThumbView {
    /**
     * Last reported video dimensions. Both start at 0, so before any size arrives the view counts
     * as landscape, because 0 < 0 is false.
     */
    private int lastVideoWidth;
    private int lastVideoHeight;

    public CollapsedVideoView(Context context) {
        super(context);
        initClickListener();
    }

    private void initClickListener() {
        videoFrame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d("MXVideoCollapsedView", "onClick");
                // A listener that only implements ThumbItemListener gets nothing from a frame
                // click.
                if (listener instanceof CollapsedClickListener)
                    ((CollapsedClickListener) listener)
                            .onCollapsedViewClick(CollapsedVideoView.this);
            }

        });
    }

    private boolean isVideoPortrait() {
        return isRosterVideoPortrait2(roster, lastVideoWidth, lastVideoHeight);
    }

    public interface CollapsedClickListener extends ThumbItemListener {
        void onCollapsedViewClick(VideoThumbView view);
    }

    @Override
    public int getItemViewHeight() {
        if (isVideoPortrait())
            return super.getItemViewHeight1On1();
        return super.getItemViewHeight();
    }

    @Override
    public int getItemViewWidth() {
        if (isVideoPortrait())
            return super.getItemViewWidth1On1();
        return super.getItemViewWidth();
    }

    @Override
    protected int getVideoFrameHeight() {
        if (isVideoPortrait())
            return height1On1;
        return super.getVideoFrameHeight();
    }

    @Override
    protected int getVideoFrameWidth() {
        if (isVideoPortrait())
            return width1On1;
        return super.getVideoFrameWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateRosterName();
    }

    public void onVideoSizeChanged2(int w, int h) {
        Log.d("MXVideoCollapsedView",
                "onVideoSizeChanged(), width={}, height={}, old width={}, old height={}", w, h,
                lastVideoWidth, lastVideoHeight);
        boolean bPortrait = isRosterVideoPortrait2(roster, w, h);
        boolean bLastVideoPortrait = isRosterVideoPortrait2(lastRoster, lastVideoWidth,
                lastVideoHeight);
        // The new size is stored before resizing because resizeChildViews reads it back through
        // the overridden size getters. For example, 640x480 arriving after 480x640 flips portrait
        // to landscape and triggers a resize.
        lastVideoWidth = w;
        lastVideoHeight = h;
        if (bPortrait != bLastVideoPortrait) {
            resizeChildViews();
        }
        updateRosterName();
    }

    @Override
    public void setRoster(ParticipantState roster) {
        if (roster == null)
            return;
        Log.d("MXVideoCollapsedView", "setRoster(), New roster: {}, old roster: {}",
                roster.toString(), this.roster != null ? this.roster.toString() : null);
        // Repeated updates for the same participant state are dropped, which also leaves
        // lastRoster unchanged.
        if (roster.isSameAs(this.roster))
            return;
        super.setRoster(roster);
        if (roster.getRole() != null) {
            onVideoSizeChanged2(roster.getRole().width, roster.getRole().height);
        } else if (!roster.isVideoStarted()) {
            resizeChildViews();
        }
    }

    public boolean isRosterVideoPortrait2(ParticipantState roster, int w, int h) {
        Log.v("MXVideoCollapsedView",
                "isRosterVideoPortrait(), isVideoStarted={}, videoWidth={}, videoHeight={}",
                roster != null ? roster.isVideoStarted() : null, w, h);
        // Portrait means the video has started and is strictly taller than wide, so a square
        // 480x480 stream counts as landscape.
        return roster != null && roster.isVideoStarted() && w < h;
    }

}
