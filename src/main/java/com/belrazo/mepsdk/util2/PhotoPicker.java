package com.belrazo.mepsdk.util2;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

/**
 * Opens the system image picker from a fragment. The picked image comes back to the fragment's
 * onActivityResult under the given request code, its uri in the result's data, or, when several
 * images are picked, their uris in the result's clip data.
 */
public final class PhotoPicker {

    private PhotoPicker() {
    }

    public static void open(Fragment fragment, int requestCode, boolean multiple) {
        Intent intent = multiple
                ? new Intent(Intent.ACTION_GET_CONTENT)
                : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        fragment.startActivityForResult(intent, requestCode);
    }
}
