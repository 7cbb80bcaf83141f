package com.belrazo.meetsdk;

/*
 * Stand-in for the meeting engine's video render surface (the native view the engine drew decoded
 * frames into, which cannot be had here): a plain FrameLayout that the video views lay out and
 * attach to a track. Nothing is drawn into it.
 */

import android.content.Context;
import android.widget.FrameLayout;

public class RenderViewGroup extends FrameLayout {
    public RenderViewGroup(Context context) {
        super(context);
    }
}
