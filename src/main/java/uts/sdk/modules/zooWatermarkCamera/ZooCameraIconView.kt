/*
 * Draws one of a fixed set of line icons, picked by a string key, using a stroked Paint on a 24x24
 * design grid. sx and sy map grid units to pixels by width and height separately, and the move,
 * line and circle helpers apply that mapping, so each icon's shape stretches with the view's
 * aspect ratio. When variant is set it overrides icon. Active state recolours the stroke and can
 * add a translucent rounded background. Any key not matched by the when block draws nothing apart
 * from that background.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class ZooCameraIconView : View {
  /**
   * Changing any of these properties triggers a redraw through its setter.
   */
  var icon: String = ""
    set(value) {
      field = value
      invalidate()
    }

  var active: Boolean = false
    set(value) {
      field = value
      invalidate()
    }

  var tintColor: Int = 0xFF20242A.toInt()
    set(value) {
      field = value
      invalidate()
    }

  var activeColor: Int = 0xFF1677FF.toInt()
    set(value) {
      field = value
      invalidate()
    }

  /**
   * When false, an active icon changes only its stroke colour and gets no tinted background.
   */
  var drawsActiveBackground: Boolean = true
    set(value) {
      field = value
      invalidate()
    }

  /**
   * When non-null, this key is drawn in place of icon.
   */
  var variant: String? = null
    set(value) {
      field = value
      invalidate()
    }

  /**
   * The initial color only reflects the default tintColor. onDraw assigns the colour again on
   * every pass, so later tint changes still apply.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = resources.displayMetrics.density * 1.75f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    color = tintColor
  }

  /**
   * Assigning through the setter also calls invalidate().
   */
  constructor(context: Context, icon: String) : super(context) {
    this.icon = icon
  }

  /**
   * Maps a 24-unit design coordinate to pixels. With a width of 48, sx(12f) is 24.
   */
  private fun sx(value: Float): Float = width * value / 24f
  private fun sy(value: Float): Float = height * value / 24f

  private fun move(path: Path, x: Float, y: Float) {
    path.moveTo(sx(x), sy(y))
  }

  private fun line(path: Path, x: Float, y: Float) {
    path.lineTo(sx(x), sy(y))
  }

  private fun circle(canvas: Canvas, x: Float, y: Float, radius: Float) {
    // The radius is scaled by width only, so circles stay circular on non-square views.
    canvas.drawCircle(sx(x), sy(y), sx(radius), paint)
  }

  private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
    canvas.drawLine(sx(x1), sy(y1), sx(x2), sy(y2), paint)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (active && drawsActiveBackground) {
      val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the active colour's RGB and forces alpha to 0x1F for a faint fill, inset 2px with
        // corners at 22% of the width.
        color = (activeColor and 0x00ffffff) or 0x1F000000
        style = Paint.Style.FILL
      }
      canvas.drawRoundRect(2f, 2f, width - 2f, height - 2f, width * 0.22f, width * 0.22f, fill)
    }
    paint.color = if (active) activeColor else tintColor
    val path = Path()
    val activeIcon = variant ?: icon
    when (activeIcon) {
      "flash", "torch", "flash-off" -> {
        move(path, 13.2f, 4.32f)
        line(path, 8.16f, 12.48f)
        line(path, 12.24f, 12.48f)
        line(path, 10.32f, 19.68f)
        line(path, 16.32f, 10.08f)
        line(path, 12.0f, 10.08f)
        path.close()
        canvas.drawPath(path, paint)
        if (activeIcon == "flash-off") {
          line(canvas, 5.76f, 5.28f, 18.24f, 18.72f)
        }
        if (activeIcon == "torch") {
          listOf(4.8f, 12.0f, 19.2f).forEach { x ->
            line(canvas, x, 1.92f, x, 3.36f)
          }
        }
      }
      "flash-auto" -> {
        move(path, 11.52f, 3.84f)
        line(path, 6.72f, 12.48f)
        line(path, 10.8f, 12.48f)
        line(path, 9.12f, 19.68f)
        line(path, 14.64f, 10.08f)
        line(path, 10.56f, 10.08f)
        path.close()
        canvas.drawPath(path, paint)
        // Text needs FILL style, and paint is shared with later strokes, so the style is switched
        // back to STROKE after drawing.
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = sx(5.28f)
        paint.typeface = Typeface.DEFAULT_BOLD
        val fontMetrics = paint.fontMetrics
        // Subtracting the (negative) ascent puts the top of the glyph at about 11.28 grid units,
        // beside the smaller bolt.
        canvas.drawText("A", sx(14.88f), sy(11.28f) - fontMetrics.ascent, paint)
        paint.style = Paint.Style.STROKE
        paint.textAlign = Paint.Align.LEFT
      }
      "location-target" -> {
        circle(canvas, 12f, 12f, 7f)
        circle(canvas, 12f, 12f, 2.2f)
        line(canvas, 12f, 2f, 12f, 5f)
        line(canvas, 12f, 19f, 12f, 22f)
        line(canvas, 2f, 12f, 5f, 12f)
        line(canvas, 19f, 12f, 22f, 12f)
      }
      "add" -> {
        circle(canvas, 12f, 12f, 9f)
        line(canvas, 12f, 8f, 12f, 16f)
        line(canvas, 8f, 12f, 16f, 12f)
      }
      "remove" -> {
        circle(canvas, 12f, 12f, 9f)
        line(canvas, 8f, 12f, 16f, 12f)
      }
      "watermark" -> {
        canvas.drawRoundRect(RectF(sx(3f), sy(3f), sx(21f), sy(21f)), sx(2f), sx(2f), paint)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = sx(9f)
        paint.typeface = Typeface.DEFAULT_BOLD
        val fontMetrics = paint.fontMetrics
        // Offsetting by half of (ascent + descent) centres the glyph vertically inside the frame.
        canvas.drawText("印", sx(12f), sy(12f) - (fontMetrics.ascent + fontMetrics.descent) / 2f, paint)
        paint.style = Paint.Style.STROKE
      }
      "switch-camera", "flip" -> {
        // Two open arcs, each ending in an L-shaped arrowhead at opposite corners. The path is
        // never closed, so the arcs stay separate strokes.
        move(path, 21f, 12f)
        path.cubicTo(sx(21f), sy(7.03f), sx(16.97f), sy(3f), sx(12f), sy(3f))
        path.cubicTo(sx(9.41f), sy(3f), sx(7.09f), sy(3.91f), sx(5.26f), sy(5.74f))
        line(path, 3f, 8f)
        move(path, 3f, 3f)
        line(path, 3f, 8f)
        line(path, 8f, 8f)
        move(path, 3f, 12f)
        path.cubicTo(sx(3f), sy(16.97f), sx(7.03f), sy(21f), sx(12f), sy(21f))
        path.cubicTo(sx(14.59f), sy(21f), sx(16.91f), sy(20.09f), sx(18.74f), sy(18.26f))
        line(path, 21f, 16f)
        move(path, 16f, 16f)
        line(path, 21f, 16f)
        line(path, 21f, 21f)
        canvas.drawPath(path, paint)
      }
      "video" -> {
        canvas.drawRoundRect(RectF(sx(2f), sy(6f), sx(16f), sy(18f)), sx(2f), sx(2f), paint)
        move(path, 16f, 10f)
        line(path, 22f, 7f)
        line(path, 22f, 17f)
        line(path, 16f, 14f)
        path.close()
        canvas.drawPath(path, paint)
      }
      "gallery" -> {
        canvas.drawRoundRect(RectF(sx(3f), sy(3f), sx(21f), sy(21f)), sx(2f), sx(2f), paint)
        circle(canvas, 9f, 9f, 2f)
        move(path, 21f, 15f)
        line(path, 16f, 10f)
        line(path, 5f, 21f)
        canvas.drawPath(path, paint)
      }
      "grid" -> {
        line(canvas, 9f, 3f, 9f, 21f)
        line(canvas, 15f, 3f, 15f, 21f)
        line(canvas, 3f, 9f, 21f, 9f)
        line(canvas, 3f, 15f, 21f, 15f)
      }
      "ban" -> {
        circle(canvas, 12f, 12f, 9f)
        line(canvas, 5.7f, 5.7f, 18.3f, 18.3f)
      }
      "location", "map-pin" -> {
        // Four cubics form the teardrop outline, whose tip meets at (12, 22). The inner dot is
        // drawn separately.
        move(path, 20f, 10f)
        path.cubicTo(sx(20f), sy(15f), sx(12f), sy(22f), sx(12f), sy(22f))
        path.cubicTo(sx(12f), sy(22f), sx(4f), sy(15f), sx(4f), sy(10f))
        path.cubicTo(sx(4f), sy(5.6f), sx(7.6f), sy(2f), sx(12f), sy(2f))
        path.cubicTo(sx(16.4f), sy(2f), sx(20f), sy(5.6f), sx(20f), sy(10f))
        path.close()
        canvas.drawPath(path, paint)
        circle(canvas, 12f, 10f, 3f)
      }
      "settings" -> {
        // The outline alternates short lines and cubics around the centre circle to trace the gear
        // teeth, and it returns to its start at (12.22, 2).
        circle(canvas, 12f, 12f, 3f)
        move(path, 12.22f, 2f)
        line(path, 11.78f, 2f)
        path.cubicTo(sx(10.68f), sy(2f), sx(9.78f), sy(2.9f), sx(9.78f), sy(4f))
        path.cubicTo(sx(9.78f), sy(4.72f), sx(9.39f), sy(5.39f), sx(8.78f), sy(5.75f))
        line(path, 8.35f, 6f)
        path.cubicTo(sx(7.73f), sy(6.36f), sx(6.96f), sy(6.36f), sx(6.34f), sy(6f))
        line(path, 6.19f, 5.92f)
        path.cubicTo(sx(5.24f), sy(5.37f), sx(4.01f), sy(5.7f), sx(3.46f), sy(6.65f))
        line(path, 3.24f, 7.03f)
        path.cubicTo(sx(2.69f), sy(7.98f), sx(3.02f), sy(9.21f), sx(3.97f), sy(9.76f))
        line(path, 4.12f, 9.85f)
        path.cubicTo(sx(4.74f), sy(10.21f), sx(5.12f), sy(10.87f), sx(5.12f), sy(11.59f))
        line(path, 5.12f, 12.1f)
        path.cubicTo(sx(5.12f), sy(12.82f), sx(4.74f), sy(13.49f), sx(4.12f), sy(13.85f))
        line(path, 3.97f, 13.94f)
        path.cubicTo(sx(3.02f), sy(14.49f), sx(2.69f), sy(15.72f), sx(3.24f), sy(16.67f))
        line(path, 3.46f, 17.05f)
        path.cubicTo(sx(4.01f), sy(18f), sx(5.24f), sy(18.33f), sx(6.19f), sy(17.78f))
        line(path, 6.34f, 17.7f)
        path.cubicTo(sx(6.96f), sy(17.34f), sx(7.73f), sy(17.34f), sx(8.35f), sy(17.7f))
        line(path, 8.78f, 17.95f)
        path.cubicTo(sx(9.39f), sy(18.31f), sx(9.78f), sy(18.98f), sx(9.78f), sy(19.7f))
        line(path, 9.78f, 20f)
        path.cubicTo(sx(9.78f), sy(21.1f), sx(10.68f), sy(22f), sx(11.78f), sy(22f))
        line(path, 12.22f, 22f)
        path.cubicTo(sx(13.32f), sy(22f), sx(14.22f), sy(21.1f), sx(14.22f), sy(20f))
        line(path, 14.22f, 19.82f)
        path.cubicTo(sx(14.22f), sy(19.1f), sx(14.61f), sy(18.43f), sx(15.22f), sy(18.07f))
        line(path, 15.65f, 17.82f)
        path.cubicTo(sx(16.27f), sy(17.46f), sx(17.04f), sy(17.46f), sx(17.66f), sy(17.82f))
        line(path, 17.81f, 17.9f)
        path.cubicTo(sx(18.76f), sy(18.45f), sx(19.99f), sy(18.12f), sx(20.54f), sy(17.17f))
        line(path, 20.76f, 16.79f)
        path.cubicTo(sx(21.31f), sy(15.84f), sx(20.98f), sy(14.61f), sx(20.03f), sy(14.06f))
        line(path, 19.88f, 13.97f)
        path.cubicTo(sx(19.26f), sy(13.61f), sx(18.88f), sy(12.94f), sx(18.88f), sy(12.22f))
        line(path, 18.88f, 11.71f)
        path.cubicTo(sx(18.88f), sy(10.99f), sx(19.26f), sy(10.33f), sx(19.88f), sy(9.97f))
        line(path, 20.03f, 9.88f)
        path.cubicTo(sx(20.98f), sy(9.33f), sx(21.31f), sy(8.1f), sx(20.76f), sy(7.15f))
        line(path, 20.54f, 6.77f)
        path.cubicTo(sx(19.99f), sy(5.82f), sx(18.76f), sy(5.49f), sx(17.81f), sy(6.04f))
        line(path, 17.66f, 6.12f)
        path.cubicTo(sx(17.04f), sy(6.48f), sx(16.27f), sy(6.48f), sx(15.65f), sy(6.12f))
        line(path, 15.22f, 5.87f)
        path.cubicTo(sx(14.61f), sy(5.51f), sx(14.22f), sy(4.84f), sx(14.22f), sy(4.12f))
        line(path, 14.22f, 4f)
        path.cubicTo(sx(14.22f), sy(2.9f), sx(13.32f), sy(2f), sx(12.22f), sy(2f))
        canvas.drawPath(path, paint)
      }
      "close" -> {
        // The two diagonals of a square from 7 to 17 units form a cross.
        line(canvas, 17f, 7f, 7f, 17f)
        line(canvas, 7f, 7f, 17f, 17f)
      }
    }
  }
}
