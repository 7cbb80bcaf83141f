/*
 * Maps a numeric page type to the PageView subclass that renders it. Several codes share a view:
 * 30, 40 and 70 give MediaPageView; 0 and 10 give ImagePageView; 20 and 60 give WebPageView. Code
 * 50 gives DocumentPageView with a true flag, 80 gives ScreenSharePageView and 1 gives
 * FilePageView.
 */
package com.belrazo.mepsdk.page;

import android.content.Context;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactory;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.page.media.MediaPageView;
import com.belrazo.binder.ui.page.web.WebPageView;
import com.belrazo.meetsdk.screenshare.ScreenSharePageView;

import document.DocumentPageView;

public abstract class PageFactory extends PageViewFactory {

    @Override
    public PageView createPageView(Context context, int type) {
        PageView pageView = null;
        // Unknown page types yield no view.
        switch (type) {
            case 50:
                pageView = new DocumentPageView(context, true);
                break;
            case 30:
            case 40:
            case 70:
                pageView = new MediaPageView(context);
                break;
            case 0:
            case 10:
                pageView = new ImagePageView(context);
                break;
            case 20:
            case 60:
                pageView = new WebPageView(context);
                break;
            case 80:
                pageView = new ScreenSharePageView(context);
                break;
            case 1:
                pageView = new FilePageView(context);
                break;
        }
        // Null for any code not listed, so callers must check the result before using it.
        return pageView;
    }
}
