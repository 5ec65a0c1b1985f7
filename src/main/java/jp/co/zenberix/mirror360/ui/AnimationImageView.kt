/*
 * A custom view that can be created from code or layout XML through the overloaded constructors;
 * its empty onDraw paints nothing.
 */
package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class AnimationImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
    }
}
