/*
 * A frame layout that reports clicks on itself to one optional OnEventListener. The click handler
 * is installed in the constructor; after clearClickListener removes it, no clicks are reported.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
    public interface OnEventListener {
        void onFrameClicked(MXVideoFrame v);
    }

    OnEventListener listener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    /**
     * The cast holds because the handler is only ever set on this frame.
     */
    private void onClick(View v) {
        if(listener != null) {
            listener.onFrameClicked((MXVideoFrame)v);
        }
    }

    private void initClickListener() {
        this.setOnClickListener(this::onClick);
    }

    public void clearClickListener() {
        this.setOnClickListener(null);
    }


    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }
}
