/*
 * Frames one video surface with a background that shows a theme-coloured border around a black
 * fill when selected and plain gray otherwise. The surface container is laid out 2 px inside its
 * edges, and listener setup passes straight through to it.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UiUtils;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import theme.ThemeColors;

public class MXVideoFrameView extends ConstraintLayout {

    private MXVideoSurfaceContainerView surfaceContainer;

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The black layer is inset by 2 dp over the border layer, so only a 2 dp ring of the border
     * colour shows. The empty state set matches any state, so it has to come after the selected
     * entry, because a StateListDrawable uses the first entry that matches.
     */
    private Drawable createFrameBackground() {
        GradientDrawable strokBg = new GradientDrawable();
        strokBg.setShape(GradientDrawable.RECTANGLE);
        strokBg.setColor(ThemeColors.getThemeColor(this, ColorIds.frame_border_color));
        GradientDrawable solidBg = new GradientDrawable();
        solidBg.setShape(GradientDrawable.RECTANGLE);
        solidBg.setColor(Color.BLACK);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{strokBg, solidBg});
        int inset = UiUtils.dpToPx(getContext(), 2.0f);
        ld.setLayerInset(1, inset, inset, inset, inset);
        ColorDrawable disabledBg = new ColorDrawable(Color.GRAY);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_selected}, ld);
        bg.addState(new int[]{}, disabledBg);
        return bg;
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.video_frame_view, this);
        setBackground(createFrameBackground());
        surfaceContainer = findViewById(ViewIds.surface_container);
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child coordinates are relative to this view, so the size comes from r - l and b - t,
        // with a 2 px margin on each side.
        surfaceContainer.layout(2, 2, r - l - 2, b - t - 2);
    }

    public void setSurfaceFrameColor(int color) {
    }

    public void setOnSurfaceContainerViewListener(MXVideoSurfaceContainerView.SurfaceContainerListener listener) {
        surfaceContainer.setOnSurfaceContainerViewListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
