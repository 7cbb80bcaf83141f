/*
 * Keeps corner radius, border width and colors, scale type and an oval flag in its own fields and
 * pushes them into Strings drawables that wrap the image and, when roundBackground is on, the
 * background. The image setters and setBackgroundDrawable wrap the incoming drawable before
 * handing it to the base view, and the property setters update the wrapped drawables so they
 * follow the fields. The chosen scale type lives in this view and the drawables, while the base
 * view gets FIT_XY for every type except MATRIX.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.resources.StyleableRes;
import app.ui2.TintedImageView;
import drawables.Strings;

/**
 * An image view that can round the corners of its background and image
 */
public class RoundedImageView extends TintedImageView {
    // Constant scale types array corresponding to XML
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    /**
     * Decides whether setBackgroundDrawable wraps the background and whether property setters also
     * reach it.
     */
    private boolean roundBackground = false;
    private boolean oval = false;
    /**
     * Negative values from XML become 0 in the constructor; the setters store what they are given.
     */
    private int cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors;
    /**
     * The caller's scale type; the base view may hold FIT_XY instead, and getScaleType returns
     * this field.
     */
    private ScaleType scaleType;
    /**
     * The drawable last passed to the base view, usually a Strings wrapper; null once the image is
     * cleared.
     */
    private Drawable imageDrawable;
    private Drawable backgroundDrawable;


    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.RoundedImageView, defStyle, 0);
        // The scaleType attribute is an index into SCALE_TYPES, so the XML enum values must follow
        // that array's order. -1 means not set and leaves the current type, or takes the base
        // view's type if none was stored yet.
        int index = a.getInt(StyleableRes.RoundedImageView_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        } else if (scaleType == null) {
            setScaleType(super.getScaleType());
        }

        // -1 marks the value as absent; the checks below turn it into 0.
        cornerRadius = a.getDimensionPixelSize(StyleableRes.RoundedImageView_cornerRadius, -1);

        borderWidth = a.getDimensionPixelSize(StyleableRes.RoundedImageView_borderWidth, -1);

        // don't allow negative values for radius and border
        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        // Without a borderColor attribute the border defaults to black.
        borderColors = a.getColorStateList(StyleableRes.RoundedImageView_borderColor);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        roundBackground = a.getBoolean(StyleableRes.RoundedImageView_roundBackground, false);
        oval = a.getBoolean(StyleableRes.RoundedImageView_oval, false);

        // Set the corner radius
        if (imageDrawable instanceof Strings)
            applyParams((Strings) imageDrawable);
        // Round the background too if enabled
        if (roundBackground) {
            // A background not yet wrapped goes through setBackgroundDrawable, which wraps it now
            // that roundBackground is set; a null background is stored as null.
            if (!(backgroundDrawable instanceof Strings)) {
                setBackgroundDrawable(backgroundDrawable);
            }
            // Checked again after wrapping, so parameters are applied only when the result is a
            // Strings.
            if (backgroundDrawable instanceof Strings) {
                applyParams((Strings) backgroundDrawable);
            }
        }

        a.recycle();
    }

    /**
     * Apply corner radius and scale type to a rounded drawable
     *
     * @param drawable the drawable to configure
     */
    private void applyParams(Strings drawable) {
        // Overwrites all five values on the drawable with the view's current fields, so the
        // wrapper matches this view whatever it was built with.
        drawable.setScaleType(scaleType);
        drawable.setCornerRadius(cornerRadius);
        drawable.setBorderWidth(borderWidth);
        drawable.setBorderColors(borderColors);
        drawable.setOval(oval);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws after every drawable state change, so state-dependent content such as a border
        // ColorStateList is painted for the new state.
        invalidate();
    }

    public int getBorder() {
        return borderWidth;
    }

    public int getBorderColor() {
        // The list's default color, not the one for the current state.
        return borderColors.getDefaultColor();
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void setBackground(Drawable background) {
        setBackgroundDrawable(background);
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        // Wrapping happens only with roundBackground on and a non-null background; otherwise the
        // drawable is stored as given.
        if (!roundBackground || background == null) {
            backgroundDrawable = background;
        } else {
            backgroundDrawable = Strings.fromDrawable(background, cornerRadius, borderWidth, borderColors, oval);
            if (backgroundDrawable instanceof Strings) {
                applyParams((Strings) backgroundDrawable);
            }
        }
        // The base view always receives the stored drawable, wrapped or not.
        super.setBackgroundDrawable(backgroundDrawable);
    }

    public void setBorderColor(int borderColor) {
        setBorderColors(ColorStateList.valueOf(borderColor));
    }

    public void setBorderColors(ColorStateList borderColors) {
        // An equal list returns early with no redraw; a null argument is never equal and falls
        // through to the black default below.
        if (this.borderColors.equals(borderColors)) {
            return;
        }

        this.borderColors = (borderColors != null) ? borderColors : ColorStateList.valueOf(Color.BLACK);
        if (imageDrawable instanceof Strings) {
            ((Strings) imageDrawable).setBorderColors(borderColors);
        }
        if (roundBackground && backgroundDrawable instanceof Strings) {
            ((Strings) backgroundDrawable).setBorderColors(borderColors);
        }
        // Colors only show with a border, so the redraw is skipped when borderWidth is 0.
        if (borderWidth > 0) {
            invalidate();
        }
    }

    public void setBorderWidth(int borderWidth) {
        // Unchanged widths return early; the new width goes to the image and, with roundBackground
        // on, the background, then the view redraws.
        if (this.borderWidth == borderWidth) {
            return;
        }
        this.borderWidth = borderWidth;
        if (imageDrawable instanceof Strings) {
            ((Strings) imageDrawable).setBorderWidth(borderWidth);
        }
        if (roundBackground && backgroundDrawable instanceof Strings) {
            ((Strings) backgroundDrawable).setBorderWidth(borderWidth);
        }
        invalidate();
    }

    public void setCornerRadius(int radius) {
        // Unchanged radii return early; otherwise the radius goes to the image and, with
        // roundBackground on, the background.
        if (cornerRadius == radius) {
            return;
        }

        cornerRadius = radius;

        if (imageDrawable instanceof Strings) {
            ((Strings) imageDrawable).setCornerRadius(cornerRadius);
        }

        if (roundBackground && backgroundDrawable instanceof Strings) {
            ((Strings) backgroundDrawable).setCornerRadius(cornerRadius);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            // A new Strings is built from the bitmap on each call; null clears the image.
            imageDrawable = new Strings(bm, cornerRadius, borderWidth, borderColors, oval);
            applyParams((Strings) imageDrawable);
        } else {
            imageDrawable = null;
        }
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageDrawable(Drawable imgDrawable) {
        if (imgDrawable != null) {
            // Any drawable goes through fromDrawable, and the parameters are applied only if the
            // result is a Strings.
            imageDrawable = Strings.fromDrawable(imgDrawable, cornerRadius, borderWidth, borderColors, oval);
            if (imageDrawable instanceof Strings)
                applyParams((Strings) imageDrawable);
        } else {
            imageDrawable = null;
        }
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The base view loads the resource; reading it back with getDrawable and passing it
        // through setImageDrawable wraps it like any other image.
        setImageDrawable(getDrawable());
    }

    /**
     * Controls how the image should be resized or moved to match the size of
     * the ImageView. Any scaling or panning will happen within the confines of
     * the ImageView.
     *
     * @param scaleType The desired scaling mode.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Null is rejected with an exception rather than ignored.
        if (scaleType == null)
            throw new NullPointerException();

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;

            // E.g. CENTER_CROP stays in scaleType and in the drawables while the base view is
            // given FIT_XY; only MATRIX reaches the base view unchanged.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            // A drawable is only updated when its scale type differs.
            if (imageDrawable instanceof Strings && ((Strings) imageDrawable).getScaleType() != scaleType) {
                ((Strings) imageDrawable).setScaleType(scaleType);
            }
            if (backgroundDrawable instanceof Strings && ((Strings) backgroundDrawable).getScaleType() != scaleType) {
                ((Strings) backgroundDrawable).setScaleType(scaleType);
            }

            setWillNotCacheDrawing(true);
            // The layout request and redraw apply the new type at once.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Unlike the other setters, this always pushes the value and redraws, even when it is
     * unchanged.
     */
    public void setOval(boolean oval) {
        this.oval = oval;
        if (imageDrawable instanceof Strings) {
            ((Strings) imageDrawable).setOval(oval);
        }
        if (roundBackground && backgroundDrawable instanceof Strings) {
            ((Strings) backgroundDrawable).setOval(oval);
        }
        invalidate();
    }

    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground == roundBackground) {
            return;
        }

        this.roundBackground = roundBackground;

        // force apply the parms
        if (roundBackground) {
            // Turning it on reapplies the parameters to a wrapped background, or wraps a plain one
            // through setBackgroundDrawable.
            if (backgroundDrawable instanceof Strings)
                applyParams((Strings) backgroundDrawable);
            else
                setBackgroundDrawable(backgroundDrawable);
        } else {
            // Turning it off keeps the wrapper but zeroes its border width and corner radius; its
            // oval flag and scale type are left untouched.
            if (backgroundDrawable instanceof Strings) {
                ((Strings) backgroundDrawable).setBorderWidth(0);
                ((Strings) backgroundDrawable).setCornerRadius(0);
            }
        }
        invalidate();
    }
}
