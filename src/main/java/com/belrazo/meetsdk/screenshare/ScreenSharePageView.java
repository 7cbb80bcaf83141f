package com.belrazo.meetsdk.screenshare;

/*
 * Stand-in for the meeting engine's screen share view (the native surface that showed the
 * presenter's shared screen on a page of type 80, which cannot be had here): a page view holding
 * an empty render surface, shown while the share runs. No frame is received or drawn.
 */

import android.content.Context;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.meetsdk.RenderViewGroup;

public class ScreenSharePageView extends PageView {
    private RenderViewGroup renderView;
    private boolean sharing;

    public ScreenSharePageView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    /** Shows the shared screen's surface. */
    public void startShare() {
        if (renderView == null) {
            renderView = new RenderViewGroup(getContext());
            addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        renderView.setVisibility(VISIBLE);
        sharing = true;
    }

    public void stopShare() {
        if (renderView != null) {
            renderView.setVisibility(GONE);
        }
        sharing = false;
    }

    public boolean isSharing() {
        return sharing;
    }
}
