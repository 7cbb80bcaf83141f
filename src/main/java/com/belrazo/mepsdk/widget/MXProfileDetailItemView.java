/*
 * A profile detail row built on MXCommonItemLayout. It inflates its own layout, fills the icon,
 * title, subtitle and an optional right-side text from XML attributes, and exposes setters for
 * later changes. The right text carries a fixed end icon and is shown only when the rightText
 * attribute is given. resetMargins overrides the base class to give extraView a 17dp start margin
 * when it sits in a ConstraintLayout.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UiUtils;

import androidx.appcompat.content.res.AppCompatResources;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StyleableRes;
import app.resources.ViewIds;

public class MXProfileDetailItemView extends MXCommonItemLayout {
    private ImageView iconView;
    private TextView subtitleView;
    private TextView rightTextView;

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(LayoutRes.mx_profile_detail_item, this);

        iconView = findViewById(ViewIds.profile_detail_icon);
        TextView titleView = findViewById(ViewIds.profile_detail_title);
        subtitleView = findViewById(ViewIds.profile_detail_subtitle);
        rightTextView = findViewById(ViewIds.profile_detail_right_text);
        // setCompoundDrawablesWithIntrinsicBounds gives the drawable its intrinsic size as its
        // bounds before drawing it.
        rightTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(context, ResourceIdsMain.profile_detail_right_icon), null);

        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableRes.MXProfileDetailItemView, defStyleAttr, 0);

        // Set attributes
        if (array.hasValue(StyleableRes.MXProfileDetailItemView_icon)) {
            iconView.setImageDrawable(array.getDrawable(StyleableRes.MXProfileDetailItemView_icon));
        }

        if (array.hasValue(StyleableRes.MXProfileDetailItemView_title)) {
            // The title, subtitle and right text attributes are read with getResourceId and passed
            // to setText(int), so they must reference string resources.
            titleView.setText(array.getResourceId(StyleableRes.MXProfileDetailItemView_title, 0));
        }

        if (array.hasValue(StyleableRes.MXProfileDetailItemView_subtitle)) {
            subtitleView.setText(array.getResourceId(StyleableRes.MXProfileDetailItemView_subtitle, 0));
        }

        if (array.hasValue(StyleableRes.MXProfileDetailItemView_rightText)) {
            rightTextView.setText(array.getResourceId(StyleableRes.MXProfileDetailItemView_rightText, 0));
            // Hidden when the attribute is absent, so a row without right text reserves no space
            // for it.
            rightTextView.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setVisibility(View.GONE);
        }

        // The presence of iconTintEnabled, not its boolean value, decides whether iconTint is
        // applied; the colour defaults to 0 when iconTint is missing.
        if (array.hasValue(StyleableRes.MXProfileDetailItemView_iconTintEnabled)) {
            iconView.setColorFilter(array.getColor(StyleableRes.MXProfileDetailItemView_iconTint, 0));
        }

        array.recycle();
    }

    @Override
    protected void resetMargins() {
        // extraView comes from MXCommonItemLayout. Only ConstraintLayout params get the margin;
        // other params are left unchanged. The 17dp value is converted to pixels for the current
        // screen density.
        ViewGroup.LayoutParams lp = extraView.getLayoutParams();
        int start = UiUtils.dpToPx(getContext(), 17);
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) lp).setMarginStart(start);
        }
    }

    public TextView getRightTextView() {
        return rightTextView;
    }


    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
        // On Android 10 and later, force dark is turned off for the subtitle so the given colour
        // stays as set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            subtitleView.setForceDarkAllowed(false);
        }
    }
}
