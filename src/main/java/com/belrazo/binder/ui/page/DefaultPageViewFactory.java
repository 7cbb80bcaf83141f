/*
 * Default mapping from a numeric page type to a PageView subclass. PageViewFactoryProvider uses it
 * when no other factory is installed, and several types share one view class.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.page.media.MediaPageView;
import com.belrazo.binder.ui.page.web.WebPageView;
import com.belrazo.meetsdk.screenshare.ScreenSharePageView;

public class DefaultPageViewFactory extends PageViewFactory {

    @Override
    public PageView createPageView(Context context, int type) {
        switch (type) {
            case 0:
            case 10:
            case 50:
            case 90:
                return new ImagePageView(context);
            case 30:
            case 40:
            case 70:
                return new MediaPageView(context);
            case 20:
            case 60:
                return new WebPageView(context);
            case 80:
                return new ScreenSharePageView(context);
            // Unlisted types, such as 1, yield null; PageFragment then logs an error and leaves
            // its root layout empty.
            default:
                return null;
        }
    }
}
