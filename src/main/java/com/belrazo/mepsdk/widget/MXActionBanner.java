/*
 * Either constructor inflates the layout into the banner itself and keeps the title view for
 * setActionItemsNum. A click on the close button hides the whole banner first. Then it passes the
 * click, with the button as the view, to the listener from setCloseListener.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.ViewIds;

/**
 * The chat's bar of open actions: how many there are, and a close button that hides the bar and
 * tells the close listener.
 */
public class MXActionBanner extends ConstraintLayout {

    private TextView titleView;
    /**
     * May stay null; a close click then only hides the banner.
     */
    private View.OnClickListener closeListener;

    public MXActionBanner(Context context) {
        super(context);
        initView(context);
    }

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(LayoutRes.mx_action_banner, this);
        titleView = view.findViewById(ViewIds.action_banner_title);
        view.findViewById(ViewIds.action_banner_close).setOnClickListener(this::onCloseClick);
    }

    /**
     * Nothing in this class makes the banner visible again after it is hidden here.
     */
    private void onCloseClick(View v) {
        setVisibility(GONE);
        if (closeListener != null) {
            closeListener.onClick(v);
        }
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

    /**
     * The count both picks the plural form and fills its format argument.
     */
    public void setActionItemsNum(int count) {
        titleView.setText(getResources().getQuantityString(PluralRes.action_banner_items, count, count));
    }
}
