package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

/**
 * Takes a page view's touch events and hands each one, with its action and position, to the
 * page's listener.
 */
public class PageTouchHandler {

    public interface PageTouchListener {
        void onPageTouch(PageTouchHandler touchHandler);
    }

    private final PageTouchListener listener;
    private int action;
    private float x;
    private float y;

    public PageTouchHandler(PageTouchListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent e) {
        action = e.getActionMasked();
        x = e.getX();
        y = e.getY();
        if (listener != null) {
            listener.onPageTouch(this);
        }
    }

    public int getAction() {
        return action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
