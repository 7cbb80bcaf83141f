/*
 * Handles taps on a loaded block image, sending them to the owning view's listener as an image
 * click or a plain view click depending on imgClickable.
 */
package com.belrazo.binder.ui.bbcode;

import android.view.View;

import app.resources.ViewIds;

class ImageClickListener implements View.OnClickListener {
    final ImageLoadListener loadListener;

    ImageClickListener(ImageLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onClick(View view) {
        if (this.loadListener.view.listener == null) return;
        if (this.loadListener.view.imgClickable) {
            // Caption and URL are tagged on the image so onImageClick can read them from it.
            this.loadListener.imageView.setTag(ViewIds.cx, this.loadListener.text);
            this.loadListener.imageView.setTag(ViewIds.dx, this.loadListener.url);

            this.loadListener.view.listener.onImageClick(this.loadListener.imageView);
        } else {
            this.loadListener.view.listener.onViewClick(this.loadListener.imageView);
        }
    }
}
