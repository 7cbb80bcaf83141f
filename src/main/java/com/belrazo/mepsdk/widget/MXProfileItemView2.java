/*
 * Builds a compact profile row from its own layout, where the icon and subtitle exist only when
 * XML attributes supply them. Without an icon or subtitle attribute, that view is set GONE so it
 * takes no space. The title is the only view kept in a field, so after construction only the title
 * can be read or changed, through the getter and setters.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.LayoutRes;
import app.resources.StyleableRes;
import app.resources.ViewIds;

public class MXProfileItemView2 extends ConstraintLayout {

    private TextView titleView;

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    /**
     * defStyleAttr is the default style attribute; the constructor always passes 0.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {

        /* inflate layout */
        LayoutInflater.from(context).inflate(LayoutRes.profileItemView2, this);

        /* icon */
        ImageView iconView = findViewById(ViewIds.itemIcon);

        /* setup view members */
        titleView = findViewById(ViewIds.itemTitle);
        TextView subtitleView = findViewById(ViewIds.itemSubtitle);

        /* get the attribute set */
        TypedArray tar = getContext().obtainStyledAttributes(attrs, StyleableRes.MXProfileItemView2, defStyleAttr, 0);
        if (tar.hasValue(StyleableRes.MXProfileItemView2_icon)) {
            iconView.setImageDrawable(tar.getDrawable(StyleableRes.MXProfileItemView2_icon));
            // Both branches set visibility, so the row does not depend on the layout's default
            // visibility for the icon.
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        if (tar.hasValue(StyleableRes.MXProfileItemView2_iconTint)) {
            // SRC_IN keeps only the icon's alpha shape and fills it with the tint color.
            iconView.setColorFilter(tar.getColor(StyleableRes.MXProfileItemView2_iconTint, 0), PorterDuff.Mode.SRC_IN);
        }
        if (tar.hasValue(StyleableRes.MXProfileItemView2_title)) {
            titleView.setText(tar.getResourceId(StyleableRes.MXProfileItemView2_title, 0));
        }
        if (tar.hasValue(StyleableRes.MXProfileItemView2_titleColor)) {
            titleView.setTextColor(tar.getColor(StyleableRes.MXProfileItemView2_titleColor, 0));
        }

        if (tar.hasValue(StyleableRes.MXProfileItemView2_subtitle)) {
            subtitleView.setText(tar.getResourceId(StyleableRes.MXProfileItemView2_subtitle, 0));
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        tar.recycle();
    }

    /**
     * Returns null, not empty text, when the layout has no title view.
     */
    public CharSequence getTitle() {
        return titleView != null ? titleView.getText() : null;
    }

    /**
     * Accepts any CharSequence, so styled text keeps its spans, and also reveals a hidden title.
     */
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Limits wrapping only; the title's text and visibility are left as they are.
     */
    public void setTitleMaxLines(int maxLines) {
        if (titleView != null) {
            titleView.setMaxLines(maxLines);
        }
    }

    /**
     * textRes is a string resource id. Setting it also makes a hidden title visible.
     */
    public void setTitleView(int textRes) {
        if (titleView != null) {
            titleView.setText(textRes);
            titleView.setVisibility(View.VISIBLE);
        }
    }
}
