/*
 * Frame layout that watches every touch passing through it for confirmed single taps and reports
 * them to a listener set from the meet package, without consuming or altering the touch.
 * dispatchTouchEvent feeds the gesture detector before normal child dispatch.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import app.ApplicationDelegate;

/**
 * A container of meet fragment to support gesture.
 */
public class LiveMeetFragmentContainer extends FrameLayout {
    /**
     * detects single taps
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Null until set; taps are dropped while it is unset.
     */
    private MotionEventListener motionEventListener;

    public LiveMeetFragmentContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The application context is used, so the detector holds no reference to the view's own
        // context.
        gestureDetector = new GestureDetectorCompat(ApplicationDelegate.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (motionEventListener != null) {
                            motionEventListener.onSingleTap();
                        }

                        // The detector's return value is ignored by dispatchTouchEvent, so
                        // children still receive every event.
                        return false;
                    }
                });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event, even ones a child later consumes, so taps on child views
        // are reported too.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    void setMotionEventListener(MotionEventListener motionEventListener) {
        this.motionEventListener = motionEventListener;
    }

    public interface MotionEventListener {
        void onSingleTap();
    }
}
