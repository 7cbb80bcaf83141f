package com.belrazo.binder.ui.page.web;

/*
 * Stand-in for the web page renderer (the engine that showed web and note pages, page types 20
 * and 60, which cannot be had here): an empty page view. Nothing is loaded.
 */

import android.content.Context;

import com.belrazo.binder.ui.page.PageView;

public class WebPageView extends PageView {

    public WebPageView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }
}
