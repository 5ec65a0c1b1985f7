/*
 * Runs a front-camera mirror screen that, after the start button is pressed, writes preview frames
 * as numbered JPEG files into a cache folder and then opens Mirror3DPreviewActivity. Camera
 * startup runs initCamera, then a permission check, then startCamera, then StartCameraTask. The
 * task's background step either restarts an already working camera or opens the front one. Its
 * main-thread step sets size, frame rate, scene mode, orientation and the texture transform. The
 * TextureView listener, onResume and the permission result all lead into that path, and capture
 * state is shared through captureIndex and isCapture between the button handlers and the preview
 * callback.
 */
package jp.co.zenberix.mirror360

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.util.pr

class Mirror3DActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    private var surfaceTexture: SurfaceTexture? = null
    private val viewSize = Point()
    private var requestCameraPermissionDialog: AlertDialog? = null
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private val REQUEST_CAMERA = 200
    private var camera: Camera? = null
    /**
     * Index of the first camera reporting CAMERA_FACING_FRONT, found in StartCameraTask; -1 means
     * none was found or no search has run yet.
     */
    private var frontCameraId = -1
    /**
     * Chosen preview size, set in onPostExecute and read by updateSurfaceTextureMatrix; it is not
     * reset between starts, so a later selection compares against the earlier pick.
     */
    private var cameraWidth: Int = 0
    private var cameraHeight: Int = 0
    /**
     * Only preview sizes no wider than 720 and no taller than 480 are considered.
     */
    private val maxCameraWidth = 720
    private val maxCameraHeight = 480
    private var cameraFormat: Int = 0
    private var matrix: Matrix? = null
    /**
     * -1 means idle; during capture it is the number of the next file to write, counting up from
     * 0.
     */
    private var captureIndex = -1
    /**
     * One capture writes at most 120 frames, 00000.jpg to 00119.jpg; the frame after that ends it.
     */
    private val captureMaxIndex = 120
    private var isCapture: Boolean = false
    /**
     * Capture folder inside the app cache, ending in a slash so a frame's file name can be
     * appended directly.
     */
    private var tempPath: String? = null
    var isFirstAppear = true
    var prefs = UserPreferencesManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mirror3d)
        pr()
        // スクリーンショット・画面収録を禁止
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // スリープ防止
        if (prefs.getBooleanIsSleep()) {
            // When getBooleanIsSleep is true the display may sleep normally; otherwise it stays on
            // while this window is shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        try {
            tempPath = this.cacheDir.absolutePath + "/mirror3d_temp/"
        } catch (e: Exception) {
            pr(e.message)
        }
        // 画面輝度を端末の現在の輝度に合わせる
        Manager.setDisplayBrightness(
            this,
            Manager.currentDeviceBrightness
        )
        // Order matters: tempPath must exist before cleanCacheFiles, and initView must register
        // the TextureView listener before initCamera, which returns early until that view has its
        // surface.
        cleanCacheFiles()
        initView()
        initCamera()
        isFirstAppear = false
    }

    override fun onPause() {
        super.onPause()
        pr()
        // The camera is released on every pause; onResume rebuilds it through initCamera and
        // StartCameraTask.
        releaseCamera()
    }

    override fun onResume() {
        super.onResume()
        pr()
        initCamera()
    }

    /**
     * Does not call super, so this activity is not finished here; it releases the camera and opens
     * MainActivity with the same animation as the close button.
     */
    override fun onBackPressed() {
        pr()
        releaseCamera()
        startActivity(Intent(this, MainActivity::class.java))
        this.overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle)
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        pr()
        // Kept so onPostExecute can attach it to a newly opened camera.
        this.surfaceTexture = surfaceTexture
        try {
            // While camera is still null the exception is only logged; the texture is then
            // attached in StartCameraTask after initCamera below.
            camera!!.setPreviewTexture(surfaceTexture)
        } catch (e: Exception) {
            pr(e.message)
        }

        initCamera()
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        pr()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        pr()

    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    fun initView() {
        pr()
        windowManager.defaultDisplay.getSize(viewSize)
        findViewById<Button>(R.id.stopButton).visibility = View.GONE
        findViewById<TextureView>(R.id.preview).surfaceTextureListener = this
        // Created once and reused; updateSurfaceTextureMatrix resets it before building each
        // transform.
        matrix = Matrix()
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            releaseCamera()
            startActivity(
                Intent(
                    this@Mirror3DActivity,
                    MainActivity::class.java
                )
            )
            this@Mirror3DActivity.overridePendingTransition(
                R.anim.grow_from_middle,
                R.anim.shrink_to_middle
            )
        }
        findViewById<Button>(R.id.startButton).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.helpLayout).visibility = View.GONE
            findViewById<Button>(R.id.stopButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.closeButton).visibility = View.GONE
            // Starting at 0 makes the preview callback write 00000.jpg first; help overlay and
            // close button stay hidden for the whole capture.
            captureIndex = 0
            isCapture = true
        }
        // Only clears the flag; the next frame finds captureIndex not -1 and runs finishCapture,
        // so stopping early still opens the preview screen with the frames written so far.
        findViewById<Button>(R.id.stopButton).setOnClickListener { isCapture = false }
    }

    /**
     * Deletes the capture folder with all earlier frames and recreates it empty; does nothing when
     * tempPath could not be built.
     */
    fun cleanCacheFiles() {
        if (tempPath != null) {
            val f = File(tempPath!!)
            f.deleteRecursively()
            f.mkdirs()
        }
    }

    fun initCamera() {
        pr()
        // TextureView の準備が完了しているか
        if (!findViewById<TextureView>(R.id.preview).isAvailable) {
            pr("SurfaceTextureの準備が未完了")
            // Callers may arrive before the surface exists; onSurfaceTextureAvailable calls
            // initCamera again once it does.
            return
        }
        val permissionCheck =
            ContextCompat.checkSelfPermission(this@Mirror3DActivity, Manifest.permission.CAMERA)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        } else {
            startCamera()
        }
    }

    fun requestCameraPermission() {
        pr()
        // Before API 23 the camera permission is granted at install time, so the camera starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val shouldProvideRationale =
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
            if (shouldProvideRationale) {
                // Avoids opening a second rationale dialog when initCamera runs again, for example
                // from onResume, while one is still showing.
                if (requestCameraPermissionDialog != null && requestCameraPermissionDialog!!.isShowing) {
                    return
                }
                requestCameraPermissionDialog = AlertDialog.Builder(this@Mirror3DActivity)
                    .setMessage(getString(R.string.camera_permission))
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CAMERA
                        )
                    }.create()
                requestCameraPermissionDialog!!.show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        } else {
            startCamera()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty result array means the request was cancelled; a denial also ends here without
        // starting the camera.
        if (grantResults.size == 0) return
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    fun startCamera() {
        pr()
        // Hidden until previewCallback receives the first frame and makes it visible again.
        findViewById<View>(R.id.preview).visibility = View.INVISIBLE
        StartCameraTask(this@Mirror3DActivity).execute()
    }

    /**
     * Stops face detection and preview but keeps the camera open, unlike releaseCamera; the inner
     * try lets stopPreview run even when face detection throws.
     */
    fun stopCamera() {
        pr()
        if (camera != null) {
            try {
                try {
                    camera!!.stopFaceDetection()
                } catch (e: Exception) {
                    pr(e.message)
                }

                camera!!.stopPreview()
            } catch (e: Exception) {
                pr(e.message)
            }
        }
    }

    /**
     * Clears the face listener and preview callback before release so no more callbacks arrive.
     * The field stays set, so StartCameraTask finds calls on the released camera failing and
     * reopens the front camera in its catch block.
     */
    fun releaseCamera() {
        pr()
        if (camera != null) {
            try {
                try {
                    camera!!.stopFaceDetection()
                    camera!!.setFaceDetectionListener(null)
                } catch (e: Exception) {
                    pr(e.message)
                }

                camera!!.stopPreview()
                camera!!.setPreviewCallback(null)
                camera!!.release()
            } catch (e: Exception) {
                pr(e.message)
            }
        }
    }

    private val previewCallback = object : Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            findViewById<View>(R.id.preview).visibility = View.VISIBLE
            storeBitmapImageFromYUV(data!!)
        }
    }

    /**
     * Runs for every preview frame. While capturing it writes one JPEG at quality 80 per frame;
     * for example captureIndex 7 gives tempPath + "00007.jpg".
     */
    fun storeBitmapImageFromYUV(data: ByteArray) {
        if (camera != null) {
            try {
                // Size and format are read from the camera on each frame so the YuvImage matches
                // the configured preview. setDisplayOrientation does not rotate callback data, so
                // saved frames keep the sensor orientation.
                val width = camera!!.parameters.previewSize.width
                val height = camera!!.parameters.previewSize.height
                val format = camera!!.parameters.previewFormat
                val image = YuvImage(data, format, width, height, null)
                if (isCapture && captureIndex < captureMaxIndex) {
                    val f = tempPath.toString() + String.format(
                        "%05d",
                        captureIndex
                    ) + ".jpg"
                    FileOutputStream(f).use { out ->
                        image.compressToJpeg(Rect(0, 0, width, height), 80, out)
                    }
                    captureIndex++
                } else if (captureIndex != -1) {
                    captureIndex = -1
                    // 自動で止める
                    isCapture = false
                    finishCapture()
                }
            } catch (e: Exception) {
                pr(e.message)
            }
        }
    }

    /**
     * Frees the camera before the preview screen opens; this activity is not finished, and if it
     * resumes, onResume restarts the camera.
     */
    fun finishCapture() {
        pr()
        releaseCamera()
        startActivity(
            Intent(
                this@Mirror3DActivity,
                Mirror3DPreviewActivity::class.java
            )
        )
    }

    /**
     * Scales the texture about the view centre so the camera image fills the view. Example: view
     * 1080x2160 gives ratio 2.0 and camera 720x480 gives 1.5; since 2.0 > 1.5, scaleX = 2160 / 1.5
     * / 1080 ≈ 1.33 and scaleY = 1, cropping the sides.
     */
    fun updateSurfaceTextureMatrix() {
        matrix!!.reset()
        val surfaceTextureRatio =
            findViewById<View>(R.id.preview).height.toFloat() / findViewById<View>(R.id.preview).width
        val previewRatio = cameraWidth.toFloat() / cameraHeight
        var scaleX = 1f
        var scaleY = previewRatio
        if (surfaceTextureRatio > previewRatio) {
            // 横の倍率を変化させる
            scaleX =
                findViewById<View>(R.id.preview).height / previewRatio / findViewById<View>(R.id.preview).width
            scaleY = 1f
        } else {
            // 縦の倍率を変化させる
            scaleY =
                findViewById<View>(R.id.preview).width * previewRatio / findViewById<View>(R.id.preview).height
            scaleX = 1f
        }
        pr("surfaceTextureRatio:$surfaceTextureRatio")
        pr("previewRatio:$previewRatio")
        pr("scaleX:$scaleX")
        pr("scaleY:$scaleY")
        pr("preview.width:" + findViewById<View>(R.id.preview).width.toFloat())
        pr("preview.height:" + findViewById<View>(R.id.preview).height.toFloat())
        pr("cameraWidth:" + cameraWidth.toFloat())
        pr("cameraHeight:" + cameraHeight.toFloat())
        matrix!!.postScale(
            scaleX,
            scaleY,
            findViewById<View>(R.id.preview).width / 2f,
            findViewById<View>(R.id.preview).height / 2f
        )
        findViewById<TextureView>(R.id.preview).setTransform(matrix)
    }

    /**
     * doInBackground runs off the main thread and onPostExecute on it; both read and replace the
     * shared camera field.
     */
    inner class StartCameraTask(private val activity: Activity) :
        AsyncTask<Void, Void, Boolean>() {
        protected override fun doInBackground(vararg nothing: Void): Boolean {
            pr()
            var isStartedCamera = false
            // 起動
            try {
                // Throws when camera is null or no longer usable, which routes to the catch block
                // that opens the front camera; success means an open camera only needs its preview
                // restarted.
                camera!!.parameters
                pr("カメラ起動済み")
                camera!!.startPreview()
                camera!!.setPreviewCallback(previewCallback)
                try {
                    camera!!.startFaceDetection()
                } catch (e: Exception) {
                    pr("顔検知 エラー: " + e.message)
                }
                isStartedCamera = true

            } catch (e: Exception) {
                pr("カメラ起動 エラー" + e.message)
                frontCameraId = -1
                val numberCameras = Camera.getNumberOfCameras()
                val info = Camera.CameraInfo()
                var i = 0
                while (i < numberCameras) {
                    Camera.getCameraInfo(i, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        frontCameraId = i
                        break
                    }
                    i++
                }
                // Without a front camera the task returns false and leaves camera as it was.
                if (frontCameraId == -1) {
                    return false
                }
                pr("frontCameraId: $frontCameraId")
                try {
                    pr("release")
                    // A failure here is only logged; the open below replaces the field regardless.
                    camera!!.release()
                    camera = null
                } catch (e2: Exception) {
                    pr(e2.message)
                }

                try {
                    // On failure camera stays null, which onPostExecute reports as a start error.
                    camera = Camera.open(frontCameraId)
                } catch (e2: Exception) {
                    pr(e2.message)
                }

            }

            // Also false after a successful open; onPostExecute then tells a newly opened camera
            // from a failed one by null-checking and configures the new one fully.
            return isStartedCamera
        }

        override fun onPostExecute(isStartedCamera: Boolean) {
            pr()
            if (camera != null) {
                // True means the existing camera was restarted in the background, so only
                // callbacks and the transform are re-applied.
                if (isStartedCamera) {
                    try {
                        camera!!.setPreviewCallback(previewCallback)
                        camera!!.setFaceDetectionListener(MyFaceDetectionListener())
                        updateSurfaceTextureMatrix()
                    } catch (e: Exception) {
                        pr("カメラリリース済み" + e.message)
                    }

                } else {
                    try {
                        // Keeps the last size within 720x480 that is at least as wide and as tall
                        // as the current pick. For example 640x480, 720x480, 352x288 picks
                        // 640x480, then 720x480, then skips 352x288. A wider but shorter size is
                        // never taken, so list order affects the result.
                        val supportedSizes = camera!!.parameters.supportedPreviewSizes
                        for (i in supportedSizes.indices) {
                            if (supportedSizes[i].width <= maxCameraWidth && supportedSizes[i].height <= maxCameraHeight) {
                                // 同じ縦横の時も上書きして「一番大きい」サイズを最終的に上書きし続ける
                                if (supportedSizes[i].width >= cameraWidth && supportedSizes[i].height >= cameraHeight) {
                                    cameraWidth = supportedSizes[i].width
                                    cameraHeight = supportedSizes[i].height
                                }
                            }
                        }
                        pr("selectCameraPreviewSize::" + cameraWidth + ":" + cameraHeight)
                        // プレビューサイズを変更
                        val params = camera!!.parameters
                        params.setPreviewSize(cameraWidth, cameraHeight)
                        camera!!.setParameters(params)
                        // FPS設定
                        // カメラプレビューのフレームレートを設定
                        try {
                            val params2 = camera!!.parameters
                            // setPreviewFpsRangeの値取得
                            val previewFpsRanges = params2.supportedPreviewFpsRange
                            // Values are frames per second times 1000. Both start at 15000 and
                            // widen to the lowest lower bound and highest upper bound; ranges
                            // [15000,30000] and [7000,30000] give 7000 to 30000. A failure here is
                            // only logged and startup continues.
                            var maxFPS = 15000
                            var minFPS = 15000
                            for (range in previewFpsRanges) {
                                maxFPS = Math.max(range[1], maxFPS)
                                minFPS = Math.min(range[0], minFPS)
                            }
                            pr("maxFPS: $maxFPS")
                            pr("minFPS: $minFPS")
                            params2.setPreviewFpsRange(minFPS, maxFPS)
                            camera!!.parameters = params2
                        } catch (ex: Exception) {
                            pr("!!!!! setPreviewFpsRange error !!!!! " + ex.localizedMessage)
                        }

                        try {
                            val params2 = camera!!.parameters
                            // Portrait scene mode is applied only when listed; any exception here,
                            // including a missing mode list, is logged without stopping startup.
                            val sceneModes = params2.supportedSceneModes
                            if (sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                                params2.sceneMode = Camera.Parameters.SCENE_MODE_PORTRAIT
                            }
                            camera!!.parameters = params2
                        } catch (ex: Exception) {
                            pr("!!!!! sceneMode error !!!!! " + ex.localizedMessage)
                        }

                        // 写真の向き
                        val cameraInfo = Camera.CameraInfo()
                        Camera.getCameraInfo(frontCameraId, cameraInfo)
                        val rotation = activity.windowManager.defaultDisplay.rotation
                        var degrees = 0
                        when (rotation) {
                            Surface.ROTATION_0 -> degrees = 0
                            Surface.ROTATION_90 -> degrees = 90
                            Surface.ROTATION_180 -> degrees = 180
                            Surface.ROTATION_270 -> degrees = 270
                            else -> {
                            }
                        }
                        // Example: a front camera with orientation 270 at ROTATION_0 gives (270 +
                        // 0) % 360 = 270, then (360 - 270) % 360 = 90; at ROTATION_90 both steps
                        // give 0. The result goes into the shared Manager object and
                        // setDisplayOrientation.
                        Manager.cameraHardwareOrientation = (cameraInfo.orientation + degrees) % 360
                        Manager.cameraHardwareOrientation = (360 - Manager.cameraHardwareOrientation) % 360
                        pr("cameraHardwareOrientation: " + Manager.cameraHardwareOrientation)
                        camera!!.setDisplayOrientation(Manager.cameraHardwareOrientation)
                        camera!!.setPreviewCallback(previewCallback)
                        camera!!.setFaceDetectionListener(MyFaceDetectionListener())
                        // The texture and transform are set before startPreview, and face
                        // detection can only start once the preview runs.
                        camera!!.setPreviewTexture(surfaceTexture!!)
                        updateSurfaceTextureMatrix()
                        camera!!.startPreview()
                        try {
                            camera!!.startFaceDetection()
                        } catch (e: Exception) {
                            pr("顔検知 エラー: " + e.message)
                        }

                    } catch (e: Exception) {
                        pr(e.message)
                        val title = activity.getString(R.string.start_camera_error_title)
                        val message = activity.getString(R.string.start_camera_error_message)
                        // Any configuration failure shows the camera error and hides the start
                        // button, so capture cannot begin without a working camera.
                        Manager.simpleAlert(activity, title, message)
                        // ボタン非表示
                        findViewById<Button>(R.id.startButton).visibility = View.GONE
                    }

                }
            } else {
                // Reached when no camera could be opened; same error and hidden start button.
                val title = activity.getString(R.string.start_camera_error_title)
                val message = activity.getString(R.string.start_camera_error_message)
                Manager.simpleAlert(activity, title, message)
                // ボタン非表示
                findViewById<Button>(R.id.startButton).visibility = View.GONE
            }
        }

    }

}
