/*
 * A text annotation that always draws a single line centered both ways, sized from its height with
 * auto-fit turned off.
 */
package com.annotation.svg;

import core.AppContext;

public class CenterTextElement extends SvgTextElement2 {
    public CenterTextElement() {
        MIN_WIDTH = 10;
        MIN_HEIGHT = 10;

        setVerticalAlign("middle");
        setTextAlign("center");

        // Text is cut off at its end only when the platform id from AppContext equals 4.
        if (AppContext.getInstance().getPlatform() == 4) {
            mAutoTruncateAtEnd = true;
        }
    }

    @Override
    void updateSingleLineFlag() {
        mSingleLine = true;
    }

    @Override
    public String getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    protected boolean isAutoFitEnabled() {
        return false;
    }

    @Override
    public float getEffectiveFontSize() {
        // Half the height, so an 80-unit-high element gets size 40; setFontSize also stores that
        // size on the element.
        float effectiveFontSize = height * 0.5F;
        setFontSize(effectiveFontSize);
        return effectiveFontSize;
    }

    @Override
    public int getDefaultSize() {
        return 80;
    }

}
