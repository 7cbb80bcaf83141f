package app.lookup;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import app.module.FeatureModule;

/**
 * The QR scanner feature module, as ModuleManager hands it out once it is installed (the module
 * is loaded at run time and registered with ModuleManager.registerModule): it scans a code for a
 * fragment and draws the QR code of a text.
 */
public interface ModuleLookup extends FeatureModule {

    /** Starts the scanner; its result reaches the fragment's onActivityResult with requestCode. */
    void launch(Fragment fragment, int requestCode);

    /** The QR code of content as a square bitmap of the given size in pixels. */
    Bitmap generateQrCode(String content, int size);
}
