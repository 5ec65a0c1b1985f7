/*
 * Robolectric tests, run with native graphics, for the preview screen and ImagePreview. Each test
 * writes solid gray JPEGs where the capture screen leaves them. The frame on screen is recovered
 * from its gray level. Orientation sensor events act as tilt, and the slider moves the base point
 * that tilt is measured from.
 */
package jp.co.zenberix.mirror360

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import java.io.File
import java.time.Duration
import jp.co.zenberix.mirror360.ui.ImagePreview
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Mirror3DPreviewActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Registered in setUp so the activity finds an orientation sensor when it subscribes.
     */
    private val orientationSensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)

    @Before
    fun setUp() {
        resetAppState()
        sensors.addSensor(orientationSensor)
    }

    /** Writes 40x30 frames 00000.jpg.. where the capture leaves them; frame k is gray k * 60. */
    private fun writeFrames(count: Int) = (0 until count).map { k ->
        val file = File(app.cacheDir, "mirror3d_temp").apply { mkdirs() }.resolve(String.format("%05d.jpg", k))
        // With 5 frames the brightest level is 4 * 60 = 240, which stays within 0..255.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(k * 60, k * 60, k * 60)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        file.path
    }

    /**
     * JPEG can shift the level slightly, so the value is rounded back to a frame number; for
     * example, 118 / 60 is 1.97, which rounds to 2.
     */
    private fun frameShown(preview: ImagePreview) = Math.round(Color.red(preview.currentBitmap!!.getPixel(20, 15)) / 60f)

    private fun frameShown(activity: Mirror3DPreviewActivity) = frameShown(activity.findViewById<ImagePreview>(R.id.imagePreview)!!)

    /** Lets more than ImagePreview's 30 ms pass. */
    private fun later(millis: Long = 31) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Waits past the 30 ms gap first, so ImagePreview does not drop this selection.
     */
    private fun tilt(roll: Float) {
        later()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientationSensor, floatArrayOf(0f, 0f, roll))
            .setTimestamp(1).build())
    }

    @Test
    fun sliderAndTiltPickFramesAndShareSendsRotatedJpeg() {
        writeFrames(5)
        val activity = Robolectric.buildActivity(Mirror3DPreviewActivity::class.java).setup().get()
        // With 5 frames the screen opens on the middle frame, 2.
        assertEquals(2, frameShown(activity))

        val seekBar = activity.findViewById<SeekBar>(R.id.tiltSeekBar)
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        later()
        drag.onStartTrackingTouch(seekBar)
        seekBar.progress = 1
        drag.onStopTrackingTouch(seekBar)
        // Progress 1 shows frame 4 - 1 = 3, because the slider runs opposite to the frame order.
        assertEquals(3, frameShown(activity))

        // The drag moved the base point by one frame.
        tilt(0f)
        // After the drag, roll 0 lands on progress 3 instead of the 2 it gives without a drag, so
        // frame 4 - 3 = 1 is shown.
        assertEquals(3, seekBar.progress)
        assertEquals(1, frameShown(activity))

        activity.findViewById<ImageButton>(R.id.shareButton).performClick()
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("jp.co.zenberix.mirror360.provider", uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // The 40x30 frame arrives as 30x40, turned a quarter turn before sharing.
        assertEquals(30 to 40, shared.width to shared.height)

        val reopened = Robolectric.buildActivity(Mirror3DPreviewActivity::class.java).setup().get()
        // The frames are still on disk, so a new screen sets the slider max to the frame count
        // minus one.
        assertEquals(4, reopened.findViewById<SeekBar>(R.id.tiltSeekBar).max)
    }

    @Test
    fun rollFromMinus30To30SpansTheFrames() {
        writeFrames(5)
        val activity = Robolectric.buildActivity(Mirror3DPreviewActivity::class.java).setup().get()
        val seekBar = activity.findViewById<SeekBar>(R.id.tiltSeekBar)
        // Each 15 degrees of roll is one step from -30, rounded down: 14.9 gives 44.9 / 15 = 2.99,
        // so step 2, while 15.1 gives step 3.
        for ((roll, index) in listOf(30f to 4, -30f to 0, 0f to 2, 14.9f to 2, 15.1f to 3)) {
            tilt(roll)
            assertEquals("roll $roll", index, seekBar.progress)
            assertEquals("roll $roll", 4 - index, frameShown(activity))
        }
    }

    @Test
    fun singleFrameSetAfterLayoutIsShownAndDrawn() {
        val preview = ImagePreview(app)
        fun layOut() {
            preview.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY))
            preview.layout(0, 0, 40, 30)
        }
        layOut()
        preview.setFileLists(writeFrames(1))
        // Layout happened before the files arrived, and the single frame is still selected.
        assertEquals(0, frameShown(preview))
        layOut()
        val drawn = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        preview.draw(Canvas(drawn))
        // Frame 0 has gray level 0, so a black center shows that the frame was drawn.
        assertEquals(Color.BLACK, drawn.getPixel(20, 15))
    }

    @Test
    fun selectBitmapIgnoresIndicesOutOfRangeAndCallsWithin30ms() {
        val preview = ImagePreview(app)
        preview.setFileLists(writeFrames(3))
        // Three frames start on the middle one, index 1.
        assertEquals(1, frameShown(preview))
        later()
        // Index 3 is past the last frame and is ignored.
        preview.selectBitmap(3)
        assertEquals(1, frameShown(preview))
        later(20)
        // Only 20 ms have passed since the rejected call, which still started the 30 ms window, so
        // this call is dropped too.
        preview.selectBitmap(0)
        assertEquals(1, frameShown(preview))
        later()
        preview.selectBitmap(-1)
        later()
        preview.selectBitmap(0)
        // Once 31 ms have passed since the rejected -1, index 0 is accepted.
        assertEquals(0, frameShown(preview))
    }
}
