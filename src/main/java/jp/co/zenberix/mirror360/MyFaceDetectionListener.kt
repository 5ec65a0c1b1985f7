package jp.co.zenberix.mirror360

import android.hardware.Camera
import jp.co.zenberix.util.pr

/**
 * Face events of the front camera. Nothing reads the faces, so only their count is logged.
 */
class MyFaceDetectionListener : Camera.FaceDetectionListener {
    override fun onFaceDetection(faces: Array<out Camera.Face>?, camera: Camera?) {
        // A null array is logged as 0 faces.
        pr("onFaceDetection: " + (faces?.size ?: 0))
    }
}
