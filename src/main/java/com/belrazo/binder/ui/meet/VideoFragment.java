/*
 * A fragment that hosts one MXVideoFrame and lends it to the LiveMeetManager singleton's video
 * window while video is joined. onAttach binds the fragment to its host's
 * OnVideoFragmentActionListener, which then hears frame clicks. onViewCreated finds the frame and,
 * if setShouldAttachVideo(true) came first, makes it the window's owner in normal mode.
 * attachVideoFrame repeats the owner handoff later without touching the mode, and onDestroyView
 * sets the owner back to null.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.ui.BaseFragment2;

import meet.video.state.VideoWindowMode;

public class VideoFragment extends BaseFragment2 implements MXVideoFrame.OnEventListener {
    private MXVideoFrame videoFrame;
    private boolean shouldAttachVideo = false;

    private OnVideoFragmentActionListener listener;

    @Override
    public void onFrameClicked(MXVideoFrame frame) {
        if(listener != null) {
            listener.onVideoFragmentAction();
        }
    }

    /**
     * Does nothing while video is not joined, when the manager has no window, or before
     * onViewCreated has set videoFrame.
     */
    public void attachVideoFrame() {
        LiveMeetManager mgr = LiveMeetManager.getInstance();
        if(!mgr.isVideoJoined()) {
            return;
        }

        if (mgr.getVideoWindow() != null && videoFrame != null) {
            mgr.getVideoWindow().setOwnerView(videoFrame);
        }
    }

    /**
     * Read only in onViewCreated, so it must be set before the view is created to take effect.
     */
    public void setShouldAttachVideo(boolean shouldAttachVideo) {
        this.shouldAttachVideo = shouldAttachVideo;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity wins when both it and the parent fragment implement the listener; when
        // neither does, attaching fails with IllegalStateException.
        if(activity instanceof OnVideoFragmentActionListener) {
            listener = (OnVideoFragmentActionListener)activity;
        }
        else {
            if(getParentFragment() instanceof OnVideoFragmentActionListener) {
                listener = (OnVideoFragmentActionListener) getParentFragment();
            }
            else {
                throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.video_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Ownership is released only when the frame has child views; an empty frame leaves the
        // window's owner as it is.
        if(videoFrame.getChildCount() != 0) {
            if (LiveMeetManager.getInstance().getVideoWindow() != null) {
                LiveMeetManager.getInstance().getVideoWindow().setOwnerView(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach are dropped by the null check in
        // onFrameClicked.
        listener = null;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        videoFrame = v.findViewById(ViewIds.video_frame);
        videoFrame.setOnEventListener(this);

        if (shouldAttachVideo && LiveMeetManager.getInstance().isVideoJoined()) {
            if (LiveMeetManager.getInstance().getVideoWindow() != null) {
                LiveMeetManager.getInstance().getVideoWindow().setOwnerView(videoFrame);
                LiveMeetManager.getInstance().getVideoWindow().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
            }
        }
    }

    public interface OnVideoFragmentActionListener {
        void onVideoFragmentAction();
    }
}
