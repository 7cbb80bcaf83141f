/*
 * Builds a profile row by inflating a layout into itself and binding its icon, title, subtitle,
 * info and badge views. During construction, optional XML attributes set the icon, its tint, the
 * three texts and the icon's left margin. The public setters change text later. Info and subtitle
 * are switched to VISIBLE only when text arrives, from an attribute or a setter. Every setter does
 * nothing if its view was not found in the inflated layout.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.binder.ui.widget.BadgeView;

import app.resources.LayoutRes;
import app.resources.StyleableRes;
import app.resources.ViewIds;

public class MXProfileItemView extends MXCommonItemLayout {

    TextView titleView;
    TextView subtitleView;
    TextView infoView;
    private BadgeView badgeView;

    public MXProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    /**
     * defStyleAttr is the default style attribute; the constructor always passes 0.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {

        /* inflate layout */
        LayoutInflater.from(context).inflate(LayoutRes.profileItemView, this);

        /* icon */
        ImageView iconView = findViewById(ViewIds.itemIcon);

        /* setup view members */
        titleView = findViewById(ViewIds.itemTitle);
        subtitleView = findViewById(ViewIds.itemSubtitle);
        infoView = findViewById(ViewIds.itemInfo);
        badgeView = findViewById(ViewIds.itemBadge);
        /* get the attribute set */
        TypedArray tar = getContext().obtainStyledAttributes(attrs, StyleableRes.MXProfileItemView, defStyleAttr, 0);
        if (tar.hasValue(StyleableRes.MXProfileItemView_icon)){
            iconView.setImageDrawable(tar.getDrawable(StyleableRes.MXProfileItemView_icon));
        }
        if (tar.hasValue(StyleableRes.MXProfileItemView_title)) {
            // The value is read as a resource id rather than a string, so the attribute is
            // expected to reference a string resource; info and subtitle below are read the same
            // way.
            titleView.setText(tar.getResourceId(StyleableRes.MXProfileItemView_title, 0));
        }
        if (tar.hasValue(StyleableRes.MXProfileItemView_info)) {
            infoView.setText(tar.getResourceId(StyleableRes.MXProfileItemView_info, 0));
            infoView.setVisibility(View.VISIBLE);
        }

        if (tar.hasValue(StyleableRes.MXProfileItemView_iconTint)) {
            // SRC_ATOP paints the tint over the icon's own pixels and keeps the icon's alpha, so
            // transparent areas stay transparent.
            iconView.setColorFilter(tar.getColor(StyleableRes.MXProfileItemView_iconTint, 0), PorterDuff.Mode.SRC_ATOP);
        }

        if (tar.hasValue(StyleableRes.MXProfileItemView_subtitle)) {
            subtitleView.setText(tar.getResourceId(StyleableRes.MXProfileItemView_subtitle, 0));
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (tar.hasValue(StyleableRes.MXProfileItemView_iconMarginLeft)) {
            int margin_left = tar.getDimensionPixelSize(StyleableRes.MXProfileItemView_iconMarginLeft, 0);
            // The icon's params must be ConstraintLayout params, or this cast throws
            // ClassCastException.
            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams)iconView.getLayoutParams();
            // The params object is changed in place without setLayoutParams. This runs in the
            // constructor before the first layout, so the margin is read when the icon is first
            // measured.
            param.leftMargin = margin_left;
        }

        tar.recycle();
    }

    /**
     * Replaces the info text and forces the view visible, so an info view hidden by the layout
     * appears once text is set.
     */
    public void setInfoText(String text) {
        if (infoView != null) {
            infoView.setText(text);
            infoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * drawableRes is a drawable resource id. setCompoundDrawables draws nothing without bounds, so
     * the bounds are set to the drawable's minimum size. The drawable goes on the right of the
     * info text.
     */
    public void setInfoTextDrawable(int drawableRes) {

        if (infoView != null) {
            Drawable tmp = ResourcesCompat.getDrawable(getResources(), drawableRes, null);
            tmp.setBounds(0, 0, tmp.getMinimumWidth(), tmp.getMinimumHeight());
            infoView.setCompoundDrawables(null, null, tmp, null);
            infoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern as setInfoText, applied to the subtitle.
     */
    public void setSubtitle(String text) {
        if (subtitleView != null) {
            subtitleView.setText(text);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String text) {
        if (titleView != null) {
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        }
    }


}
