/*
 * Draws a small badge: a blue rounded rectangle inset 3 pixels with corner radius 10, then a white
 * circle of radius 5 and a closed white five-point polygon. The points are fractions of the view
 * size, so on a 100×100 view the polygon's second point sits at (39, 40).
 */
package uts.sdk.modules.zooWatermarkCamera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

@SuppressLint("ViewConstructor")
internal class BrandMarkView: View {
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG);
  constructor(context: Context):super(context) {}

  override fun onDraw(canvas: Canvas) {
	  super.onDraw(canvas);
	  paint.color = 0xFF147FD1.toInt();
	  canvas.drawRoundRect(3F, 3F, width.toFloat() - 3F, height.toFloat() - 3F, 10F, 10F, paint);
	  paint.color = Color.WHITE;
	  canvas.drawCircle(width * 0.72F, height * 0.27F, 5F, paint);
	  val path = Path();
	  path.moveTo(width * 0.14F, height * 0.78F);
	  path.lineTo(width * 0.39F, height * 0.40F);
	  path.lineTo(width * 0.56F, height * 0.64F);
	  path.lineTo(width * 0.68F, height * 0.52F);
	  path.lineTo(width * 0.88F, height * 0.78F);
	  path.close();
	  canvas.drawPath(path, paint);
  }
}
