package com.belrazo.binder.ui.page.media;

/*
 * Stand-in for the media page player (the engine that played a page's audio or video, page
 * types 30, 40 and 70, which cannot be had here): an empty page view. No media is played.
 */

import android.content.Context;

import com.belrazo.binder.ui.page.PageView;

public class MediaPageView extends PageView {

    public MediaPageView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }
}
