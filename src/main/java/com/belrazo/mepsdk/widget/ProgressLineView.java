package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import app.res.ResourceIdsMain;

public class ProgressLineView extends LinearLayout {

    public ProgressLineView(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        setLineBackground();
    }

    private void setLineBackground() {
        setBackground(ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.progressLineBackground, null));
    }

    /**
     * paramFloat is a fraction of the full width. It is compared exactly: only 0 skips the bar,
     * and only 1 uses the complete drawable.
     */
    public void setProgress(float paramFloat) {
        removeAllViews();
        if (paramFloat == 0) {
            return;
        }

        // set the background of the progress part
        View bgView = new View(getContext());
        if (paramFloat == 1) {
            bgView.setBackground(ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.progressLineComplete, null));
        } else {
            bgView.setBackground(ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.progressLineProgress, null));
        }

        // set the width of child item
        int width = (int) (getWidth() * paramFloat);
        bgView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(bgView);
    }
}
