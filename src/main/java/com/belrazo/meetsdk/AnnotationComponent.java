package com.belrazo.meetsdk;

/**
 * The annotation tools over a page shared in the meeting (app.talvavia.AnnotationTool is it): the
 * tool, colour and stroke in use, and whether annotating is locked or enabled, with a listener told
 * of each change.
 */
public interface AnnotationComponent {
    enum Tool {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer
    }

    interface Listener {
        void onToolChanged(AnnotationComponent component, Tool tool);

        void onLockedChanged(AnnotationComponent component, boolean locked);

        void onEnabledChanged(AnnotationComponent component, boolean enabled);
    }

    void setSdkTool(Tool tool);

    void setColor(int color);

    void setStrokeWidth(int strokeWidth);

    boolean isLocked();

    boolean isEnabled();

    void setSdkListener(Listener listener);
}
