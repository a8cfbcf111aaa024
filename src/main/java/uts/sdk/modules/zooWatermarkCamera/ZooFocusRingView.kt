/*
 * Draws a camera focus indicator: four corner brackets, a sun icon, an optional exposure track
 * with five ticks, and a centered label. Every position comes from private helpers that scale with
 * the view's current width and height, and isSunHit uses the same helpers, so touch testing
 * follows the drawing. Each property setter calls invalidate, so a change repaints at once. onDraw
 * reuses one Paint and changes it step by step, then restores stroke style, left alignment and a
 * 2dp width so the next draw starts from the constructor's setup.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

// Focus ring with an exposure slider. Contract:
//   exposureProgress    0~1 (0 = bottom of the slider, 1 = top)
//   exposureLabel       center text, e.g. "0.0 EV"
//   showsExposureControls  false = just the ring and sun, true = also the slider track
//   sunOnLeft           which side the slider sits on
class ZooFocusRingView : View {
    /**
     * Shared by every shape; because onDraw changes color, style and width between steps, the
     * order of those steps decides how each shape looks.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var showsExposureControls: Boolean = false
        set(value) { field = value; invalidate() }
    var sunOnLeft: Boolean = true
        set(value) { field = value; invalidate() }
    var exposureProgress: Float = 0.5f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }
    var exposureLabel: String = "0.0 EV"
        set(value) { field = value; invalidate() }

    constructor(context: Context) : super(context) {
        paint.color = 0xFFFFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        // Density-scaled, so a density of 3 gives a 6 px stroke.
        paint.strokeWidth = 2f * resources.displayMetrics.density
        paint.strokeCap = Paint.Cap.ROUND
    }

    private fun sliderX(): Float = width * (if (sunOnLeft) 0.16f else 0.84f)
    private fun sliderTop(): Float = height * 0.13f
    private fun sliderBottom(): Float = height * 0.70f
    /**
     * Linear from sliderBottom at progress 0 to sliderTop at 1; at height 300 (top 39, bottom
     * 210), progress 0.5 gives 210 - 171 * 0.5 = 124.5.
     */
    private fun sunY(): Float = sliderBottom() - (sliderBottom() - sliderTop()) * exposureProgress
    /**
     * At 600x300 this is min(300, 174) = 174.
     */
    private fun focusSize(): Float = minOf(width * 0.50f, height * 0.58f)
    /**
     * Matches the top onDraw uses plus half the size: (300 - 174) * 0.4 + 87 = 137.4.
     */
    fun focusCenterY(): Float = (height - focusSize()) * 0.40f + focusSize() / 2f
    /**
     * Matches the left onDraw uses plus half the size, on the side away from the slider.
     */
    fun focusCenterX(): Float = if (sunOnLeft) width - focusSize() / 2f - height * 0.08f else height * 0.08f + focusSize() / 2f
    private fun visibleSunY(): Float = if (showsExposureControls) sunY() else focusCenterY()

    /**
     * The hit circle's radius is 16% of the height, larger than the 6.5% sun icon. The strict
     * less-than means a point exactly on the edge misses.
     */
    fun isSunHit(x: Float, y: Float): Boolean {
        val radius = height * 0.16f
        return (x - sliderX()) * (x - sliderX()) + (y - visibleSunY()) * (y - visibleSunY()) < radius * radius
    }

    override fun onDraw(canvas: Canvas) {
        // Four corner brackets: the focus frame, placed on the side opposite the slider.
        val size = focusSize()
        // The inset is 8% of height; at 600x300 with sunOnLeft, left = 600 - 174 - 24 = 402.
        val left = if (sunOnLeft) width - size - height * 0.08f else height * 0.08f
        val top = (height - size) * 0.40f
        val arm = size * 0.30f
        canvas.drawLine(left, top, left + arm, top, paint)
        canvas.drawLine(left, top, left, top + arm, paint)
        canvas.drawLine(left + size - arm, top, left + size, top, paint)
        canvas.drawLine(left + size, top, left + size, top + arm, paint)
        canvas.drawLine(left, top + size - arm, left, top + size, paint)
        canvas.drawLine(left, top + size, left + arm, top + size, paint)
        canvas.drawLine(left + size - arm, top + size, left + size, top + size, paint)
        canvas.drawLine(left + size, top + size - arm, left + size, top + size, paint)
        val sx = sliderX()
        val sTop = sliderTop()
        val sBottom = sliderBottom()
        val syVisible = visibleSunY()
        val sunRadius = height * 0.065f
        if (showsExposureControls) {
            // slider track + ticks
            paint.color = 0x99FFFFFF.toInt()
            paint.strokeWidth = 1.5f * resources.displayMetrics.density
            canvas.drawLine(sx, sTop, sx, sBottom, paint)
            // FILL stays set for the sun disc drawn below.
            paint.style = Paint.Style.FILL
            paint.color = 0x88FFFFFF.toInt()
            for (i in 0 until 5) {
                // i / 4 spaces the five ticks evenly, with the first at sTop and the last at
                // sBottom.
                canvas.drawCircle(sx, sTop + (sBottom - sTop) * i / 4f, height * 0.018f, paint)
            }
        }
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(sx, syVisible, sunRadius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.7f * resources.displayMetrics.density
        // Drawn a second time as a stroke, so the outline adds half the stroke width beyond the
        // filled disc.
        canvas.drawCircle(sx, syVisible, sunRadius, paint)
        for (i in 0 until 8) {
            // Eight rays at 45-degree steps, each running from 1.55 to 1.95 times the sun radius.
            val angle = Math.PI * i / 4.0
            canvas.drawLine(
                sx + Math.cos(angle).toFloat() * sunRadius * 1.55f,
                syVisible + Math.sin(angle).toFloat() * sunRadius * 1.55f,
                sx + Math.cos(angle).toFloat() * sunRadius * 1.95f,
                syVisible + Math.sin(angle).toFloat() * sunRadius * 1.95f,
                paint
            )
        }
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = height * 0.085f
        paint.typeface = Typeface.DEFAULT_BOLD
        val metrics = paint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline and
        // centers the text on 78% of the height.
        canvas.drawText(exposureLabel, width / 2f, height * 0.78f - (metrics.ascent + metrics.descent) / 2f, paint)
        // Color is already white, so only style, alignment and width need resetting for the
        // brackets on the next draw.
        paint.style = Paint.Style.STROKE
        paint.textAlign = Paint.Align.LEFT
        paint.strokeWidth = 2f * resources.displayMetrics.density
    }
}
