package app.ui;

import android.content.res.Resources;

/**
 * The resources of a localized context: the same assets and display metrics, read with that
 * context's configuration (its locale).
 */
class LocalizedResources extends Resources {

    @SuppressWarnings("deprecation")
    LocalizedResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
