/*
 * Draws the presence dot image tinted with the colour for a status code. The code is read from the
 * status attribute at inflation and can be changed later through setStatus.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.helpers.TimeUtils;

import app.res.ResourceIdsMain;
import app.resources.StyleableRes;

public class MXPresenceImageView extends AppCompatImageView {

    public MXPresenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableRes.MXPresenceImageView, defStyleAttr, 0);

        setScaleType(ScaleType.CENTER_INSIDE);
        setImageResource(ResourceIdsMain.presence_dot);

        // The value 300 applies when the status attribute is absent.
        int status = array.getInt(StyleableRes.MXPresenceImageView_status, 300);
        setStatus(status);

        array.recycle();
    }

    public void setStatus(int status) {
        int color = TimeUtils.getPresenceColor(getContext(), status);
        // SRC_IN keeps the dot's shape and replaces its colour.
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
