package com.belrazo.mepsdk.util2;

import android.content.Intent;
import android.provider.MediaStore;

/**
 * Intents that pick images from the gallery; the picked uri comes back in the result's data.
 */
public final class GalleryIntents {

    private GalleryIntents() {
    }

    public static Intent createPickIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }
}
