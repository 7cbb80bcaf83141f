/*
 * Shows a presence status in one of two stacked MXPresenceDotTextView children. setStatus either
 * resets both children, updates the visible child in place, or loads the hidden child and fades it
 * in over the visible one. crossfade drives that swap through ViewTransitions and leaves one child
 * visible and the other gone when the animation ends. currentStatus and animator carry state from
 * one setStatus call to the next.
 */
package com.belrazo.mepsdk.widget;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.util2.ViewTransitions;

public class MXPresenceDotTextAnimatorView extends FrameLayout {
    private MXPresenceDotTextView firstView;
    private MXPresenceDotTextView secondView;
    /**
     * The status from the previous setStatus call. It is null until the first call, which then
     * takes the crossfade path if this view is shown.
     */
    private PresenceInteractor.PresenceData currentStatus;
    /**
     * The last crossfade animator; a running one is ended before a new one starts, so two fades
     * never overlap.
     */
    private Animator animator;

    public MXPresenceDotTextAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // Both children get the same attrs, the same LayoutParams instance and the same text
        // settings; only the first starts visible.
        firstView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        firstView.setLayoutParams(params);
        firstView.setId(0);
        firstView.setEllipsize(TextUtils.TruncateAt.END);
        firstView.setMaxLines(1);
        firstView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        firstView.setVisibility(View.VISIBLE);

        secondView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        secondView.setLayoutParams(params);
        secondView.setId(0);
        secondView.setEllipsize(TextUtils.TruncateAt.END);
        secondView.setMaxLines(1);
        secondView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        secondView.setVisibility(View.GONE);

        addView(firstView);
        addView(secondView);
    }

    private void crossfade(final View outView, final View inView, long durationMills) {
        animator = ViewTransitions.crossFade(outView, inView, durationMills, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The incoming view starts fully transparent and visible, so the fade begins from
                // nothing.
                inView.setAlpha(0f);
                inView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // In the end state the incoming view is fully opaque and the outgoing one is
                // removed from layout. Cancel leaves the views as they are.
                inView.setAlpha(1);
                outView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Status must not be null. If this view is not shown, both children get the status and the
     * first is shown without animation. If both the old and new status are accessible, each shown
     * child (both, during a fade) is updated in place. Otherwise the hidden child gets the new
     * status and fades in. currentStatus is always updated last.
     */
    public void setStatus(PresenceInteractor.PresenceData status) {
        if (!isShown()) {
            firstView.setVisibility(View.VISIBLE);
            firstView.setAlpha(1f);
            secondView.setVisibility(View.GONE);
            secondView.setAlpha(0f);
            firstView.setStatus(status);
            secondView.setStatus(status);
        } else if (currentStatus != null && currentStatus.isAccessible() && status.isAccessible()) {
            if (firstView.isShown()) {
                firstView.setStatus(status);
            }
            if (secondView.isShown()) {
                secondView.setStatus(status);
            }
        } else {
            if (firstView.isShown()) {
                // Ending a running fade runs its end listener, which settles alpha and visibility
                // before the new fade starts.
                if (animator != null && animator.isRunning()) {
                    animator.end();
                }
                secondView.setStatus(status);
                // A duration of 0 makes the swap immediate, while still applying the listener's
                // visibility changes.
                crossfade(firstView, secondView, 0);
            } else if (secondView.isShown()) {
                if (animator != null && animator.isRunning()) {
                    animator.end();
                }
                firstView.setStatus(status);
                crossfade(secondView, firstView, 0);
            }
        }

        currentStatus = status;
    }
}
