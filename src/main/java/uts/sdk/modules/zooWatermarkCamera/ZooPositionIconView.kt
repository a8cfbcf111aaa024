package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class ZooPositionIconView(context:Context,position:String) : View(context) {
	var position:String = position
	var tintColor:Int = 0xFF20242A.toInt()
		set(value) {
			field = value
			invalidate()
		}

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = resources.displayMetrics.density * 1.5f
	}

	override fun onDraw(canvas:Canvas) {
		paint.color = tintColor
		val inset = width * 0.18f
		canvas.drawRoundRect(RectF(inset, inset, width - inset, height - inset), width * 0.08f, width * 0.08f, paint)
		// The marker dot is filled, while the outline is stroked.
		paint.style = Paint.Style.FILL
		// "tc" and "bc" are centred. Codes starting with "r" go right. Every other code, including
		// unknown ones, goes left. "tc" and codes ending in "t" sit in the upper half.
		val x = when {
			position == "tc" || position == "bc" -> width * 0.5f
			position.startsWith("r") -> width * 0.68f
			else -> width * 0.32f
		}
		val y = if (position == "tc" || position.endsWith("t")) height * 0.32f else height * 0.68f
		canvas.drawCircle(x, y, width * 0.07f, paint)
		// Restores STROKE so the next onDraw outlines the rectangle instead of filling it.
		paint.style = Paint.Style.STROKE
	}
}
