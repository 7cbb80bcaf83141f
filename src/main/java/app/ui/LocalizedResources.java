package app.ui;

import android.content.res.Resources;

/**
 * The resources of a localized context: the same implementation (assets, display metrics and
 * configuration, with its locale) as the base, and the base's class loader, which loads the
 * drawable classes that resource files name (the framework's own spinner is one).
 */
class LocalizedResources extends Resources {

    LocalizedResources(Resources base) {
        super(base.getClassLoader());
        setImpl(base.getImpl());
    }
}
