package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import app.res.ResourceIdsMain;

public class ProgressLineView extends LinearLayout {

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLineBackground();
    }

    private void setLineBackground() {
        setBackground(ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.progressLineBackground, null));
    }

    /**
     * progress is a fraction of the full width. It is compared exactly: only 0 skips the bar,
     * and only 1 uses the complete drawable.
     */
    public void setProgress(float progress) {
        removeAllViews();
        if (progress == 0) {
            return;
        }

        // set the background of the progress part
        View bgView = new View(getContext());
        if (progress == 1) {
            bgView.setBackground(ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.progressLineComplete, null));
        } else {
            bgView.setBackground(ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.progressLineProgress, null));
        }

        // set the width of child item, as its share of the full width at each layout
        setWeightSum(1);
        bgView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress));
        this.addView(bgView);
    }
}
