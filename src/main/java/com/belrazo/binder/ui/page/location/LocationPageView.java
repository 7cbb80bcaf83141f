package com.belrazo.binder.ui.page.location;

/*
 * Stand-in for the location page's map view (a map engine, which cannot be had here): an empty
 * page view. No map is shown.
 */

import android.content.Context;

import com.belrazo.binder.ui.page.PageView;

public class LocationPageView extends PageView {

    public LocationPageView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }
}
