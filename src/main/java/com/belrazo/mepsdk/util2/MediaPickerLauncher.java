package com.belrazo.mepsdk.util2;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Opens the system document picker for photos or videos. The result comes back to the fragment's
 * onActivityResult with the given request code, where MediaPicker reads the picked URIs.
 */
public class MediaPickerLauncher {

    public static void launchPhotoPicker(Fragment fragment, int requestCode, boolean allowMultiple) {
        launch(fragment, "image/*", requestCode, allowMultiple);
    }

    public static void launchVideoPicker(Fragment fragment, int requestCode, boolean allowMultiple) {
        launch(fragment, "video/*", requestCode, allowMultiple);
    }

    @SuppressWarnings("deprecation")
    private static void launch(Fragment fragment, String mimeType, int requestCode, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        fragment.startActivityForResult(intent, requestCode);
    }
}
