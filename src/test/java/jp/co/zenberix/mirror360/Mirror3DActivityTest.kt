/*
 * Robolectric tests for the capture screen. ShadowCamera supplies the cameras and preview
 * callbacks. AsyncTasks run inline, so each frame's file exists as soon as its callback returns.
 * Frames are written as numbered JPEGs under cacheDir/mirror3d_temp. Stop, or the 120-frame limit,
 * takes effect on the next frame and opens Mirror3DPreviewActivity.
 */
package jp.co.zenberix.mirror360

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class Mirror3DActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val frames get() = File(app.cacheDir, "mirror3d_temp")

    @Before
    fun setUp() {
        resetAppState()
        // Clears the camera list so that each test's first addCamera gets id 0.
        ShadowCamera.clearCameraInfo()
        // Runs each AsyncTask on the calling thread, so a frame's JPEG is written before
        // invokePreviewCallback returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * The new camera takes the next free id, which is the current camera count.
     */
    private fun addCamera(facing: Int) = ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(),
        Camera.CameraInfo().also { it.facing = facing; it.orientation = 270 })

    /** Sets the sizes that camera 0 offers; the shadow keeps each id's parameters between opens. */
    private fun supportPreviewSizes(vararg sizes: Pair<Int, Int>) {
        // Must run before the screen opens, because the screen reads these sizes when it sets up
        // camera 0.
        val parameters = shadowOf(Camera.open(0).parameters)
        parameters.initSupportedPreviewSizes()
        for ((width, height) in sizes) parameters.addSupportedPreviewSize(width, height)
    }

    /** Opens the screen from the main screen's button and makes its surface available, as the phone does. */
    private fun openFromMainScreen(): Mirror3DActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.mirror3DButton).performClick()
        val activity = Robolectric.buildActivity(Mirror3DActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val texture = SurfaceTexture(0)
        activity.findViewById<TextureView>(R.id.preview).setSurfaceTexture(texture)
        // Invoked directly, with 720x1280 as the size, so the screen opens its camera as if the
        // surface had appeared.
        activity.onSurfaceTextureAvailable(texture, 720, 1280)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Reads the screen's private camera field by reflection. It is null when no camera was opened.
     */
    private fun cameraOf(activity: Mirror3DActivity) =
        Mirror3DActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera?

    private fun frameOf(camera: Camera) = camera.parameters.previewSize.let { ByteArray(it.width * it.height * 3 / 2) }

    @Test
    fun captureWritesFramesUntilStopThenOpensPreview() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        val activity = openFromMainScreen()
        val camera = cameraOf(activity)!!
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(camera).isPreviewing)

        activity.findViewById<Button>(R.id.startButton).performClick()
        // Each frame holds width * height * 3 / 2 bytes, the YUV 4:2:0 size; for 176x144 that is
        // 38016 bytes.
        repeat(3) { shadowOf(camera).invokePreviewCallback(frameOf(camera)) }
        assertEquals(listOf("00000.jpg", "00001.jpg", "00002.jpg"), frames.list()!!.sorted())

        activity.findViewById<Button>(R.id.stopButton).performClick()
        // Stop takes effect on the next frame: that callback writes no file, releases the camera
        // and opens the preview screen.
        shadowOf(camera).invokePreviewCallback(frameOf(camera))
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(Mirror3DPreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun previewSizeIsTheLargestWithin720x480() {
        // 1280x720 and 800x480 are too wide and 320x240 and 640x480 are smaller, which leaves
        // 720x480.
        supportPreviewSizes(320 to 240, 1280 to 720, 720 to 480, 800 to 480, 640 to 480)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        val size = cameraOf(openFromMainScreen())!!.parameters.previewSize
        assertEquals(720 to 480, size.width to size.height)
    }

    @Test
    fun captureStopsByItselfAfter120Frames() {
        supportPreviewSizes(176 to 144)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        val activity = openFromMainScreen()
        val camera = cameraOf(activity)!!
        activity.findViewById<Button>(R.id.startButton).performClick()
        // Files 00000 to 00119 are written, but the limit only acts on a later frame.
        repeat(120) { shadowOf(camera).invokePreviewCallback(frameOf(camera)) }
        assertNull(shadowOf(activity).nextStartedActivity)
        // The 121st frame writes no file and starts the preview screen.
        shadowOf(camera).invokePreviewCallback(frameOf(camera))
        assertEquals((0 until 120).map { String.format("%05d.jpg", it) }, frames.list()!!.sorted())
        assertEquals(Mirror3DPreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutFrontCameraShowsErrorAndHidesStart() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
        val activity = openFromMainScreen()
        // With only a back camera, nothing is opened and the start button is hidden behind an
        // error dialog.
        assertNull(cameraOf(activity))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.start_camera_error_title), shadowOf(dialog).title)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.startButton).visibility)
    }

    @Test
    fun withoutPermissionExplainsThenAsksAndStartsWhenGranted() {
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        // Because a rationale is due, the screen explains first and asks for the permission only
        // after the dialog is accepted.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = openFromMainScreen()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val rationale = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The grant is fed straight into the callback, which must then open the camera and start
        // the preview.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(cameraOf(activity)!!).isPreviewing)
    }
}
