package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.widget.ExtBadgeView;

/**
 * The unread badge of a list row: the capped count badge (99+), hidden while the count is 0 when
 * the layout sets hideOnNull.
 */
public class ExUnreadBadgeTextView extends ExtBadgeView {

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUnreadCount(int unreadCount) {
        setBadgeCount(unreadCount);
    }
}
