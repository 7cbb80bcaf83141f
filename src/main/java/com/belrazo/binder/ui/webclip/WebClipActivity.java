/*
 * Full-screen activity on the shared stack activity base; it answers true to both the
 * orientation-lock hook and the forced-fullscreen hook.
 */
package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The activity of web clip operations.
 */

public class WebClipActivity extends MXStackActivity {

    @Override
    protected boolean isLandscapeLocked() {
        return true;
    }

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

}
