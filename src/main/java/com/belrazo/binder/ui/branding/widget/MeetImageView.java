/*
 * Tints the image with the organization branding overlay filter. The override supplies that filter
 * as the base class's normal filter, and the constructor applies it at once.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import app.branding.OrgBranding;
import com.belrazo.mepsdk.tint.TintedImageView;

public class MeetImageView extends TintedImageView {

    public MeetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorFilter();
    }

    private void initColorFilter() {
        final ColorFilter filter = getNormalColorFilter();
        setColorFilter(filter);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getOverlayFilter();
    }

}
