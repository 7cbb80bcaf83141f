/*
 * Shows a processing label with an indicator that slides across the view's width and repeats
 * without end. The layout is inflated into this view at construction; startAnimation builds the
 * animator in a posted message, and attach and detach restart or cancel it, so the mover field is
 * the state those three methods share.
 */
package com.belrazo.binder.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class ProcessingView extends RelativeLayout {
    private TextView textView;
    private ObjectAnimator mover;
    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.processing_view, this, true);
        textView = findViewById(ViewIds.processing_text);
        // The label is the processing string resource with "..." appended; setText replaces it.
        textView.setText(getResources().getString(StringRes.processing) + "...");
    }

    public void startAnimation() {
        final TextView target = super.findViewById(ViewIds.processing_indicator);
        // Posted so that getWidth is read in a later message rather than during the call; new
        // Handler() binds to the calling thread's Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int translation = getWidth();
                // Cancelling the previous animator keeps repeated calls from running two endless
                // animations on the same target.
                if (mover != null)
                    mover.cancel();
                mover = ObjectAnimator.ofFloat(target,
                        "translationX", -translation, translation);
                mover.setRepeatCount(ValueAnimator.INFINITE);
                mover.setDuration(1500).start();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts an animator that exists but was cancelled on detach; nothing runs until
        // startAnimation has been called once.
        if (mover != null && !mover.isStarted())
            mover.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mover != null)
            mover.cancel();
        super.onDetachedFromWindow();
    }

    public void setText(String msg) {
        if (textView != null)
            textView.setText(msg);
    }
}
