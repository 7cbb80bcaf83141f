/*
 * Shows an empty state as a vertical pair of centered texts: a bold title above an info line. The
 * constructor reads strings, sizes and colors from attributes with theme fallbacks and builds both
 * TextViews in code. The setters later change their text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;

import util.DpUtils;

import app.resources.ColorIds;
import app.resources.StyleableRes;

/**
 * A view to show a basic empty state with a title and info text.
 */
public class MXNoDataView extends LinearLayout {

    private String title;
    private String info;
    private TextView titleView;
    private TextView infoView;

    /**
     * Builds all child views here, so the setters can change text from construction on.
     */
    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Both strings must be given as string resource references, since each is resolved through
        // getResourceId and then getString.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.Styleable_MXNoDataView, defStyleAttr, 0);
        if (a.hasValue(StyleableRes.Styleable_MXNoDataView_title)) {
            title = getResources().getString(a.getResourceId(StyleableRes.Styleable_MXNoDataView_title, 0));
        }
        if (a.hasValue(StyleableRes.Styleable_MXNoDataView_info)) {
            info = getResources().getString(a.getResourceId(StyleableRes.Styleable_MXNoDataView_info, 0));
        }
        // Sizes default to 15 dp in pixels, and are applied below in COMPLEX_UNIT_PX so they are
        // not scaled again.
        float titleTextSize = a.getDimensionPixelSize(StyleableRes.Styleable_MXNoDataView_title_size, DpUtils.dpToPx(context, 15));
        float infoTextSize = a.getDimensionPixelSize(StyleableRes.Styleable_MXNoDataView_info_size, DpUtils.dpToPx(context, 15));
        // Colors fall back to theme attributes resolved against this view when the attributes are
        // absent.
        int titleTextColor = a.getColor(StyleableRes.Styleable_MXNoDataView_title_color, MaterialColors.getColor(this, ColorIds.title_text_color));
        int infoTextColor = a.getColor(StyleableRes.Styleable_MXNoDataView_info_color, MaterialColors.getColor(this, ColorIds.info_text_color));
        a.recycle();

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleParams);
        titleView.setTextColor(titleTextColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText(title);
        addView(titleView);

        infoView = new TextView(context);
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoParams.gravity = Gravity.CENTER_HORIZONTAL;
        // A 4 dp top margin separates the info line from the title.
        infoParams.topMargin = DpUtils.dpToPx(context, 4);
        infoView.setLayoutParams(infoParams);
        infoView.setTextColor(infoTextColor);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoTextSize);
        infoView.setGravity(Gravity.CENTER);
        infoView.setText(info);
        addView(infoView);
    }

    /**
     * Changes only the shown text; the info field read at construction stays as it was.
     */
    public void setInfo(String info) {
        if (infoView != null) {
            infoView.setText(info);
        }
    }

    /**
     * Changes only the shown text; the title field read at construction stays as it was.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
