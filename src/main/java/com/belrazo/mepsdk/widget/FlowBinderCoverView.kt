/*
 * Draws the image clipped to a pointy-top regular hexagon, with a border and an optional progress
 * track and indicator stroked around it. Changes rerun the steps they affect, always in the same
 * order: updatePaints copies stroke widths, colours and corner rounding from style; updatePaths
 * nests hexagons inward from the padded area and records contentRect; updateShader crops the
 * drawable to contentRect. onDraw then only fills and strokes the stored paths. The companion
 * holds the stateless geometry helpers that turn a bounding rectangle into hexagon vertices,
 * rounded corners and partial outlines.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import decoration.CoverStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

class FlowBinderCoverView : AppCompatImageView {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val progressTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val progressIndicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Assigned only in updatePaths, which waits for a non-zero size. The two progress paths are
     * assigned only when style enables progress and indicator, the same conditions under which
     * onDraw reads them.
     */
    private lateinit var imagePath: Path
    private lateinit var borderPath: Path

    private lateinit var progressTrackPath: Path

    private lateinit var progressIndicatorPath: Path

    /**
     * Holds every drawing parameter. The public setters and onSizeChanged write to it, and the
     * update methods only read it.
     */
    private val style: CoverStyle = CoverStyle()

    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Bounds of the image hexagon, written by updatePaths and read by updateShader to size and
     * place the cropped bitmap.
     */
    private var contentRect: RectF = RectF(0f, 0f, 0f, 0f)

    private fun updateShader() {
        // Before the first size is known, contentRect is still empty, so the current shader is
        // kept.
        if (viewHeight > 0 && viewWidth > 0) {
            drawableToBitmap(drawable)?.let {
                val matrix = Matrix()
                matrix.setTranslate(contentRect.left, contentRect.top)
                // extractThumbnail scales the bitmap to cover contentRect's size and crops the
                // centre, so the image fills the hexagon undistorted. The shader samples from
                // (0,0), hence the translation to contentRect's corner. CLAMP repeats the edge
                // pixels beyond the bitmap.
                val shader = BitmapShader(
                    ThumbnailUtils.extractThumbnail(
                        it,
                        contentRect.width().toInt(),
                        contentRect.height().toInt()
                    ),
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
                )
                shader.setLocalMatrix(matrix)
                imagePaint.shader = shader
            }
        }
    }

    private fun updatePaths() {
        if (viewHeight > 0 && viewWidth > 0) {
            // Insetting a hexagon's box by d horizontally and d·a vertically moves every edge
            // inward by exactly d, because the top and bottom vertices sit d/cos30° from the
            // parallel edges. It also keeps the √3:2 width-to-height ratio.
            val a = 2.0f / sqrt(3f)
            val rect = RectF()
            rect.set(
                paddingLeft.toFloat(),
                paddingTop.toFloat(),
                (viewWidth - paddingRight).toFloat(),
                (viewHeight - paddingBottom).toFloat()
            )

            //先铺满
            val min = max((rect.width() / sqrt(3.0)).toFloat(), rect.height() / 2f)
            val width = sqrt(3f) * min
            val height = min * 2
            // The box is grown to cover the padded area rather than fit inside it. For a 100×100
            // area, min = max(57.7, 50) = 57.7, giving a 100×115.5 hexagon box that overhangs the
            // area by 7.7 at the top and bottom.
            rect.inset(
                (rect.width() - width) / 2,
                (rect.height() - height) / 2
            )

            val progressRadius: Float
            // Inset by half the stroke so the track's stroke, centred on its path, stays inside
            // the box. The indicator shares that rectangle so it lies exactly over the track.
            if (style.hasProgress()) {
                val inset = style.progressStrokeWidth() / 2
                val h = inset * a
                progressRadius = inset
                rect.inset(progressRadius, h)
                progressTrackPath = buildHexagonPath(rect)
                if (style.hasIndicator()) {

                    progressIndicatorPath =
                        if (style.indicatorProgress() == 1f) buildHexagonPath(rect) else {
                            buildArcPath(
                                rect,
                                style.indicatorProgress(),
                                style.cornerRadius() * 1.5f
                            )
                        }
                }
                // Together with the next inset, this leaves the rectangle two stroke widths inside
                // the box edge: one for the track and one as a gap before the border.
                rect.inset(
                    style.progressStrokeWidth(),
                    style.progressStrokeWidth() * a
                )
                rect.inset(progressRadius, h)
            }
            val borderRadius: Float = style.borderWidth() / 2
            // The border path sits half a border width inward so its stroke fits inside. The inset
            // is then undone, so the image hexagon reaches the border's outer edge and the border,
            // drawn later, covers the image's rim.
            rect.inset(borderRadius, borderRadius * a)
            borderPath = buildHexagonPath(rect)
            rect.inset(-borderRadius, -borderRadius * a)
            contentRect = rect
            imagePath = buildHexagonPath(rect)
        }
    }

    private fun updatePaints() {
        // With a progress ring the image and border use two thirds of the corner radius, while the
        // track and indicator use the full radius.
        imagePaint.pathEffect = if (style.hasProgress())
            CornerPathEffect(style.cornerRadius() * 4 / 6f)
        else
            CornerPathEffect(style.cornerRadius().toFloat())

        borderPaint.pathEffect = if (style.hasProgress())
            CornerPathEffect(style.cornerRadius() * 4 / 6f)
        else
            CornerPathEffect(style.cornerRadius().toFloat())

        borderPaint.strokeWidth = style.borderWidth()
        borderPaint.color = style.borderColor()

        progressTrackPaint.pathEffect = CornerPathEffect(style.cornerRadius().toFloat())
        progressTrackPaint.strokeWidth = style.progressStrokeWidth()
        progressTrackPaint.color = style.trackColor()

        progressIndicatorPaint.pathEffect = CornerPathEffect(style.cornerRadius().toFloat())
        progressIndicatorPaint.strokeWidth = style.progressStrokeWidth()
        progressIndicatorPaint.color = style.indicatorColor()
    }

    /**
     * Stores the progress but switches the progress ring off, so onDraw shows only the image and
     * border.
     */
    fun setProgress(progress: Float) {
        style.setProgress(progress)
        style.setProgressEnabled(false)
        updatePaints()
        updatePaths()
        updateShader()
        invalidate()
    }

    fun updateProgress(
        progress: Float,
        indicatorProgress: Float,
        segments: Int,
        isIndicatorEnabled: Boolean,
        indicatorColor: Int,
        innerRadius: Float
    ) {
        style.setProgress(progress)
        style.setIndicatorProgress(indicatorProgress)
        style.setProgressEnabled(true)
        style.setIndicatorEnabled(isIndicatorEnabled)
        style.setSegments(segments)
        style.setIndicatorColor(indicatorColor)
        style.setInnerRadius(innerRadius)

        // updateShader must follow updatePaths, because it reads the contentRect that updatePaths
        // has just recomputed.
        updatePaints()
        updatePaths()
        updateShader()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn without a drawable. The order of the calls below sets the layering:
        // image, border, track, then indicator on top.
        if (drawable != null && drawable.intrinsicWidth != 0 && drawable.intrinsicHeight != 0) {
            canvas.drawPath(imagePath, imagePaint)
            canvas.drawPath(borderPath, borderPaint)
            if (style.hasProgress()) {
                canvas.drawPath(progressTrackPath, progressTrackPaint)
                if (style.hasIndicator()) {
                    canvas.drawPath(progressIndicatorPath, progressIndicatorPaint)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        when {
            // The height is derived from the width at the hexagon's 2:√3 ratio. For example, width
            // 300 gives ceil(346.4) = 347.
            widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST -> {
                val h = ceil(widthSize * 2 / sqrt(3.0)).toInt()
                setMeasuredDimension(widthSize, h)
            }
            // Width 400 gives ceil(346.4) = 347. Every other mode pair falls back to the image
            // view's own measuring.
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.EXACTLY -> {
                val w = ceil(heightSize * sqrt(3.0) / 2).toInt()
                setMeasuredDimension(w, heightSize)
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // The border width scales with the view: 5% of the longer side, for example 11.55 for a
        // 200×231 view.
        style.setBorderWidth(max(viewWidth, viewHeight) * 0.05f)

        updatePaints()
        updatePaths()

        updateShader()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Only the bitmap changes, so the paths are kept and just the shader is rebuilt.
        updateShader()
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateShader()
        invalidate()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateShader()
        invalidate()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        // The padding bounds the hexagon box, so the paths and the shader crop both depend on it.
        updatePaths()
        updateShader()
        invalidate()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updatePaths()
        updateShader()
        invalidate()
    }

    companion object {
        private fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            } else if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }

            // Drawables without an intrinsic size report zero or less. They are rasterised into a
            // 1×1 bitmap, which extractThumbnail later scales up.
            val width = if (drawable.intrinsicWidth <= 0) 1 else drawable.intrinsicWidth
            val height = if (drawable.intrinsicHeight <= 0) 1 else drawable.intrinsicHeight
            val bitmap: Bitmap = try {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                // Returning null makes updateShader keep the previous shader.
                return null
            }

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }

        /**
         * Visits vertices 0..5 clockwise from the top and closes back to the start.
         */
        private fun buildHexagonPath(rect: RectF): Path {
            val path = Path()
            path.reset()
            for (i in 0..5) {
                val vertexPoint = vertexPoint(rect, i)
                val x = vertexPoint.x
                val y = vertexPoint.y

                if (i == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                    if (i == 5) {
                        path.close()
                    }
                }
            }
            return path
        }

        // Traces the given share (0..1) of a hexagon outline with rounded corners, clockwise from the top.
        private fun buildArcPath(rect: RectF, progress: Float, radius: Float): Path {
            val path = Path()
            path.reset()
            // The tangent length of a corner of radius r with a 120° angle is r/√3, and an edge of
            // this hexagon is half the box height. factor is therefore the fraction of one edge
            // eaten by one rounded corner. On the 0..1 scale, each edge owns 1/6: iFactor for each
            // half-corner and lFactor for the straight middle. For r = 6 and height 120: factor
            // 0.0577, iFactor 0.0096, lFactor 0.1474.
            val factor = radius / sqrt(3f) / (rect.height() / 2)
            val iFactor = factor / 6
            val lFactor = 1 / 6f - iFactor * 2
            var remaining = progress
            var p1 = vertexPoint(rect, 0)
            var cornerRect = cornerRect(p1, radius, 0)
            // Zero progress leaves only a zero-length segment at the top of the first corner
            // circle.
            if (remaining == 0f) {
                path.moveTo(cornerRect.centerX(), cornerRect.top)
                path.rLineTo(0f, 0f)
            } else {
                for (i in 0 until 6) {
                    if (remaining < iFactor) {
                        // A half-corner's 30° sweep is spread over iFactor of progress. Progress
                        // 0.005 with iFactor 0.0096 sweeps about 15.6°.
                        path.addArc(cornerRect, -90f + i * 60, remaining * 30f / iFactor)
                        return path
                    } else {
                        path.addArc(cornerRect, -90f + i * 60, 30f)
                        remaining -= iFactor

                        // For i = 5 this asks for index 6, which vertexPoint maps to the top
                        // vertex, closing the loop.
                        val p2 = vertexPoint(rect, i + 1)

                        val segment = segmentRect(p1, p2, factor)

                        // addArc starts a new contour, so this line runs from the arc's end to the
                        // segment start, which coincide at the tangent point. Example: progress
                        // 0.1 leaves 0.0904 after the first half-arc, under lFactor 0.1474, so the
                        // line stops 61% along the segment.
                        path.lineTo(segment.left, segment.top)
                        if (remaining < lFactor) {
                            path.lineTo(
                                segment.left + segment.width() * (remaining / lFactor), segment.top + segment.height()
                                        * (remaining / lFactor)
                            )
                            return path
                        } else {
                            path.lineTo(segment.right, segment.bottom)
                            remaining -= lFactor
                            cornerRect = cornerRect(p2, radius, i + 1)
                            if (remaining < iFactor) {
                                path.addArc(
                                    cornerRect,
                                    -60f + i * 60, remaining * 30f / iFactor
                                )
                                return path
                            } else {
                                path.addArc(cornerRect, -60f + i * 60, 30f)
                                p1 = p2
                                remaining -= iFactor
                            }
                        }
                    }
                }
            }
            return path
        }

        // Hexagon vertices, clockwise from the top centre.
        private fun vertexPoint(rect: RectF, i: Int): PointF {
            return when (i) {
                1 -> PointF(
                    rect.right, rect.top + (rect.bottom -
                            rect.top) * 1 / 4
                )
                2 -> PointF(
                    rect.right, rect.top + (rect.bottom -
                            rect.top) * 3 / 4
                )
                3 -> PointF((rect.left + rect.right) / 2, rect.bottom)
                4 -> PointF(
                    rect.left, rect.top + (rect.bottom -
                            rect.top) * 3 / 4
                )
                5 -> PointF(
                    rect.left, rect.top + (rect.bottom -
                            rect.top) * 1 / 4
                )
                else -> PointF((rect.left + rect.right) / 2, rect.top)
            }
        }

        // Bounds of the circle that rounds vertex i, moved inward from the vertex.
        private fun cornerRect(p: PointF, radius: Float, i: Int): RectF {
            // Each offset has length 2r/√3, pointing toward the hexagon's middle. At that distance
            // a circle of radius r touches both edges meeting at the vertex.
            val newP = PointF(p.x, p.y)
            when (i) {
                1 -> newP.offset(-radius, radius / sqrt(3f))
                2 -> newP.offset(-radius, -radius / sqrt(3f))
                3 -> newP.offset(0f, -radius * 2 / sqrt(3f))
                4 -> newP.offset(radius, -radius / sqrt(3f))
                5 -> newP.offset(radius, radius / sqrt(3f))
                else -> newP.offset(0f, 2 * radius / sqrt(3f))
            }

            return RectF(
                newP.x - radius,
                newP.y - radius,
                newP.x + radius,
                newP.y + radius
            )
        }

        // Straight part of the edge from p1 to p2, shortened at both ends by factor.
        private fun segmentRect(p1: PointF, p2: PointF, factor: Float): RectF {
            // The result is used only as two points, (left, top) to (right, bottom). It is never
            // sorted, so width() and height() may be negative and still interpolate in the edge's
            // direction.
            val l = (p2.x - p1.x) * factor
            val a = (p2.y - p1.y) * factor
            return RectF(
                p1.x + l,
                p1.y + a,
                p2.x - l,
                p2.y - a
            )
        }
    }
}
