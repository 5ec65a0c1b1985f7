/*
 * Draws a slider as a thin rounded track broken by a 30dp slot that holds a 24dp icon. The slot's
 * position follows value/maxValue, and a styleable flag picks horizontal or vertical layout.
 * setValue clamps into 0..maxValue and redraws only on change. setMaxValue just stores the bound,
 * so a later call neither re-clamps value nor redraws.
 */
package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import jp.co.zenberix.mirror360.R
import jp.co.zenberix.util.pr

class SliderCustomView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

	/**
	 * Pixels per dp; sizes below are written in dp and multiplied by this.
	 */
	private val dp = resources.displayMetrics.density
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

	private var value = 0.0f
	private var maxValue = 100.0f
	private var isVertical = false

    private var icon: Bitmap? = null

	init {
		val attributes = context.theme.obtainStyledAttributes(
				attrs, R.styleable.SliderCustomView, 0, 0
		)

		try {
			isVertical = attributes.getBoolean(R.styleable.SliderCustomView_vertical, false)
            // Falls back to R.drawable.brightness when the icon attribute is absent, then scales
            // to a 24dp square that sits 3dp inside the 30dp slot (3+24+3).
            val bmpOriginal = BitmapFactory.decodeResource(resources, attributes.getResourceId(R.styleable.SliderCustomView_icon, R.drawable.brightness))
            val width = 24*dp
            val height = 24*dp
            icon = Bitmap.createScaledBitmap(bmpOriginal, width.toInt(), height.toInt(), true)

		} finally {
			attributes.recycle()
		}

        // Paint shadow layers on non-text shapes are only rendered reliably with software
        // rendering, so the view opts out of the hardware layer.
        setLayerType(LAYER_TYPE_SOFTWARE, paint)

	}

	override fun onDraw(canvas: Canvas) {
        val path = Path()
		paint.color = Color.WHITE

		val wf = canvas.width.toFloat()
		val hf = canvas.height.toFloat()

		pr(dp)
		pr(wf)
		pr(hf)

        paint.setShadowLayer(1.0f * dp, 0.0f, 0.0f, Color.parseColor("#4C000000"))
		if (isVertical) {
            // py is the top of the icon slot. value 0 puts it at hf-30dp (bottom) and maxValue
            // puts it at 0. Example: hf=200, dp=1, value=50 of 100 gives 170-85=85.
            val py = hf - 30.0f * dp - Math.round((hf - 30.0f * dp) * (value / maxValue))

            pr("py"+py)
            pr("value:"+value)

            // Upper track runs from 1dp down to the slot; it is skipped when the slot touches the
            // top.
            if (py > 0) {
                path.addRoundRect(wf/2.0f - 1.0f * dp, 1.0f * dp, wf/2.0f + 1.0f * dp, py, 2.0f * dp, 2.0f * dp, Path.Direction.CW)
            }
            // Lower track starts 30dp below py, so it skips the slot, and is skipped when the slot
            // reaches the bottom.
            if (hf - (py + 30.0f * dp) > 0 ) {
                path.addRoundRect(wf/2.0f - 1.0f * dp, py+30.0f * dp, wf/2.0f + 1.0f * dp, hf - 1.0f * dp, 2.0f * dp, 2.0f * dp, Path.Direction.CW)
            }

            icon?.let { bitmap ->
                canvas.drawBitmap(bitmap, 3.0f*dp, py+3.0f*dp, paint)
			}
		} else {
			// px is the slot's left edge, from 0 to wf-31dp. Example: wf=331, dp=1, value=25 of
			// 100 gives round(300*0.25)=75.
			val px = Math.round((wf - 1.0f * dp - 30.0f * dp) * (value / maxValue)).toFloat()

			pr("px"+px)

			// Left track segment is omitted while the slot sits at the left end.
			if (px > 1) {
                path.addRoundRect(1.0f * dp, hf/2.0f - 1.0f * dp, px, hf/2.0f + 1.0f * dp, 2.0f * dp, 2.0f * dp, Path.Direction.CW)
            }
			// Always added, since px never exceeds wf-31dp and the segment keeps at least 1dp.
			path.addRoundRect(px + 30.0f * dp, hf/2.0f - 1.0f * dp, wf - 1.0f * dp, hf/2.0f + 1.0f * dp, 2.0f * dp, 2.0f * dp, Path.Direction.CW)

			icon?.let { bitmap ->
				canvas.drawBitmap(bitmap, px+3.0f*dp, 3.0f*dp, paint) }
		}
        canvas.drawPath(path, paint)
	}

	fun setValue(newValue: Float) {
		// Clamps into range; with maxValue 100, -5 becomes 0 and 150 becomes 100.
		val newValue = if (newValue < 0) 0.0f else if (newValue > maxValue) maxValue else newValue
		// Unchanged values skip invalidate, avoiding redundant redraws.
		if (this.value != newValue) {
			this.value = newValue
			invalidate()
		}
	}

	fun setMaxValue(max: Float) {
		pr("setMaxValue:"+max)
		this.maxValue = max
	}
}
