/*
 * Compound control that shows a flash icon and a row of auto, on and off labels, and reports the
 * chosen flash mode. Every click goes through one listener into updateUi. That method stores the
 * mode and the expansion flag and restyles the container, icon and labels from the mode. It
 * notifies FlashModeChangeListener only when the mode actually changed.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class DocScanFlashView extends FrameLayout {
    // flash modes: 3 = auto, 1 = on, 0 = off
    private boolean expanded = true;
    private int mode = 3;
    private ViewGroup container;
    private AppCompatImageView flashIcon;
    private ViewGroup extraOptions;
    private TextView autoLabel;
    private TextView onLabel;
    private TextView offLabel;
    private FlashModeChangeListener flashModeListener;

    public DocScanFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * One listener serves all four views and dispatches by view id: the icon only toggles the
     * option row and keeps the mode, while each label selects its mode and hides the row.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (ViewIds.Zt == id) {
                updateUi(!expanded, mode);
            } else if (ViewIds.Xt == id) {
                updateUi(true, 3);
            } else if (ViewIds.bu == id) {
                updateUi(true, 1);
            } else if (ViewIds.au == id) {
                updateUi(true, 0);
            }
        }
    };

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootLayout = inflater.inflate(LayoutRes.H5, this);
        container = rootLayout.findViewById(ViewIds.Yt);
        flashIcon = rootLayout.findViewById(ViewIds.Zt);
        extraOptions = rootLayout.findViewById(ViewIds.cu);
        autoLabel = rootLayout.findViewById(ViewIds.Xt);
        onLabel = rootLayout.findViewById(ViewIds.bu);
        offLabel = rootLayout.findViewById(ViewIds.au);
        flashIcon.setOnClickListener(clickListener);
        autoLabel.setOnClickListener(clickListener);
        onLabel.setOnClickListener(clickListener);
        offLabel.setOnClickListener(clickListener);
    }

    /**
     * Example: with mode 3, tapping the on label calls updateUi(true, 1), which sets mode to 1 and
     * modeChanged to true. It switches the icon to z0 with the non-off tint, bolds only the on
     * label and calls the listener with 1. Tapping on again repeats the styling but sends nothing.
     */
    private void updateUi(boolean expand, int newMode) {
        expanded = expand;
        boolean modeChanged = false;
        if (mode != newMode) {
            mode = newMode;
            modeChanged = true;
        }
        boolean isAuto = mode == 3;
        boolean isOn = mode == 1;
        boolean isOff = mode == 0;
        int iconTint = getResources().getColor(isOff ? ColorRes.S : ColorRes.T);
        int labelColor = getResources().getColor(isOff ? ColorRes.y : ColorRes.q);
        extraOptions.setVisibility(expanded ? GONE : VISIBLE);
        container.setBackgroundResource(isOff ? ResourceIdsMain.l0 : ResourceIdsMain.m0);
        flashIcon.setImageResource(isAuto ? ResourceIdsMain.A0 : ResourceIdsMain.z0);
        // The tint goes onto whichever drawable was just set, so it has to follow
        // setImageResource.
        flashIcon.getDrawable().setTint(iconTint);
        autoLabel.setTextColor(labelColor);
        onLabel.setTextColor(labelColor);
        offLabel.setTextColor(labelColor);
        autoLabel.setTypeface(isAuto ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
        onLabel.setTypeface(isOn ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
        offLabel.setTypeface(isOff ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
        if (modeChanged && flashModeListener != null) {
            flashModeListener.onFlashModeChanged(mode);
        }
    }

    /**
     * Keeps the current expansion state; setting the mode already in effect restyles the views but
     * fires no callback.
     */
    void setFlashMode(int newMode) {
        updateUi(expanded, newMode);
    }

    void setOnFlashModeChangedListener(FlashModeChangeListener listener) {
        flashModeListener = listener;
    }

    interface FlashModeChangeListener {
        void onFlashModeChanged(int mode);
    }
}
