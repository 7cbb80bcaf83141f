/*
 * A title-only variant of the profile detail row. It inflates its own layout and sets the title
 * from the MXProfileDetailItemView title attribute. resetMargins applies the same 17dp start
 * margin to extraView when it sits in a ConstraintLayout.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UiUtils;

import app.resources.LayoutRes;
import app.resources.StyleableRes;
import app.resources.ViewIds;

public class MXProfileDetailItemView2 extends MXCommonItemLayout {
    private TextView titleView;

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(LayoutRes.mx_profile_detail_item2, this);

        titleView = findViewById(ViewIds.profile_detail_title);

        // Reuses the MXProfileDetailItemView styleable but reads only its title attribute, which
        // must reference a string resource.
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableRes.MXProfileDetailItemView, defStyleAttr, 0);

        // Set attributes
        if (array.hasValue(StyleableRes.MXProfileDetailItemView_title)) {
            titleView.setText(array.getResourceId(StyleableRes.MXProfileDetailItemView_title, 0));
        }

        array.recycle();
    }

    @Override
    protected void resetMargins() {
        ViewGroup.LayoutParams lp = extraView.getLayoutParams();
        int start = UiUtils.dpToPx(getContext(), 17);
        // Other layout param types are left unchanged; only ConstraintLayout params carry a start
        // margin setter used here.
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) lp).setMarginStart(start);
        }
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
            // The title is made visible on every call, whatever its prior visibility.
            titleView.setVisibility(View.VISIBLE);
        }
    }
}
