/*
 * View contract for showing a photo bitmap or an empty state, or hiding the photo.
 */
package com.belrazo.mepsdk.clientgroup;

import android.graphics.Bitmap;

import app.ui.BaseView;

interface PhotoView extends BaseView {
    void showPhoto(Bitmap cover);

    void showEmptyState();

    void hidePhoto();
}
