/*
 * Paints white everywhere except a centred hole spanning the middle 60% of each side, with 24 px
 * rounded corners on API 21 and later. The outer rectangle runs clockwise and the inner one
 * counter-clockwise. Under the path's default non-zero fill rule the inner area winds to zero, so
 * it stays unpainted.
 */
package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.View

class LightView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()
    override fun onDraw(canvas: Canvas) {
        paint.color = Color.WHITE

        val path = Path()
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        val l = w * 0.2F
        val t = h * 0.2F
        val r = w * 0.8F
        val b = h * 0.8F

        path.addRect(0F, 0F, w , h, Path.Direction.CW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            path.addRoundRect(l, t, r, b, 24f, 24f, Path.Direction.CCW)
        } else {
            path.addRect(l, t, r, b, Path.Direction.CCW)
        }

        canvas.drawPath(path, paint)

    }
}
