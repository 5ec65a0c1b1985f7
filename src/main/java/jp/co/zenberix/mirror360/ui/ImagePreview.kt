/*
 * Shows one bitmap from a list of image file paths, turned and scaled to cover the whole view.
 * setFileLists must run before selectBitmap, since the list is lateinit, and it loads the middle
 * file first. selectBitmap decodes into the current bitmap's memory and, when the image size
 * changes, requests a layout. onLayout then rebuilds the matrix that onDraw uses, and it is also
 * where a setRotate angle takes effect.
 */
package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import jp.co.zenberix.util.pr

class ImagePreview @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var currentBitmap: Bitmap? = null // 選択中のBitmap
        private set

    private lateinit var fileLists: List<String> // ファイルリスト

    private lateinit var mtx: Matrix
    private var contentWidth = 0
    private var contentHeight = 0
    private var contentRotate = 0
    private var currentIndex = 0
    private var lastInvalidateTime: Long = 0

    override fun onDraw(canvas: Canvas) {
        if (currentBitmap != null) canvas.drawBitmap(currentBitmap!!, mtx, null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        mtx = Matrix()
        val cw = Math.max(contentWidth, contentHeight)
        val ch = Math.min(contentWidth, contentHeight)
        // The content is turned about its own centre, then shifted by (ch/2, cw/2). That puts its
        // top-left at the origin when the turned content is ch wide and cw tall, as after a 90
        // degree turn of landscape content.
        if (contentRotate != 0) {
            mtx.postTranslate(-contentWidth / 2f, -contentHeight / 2f)
            mtx.postRotate(contentRotate.toFloat())
            mtx.postTranslate(ch / 2f, cw / 2f)
        }
        mtx.postTranslate((width - ch) / 2f, (height - cw) / 2f)
        // The larger ratio makes the content cover the view. For example, 1920x1080 content gives
        // cw 1920 and ch 1080, so in a 540x960 view the scale is max(0.5, 0.5) = 0.5.
        val scale = Math.max(width.toFloat() / ch, height.toFloat() / cw)
        mtx.postScale(scale, scale, width / 2f, height / 2f)

        pr("scale::" + scale)
        pr("width::" + width)
        pr("height::" + height)
        pr("cw::" + cw)
        pr("ch::" + ch)
    }

    /**
     * Bitmapの取得
     * @param path 画像ファイルのパス
     * @return 画像データ
     */
    private fun getBitmap(path: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        options.inMutable = true
        // The decode writes into the shown bitmap's memory, so the new image must fit in it, and
        // the bitmap returned may be that same object.
        if (currentBitmap != null) options.inBitmap = currentBitmap

        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * Bitmapを選択する
     * @param index
     */
    fun selectBitmap(index: Int) {
        // 30ミリ秒以内ならば二重のインデックス更新を行わない
        if (SystemClock.uptimeMillis() - lastInvalidateTime < 30L) return
        // The time is recorded before the index is checked, so a rejected call also starts a new
        // 30 ms window.
        lastInvalidateTime = SystemClock.uptimeMillis()

        if (index in 0..fileLists.size - 1) {
            // 変更無い場合は何もしない
            if (index == currentIndex) return
            // ファイルリストにない場合は無視
            if (fileLists[index] == null) return
            // Bitmapを読み込み
            currentBitmap = getBitmap(fileLists[index])

            // If the decode fails, currentBitmap is left null and onDraw draws nothing, while the
            // index and the content size keep their old values.
            if (currentBitmap != null) {
                // A new content size needs a new matrix, which onLayout builds.
                if (contentWidth != currentBitmap!!.width || contentHeight != currentBitmap!!.height) requestLayout()
                contentWidth = currentBitmap!!.width
                contentHeight = currentBitmap!!.height
                currentIndex = index
            }
            invalidate()
        }
    }

    /**
     * ファイルリストのセット
     * @param list ファイルリスト
     */
    fun setFileLists(list: List<String>) {
        if (list.size <= 0) return
        this.fileLists = list
        // Shows the middle file first, e.g. index 2 of 5; an empty list is ignored and the
        // previous list is kept. No index is current for a new list, so the middle one always loads.
        currentIndex = -1
        selectBitmap(list.size / 2)
    }

    /**
     * コンテンツの回転角を設定
     * @param rotate コンテンツの回転角
     */
    fun setRotate(rotate: Int) {
        contentRotate = rotate
    }

}
