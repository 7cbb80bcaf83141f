package decoration

import android.graphics.Color

/**
 * How FlowBinderCoverView draws its hexagon: border, corner rounding, and the progress track with
 * its indicator. The view hands its values in under the names of its update calls (the first
 * value of setProgress/updateProgress is the track's stroke width, the segment count is the
 * corner radius in pixels, the inner radius is the indicator's share of the outline from 0 to 1)
 * and reads them back under the names of what they draw.
 */
class CoverStyle {
    private var borderWidth = 0f
    private var strokeWidth = 0f
    private var cornerRadius = 0
    private var roundness = 0f
    private var progressEnabled = false
    private var indicatorEnabled = false
    private var indicatorShare = 0f
    private var indicatorColor = Color.WHITE

    fun setBorderWidth(width: Float) {
        borderWidth = width
    }

    fun setProgress(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
    }

    fun setProgressEnabled(enabled: Boolean) {
        progressEnabled = enabled
    }

    fun setIndicatorProgress(roundness: Float) {
        this.roundness = roundness
    }

    fun setIndicatorEnabled(enabled: Boolean) {
        indicatorEnabled = enabled
    }

    fun setSegments(cornerRadius: Int) {
        this.cornerRadius = cornerRadius
    }

    fun setIndicatorColor(color: Int) {
        indicatorColor = color
    }

    fun setInnerRadius(share: Float) {
        indicatorShare = share
    }

    fun borderWidth(): Float = borderWidth

    fun borderColor(): Int = Color.WHITE

    fun cornerRadius(): Int = cornerRadius

    fun hasProgress(): Boolean = progressEnabled

    fun progressStrokeWidth(): Float = strokeWidth

    fun trackColor(): Int = TRACK_COLOR

    fun hasIndicator(): Boolean = indicatorEnabled

    fun indicatorProgress(): Float = indicatorShare

    fun indicatorColor(): Int = indicatorColor

    private companion object {
        /** Light grey: the part of the outline the indicator has not reached. */
        const val TRACK_COLOR = 0xFFE0E0E0.toInt()
    }
}
