package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off. Page changes made in code still work.
 */
public class NoScrollViewPager extends ViewPager {
    private boolean noScroll = false;

    public NoScrollViewPager(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    @Override
    public void setCurrentItem(int paramInt, boolean paramBoolean) {
        super.setCurrentItem(paramInt, paramBoolean);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        // With noScroll set, touches are neither intercepted nor consumed, so child views still
        // receive them.
        return !this.noScroll && super.onInterceptTouchEvent(paramMotionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        return !this.noScroll && super.onTouchEvent(paramMotionEvent);
    }

    @Override
    public void scrollTo(int paramInt1, int paramInt2) {
        super.scrollTo(paramInt1, paramInt2);
    }

    @Override
    public void setCurrentItem(int paramInt) {
        super.setCurrentItem(paramInt);
    }

    public void setNoScroll(boolean paramBoolean) {
        this.noScroll = paramBoolean;
    }
}
