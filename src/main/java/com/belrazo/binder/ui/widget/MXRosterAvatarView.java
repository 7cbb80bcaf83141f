/*
 * A subclass of MXAvatarImageView that changes only how the indicator badge is placed. It keeps
 * the parent's 45-degree corner margins but, unlike the parent, does not resize the badge. The
 * half-badge offset comes from the drawable's intrinsic width when a drawable is set, and from the
 * measured width otherwise. It applies the margins through setLayoutParams. setIndicatorVisible
 * behaves the same as in the parent.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MXRosterAvatarView extends MXAvatarImageView {
    public MXRosterAvatarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override // com.belrazo.binder.ui.widget.MXAvatarImageView
    protected void layoutIndicator() {
        int halfBadgeWidth;
        int min = Math.min(super.getMeasuredWidth(), super.getMeasuredHeight());
        ImageView imageView = this.indicatorView;
        if (imageView != null) {
            int radius = min / 2;
            ViewGroup.MarginLayoutParams marginLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            Drawable drawable = this.indicatorView.getDrawable();
            if (drawable != null) {
                // The intrinsic width does not depend on a previous measure pass. A 24 px drawable
                // gives 12, so min 100 yields margins of 15 - 12 = 3.
                halfBadgeWidth = drawable.getIntrinsicWidth() / 2;
            } else {
                halfBadgeWidth = this.indicatorView.getMeasuredWidth() / 2;
            }
            marginLayoutParams.setMargins(0, 0, (radius - ((int) (Math.cos(0.7853981633974483d) * ((double) radius)))) - halfBadgeWidth, (radius - ((int) (((double) radius) * Math.sin(0.7853981633974483d)))) - halfBadgeWidth);
            // Reassigning the params asks the view to lay out again with the new margins.
            this.indicatorView.setLayoutParams(marginLayoutParams);
        }
    }

    @Override // com.belrazo.binder.ui.widget.MXAvatarImageView
    public void setIndicatorVisible(boolean visible) {
        ImageView imageView = this.indicatorView;
        if (imageView != null) {
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
