/*
 * Holds the process-wide PageViewFactory. An installed factory wins; otherwise a lazily created
 * DefaultPageViewFactory is used, and setting null restores it.
 */
package com.belrazo.binder.ui.page;

public class PageViewFactoryProvider {
    private static PageViewFactory sFactory;

    private static class DefaultFactoryHolder {
        public static final PageViewFactory instance = new DefaultPageViewFactory();
    }

    public static PageViewFactory getFactory() {
        return sFactory == null ? DefaultFactoryHolder.instance : sFactory;
    }

    public static void setFactory(PageViewFactory factory) {
        sFactory = factory;
    }

}
