/*
 * Draws a small stacked-thumbnail indicator for burst shots with a "count/maxCount" pill badge in
 * the top-right corner. Every public property setter calls invalidate(), so assigning any of them
 * redraws the view. onDraw sizes everything from the shorter view side. It draws either a dashed
 * empty placeholder or up to three overlapping cards, and then the badge. The two Paint objects
 * are shared between these steps, so any style changed for one step is set back afterwards.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max
import kotlin.math.min

class ZooBurstStackView : View {
  /**
   * Shown only as the numerator of the badge label; it is not checked against shots.size or
   * maxCount.
   */
  var count: Int = 0
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Only the first three bitmaps are drawn, and shots[0] ends up as the front card. Recycled
   * bitmaps are skipped but keep their white card.
   */
  var shots: List<Bitmap> = listOf()
    set(value) {
      field = value
      invalidate()
    }

  var maxCount: Int = 10
    set(value) {
      field = value
      invalidate()
    }

  var tintColor: Int = 0xFF20242A.toInt()
    set(value) {
      field = value
      invalidate()
    }

  var badgeColor: Int = 0xFF1677FF.toInt()
    set(value) {
      field = value
      invalidate()
    }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = resources.displayMetrics.density * 1.4f
  }

  constructor(context: Context) : super(context)

  /**
   * Returns the largest centred square of the bitmap, so drawing it into a square card crops
   * instead of stretching. For example, 400x300 gives side 300 and Rect(50, 0, 350, 300).
   */
  private fun centerCropSource(bitmap: Bitmap): Rect {
    val side = min(bitmap.width, bitmap.height)
    val left = (bitmap.width - side) / 2
    val top = (bitmap.height - side) / 2
    return Rect(left, top, left + side, top + side)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val size = min(width, height).toFloat()
    if (size <= 0f) return
    val stackSize = size * 0.62f
    val offset = size * 0.10f
    // The front card is moved right by offset and up by offset so that the cards behind it,
    // shifted left and down, stay centred. For 100x100: stackSize 62 and offset 10 give left 29
    // and top 9, and card 2 lands at (9, 29)-(71, 91).
    val left = (width - stackSize + offset * 2f) / 2f
    val top = (height - stackSize - offset * 2f) / 2f
    if (shots.isEmpty()) {
      // Keeps the tint's RGB and forces alpha to 0x59, giving a faint dashed outline.
      strokePaint.color = (tintColor and 0x00ffffff) or 0x59000000
      strokePaint.pathEffect = DashPathEffect(floatArrayOf(size * 0.09f, size * 0.07f), 0f)
      val l = (width - stackSize) / 2f
      val t = (height - stackSize) / 2f
      canvas.drawRoundRect(RectF(l, t, l + stackSize, t + stackSize), offset, offset, strokePaint)
      // strokePaint is reused for the card borders, so the dash effect must be cleared here. This
      // branch returns early, so no badge is drawn while shots is empty.
      strokePaint.pathEffect = null
      return
    } else {
      val visible = min(shots.size, 3)
      // Draws from the back card to the front one, so lower indices paint over higher ones.
      for (i in visible - 1 downTo 0) {
        val dx = i * offset
        val dy = i * offset
        val dest = RectF(left - dx, top + dy, left - dx + stackSize, top + dy + stackSize)
        // The save/clip/restore sequence confines the white fill and the bitmap to the rounded
        // card, and the border is then drawn outside the clip.
        val save = canvas.save()
        val path = Path().apply { addRoundRect(dest, offset, offset, Path.Direction.CW) }
        canvas.clipPath(path)
        paint.color = Color.WHITE
        canvas.drawRect(dest, paint)
        val bitmap = shots[i]
        if (!bitmap.isRecycled) {
          canvas.drawBitmap(bitmap, centerCropSource(bitmap), dest, paint)
        }
        canvas.restoreToCount(save)
        strokePaint.color = 0xE0FFFFFF.toInt()
        canvas.drawRoundRect(dest, offset, offset, strokePaint)
      }
    }
    val label = "$count/$maxCount"
    paint.color = badgeColor
    paint.textSize = size * 0.24f
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.textAlign = Paint.Align.CENTER
    val labelWidth = paint.measureText(label)
    // The pill is at least as wide as it is tall (0.34*size), so short labels give a circle.
    val badgeWidth = max(labelWidth + size * 0.16f, size * 0.34f)
    val badgeHeight = size * 0.34f
    val badge = RectF(width - badgeWidth, 0f, width.toFloat(), badgeHeight)
    canvas.drawRoundRect(badge, badgeHeight / 2f, badgeHeight / 2f, paint)
    paint.color = Color.WHITE
    val fontMetrics = paint.fontMetrics
    // Subtracting half of (ascent + descent) centres the glyphs vertically on the badge.
    canvas.drawText(label, badge.centerX(), badge.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f, paint)
    // paint is shared, so alignment is reset to its default after the badge text.
    paint.textAlign = Paint.Align.LEFT
  }
}
