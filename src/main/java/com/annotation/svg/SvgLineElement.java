/*
 * Straight segment from (x1, y1) to (x2, y2) that is written out as an SVG <line> tag with an
 * inline style and drawn by stroking a path. moveBy, scale and onHandleMoved rewrite the
 * endpoints, then rebuild the path through updatePath. The two endpoints serve as drag handles,
 * and onHandleMoved works out which one is being dragged by exact coordinate equality with
 * mSelectedHandle.
 */
package com.annotation.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.util.Log;

import annotation.ElementType2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgLineElement extends SvgElement2 {
  private float x1;
  private float y1;
  private float x2;
  private float y2;

  /**
   * Colors become rgb() with alpha dropped, or "none" when unset. Opacity maps from 0..255 to
   * 0..1, so 127 gives 0.498039. Stroke width is truncated to int and reused as the miter limit,
   * and linejoin is always round.
   */
  @Override
  public String getDefaultText() {
    StringBuffer sb = new StringBuffer();
    Integer color = getStrokeColor();
    String stroke = "none";
    if (color != null) {
      int red = Color.red(color);
      int green = Color.green(color);
      int blue = Color.blue(color);
      stroke = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
    }
    String fill = "none";
    if (getFillColor() != null) {
      int red = Color.red(getFillColor());
      int green = Color.green(getFillColor());
      int blue = Color.blue(getFillColor());
      fill = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
    }
    sb.append(String.format(Locale.US,
        "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
        fill, stroke, getOpacity() * 1.0 / 255, (int) getStrokeWidth(),
        getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round",
        (int) getStrokeWidth()
    ));
    return sb.toString();
  }

  @Override
  public String getDisplayText() {
    StringBuffer sb = new StringBuffer();
    sb.append("<line ");
    // %.0f rounds the coordinates to whole numbers.
    sb.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ", x1, y1));
    sb.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ", x2, y2));
    sb.append(getDefaultText());
    sb.append(" />");
    return sb.toString();
  }

  @Override
  public void moveBy(float dx, float dy) {
    x1 += dx;
    y1 += dy;
    x2 += dx;
    y2 += dy;
    updatePath();
  }

  @Override
  public List<PointF> getHandles() {
    List<PointF> list = new ArrayList<>();
    list.add(new PointF(this.x1, this.y1));
    list.add(new PointF(this.x2, this.y2));
    return list;
  }


  public float getX1() {
    return x1;
  }

  public float getX2() {
    return x2;
  }

  public float getY1() {
    return y1;
  }

  public float getY2() {
    return y2;
  }

  public void setX1(float x1) {
    this.x1 = x1;
  }

  @Override
  public ElementType2 getSignatureType() {
    return ElementType2.Line;
  }

  public void setX2(float x2) {
    this.x2 = x2;
  }

  public void setY1(float y1) {
    this.y1 = y1;
  }

  public void setY2(float y2) {
    this.y2 = y2;
  }

  @Override
  public SvgElement2.ElementType getType() {
    return SvgElement2.ElementType.svgLine;
  }


  @Override
  public void onHandleMoved(float toX, float toY) {
    Log.d("SvgLineElement", "currentHandle: " + mSelectedHandle);
    Log.d("SvgLineElement", "current x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
    Log.d("SvgLineElement", "moveHandle() called with: toX = [" + toX + "], toY = [" + toY + "]");
    // Exact float equality picks the endpoint; if both endpoints coincide the first one moves, and
    // if neither matches no endpoint changes.
    if (mSelectedHandle.x == x1 && mSelectedHandle.y == y1) {
      x1 = toX;
      y1 = toY;
    } else if (mSelectedHandle.x == x2 && mSelectedHandle.y == y2) {
      x2 = toX;
      y2 = toY;
    }
    updatePath();
    // The handle follows the drag so the equality check above still matches on the next move.
    mSelectedHandle.x = toX;
    mSelectedHandle.y = toY;
  }

  @Override
  public void scale(float f) {
    super.scale(f);
    this.x1 *= f;
    this.y1 *= f;
    this.x2 *= f;
    this.y2 *= f;
    updatePath();
  }

  @Override
  public void copyFrom(SvgElement2 svgElement2) {
    super.copyFrom(svgElement2);
    // Throws ClassCastException unless the source is a line element.
    SvgLineElement element = (SvgLineElement) svgElement2;
    x1 = element.x1;
    x2 = element.x2;
    y1 = element.y1;
    y2 = element.y2;
  }

  @Override
  public void drawSelf(Canvas canvas) {
    // Lines that are not editable are not drawn, and nothing is drawn when no stroke paint is
    // returned.
    if (!isEditable()) {
      return;
    }
    if (path == null) {
      updatePath();
    }
    Paint mStrokePaint = createStrokePaint();
    if (mStrokePaint != null) {
      canvas.drawPath(path, mStrokePaint);
    }
  }

  @Override
  public String toString() {
    return "uniqueId = " + getUniqueId() + " isHidden: " + !isVisible() + " Line: [" + x1 + ", " + y1 + "] -> [" + x2 + ", " + y2 + "]";
  }

  @Override
  public void updatePath() {
    if (this.path == null) {
      this.path = new Path();
    } else {
      this.path.rewind();
    }
    this.path.moveTo(getX1(), getY1());
    this.path.lineTo(getX2(), getY2());
    setPath(this.path);
  }

}
