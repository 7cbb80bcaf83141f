/*
 * Holds the settings of one swipe-menu button as plain mutable fields. The context is fixed at
 * construction, and every other field stays 0 or null until its setter runs. Getters return
 * exactly what was set, with no checks or conversion.
 */
package swipemenu;

import android.content.Context;

/**
 * One button of a row's swipe menu: its background colour resource, title and text style, and
 * width in pixels.
 */
public class SwipeMenuItem {
    /**
     * Only handed back by getContext; nothing in this class reads resources from it.
     */
    private final Context context;
    private int background;
    private int textColor;
    private String title;
    private int textSize;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // A width never set stays 0.
        this.width = width;
    }
}
