/*
 * Shows a presence status as coloured text on a background filled with a lightened version of the
 * same colour. Inflation reads an optional status text resource and a status code, then calls
 * updateStatus, which callers can also use later.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.helpers.TimeUtils;
import com.belrazo.util.ColorUtils;

import app.res.ResourceIdsMain;
import app.resources.StyleableRes;

public class MXPresenceTextView extends AppCompatTextView {

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableRes.MXPresenceTextView, defStyleAttr, 0);

        setBackgroundResource(ResourceIdsMain.presence_text_background);
        // Mutated so that setColor in updateStatus changes only this view's background, not other
        // drawables from the same resource.
        getBackground().mutate();

        String status = null;
        if (array.hasValue(StyleableRes.MXPresenceTextView_statusText)) {
            // The attribute holds a string resource id, which is resolved to text here.
            int string_id = array.getResourceId(StyleableRes.MXPresenceTextView_statusText, 0);
            status = getResources().getString(string_id);
        }

        updateStatus(array.getInt(StyleableRes.MXPresenceTextView_status, 300), status, null);
        array.recycle();
    }

    public void updateStatus(int status, String customStatus, String statusDetail) {
        // The cast requires the background to be a GradientDrawable; replacing the background with
        // another type makes this call throw.
        GradientDrawable background = (GradientDrawable) getBackground();
        int color = TimeUtils.getPresenceColor(getContext(), status);
        background.setColor(ColorUtils.lighter(color, 0.8f));

        setTextColor(color);

        // A non-empty customStatus overrides the standard text; statusDetail is used only when
        // building the standard text.
        if (TextUtils.isEmpty(customStatus)) {
            // Set the standard status text
            setText(TimeUtils.getPresenceStringRes(status, statusDetail));
        } else {
            setText(customStatus);
        }
    }
}
