package com.belrazo.binder.ui.page;

import android.content.Context;

/**
 * Makes the page view for a page type code; PageViewFactoryProvider holds the one in use
 * (DefaultPageViewFactory unless a host sets another).
 */
public abstract class PageViewFactory {

    /** The view for a page of this type, or null when the type has none. */
    public abstract PageView createPageView(Context context, int type);

    /** The meeting screens' name for createPageView. */
    public PageView create(Context context, int type) {
        return createPageView(context, type);
    }
}
