package com.belrazo.mepsdk.util2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Short view animations: a cross-fade between two views and a vertical slide that shows or
 * hides a bar.
 */
public final class ViewTransitions {

    private ViewTransitions() {
    }

    /**
     * Fades outView out while inView fades in, over duration milliseconds, and starts it.
     * The listener sees the whole animation; it sets the views' visibility.
     */
    public static Animator crossFade(View outView, View inView, long duration, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(outView, View.ALPHA, outView.getAlpha(), 0f),
                ObjectAnimator.ofFloat(inView, View.ALPHA, 0f, 1f));
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
        return set;
    }

    /**
     * Slides view to translationY (0 brings it back into place, its height moves it out below)
     * and gives it visibility: at the start when it becomes visible, at the end otherwise.
     */
    public static Animator slideAndHide(final View view, int translationY, final int visibility) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), translationY);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (visibility == View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
            }
        });
        animator.start();
        return animator;
    }
}
