/*
 * Text view that paints a gradient speech-bubble background before drawing its text. The body is a
 * rounded rectangle inset 8dp at top and bottom, and that margin holds triangular arrows. Arrows
 * can appear in any mix of six positions chosen by independent styleable flags. Side arrows shift
 * inward by offsets read from attributes, while center arrows follow the view's width. All shapes
 * share one path and one gradient paint, and the superclass draws the text afterwards so it stays
 * on top.
 */
package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.TextView
import jp.co.zenberix.mirror360.R
import jp.co.zenberix.util.pr

class ToolTipView @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    private val dp = resources.displayMetrics.density
    private val paint = Paint()

    /**
     * Each enabled flag adds its own triangle. Only top-center defaults on, so a view with no
     * arrow attributes still shows one arrow.
     */
    private var arrowTopCenter = true
    private var arrowTopLeft = false
    private var arrowTopRight = false
    private var arrowBottomLeft = false
    private var arrowBottomCenter = false
    private var arrowBottomRight = false

    /**
     * Base offset moves the 10dp-wide arrow base and point offset moves its tip. Both 0 gives a
     * base of 10..20dp with the tip at 15dp; a point offset of 5 leans the tip to 20dp.
     */
    private var arrowBasePointX = 0.0f
    private var arrowPointX = 0.0f

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ToolTipView, 0, 0)
        try {
            arrowTopLeft = attributes.getBoolean(R.styleable.ToolTipView_arrow_top_left, false)
            arrowTopCenter = attributes.getBoolean(R.styleable.ToolTipView_arrow_top_center, true)
            arrowTopRight = attributes.getBoolean(R.styleable.ToolTipView_arrow_top_right, false)
            arrowBottomLeft = attributes.getBoolean(R.styleable.ToolTipView_arrow_bottom_left, false)
            arrowBottomCenter = attributes.getBoolean(R.styleable.ToolTipView_arrow_bottom_center, false)
            arrowBottomRight = attributes.getBoolean(R.styleable.ToolTipView_arrow_bottom_right, false)

            // Offsets are in dp units.
            arrowBasePointX = attributes.getFloat(R.styleable.ToolTipView_arrow_base_point_x, 0.0f)
            arrowPointX = attributes.getFloat(R.styleable.ToolTipView_arrow_point_x, 0.0f)

        } finally {
            attributes.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {

        val path = Path()
        val wf = canvas.width.toFloat()
        val hf = canvas.height.toFloat()

        pr(dp)
        pr(wf)
        pr(hf)

        // Rebuilt on every draw so the diagonal gradient spans the current size from top-left to
        // bottom-right. With null positions the colors are spaced evenly, and CLAMP repeats the
        // end colors beyond that span.
        val gradient = LinearGradient(0.0f, 0.0f, wf, hf, intArrayOf(Color.parseColor("#de4c89"),Color.parseColor("#b549a1"),Color.parseColor("#9347b5"),Color.parseColor("#7445c7"),Color.parseColor("#595bd5")), null, Shader.TileMode.CLAMP)
        paint.shader = gradient

        // 矢印以外の部分
        path.addRoundRect(0.0f, 8.0f * dp, wf, hf - 8.0f * dp, 4.0f * dp, 4.0f * dp, Path.Direction.CW)

        // Each arrow is an open three-point subpath whose base lies on the body's top edge at 8dp
        // and whose tip reaches y=0. The default fill style closes it into a triangle.
        if (arrowTopLeft) {
            path.moveTo((arrowBasePointX + 10.0f) * dp, 8.0f * dp)
            path.lineTo((arrowPointX + 15.0f) * dp, 0.0f * dp)
            path.lineTo((arrowBasePointX + 20.0f) * dp, 8.0f * dp)
        }
        // Centered 10dp base with its tip at the horizontal midpoint.
        if (arrowTopCenter) {
            path.moveTo(wf / 2.0f - 5.0f * dp, 8.0f * dp)
            path.lineTo(wf / 2.0f, 0.0f * dp)
            path.lineTo(wf / 2.0f + 5.0f * dp, 8.0f * dp)
        }
        // Mirror of the left arrow, measured inward from the right edge.
        if (arrowTopRight) {
            path.moveTo(wf - (arrowBasePointX + 20.0f) * dp, 8.0f * dp)
            path.lineTo(wf - (arrowPointX + 15.0f) * dp, 0.0f * dp)
            path.lineTo(wf - (arrowBasePointX + 10.0f) * dp, 8.0f * dp)
        }
        // Bottom arrows repeat the top shapes flipped, with the base at hf-8dp and the tip at hf.
        if (arrowBottomLeft) {
            path.moveTo((arrowBasePointX + 10.0f) * dp, hf - 8.0f * dp)
            path.lineTo((arrowPointX + 15.0f) * dp, hf - 0.0f * dp)
            path.lineTo((arrowBasePointX + 20.0f) * dp, hf - 8.0f * dp)
        }
        if (arrowBottomCenter) {
            path.moveTo(wf / 2.0f - 5.0f * dp, hf - 8.0f * dp)
            path.lineTo(wf / 2.0f, hf - 0.0f * dp)
            path.lineTo(wf / 2.0f + 5.0f * dp, hf - 8.0f * dp)
        }
        if (arrowBottomRight) {
            path.moveTo(wf - (arrowBasePointX + 20.0f) * dp, hf - 8.0f * dp)
            path.lineTo(wf - (arrowPointX + 15.0f) * dp, hf - 0.0f * dp)
            path.lineTo(wf - (arrowBasePointX + 10.0f) * dp, hf - 8.0f * dp)
        }

        // The background is drawn before super.onDraw so the text renders over the bubble rather
        // than under it.
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
