/*
 * Serves as the shared base for drawable annotation shapes, holding style, colours, stroke, a path
 * with its derived bounds, a parent/children tree, selection state and edit handles. Colours come
 * from explicit setters first and otherwise from a StyleMap parsed out of a CSS-like style string.
 * Bounds are computed from the path, which subclasses build lazily in updatePath, and grow by the
 * stroke width when a stroke colour exists; hit areas and handle picking add the handle radius on
 * top. Unique id and selection pass down from the parent, while copyFrom deep-copies children and
 * attribute maps but shares the path and style objects. Access checks and page limits read global
 * state from AppContext.
 */
package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import annotation.ElementType2;
import core.AppContext;
import model.ModelCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SvgElement2 extends SvgElement implements Serializable {
    private static final String TAG = "SvgElement";
    /**
     * Handle sizes are in unscaled units, and drawHandles multiplies them by scaleFactor.
     */
    private static int handleStrokeWidth = 2;
    protected static int handleRadius = 24;
    private static int handleDotRadius = 10;
    protected ModelCallback mModelCallback;
    protected int fromPDFForm;
    protected String formFieldGroupID;
    protected int fieldFlags;
    protected String fieldExportValue;
    protected String fieldName;
    protected String mPlaceHolder;
    protected String mPlaceHolderFontSize;
    protected float strokeWidth = 2.0f;
    protected Paint mBackgroundPaint;
    protected Paint mOutboxPaint;
    protected PointF mSelectedHandle;
    protected TextShapeView mSvgSignElement;
    protected String options;
    private String elementId;
    private String uniqueId;
    private StyleMap style;
    private Integer fillColor;
    private Integer strokeColor;
    /**
     * Used directly as the paint alpha, 0 to 255, so the default draws fully opaque.
     */
    private Integer opacity = 255;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    /**
     * Set by scale(); it scales the drawn handle sizes and the hit rect, but selectHandleAt does
     * not use it.
     */
    public float scaleFactor = 1.0f;
    protected Path path = null;
    /**
     * Cache refreshed by setPath; getBounds recomputes from the path each time and does not read
     * it.
     */
    private RectF bounds;
    private boolean locked2 = false;
    protected Map<String, String> otherAttributes = null;
    private ContainerElement parent = null;
    private Boolean selected2 = false;
    private List<SvgElement2> children = null;
    private Paint handlePaint = new Paint();
    /**
     * Counts child completions in processChildren; it lives on the instance, so overlapping calls
     * share one count.
     */
    private int childCounter = 0;
    private boolean visible2 = false;
    protected Paint mSignPaint = new Paint();
    protected int mSignStatus = -1;

    private float distance(PointF p1, PointF p2) {
        return (float)Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    public ElementType getType() {
        return ElementType.svgPath;
    }

    public abstract ElementType2 getSignatureType();

    protected Paint getBackgroundPaint() {
        if (mBackgroundPaint == null) {
            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(Color.GRAY);
            mBackgroundPaint.setAlpha(127);
        }
        return mBackgroundPaint;
    }

    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.CYAN);
        }
        return mOutboxPaint;
    }

    public void updatePath() {}

    public void onUpdate() {}

    public void drawSelf(Canvas canvas) {}

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Rounds the bounds outward and pads each side by the scaled handle radius plus one, so
     * handles at the edges stay hittable; e.g. bounds 10.2..50.7 with scale 1 become 10..51, then
     * -15..76.
     */
    public Rect getHitRect() {
        Rect rect = new Rect();
        getBounds().roundOut(rect);
        int handleHitRadius = Math.round(handleRadius * scaleFactor) + 1;
        rect.left -= handleHitRadius;
        rect.top -= handleHitRadius;
        rect.right += handleHitRadius;
        rect.bottom += handleHitRadius;
        return rect;
    }

    public void setStyleString(String styleString) {
        this.style = new StyleMap(styleString);
    }

    /**
     * Walks up the parent chain, so an element counts as selected when any ancestor is selected.
     */
    public Boolean isSelected2() {
        if (getParent() != null) { // inside group?
            return this.selected2 || getParent().isSelected2();
        } else {
            return this.selected2;
        }
    }

    public void setUniqueId(String id) {
        this.uniqueId = id;
    }

    public List<SvgElement2> getChildren() {
        return children;
    }

    public String getDefaultText() {
        return "";
    }

    public int getTypeCode() {
        return 0;
    }

    /**
     * Callers treat -1 as no signature found for the given id; otherwise the signature's element
     * count is returned.
     */
    protected int lookupEntityId(String uuid) {
        Signature signature = AppContext.getInstance().getSignature(uuid);
        return (signature != null) ? signature.getElementsSize() : -1;
    }

    public List<PointF> getHandles() {
        return null;
    }

    /**
     * Picks the first handle within twice the unscaled handle radius (48 units at the default 24),
     * and stores that list's own point object as the selected handle.
     */
    public boolean selectHandleAt(PointF location) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                if (distance(location, handle) <= handleRadius * 2) {
                    mSelectedHandle = handle;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsPoint(float x, float y) {
        return getBounds().contains(x, y);
    }

    /**
     * An explicitly set colour wins over the style's "fill" entry; null means no fill.
     */
    public Integer getFillColor() {
        if (fillColor != null) {
            return fillColor;
        }
        if (style != null) {
            return style.getColor("fill");
        }
        return null;
    }

    public int getFlags() {
        return fieldFlags;
    }

    /**
     * The default implementation ignores snapToGrid and moves the whole element.
     */
    public void nudgeHandle(float shiftX, float shiftY, boolean snapToGrid) {
        moveBy(shiftX, shiftY);
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Moves first and then rolls back the same delta if the new bounds leave the page, so a
     * rejected move leaves the position unchanged.
     */
    public void moveBounded(float deltaX, float deltaY) {
        moveBy(deltaX, deltaY);
        if (!isWithinPage()) {
            moveBy(-deltaX, -deltaY);
        }
    }

    public String getElementId() {
        return elementId;
    }

    public Map<String, String> getOtherAttributes() {
        return otherAttributes;
    }

    public void moveBy(float deltaX, float deltaY) {}

    public boolean isGroupable() {
        return false;
    }

    public ContainerElement getParent() {
        return parent;
    }

    public Integer getOpacity() {
        return opacity;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public Integer getStrokeColor() {
        if (strokeColor != null) {
            return strokeColor;
        }
        if (style != null) {
            return style.getColor("stroke");
        }
        return null;
    }

    /**
     * A new Paint is built on each call; setAlpha runs after setColor, so the element opacity
     * replaces the colour's own alpha.
     */
    Paint createStrokePaint() {
        Integer color = getStrokeColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(opacity);
            paint.setStrokeCap(strokeCap);
            return paint;
        } else {
            return null;
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public StyleMap getStyle() {
        return style;
    }

    public TextShapeView getSignElement() {
        return mSvgSignElement;
    }

    public String getDisplayText() {
        return "";
    }

    /**
     * Falls back to the parent's id, recursively, when this element has none of its own.
     */
    public String getUniqueId() {
        return uniqueId == null && getParent() != null ? getParent().getUniqueId() : uniqueId;
    }

    /**
     * Per AppContext mode: in mode 1, access is granted when no signature exists for the id, and
     * otherwise only when the binder equals that signature; mode 3 always denies; mode 2 needs
     * both the user feed and the signature and compares them; any other mode allows.
     */
    protected boolean canAccess(String uuid) {
        if (AppContext.getInstance().getMode() == 1) {
            EntityBase binder = AppContext.getInstance().getBinder();
            Signature signature = AppContext.getInstance().getSignature(uuid);
            if (signature == null) {
                return true;
            } else if (binder != null) {
                return binder.equals(signature);
            } else {
                return false;
            }
        } else if (AppContext.getInstance().getMode() == 3) {
            return false;
        } else if (AppContext.getInstance().getMode() == 2) {
            EntityBase userFeed = AppContext.getInstance().getUserFeed();
            Signature signature = AppContext.getInstance().getSignature(uuid);
            if (userFeed != null && signature != null) {
                return userFeed.equals(signature);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean isResizable() {
        return true;
    }

    public boolean isFromPdfForm() {
        return fromPDFForm == 1;
    }

    public boolean isWithinPage() {
        return isInsideRect(getBounds());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly, and copyFrom then replaces the lists and maps
        // with copies of their own.
        SvgElement2 cloneElement = (SvgElement2)super.clone();
        cloneElement.copyFrom(this);
        return cloneElement;
    }

    @Override
    public RectF getBounds() {
        // Asks the subclass to build the path on first use; with no path the result stays an empty
        // rect.
        if (this.path == null) {
            updatePath();
        }
        RectF result = new RectF();
        if (this.path != null) {
            this.path.computeBounds(result, true);
        }
        if (getStrokeColor() != null) { // grow the rect if there is a stroke
            // A negative inset grows the rect by the stroke width on every side, e.g. path bounds
            // 0..10 with stroke width 2 become -2..12.
            result.inset(-strokeWidth, -strokeWidth);
        }
        return result;
    }

    public boolean isVisible() {
        return visible2;
    }

    protected boolean isInsideRect(RectF rect) {
        // No page bounds means no limit; otherwise the whole rect must lie inside the page.
        if (AppContext.getInstance().getPageBounds() == null) {
            return true;
        }
        return AppContext.getInstance().getPageBounds().contains(rect);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SvgElement2)) {
            return false;
        }
        // Equality is by unique id, including one inherited from the parent; an element with no id
        // equals nothing, not even itself.
        if (getUniqueId() == null) {
            return false;
        }
        return obj != null && this.getUniqueId().equals(((SvgElement2)obj).getUniqueId());
    }

    public boolean isReadOnly() {
        // Read-only is the bit with value 2 in the field flags, e.g. flags 3 or 6 are read-only
        // and 4 is not.
        if ((getFlags() & 2) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same step on every child and calls the callback once after each child has reported
     * success; with no children it calls back at once. A child error is only logged, so in that
     * case the callback never fires.
     */
    public void processChildren(final Callback<Void> callback) {
        if (children != null && children.size() > 0) {
            childCounter = 0;
            for (SvgElement2 child : children) {
                child.processChildren(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        childCounter++;
                        if (childCounter == children.size()) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        Log.d(TAG, "onError() called with: errorCode = [" + errorCode + "], message = [" + errorMsg + "]");
                    }
                });
            }
        } else {
            callback.onSuccess(null);
        }
    }

    public void setChildren(ArrayList<SvgElement2> children) {
        this.children = children;
    }

    public void setFieldExportValue(String fieldExportValue1) {
        fieldExportValue = fieldExportValue1;
    }

    public void setFieldFlags(int fieldFlags1) {
        this.fieldFlags = fieldFlags1;
    }

    /**
     * Relies on the inherited isSelected rather than isSelected2, combined with the lock flag.
     */
    public boolean isEditable() {
        return !isSelected() && !locked2;
    }

    public void setFillColor(Integer color) {
        this.fillColor = color;
    }

    public void setFieldName(String fieldName1) {
        this.fieldName = fieldName1;
    }

    /**
     * Returns null when cloning fails.
     */
    public SvgElement2 copy() {
        try {
            return (SvgElement2)clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement: ", e);
        }
        return null;
    }

        public void setFromPDFForm(int fromPDFForm1) {
        fromPDFForm = fromPDFForm1;
    }

    /**
     * The style, bounds, path and colour fields are shared with the source rather than copied, so
     * changing the path object affects both elements. Children are copied one by one and
     * reparented to this element, which needs this element to be a ContainerElement whenever the
     * source has children; with no source children, this element's existing list is left as it is.
     */
    public void copyFrom(SvgElement2 source) {
        super.copyFrom(source);
        this.elementId = source.elementId;
        this.uniqueId = source.uniqueId;
        this.style = source.style;
        this.bounds = source.bounds;
        this.strokeColor = source.strokeColor;
        this.opacity = source.opacity;
        this.strokeCap = source.strokeCap;
        this.strokeWidth = source.strokeWidth;
        this.fillColor = source.fillColor;
        this.path = source.path;
        this.locked2 = source.locked2;
        if (source.children != null) {
            this.children = new ArrayList<>();
            for (SvgElement2 child : source.children) {
                SvgElement2 child2 = child.copy();
                child2.setParent((ContainerElement)this);
                this.children.add(child2);
            }
        }
        if (source.otherAttributes != null) {
            this.otherAttributes = new HashMap<>(source.otherAttributes);
        } else {
            this.otherAttributes = null;
        }
        this.selected2 = source.selected2;
        // If the sign view cannot be cloned, the error is logged and this element keeps whatever
        // sign view it had.
        if (source.mSvgSignElement != null) {
            try {
                this.mSvgSignElement = (TextShapeView)source.mSvgSignElement.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    public void setElementId(String id) {
        this.elementId = id;
    }

    /**
     * Passes the callback down the whole child tree, so it has to be set again after children are
     * replaced.
     */
    public void setModelCallback(ModelCallback callback) {
        mModelCallback = callback;
        if (children != null) {
            for (SvgElement2 child : children) {
                child.setModelCallback(callback);
            }
        }
    }

    public void setOtherAttributes(Map<String, String> attrs) {
        this.otherAttributes = attrs;
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + getType();
    }

    public void setParent(ContainerElement parent) {
        this.parent = parent;
    }

    /**
     * Each handle is a blue ring, a white disk inset by the ring width and a blue center dot; at
     * scale 1 the radii are 24, 22 and 10. The one Paint is reconfigured before each circle
     * because its style and colour change between them.
     */
    protected void drawHandles(Canvas canvas) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                handlePaint.setAntiAlias(true);
                handlePaint.setAlpha(200);
                handlePaint.setStyle(Paint.Style.STROKE);
                handlePaint.setColor(Color.BLUE);
                handlePaint.setStrokeWidth(handleStrokeWidth * scaleFactor);
                canvas.drawCircle(handle.x, handle.y, handleRadius * scaleFactor, handlePaint);
                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.WHITE);
                canvas.drawCircle(handle.x, handle.y, (handleRadius - handleStrokeWidth) * scaleFactor, handlePaint);
                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.BLUE);
                canvas.drawCircle(handle.x, handle.y, handleDotRadius * scaleFactor, handlePaint);
            }
        }
    }

    public void onHandleMoved(float deltaX, float deltaY) {}

    /**
     * Moves the handle picked by selectHandleAt to (x, y); shapes with handles override it.
     */
    public void moveSelectedHandle(float x, float y) {}

    public ElementType2 getShapeType() {
        return getSignatureType();
    }

    /**
     * Lower orders draw first.
     */
    public int getDrawOrder() {
        return 0;
    }

    /**
     * The cached bounds come from getBounds, so they include the stroke growth; a null path
     * empties any existing cache.
     */
    public void setPath(Path path) {
        this.path = path;
        if (path != null) {
            if (bounds == null) {
                bounds = new RectF();
            }
            bounds.set(getBounds());
        } else if (bounds != null) {
            bounds.setEmpty();
        }
    }

    /**
     * scaleFactor is replaced, but strokeWidth is multiplied on each call, so calling scale(2)
     * twice turns a stroke of 2 into 8 while scaleFactor stays 2.
     */
    public void scale(float factor) {
        this.scaleFactor = factor;
        this.strokeWidth *= factor;
    }

    public void draw(Canvas canvas) {
        // Handles are drawn after the shape so they appear on top of it.
        drawSelf(canvas);
        drawHandles(canvas);
    }

    public void setVisible(boolean visible) {
        this.visible2 = visible;
    }

    public void refresh() {
        updatePath();
    }

    public void setOpacity(Integer opacity) {
        this.opacity = opacity;
    }

    public void setSelectedRecursive(boolean selected) {
        this.selected2 = selected;
        if (getChildren() != null) {
            for (SvgElement2 child : children) {
                child.setSelectedRecursive(selected);
            }
        }
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    public void setStrokeColor(Integer color) {
        this.strokeColor = color;
    }

    Paint createFillPaint() {
        Integer color = getFillColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            return paint;
        } else {
            return null;
        }
    }

    /**
     * Key/value pairs parsed from a style string such as "fill:#f00; stroke = red", giving
     * fill→#f00 and stroke→red.
     */
    public static class StyleMap implements Serializable {
        HashMap<String, String> attributes = new HashMap<>();

        private StyleMap(String styleString) {
            if (styleString == null) {
                return;
            }
            String[] strings = styleString.split(";");
            for (String s : strings) {
                // A segment is kept only when it splits into exactly two parts, first on ':' and
                // otherwise on '='; segments with more separators or none are dropped.
                String[] argb = s.split(":");
                if (argb.length == 2) {
                    attributes.put(argb[0].trim(), argb[1].trim());
                } else { // key=value form
                    argb = s.split("=");
                    if (argb.length == 2) {
                        attributes.put(argb[0].trim(), argb[1].trim());
                    }
                }
            }
        }

        private Integer toArgb(int color) {
            // A zero alpha byte is taken to mean no alpha was given and becomes opaque, e.g.
            // 0x00ff0000 → 0xffff0000.
            return ((color & 0xff000000) == 0) ? 0xff000000 | color : color;
        }

        /**
         * Drops alpha and gives black for null.
         */
        public static String toRgbString(Integer colorInt) {
            if (colorInt == null) {
                return "rgb(0,0,0)";
            }
            int red = Color.red(colorInt);
            int green = Color.green(colorInt);
            int blue = Color.blue(colorInt);
            return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        public Integer getColor(String key) {
            String value = attributes.get(key);
            if (value == null) {
                return null;
            }
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                // Three-digit shorthand doubles each digit, e.g. "f0a" becomes "ff00aa".
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                            + hex.charAt(2) + hex.charAt(2);
                }
                int argb;
                try {
                    // Eight-digit values above 7fffffff overflow a signed int and throw here,
                    // which returns null.
                    argb = Integer.parseInt(hex, 16);
                } catch (NumberFormatException e) {
                    return null;
                }
                return toArgb(argb);
            }
            if (value.startsWith("rgb(")) {
                // Closing parenthesis and whitespace are stripped before splitting; the components
                // are neither range-checked nor clamped.
                value = value.substring(4);
                value = value.replace(")","");
                value = value.replace(" ","");
                value = value.replace("\t","");
                value = value.replace("\n","");
                String[] rgb = value.split(",");
                if (rgb.length != 3) {
                    return null;
                }
                int red;
                int green;
                int blue;
                try {
                    red = Integer.parseInt(rgb[0], 10);
                    green = Integer.parseInt(rgb[1], 10);
                    blue = Integer.parseInt(rgb[2], 10);
                } catch (NumberFormatException e) {
                    return null;
                }
                return toArgb(red << 16 | green << 8 | blue);
            }

            // "rgba(" does not start with "rgb(", so the branch above never takes it; alpha has to
            // be an integer, so a value like 0.5 fails to parse and gives null.
            if (value.startsWith("rgba(")) {
                value = value.substring(5);
                value = value.replace(")","");
                value = value.replace(" ","");
                value = value.replace("\t","");
                value = value.replace("\n","");
                String[] rgb = value.split(",");
                if (rgb.length != 4) {
                    return null;
                }
                int red;
                int green;
                int blue;
                int alpha;
                try {
                    red = Integer.parseInt(rgb[0], 10);
                    green = Integer.parseInt(rgb[1], 10);
                    blue = Integer.parseInt(rgb[2], 10);
                    alpha = Integer.parseInt(rgb[3], 10);
                } catch (NumberFormatException e) {
                    return null;
                }
                // Skips toArgb, so an alpha of 0 stays fully transparent here.
                return (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
            // Any other value, such as a colour name like "red", gives null.
            return null;
        }

        public String getValue(String key) {
            return attributes.get(key);
        }
    }

    public enum ElementType {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio,
    }
}
