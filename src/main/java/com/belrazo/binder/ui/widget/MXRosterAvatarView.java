package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Roster variant. The badge keeps its own layout size and is placed using its drawable's width.
 */
public class MXRosterAvatarView extends MXAvatarImageView {
    public MXRosterAvatarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override // com.belrazo.binder.ui.widget.MXAvatarImageView
    protected void layoutIndicator() {
        int i;
        int min = Math.min(super.getMeasuredWidth(), super.getMeasuredHeight());
        ImageView imageView = this.indicatorView;
        if (imageView != null) {
            int i2 = min / 2;
            ViewGroup.MarginLayoutParams marginLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            Drawable drawable = this.indicatorView.getDrawable();
            if (drawable != null) {
                // The intrinsic width is known before the badge is measured, so the placement is
                // right on the first pass. The measured width is used only when there is no
                // drawable.
                i = drawable.getIntrinsicWidth() / 2;
            } else {
                i = this.indicatorView.getMeasuredWidth() / 2;
            }
            marginLayoutParams.setMargins(0, 0, (i2 - ((int) (Math.cos(0.7853981633974483d) * ((double) i2)))) - i, (i2 - ((int) (((double) i2) * Math.sin(0.7853981633974483d)))) - i);
            // Setting the params back requests a layout so the new margins take effect.
            this.indicatorView.setLayoutParams(marginLayoutParams);
        }
    }

    @Override // com.belrazo.binder.ui.widget.MXAvatarImageView
    public void setIndicatorVisible(boolean z) {
        ImageView imageView = this.indicatorView;
        if (imageView != null) {
            imageView.setVisibility(z ? View.VISIBLE : View.GONE);
        }
    }
}
