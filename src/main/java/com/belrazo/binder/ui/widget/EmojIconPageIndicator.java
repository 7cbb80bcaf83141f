package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui2.DimensionProvider;

/**
 * Dots of the emoji pager: when the pager's adapter is a DimensionProvider, one dot per page of
 * the current page's group (getSize), the selected one at the page's index in that group (from
 * the group's first page, getMargin); otherwise one dot per page.
 */
public class EmojIconPageIndicator extends HorizontalPagingIndicator {

    public EmojIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(viewPager.getAdapter(), position);
            }
        });
        showPage(viewPager.getAdapter(), viewPager.getCurrentItem());
    }

    private void showPage(PagerAdapter adapter, int position) {
        if (adapter == null) {
            return;
        }
        if (adapter instanceof DimensionProvider) {
            DimensionProvider dimensions = (DimensionProvider) adapter;
            setItemCountAndPosition(dimensions.getSize(position), position - dimensions.getMargin(position));
        } else {
            setItemCountAndPosition(adapter.getCount(), position);
        }
    }
}
