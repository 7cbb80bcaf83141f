/*
 * A settings row built on MXCommonItemLayout. After the parent inflates the dividers and the extra
 * view, this row inflates its own layout into the same container. It then fills the icon, the
 * title and an optional trailing text from XML attributes, and shows the trailing text only when
 * its attribute is set.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.resources.StyleableRes;
import app.resources.ViewIds;

public class MXConversationSettingItemLayout extends MXCommonItemLayout {

    public MXConversationSettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The super constructor already ran the parent's private initView. This call runs this
        // class's own initView, since private methods are not overridden, so both layouts end up
        // as children of this view.
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutRes.mx_conversation_setting_item, this);

        ImageView iconView = view.findViewById(ViewIds.setting_icon);
        TextView titleView = view.findViewById(ViewIds.setting_title);
        TextView morePanView = view.findViewById(ViewIds.setting_more);

        TypedArray arr = getContext().obtainStyledAttributes(attributeSet,
                StyleableRes.MXConversationSettingItemLayout, defStyleAttr, 0);
        if (arr.hasValue(StyleableRes.settingIcon)) {
            iconView.setImageDrawable(arr.getDrawable(StyleableRes.settingIcon));
        }
        if (arr.hasValue(StyleableRes.settingTitle)) {
            // The attribute must reference a string resource rather than literal text, because its
            // id is passed to setText(int).
            titleView.setText(arr.getResourceId(StyleableRes.settingTitle, 0));
        }
        if (arr.hasValue(StyleableRes.settingMore)) {
            morePanView.setVisibility(View.VISIBLE);
            morePanView.setText(arr.getResourceId(StyleableRes.settingMore, 0));
        } else {
            morePanView.setVisibility(View.GONE);
        }

        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures every child with this view's specs before ConstraintLayout runs its own measure
        // pass.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
