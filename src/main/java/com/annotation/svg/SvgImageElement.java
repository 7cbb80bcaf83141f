/*
 * Image element placed by x, y, width, height and an integer rotation in degrees; it draws a
 * bitmap decoded from a local file and writes itself out as an SVG <image> tag. moveBy, scale and
 * scale2 recompute the rotation center and the path through updatePath, then copy position and
 * size onto the attached sign element through syncSignElement. updatePath also fills the mActual*
 * fields, which drawImage uses in place of x, y, width and height when mKeepRatio is set.
 * processChildren resolves href to localLink through the model callback, and drawing only happens
 * once localLink names an existing file. A decoded bitmap is kept in cachedBitmap while the
 * element is selected and is recycled when selection is cleared.
 */
package com.annotation.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Callback;

import core.AppContext;
import annotation.ElementType2;
import util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SvgImageElement extends SvgElement2 {
  protected float x;
  protected float y;
  protected float width;
  protected float height;
  /**
   * Degrees, passed unchanged to both canvas.rotate and Matrix.postRotate, and written into the
   * rotate() transform.
   */
  private int rotation;
  /**
   * Rotation pivot; updateCenter sets it to the middle of the x/y/width/height box, and drawImage
   * translates the canvas to it.
   */
  private PointF center = new PointF();
  /**
   * Resource reference written as xlink:href and passed to fetchResource; localLink holds the file
   * path it resolved to.
   */
  protected String href;
  protected String localLink;
  protected Paint mPaint;
  protected Paint mStrokePaint;
  /**
   * Holds a decoded bitmap only while the element is selected, so redraws skip decoding the file
   * again.
   */
  protected Bitmap cachedBitmap = null;
  /**
   * When true, drawing uses the fitted mActual* box from fitBitmap rather than the raw width and
   * height.
   */
  protected boolean mKeepRatio = false;
  /**
   * Color that createStrokePaint applies to the selection border on every call.
   */
  public static int defaultColor = Color.parseColor("#5392FF");
  protected boolean mDrawBorder = false;


  public SvgImageElement() {
    super();
    mPaint = new Paint();
    mPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  public boolean canDelete() {
    return true;
  }

  @Override
  public String getDisplayText() {
    StringBuffer sb = new StringBuffer();
    // The rotate() center is truncated to int, and preserveAspectRatio is always "none".
    sb.append(String.format(Locale.US,
        "<image id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
        getElementId(), x, y, width, height, rotation, (int) center.x, (int) center.y));
    sb.append(getDefaultText());
    sb.append("xlink:href=\"");
    sb.append(href == null ? "" : href);
    sb.append("\" ");
    // Form-field attributes are appended only when at least one of them is set.
    String fieldAttr = buildFieldAttributes();
    if (!TextUtils.isEmpty(fieldAttr)) {
      sb.append(fieldAttr);
    }
    // Extra attributes, after the keys written above have been removed from the map.
    String otherAttrs = getOtherAttributesString();
    if (otherAttrs.length() > 0) {
      sb.append(" ");
      sb.append(otherAttrs);
    }

    sb.append("/>");
    return sb.toString();
  }

  /**
   * Emits each field attribute only when it is set: fieldFlags when nonzero, names when non-empty,
   * fromPDFForm only when exactly 1. Text values are XML-escaped, and every attribute ends with a
   * space.
   */
  private String buildFieldAttributes() {
    StringBuffer sb = new StringBuffer();
    if (this.fieldFlags != 0) {
      sb.append("fieldFlags=\"" + this.fieldFlags + "\" ");
    }
    if (!TextUtils.isEmpty(this.fieldName)) {
      sb.append("fieldName=\"" + StringUtils.escapeXml(this.fieldName) + "\" ");
    }
    if (this.fromPDFForm == 1) {
      sb.append("fromPDFForm=\"1\" ");
    }

    if (!TextUtils.isEmpty(this.fieldExportValue)) {
      sb.append("fieldExportValue=\"" + StringUtils.escapeXml(this.fieldExportValue) + "\" ");
    }
    return sb.toString();
  }

  @Override
  public void moveBy(float dx, float dy) {
    x += dx;
    y += dy;
    // The center must follow the box because drawImage rotates around it; updatePath computes its
    // own local center.
    updateCenter();
    updatePath();
    syncSignElement();
  }

  /**
   * Shifts the box inside the page bounds, left and top first, then right and bottom, so right and
   * bottom win when the box is larger than the page. Example: page 0..100, x = -10, width = 120
   * gives x = 0, then 0 + 120 > 100 gives x = -20. Center and path are not recomputed here.
   */
  public void clampToPage() {
    RectF rect = AppContext.getInstance().getPageBounds();
    if (rect.left > x) {
      x = rect.left;

    }
    if (rect.top > y) {
      y = rect.top;
    }

    if (x + width > rect.right) {
      x = rect.right - width;
    }
    if (y + height > rect.bottom) {
      y = rect.bottom - height;
    }
  }

  @Override
  public String getElementId() {
    // With no stored id, a new random UUID is generated on each call and not kept, so two calls
    // can return different ids.
    if (TextUtils.isEmpty(super.getElementId())) {
      return UUID.randomUUID().toString();
    }
    return super.getElementId();
  }

  protected void drawImage(Canvas canvas, boolean isDrawSelected, Paint mPaint) {
    if (canvas == null) {
      return;
    }
    // A missing or absent file makes this element and its parent refresh before the file is
    // checked again.
    if (localLink == null || !fileExists(localLink)) {
      refresh();
      if (getParent() != null) {
        getParent().refresh();
      }
    }
    // Nothing is drawn if the file still does not exist.
    if (!fileExists(localLink) && !fileExists(localLink)) {
      return;
    }
    // Paired with restore below so the translate and rotate do not leak into later drawing.
    canvas.save();
    if (localLink != null) {
      Bitmap bitmap;
      if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
        bitmap = cachedBitmap;
      } else {
        bitmap = BitmapFactory.decodeFile(localLink);
      }
      if (bitmap != null) {
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst;
        // The destination rect is relative to the center because the canvas is translated there
        // first. Example: x = 100, y = 50, width 40, height 20 give center (120, 60) and dst (-20,
        // -10, 20, 10).
        if (mKeepRatio) {
          dst = new Rect(
              (int) (this.mActualX - getCenter().x),
              (int) (this.mActualY - getCenter().y),
              (int) mActualWidth + (int) (this.mActualX - getCenter().x),
              (int) mActualHeight + (int) (this.mActualY - getCenter().y)
          );
        } else {
          dst = new Rect(
              (int) (x - getCenter().x),
              (int) (y - getCenter().y),
              (int) getWidth() + (int) (x - getCenter().x),
              (int) getHeight() + (int) (y - getCenter().y)
          );
        }
        // Rotate around the element's center.
        canvas.translate(getCenter().x, getCenter().y);
        canvas.rotate(getRotation());
        // The selection frame is 5 pixels larger on each side and filled with the given paint, and
        // the rounded border is drawn only when a stroke paint exists and mDrawBorder is set.
        if (isDrawSelected) {
          canvas.drawRect(dst.left - 5, dst.top - 5, dst.right + 5, dst.bottom + 5, mPaint);
          if (createStrokePaint() != null && mDrawBorder) {
            canvas.drawRoundRect(new RectF(dst), 3, 3, createStrokePaint());
          }
        }
        // Uses the fill paint field, not the parameter that shadows it.
        canvas.drawBitmap(bitmap, src, dst, this.mPaint);
        // Only a selected element keeps its bitmap; a bitmap decoded just for this draw is
        // recycled right after it is drawn.
        if (isSelected2() && cachedBitmap != bitmap) {
          this.cachedBitmap = bitmap;
        }
        if (cachedBitmap != bitmap && !bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
    }
    canvas.restore();
  }

  @Override
  public ElementType2 getSignatureType() {
    return ElementType2.Image;
  }

  public void draw(Canvas canvas, Paint mPaint) {
    // Draws with the selection frame, using the caller's paint for it.
    drawImage(canvas, true, mPaint);
  }

  public boolean fileExists(String path) {
    // A null or empty path counts as missing.
    if (TextUtils.isEmpty(path)) {
      return false;
    }
    return new File(path).exists();
  }

  /**
   * Copies the drawn box back into the model box; after updatePath without keep-ratio, the width
   * and height are those of the rotated bounding box.
   */
  public void resetToActual() {
    this.x = mActualX;
    this.y = mActualY;
    this.width = mActualWidth;
    this.height = mActualHeight;
    updatePath();
  }


  @Override
  public void draw(Canvas canvas) {
    // Selection frame drawn with the base class's outbox paint.
    drawImage(canvas, true, getOutboxPaint());
  }

  public PointF getCenter() {
    return center;
  }

  @Override
  protected Paint createStrokePaint() {
    // Border mode 0 disables the border, and drawImage then skips it.
    if (AppContext.getInstance().getBorderMode() == 0) {
      return null;
    }
    // The paint is built once, but width and color are reset on every call so changes to border
    // width take effect; setColor also replaces the zero alpha set above with the color's own
    // alpha.
    if (mStrokePaint == null) {
      mStrokePaint = new Paint();
      mStrokePaint.setAlpha(0);
      mStrokePaint.setAntiAlias(true);
      mStrokePaint.setStyle(Paint.Style.STROKE);
      mStrokePaint.setStrokeWidth(AppContext.getInstance().getBorderWidth() * 1.0F);
      mStrokePaint.setColor(defaultColor);
    }
    mStrokePaint.setStrokeWidth(AppContext.getInstance().getBorderWidth() * 1.0F);
    mStrokePaint.setColor(defaultColor);
    return mStrokePaint;
  }

  @Override
  public void drawSelf(Canvas canvas) {
    // The null paint is never used because the frame branch is skipped when isDrawSelected is
    // false.
    drawImage(canvas, false, null);
  }

  /**
   * Builds the path as the axis-aligned bounding box of the rotated rectangle, centered where the
   * unrotated box was centered. Example: a 40x20 box at 90 degrees gives a 20x40 path with the
   * same center. mActualX/Y take x and y, and the size takes the rotated width and height unless
   * fitBitmap overwrites them below.
   */
  @Override
  public void updatePath() {
    if (this.path == null) {
      this.path = new Path();
    } else {
      this.path.rewind();
    }
    RectF rect = new RectF(x, y, x + width, y + height);

    // Bounding box of the rotated rectangle, kept centered on the original center.
    PointF center = new PointF(rect.centerX(), rect.centerY());
    Matrix transform = new Matrix();
    // postRotate turns about the origin, so mapRect gives the right size at the wrong place; the
    // next lines move it back around the original center.
    transform.postRotate(getRotation());
    transform.mapRect(rect);
    float newWidth = rect.width();
    float newHeight = rect.height();
    rect.left = center.x - newWidth / 2;
    rect.top = center.y - newHeight / 2;
    rect.right = rect.left + newWidth;
    rect.bottom = rect.top + newHeight;
    this.path.addRect(rect, Path.Direction.CCW);
    mActualX = x;
    mActualY = y;
    mActualWidth = newWidth;
    mActualHeight = newHeight;
    Bitmap bitmap;
    // Decodes the file when nothing is cached, which fitBitmap needs for the bitmap's pixel size.
    if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
      bitmap = cachedBitmap;
    } else {
      bitmap = BitmapFactory.decodeFile(localLink);
    }
    if (bitmap != null && mKeepRatio) {
      fitBitmap(bitmap);
    }
    setPath(this.path);

  }

  private void updateCenter() {
    center.x = x + width / 2;
    center.y = y + height / 2;
  }

  public float getHeight() {
    return height;
  }

  public String getHref() {
    return href;
  }

  public String getLocalLink() {
    return localLink;
  }

  @Override
  public SvgElement2.ElementType getType() {
    return SvgElement2.ElementType.svgImage;
  }

  public float getWidth() {
    return width;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  /**
   * Removes the keys that getDisplayText writes itself from the shared map, so they are gone for
   * every later reader. Values are escaped, and only the first pair gets a leading space.
   */
  public String getOtherAttributesString() {
    if (otherAttributes == null || otherAttributes.size() == 0) {
      return "";
    }
    // Attributes written explicitly by getDisplayText() are dropped here.
    otherAttributes.remove("x");
    otherAttributes.remove("y");
    otherAttributes.remove("width");
    otherAttributes.remove("height");
    otherAttributes.remove("preserveAspectRatio");
    otherAttributes.remove("transform");
    otherAttributes.remove("xlink:href");
    otherAttributes.remove("fieldExportValue");
    otherAttributes.remove("fieldFlags");
    otherAttributes.remove("fieldName");
    otherAttributes.remove("fromPDFForm");

    if (otherAttributes.size() == 0) {
      return "";
    }

    Boolean flag = true;
    StringBuffer sb = new StringBuffer();

    for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
      Object key = entry.getKey();
      Object val = StringUtils.escape(entry.getValue());
      if (flag) {
        flag = false;
        sb.append(String.format(Locale.US, " %s=\"%s\" ", key, val));
      } else {
        sb.append(String.format(Locale.US, "%s=\"%s\" ", key, val));
      }

    }
    return sb.toString();
  }

  public int getRotation() {
    return rotation;
  }

  /**
   * Subtracts with no wrap to 0..360, so 10 minus 30 leaves -20.
   */
  public void decreaseRotation(int angle) {
    rotation -= angle;
    updateCenter();
    updatePath();
  }


  /**
   * Scales about the box center. Example: x = 100, width 40, f = 2 give x = 100 - 1 * 40 / 2 = 80
   * and width 80, keeping the center at 120. The sign element is scaled too, then syncSignElement
   * sets its position and size from this box.
   */
  public void scale2(float f) {
    this.x = this.x - (f - 1) * this.width / 2;
    this.y = this.y - (f - 1) * this.height / 2;
    this.width *= f;
    this.height *= f;
    this.updateCenter();
    updatePath();
    if (mSvgSignElement != null) {
      mSvgSignElement.scale(f);
    }
    syncSignElement();
  }

  public void setCenter(PointF center) {
    this.center = center;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  /**
   * Returns false when either list or either link is null. A pair is added only when the local
   * file exists, with href in files and localLink in masks at the same index, but true is returned
   * either way.
   */
  @Override
  public boolean applyChanges(ArrayList<String> files, ArrayList<String> masks) {
    if (files == null || masks == null) {
      return false;
    }
    if (localLink == null || href == null) {
      return false;
    }
    if (new File(localLink).exists()) {
      files.add(href);
      masks.add(localLink);
    }
    return true;
  }

  public void setHref(String href) {
    this.href = href;
  }

  @Override
  public void processChildren(final Callback<Void> callback) {
    if (mModelCallback != null) {
      mModelCallback.fetchResource(getUniqueId(), href, new Callback<String>() {
        @Override
        public void onError(int errorCode, String message) {
          if (!TextUtils.isEmpty(AppContext.getInstance().getResourceDir())) {
            String fullLocalLink = AppContext.getInstance().getResourceDir() + href;
            if (new File(fullLocalLink).exists()) {
              localLink = fullLocalLink;
            }
            callback.onCompleted(null);
          } else {
            callback.onError(errorCode, message);
          }
        }

        @Override
        public void onCompleted(String file) {
          localLink = file;
          callback.onCompleted(null);
        }
      });
    }
  }

  public void setLocalLink(String localLink) {
    this.localLink = localLink;
  }

  /**
   * Box actually drawn when mKeepRatio is set, filled by updatePath and fitBitmap.
   */
  protected float mActualWidth;
  protected float mActualHeight;
  protected float mActualX;
  protected float mActualY;

  /**
   * Scales the bitmap uniformly by the smaller of the two ratios so it fits inside the box,
   * anchored at x and y. Example: box 200x100 and bitmap 400x100 give ratios 0.5 and 1, so scale
   * 0.5 and a 200x50 drawn size.
   */
  protected void fitBitmap(Bitmap bitmap) {
    float x1 = this.width / bitmap.getWidth();
    float y1 = this.height / bitmap.getHeight();
    float scale = (x1 > y1) ? y1 : x1;
    mActualWidth = bitmap.getWidth() * scale;
    mActualHeight = bitmap.getHeight() * scale;
    mActualX = x;
    mActualY = y;
  }


  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  @Override
  public void scale(float f) {
    super.scale(f);
    this.x *= f;
    this.y *= f;
    this.width *= f;
    this.height *= f;
    this.updateCenter();
    updatePath();
    syncSignElement();
  }

  public void setWidth(float width) {
    this.width = width;
  }

  @Override
  public void setSelectedRecursive(boolean isSelected) {
    super.setSelectedRecursive(isSelected);
    // Deselection recycles and drops the cached bitmap; the next draw decodes the file again.
    if (!isSelected && cachedBitmap != null) {
      cachedBitmap.recycle();
      cachedBitmap = null;
    }
  }

  public void setX(float x) {
    this.x = x;
  }

  public void setY(float y) {
    this.y = y;
  }

  public SignElement2 toCheckboxElement() {
    SignElement2 signElement = new SignElement2();
    signElement.copyFrom(this);
    // Checked unless the attribute equals "0", so a missing attribute also counts as checked.
    signElement.setChecked(!"0".equals(otherAttributes.get("sign-checkbox-value")));
    signElement.onUpdate();
    return signElement;
  }

  public SignStampElement toRadioElement() {
    SignStampElement signElement = new SignStampElement();
    signElement.copyFrom(this);
    signElement.onUpdate();
    return signElement;
  }

  public SignElement toTextFieldElement() {
    SignElement signElement = new SignElement();
    signElement.copyFrom(this);
    signElement.onUpdate();
    return signElement;
  }

  public SvgRatioElement toComboElement() {
    SvgRatioElement e = new SvgRatioElement();
    e.copyFrom(this);
    e.onUpdate();
    return e;
  }

  /**
   * Unlike the other conversions, this one does not call onUpdate.
   */
  public ImageElement toListElement() {
    ImageElement e = new ImageElement();
    e.copyFrom(this);
    return e;
  }

  @Override
  public void copyFrom(SvgElement2 element) {
    super.copyFrom(element);
    SvgImageElement element2 = (SvgImageElement) element;
    this.x = element2.x;
    this.y = element2.y;
    this.width = element2.width;
    this.height = element2.height;
    this.rotation = element2.rotation;
    this.center = new PointF(element2.center.x, element2.center.y);
    this.href = element2.href;
    this.localLink = element2.localLink;
    this.mKeepRatio = element2.mKeepRatio;
    this.fieldFlags = element2.fieldFlags;
    this.fieldExportValue = element2.fieldExportValue;
    this.fieldName = element2.fieldName;
    this.fromPDFForm = element2.fromPDFForm;
  }

  /**
   * Keeps the sign element on this element's box, and does nothing when none is attached.
   */
  private void syncSignElement() {
    if (mSvgSignElement != null) {
      mSvgSignElement.setPosX(this.x);
      mSvgSignElement.setPosY(this.y);
      mSvgSignElement.scaleFactor = scaleFactor;
      mSvgSignElement.setWidth(width);
      mSvgSignElement.setHeightValue(height);
    }
  }

  /**
   * Replaces any existing sign element with a new TextShapeView. The placeholder depends on
   * getTypeCode(), and other values leave it unset.
   */
  @Override
  public void onUpdate() {

    // Built from the current box, so call this after geometry is set.
    TextShapeView signShape = new TextShapeView(this);
    signShape.setElementId(this.getElementId());
    signShape.setPosX(this.x);
    signShape.setPosY(this.y);
    signShape.setWidth(this.width);
    signShape.setHeightValue(this.height);

    signShape.setTextAlign("center");
    signShape.updatePath();
    signShape.setFillColor(Color.parseColor("#646466"));
    signShape.setStrokeWidth(0);
    signShape.setFieldExportValue(fieldExportValue);
    signShape.setFieldName(fieldName);
    signShape.setFromPDFForm(fromPDFForm);
    signShape.setFieldFlags(fieldFlags);
    // The scale factor is copied so the shape matches the element's current scaling.
    signShape.scaleFactor = scaleFactor;
    signShape.setFontSize(AppContext.getInstance().getFontSize());
    switch (getTypeCode()) {
      case 60:
        signShape.setPlaceholder(AppContext.getInstance().getCheckboxPlaceholder());
        break;
      case 70:
        signShape.setPlaceholder(AppContext.getInstance().getRatioPlaceholder());
        break;
      case 100:
        signShape.setPlaceholder(AppContext.getInstance().getTextPlaceholder());
        break;
      case 120:
        signShape.setPlaceholder(AppContext.getInstance().getRadioPlaceholder());
        break;
    }
    // Replaces any previous sign element, which syncSignElement and scale2 then keep updated.
    mSvgSignElement = signShape;
  }
}
