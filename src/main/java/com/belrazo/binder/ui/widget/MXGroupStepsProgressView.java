/*
 * A ConstraintLayout that shows a progress bar, an indicator icon and a "progress/max" count, all
 * colored by an integer state. initViews inflates the layout and applies the colors for the
 * starting state. setState reapplies the colors, and setProgress updates the bar and the count,
 * but each only when its value actually changes. applyStateColors recolors the bar's progress
 * drawable through two layers fetched by id: a GradientDrawable track and a ScaleDrawable fill.
 * The progress drawable must therefore be a LayerDrawable holding those layer types, or the casts
 * fail.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.ColorRes;

public class MXGroupStepsProgressView extends ConstraintLayout {
    private ImageView indicatorView;
    private TextView percentText;
    private ProgressBar progressBar;
    /**
     * 300 matches neither 100 nor 200, so the view starts in the default color branch of
     * applyStateColors.
     */
    private int state = 300;

    public MXGroupStepsProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context, attributeSet, 0);
    }

    private void initViews(Context context, AttributeSet attributeSet, int i) {
        LayoutInflater.from(context).inflate(LayoutRes.group_steps_progress_view, this);
        this.progressBar = findViewById(ViewIds.steps_progress_bar);
        this.indicatorView = findViewById(ViewIds.steps_indicator);
        this.percentText = findViewById(ViewIds.steps_count);
        applyStateColors();
    }

    /**
     * Progress 3 with max 5 gives "3/5". A max of 0 skips the update and keeps the previous text.
     */
    private void updatePercentText() {
        int max = this.progressBar.getMax();
        if (max != 0) {
            this.percentText.setText(String.format("%s/%s", Integer.valueOf(this.progressBar.getProgress()), Integer.valueOf(max)));
        }
    }

    private void applyStateColors() {
        int i;
        LayerDrawable layerDrawable = (LayerDrawable) this.progressBar.getProgressDrawable();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(16908288);
        ScaleDrawable scaleDrawable = (ScaleDrawable) layerDrawable.findDrawableByLayerId(16908301);
        Resources resources = getContext().getResources();
        int i3 = this.state;
        // State 100 tints the track with the state color at alpha 25 out of 255 and hides the fill
        // (alpha 0).
        if (i3 == 100) {
            i = resources.getColor(ColorRes.steps_state_100);
            gradientDrawable.setColor(i);
            gradientDrawable.setAlpha(25);
            scaleDrawable.setAlpha(0);
        } else if (i3 != 200) {
            i = resources.getColor(ColorRes.steps_default_text);
            gradientDrawable.setColor(resources.getColor(ColorRes.steps_default_track));
            gradientDrawable.setAlpha(255);
            scaleDrawable.setAlpha(0);
        } else {
            // State 200 is the only branch that makes the fill visible. Its LightingColorFilter
            // multiplies by the first argument and then adds the state color.
            i = resources.getColor(ColorRes.steps_state_200);
            gradientDrawable.setColor(i);
            gradientDrawable.setAlpha(25);
            scaleDrawable.setAlpha(255);
            scaleDrawable.setColorFilter(new LightingColorFilter(855638016, i));
        }
        // Each branch sets i, so the count text and the indicator always match the state color.
        this.percentText.setTextColor(i);
        this.indicatorView.setColorFilter(i);
    }

    public int getState() {
        return this.state;
    }

    public void setState(int i) {
        if (this.state != i) {
            this.state = i;
            applyStateColors();
            postInvalidate();
        }
    }

    public void setProgress(int i, int i2) {
        if (i != this.progressBar.getProgress() || i2 != this.progressBar.getMax()) {
            // The max is set before the progress because ProgressBar clamps progress to the
            // current max. With an old max of 5, setting 8/10 in the other order would store 5.
            this.progressBar.setMax(i2);
            this.progressBar.setProgress(i);
            updatePercentText();
            postInvalidate();
        }
    }
}
