/*
 * Splits the view into a three-by-three grid. Each draw recomputes the line positions from the
 * current size, so at 300 px wide the verticals fall at 100 and 200. The translucent 1dp stroke is
 * set once in the constructor.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Rule-of-thirds grid overlay: two vertical and two horizontal lines.
class ZooGridOverlayView : View {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context) {
        paint.color = 0x88FFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 1..2) {
            canvas.drawLine(width * i / 3f, 0f, width * i / 3f, height.toFloat(), paint)
            canvas.drawLine(0f, height * i / 3f, width.toFloat(), height * i / 3f, paint)
        }
    }
}
