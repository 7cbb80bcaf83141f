/*
 * Draws the image clipped to a circle (shapeType 0) or a rounded rectangle (shapeType 1) by
 * filling the shape with a BitmapShader, and uses plain ImageView drawing for any other type,
 * including -1 when the attribute is missing. Each image setter converts the current drawable to a
 * bitmap, onSizeChanged caches the view size and circle radius, and onDraw rebuilds the shader
 * from those on every pass. A border is drawn only in rounded rectangle mode.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.StyleableRes;

/**
 * 圆角或者圆形的
 */
public class ShapeImageView extends AppCompatImageView {

  // 图像最终的类型 0: 圆；1: 圆角矩形
  private int shapeType;
  // 填充画笔
  private Paint fillPaint;
  // 圆圈画笔
  private Paint borderPaint;
  // shader 渲染器
  private BitmapShader shader;

  // 控件宽度
  private float viewWidth;
  // 控件高度
  private float viewHeight;
  // 圆角矩形的圆角半径
  private int cornerRadius;
  // 圆圈内圆和外圆的间距
  private int borderWidth;
  // 圆圈的颜色
  private int borderColor;
  // 圆形的半径
  private int circleRadius;
  // Bitmap
  private Bitmap bitmap;
  // 显示图像的Matrix
  private Matrix shaderMatrix;

  public ShapeImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs);
  }

  /**
   * A BitmapDrawable's own bitmap is returned; any other drawable is rendered into a new ARGB_8888
   * bitmap of its intrinsic size, with non-positive sizes raised to 1, e.g. a ColorDrawable
   * without an intrinsic size gives a 1x1 bitmap.
   */
  private Bitmap toBitmap(Drawable drawable) {
    if (drawable == null) {
      return null;
    } else if (drawable instanceof BitmapDrawable) {
      return ((BitmapDrawable) drawable).getBitmap();
    }

    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() <= 0 ? 1 : drawable.getIntrinsicWidth(),
        drawable.getIntrinsicHeight() <= 0 ? 1 : drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  private void updateShader() {
    if (bitmap != null) {
      int bWidth = bitmap.getWidth();
      int bHeight = bitmap.getHeight();

      // Compares aspect ratios by cross-multiplying: a relatively wider bitmap is scaled to the
      // view height and centered horizontally, otherwise to the width and centered vertically, so
      // the image covers the view. E.g. a 200x100 bitmap in a 100x100 view scales by 1 with dx =
      // -50.
      float bScale;
      // 初始化偏移坐标
      float dx = 0, dy = 0;
      // 计算缩放比例
      if (bWidth * viewHeight > viewWidth * bHeight) {
        bScale = viewHeight / (float) bHeight;
        dx = (viewWidth - bWidth * bScale) * 0.5f;
      } else {
        bScale = viewWidth / (float) bWidth;
        dy = (viewHeight - bHeight * bScale) * 0.5f;
      }
      // 缩放 + 偏移

      shaderMatrix.set(null);
      shaderMatrix.setScale(bScale, bScale);
      // The translation is applied after scaling, so dx and dy are in view pixels.
      shaderMatrix.postTranslate(dx + 0.5f, dy + 0.5f);
      // CLAMP repeats edge pixels over any area the scaled bitmap does not cover.
      shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      shader.setLocalMatrix(shaderMatrix);
      fillPaint.setShader(shader);
    } else {
      // Without a bitmap the shader is cleared and both draw methods return without drawing.
      shader = null;
      fillPaint.setShader(null);
    }
  }

  private void initAttributes(Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.ShapeImageView);
    // -1 when unset sends onDraw to the base ImageView drawing.
    shapeType = ta.getInt(StyleableRes.ShapeImageView_shapeType, -1);
    cornerRadius = ta.getDimensionPixelSize(StyleableRes.ShapeImageView_cornerRadius, 0);
    // The border defaults to white with width 0, so none is drawn.
    borderColor = ta.getColor(StyleableRes.ShapeImageView_borderColor, Color.WHITE);
    borderWidth = ta.getDimensionPixelSize(StyleableRes.ShapeImageView_borderWidth, 0);
    ta.recycle();

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shaderMatrix = new Matrix();
    borderPaint = new Paint();
    borderPaint.setAntiAlias(true);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(borderWidth);
    borderPaint.setColor(borderColor);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = getWidth();
    viewHeight = getHeight();
    // An integer radius of half the shorter side; e.g. 101x80 gives 40.
    circleRadius = (int) (Math.min(viewWidth, viewHeight) / 2.0f);
  }

  private void drawCircleShape(Canvas canvas) {
    if (shader == null) {
      return;
    }
    // No border is drawn here, even when borderWidth is set.
    canvas.drawCircle(viewWidth / 2.0f, viewHeight / 2.0f, circleRadius, fillPaint);
  }

  private void updateBitmap() {
    Drawable drawable = getDrawable();
    // A null drawable gives a null bitmap, which clears the shader on the next draw.
    bitmap = toBitmap(drawable);
  }

  /**
   * 绘制圆角矩形
   *
   * @param canvas Canvas
   */
  private void drawRoundRectShape(Canvas canvas) {
    if (fillPaint == null || shader == null) {
      return;
    }

    RectF rect = new RectF(0, 0, viewWidth, viewHeight);
    // 根据Matrix的结果进行填充，得到最后剪裁的图形
    canvas.drawRoundRect(
        rect,
        cornerRadius,
        cornerRadius,
        fillPaint
    );
    // The stroke is centered on the rectangle's edge, so half of it lies outside the filled shape.
    if (borderWidth > 0) {
      canvas.drawRoundRect(
          rect,
          cornerRadius,
          cornerRadius,
          borderPaint
      );
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (shapeType == 1) {
      // The shader is rebuilt on every draw, so new sizes and bitmaps are picked up without other
      // bookkeeping.
      updateShader();
      drawRoundRectShape(canvas);
    } else if (shapeType == 0) {
      updateShader();
      drawCircleShape(canvas);
    } else {
      super.onDraw(canvas);
    }
  }

  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
    // Only visible in rounded rectangle mode.
    borderPaint.setStrokeWidth(borderWidth);
    invalidate();
  }

  public void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
    borderPaint.setColor(borderColor);
    invalidate();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // Each image setter lets the base class store the image first, then rebuilds the bitmap from
    // getDrawable.
    super.setImageDrawable(drawable);
    updateBitmap();
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    updateBitmap();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    updateBitmap();
  }

  @Override
  public void setImageURI(Uri uri) {
    super.setImageURI(uri);
    updateBitmap();
  }

}
