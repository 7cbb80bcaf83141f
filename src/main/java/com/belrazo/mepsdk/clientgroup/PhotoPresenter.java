/*
 * Presenter contract for a photo view, adding a check for whether a photo exists.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.Presenter;

interface PhotoPresenter extends Presenter<PhotoView, Void> {
    boolean hasPhoto();
}
