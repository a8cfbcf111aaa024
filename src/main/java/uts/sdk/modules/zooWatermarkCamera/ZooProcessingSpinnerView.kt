/*
 * Draws a loading ring: a faint full-circle track, with a 96-degree arc over it that advances
 * every frame while the view is shown.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class ZooProcessingSpinnerView(context:Context) : View(context) {
	var trackColor:Int = 0x33FFFFFF
		set(value) {
			field = value
			invalidate()
		}
	var arcColor:Int = 0xFF1677FF.toInt()
		set(value) {
			field = value
			invalidate()
		}

	private var sweepStart = 0f
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND
	}

	override fun onDraw(canvas:Canvas) {
		super.onDraw(canvas)
		// A 100px-wide view gives a 13px stroke and a 7.5px inset, which keeps the round caps
		// inside the view.
		val stroke = min(width, height) * 0.13f
		paint.strokeWidth = stroke
		val inset = stroke / 2f + 1f
		val bounds = RectF(inset, inset, width - inset, height - inset)
		paint.color = trackColor
		canvas.drawArc(bounds, 0f, 360f, false, paint)
		paint.color = arcColor
		canvas.drawArc(bounds, sweepStart, 96f, false, paint)
		// 可见时持续推进弧线起点，逐帧重绘形成旋转动画
		if (isShown) {
			// At 6 degrees per frame, one full turn takes 60 frames.
			sweepStart = (sweepStart + 6f) % 360f
			postInvalidateOnAnimation()
		}
	}
}
