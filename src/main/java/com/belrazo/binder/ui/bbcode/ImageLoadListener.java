/*
 * Glide callback for the block images that FlexibleRichTextView.createImageView builds. On success
 * it applies the intended layout size and alignment, shows the image stretched to that size and
 * makes it tappable through ImageClickListener. On failure it restyles the view as a padded box
 * around the error drawable. Both methods return false, so Glide still sets the loaded or error
 * drawable on the target itself.
 */
package com.belrazo.binder.ui.bbcode;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.resources.ColorRes;
import richtext.ImageItemView;

import com.belrazo.binder.ui.util.UiUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;

class ImageLoadListener implements RequestListener<Drawable> {
    final FlexibleRichTextView view;
    final ImageItemView imageView;
    /**
     * Layout width and height in pixels, or WRAP_CONTENT where the image had no size given.
     */
    final int width;
    final int height;
    final String text;
    final String url;

    ImageLoadListener(FlexibleRichTextView view, ImageItemView imageView, int width, int height, String text, String url) {
        this.view = view;
        this.imageView = imageView;
        this.width = width;
        this.height = height;
        this.text = text;
        this.url = url;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Failure: a wrap-content, horizontally centered box with 32 dp side padding, 16 dp
        // vertical padding and a background color around the error drawable.
        if (this.imageView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            int padding = UiUtils.dpToPx(view.context, 32.0F);
            int paddingVertical = UiUtils.dpToPx(view.context, 16.0F);
            this.imageView.setPadding(padding, paddingVertical, padding, paddingVertical);
            this.imageView.setLayoutParams(params);
            this.imageView.setBackgroundColor(view.getResources().getColor(ColorRes.v0));
        }
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        imageView.setBackgroundDrawable(null);
        int w = width;
        int h = height;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Horizontal centering is added for every code, so code 100 adds nothing more and code 102
        // adds right alignment on top of it.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        if (this.imageView.gravity == 100) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        } else if (this.imageView.gravity == 102) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        }
        this.imageView.setLayoutParams(params);
        this.imageView.setImageDrawable(resource);
        // FIT_XY stretches the drawable to exactly w by h when both sizes were set.
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.imageView.setOnClickListener(new ImageClickListener(this));
        return false;
    }
}
