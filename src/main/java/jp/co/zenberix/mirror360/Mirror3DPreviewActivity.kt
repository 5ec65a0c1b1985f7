/*
 * Shows a set of captured frames from the cache folder mirror3d_temp and lets the device's roll,
 * or a slider, pick which frame ImagePreview displays, then shares the shown frame as a rotated
 * JPEG. onCreate sets the window flags and brightness, then initView lists the folder, sorts the
 * paths in reverse, sizes the SeekBar and SliderCustomView to the frame count and hands the list
 * to ImagePreview. An OrientationLiveData observer maps roll to an index and adds tiltBasePoint,
 * so the sensor moves the slider relative to where the user last dragged it. The flags
 * isUserTiltChanging and isOrientationLiveData keep the SeekBar listener from treating the
 * observer's own progress writes as drags.
 */
package jp.co.zenberix.mirror360

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.mirror360.ui.ImagePreview
import jp.co.zenberix.mirror360.ui.SliderCustomView
import jp.co.zenberix.util.OrientationLiveData
import jp.co.zenberix.util.pr
import java.io.File
import java.io.FileOutputStream

class Mirror3DPreviewActivity : AppCompatActivity() {

    private var isUserTiltChanging = false//傾きスライダーをユーザー操作中か
    private var isOrientationLiveData = false//傾きスライダーをLiveData更新中か
    private var files: ArrayList<Bitmap> = ArrayList()
    /**
     * Last sensor-derived index, so the observer only moves the slider when the roll crosses into
     * a different index or a drag is in progress.
     */
    private var currentIndex = 0
    var isFirstAppear = true
    private var tiltBasePoint = 0//タッチ開始時に選択中だったIndex
    var prefs = UserPreferencesManager(this)

    /**
     * Set in onCreate before initView runs; initView and sharePhoto build paths by string
     * concatenation, so it must end with a slash.
     */
    private var tempPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mirror3d_preview)
        pr()

        // FLAG_SECURE keeps this window out of screenshots and shows it blank in the recent-apps
        // list.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        if (prefs.booleanIsSleep) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//スリープ許可
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//スリープ禁止
        }

        try {
            tempPath = this.cacheDir.absolutePath + "/mirror3d_temp/"
        } catch (e: Exception) {
            pr(e.message)
        }

        // Re-applies the stored brightness, because each activity window carries its own
        // brightness setting.
        Manager.setDisplayBrightness(this, Manager.currentDeviceBrightness)

        initView()

        isFirstAppear = false
    }

    override fun onPause() {
        super.onPause()
        pr()

    }

    override fun onResume() {
        super.onResume()
        pr()
    }

    /**
     * No super call, so the back key does not finish this activity; it starts MainActivity with
     * the same transition the close button uses.
     */
    override fun onBackPressed() {
        pr()

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    fun initView() {
        pr()

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        }

        findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
            sharePhoto()
        }

        findViewById<SeekBar>(R.id.tiltSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                //ユーザーが傾きスライダーを操作した場合、その基準点から加算される
                //LiveDataのファイル選択 が走った場合は、スライダーの位置をかえるのみ
                if (isOrientationLiveData==false && isUserTiltChanging == true) {
                    // During a drag the base becomes the absolute slider position; the next sensor
                    // event rewrites it as progress minus newIndex.
                    tiltBasePoint = seekBar.progress
                    findViewById<SliderCustomView>(R.id.tiltSliderCustomView).setValue(tiltBasePoint.toFloat())
                    findViewById<ImagePreview>(R.id.imagePreview).selectBitmap(tiltBasePoint)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isUserTiltChanging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isUserTiltChanging = false
            }
        })

        // listFiles returns null when the folder is missing or unreadable; then the views keep
        // their default range and no orientation observer is registered.
        val directory = File(tempPath)
        val files = directory.listFiles()
        if (files != null) {
            if (files.size > 0) {
                val tempFileList=ArrayList<String>()
                for (tmpFile in files) {
                    // Only plain files count as frames, which is why the share subfolder is not
                    // listed.
                    if (tmpFile.isFile) {
                        tempFileList.add(tempPath + tmpFile.name)
                    }
                }

                if(tempFileList.size==0)
                    return

                //パスで逆順ソート
                tempFileList.sortWith(Comparator { aName, bName ->
                    bName.compareTo(aName)
                })

                // maxIndex is both the slider maximum and the scale in the roll formula; with a
                // single file it is 0, so every roll maps to index 0.
                val maxIndex = tempFileList.size - 1
                Log.d("NLOG","maxIndex:${maxIndex}")

                findViewById<SeekBar>(R.id.tiltSeekBar).max = maxIndex
                findViewById<SliderCustomView>(R.id.tiltSliderCustomView).setMaxValue(maxIndex.toFloat())

                //カメラのハードウェア向きに180度加えて回転
                findViewById<ImagePreview>(R.id.imagePreview).setRotate(Manager.cameraHardwareOrientation + 180)

                findViewById<ImagePreview>(R.id.imagePreview).setFileLists(tempFileList.toList());

                // observe(this) ties delivery to the activity lifecycle, so updates arrive only
                // while it is started and stop when it is destroyed.
                val orientationLiveData = OrientationLiveData(this, SensorManager.SENSOR_DELAY_GAME)
                orientationLiveData.observe(this, { orientation ->
                    if(orientation == null)
                        return@observe

                    //LiveData更新中
                    isOrientationLiveData=true

                    //rollからImagePreviewで「選択したいIndex」を求める
                    val newIndex = (maxIndex * ( ( (orientation.roll + 90.0f)-60) / 60.0f)  ).toInt()

                    //indexが変わっているか、もしくはユーザー操作中（touchAnimationの値外の）スライダーの傾き開始点更新
                    if (currentIndex != newIndex || isUserTiltChanging == true) {

                        //ユーザー操作中は基準点を更新する
                        if (isUserTiltChanging == true) {
                            // Keeps base + newIndex equal to where the finger put the slider, e.g.
                            // progress 7 with newIndex 3 gives base 4; after release, newIndex 5
                            // then sets progress 9.
                            tiltBasePoint = (findViewById<SeekBar>(R.id.tiltSeekBar).progress)-newIndex
                        } else {
                            //ユーザーが操作していない時はセンサーの値を使う
                            findViewById<SeekBar>(R.id.tiltSeekBar).progress = tiltBasePoint + newIndex
                        }

                        // The SeekBar clamps its progress to 0..max, so the custom view gets the
                        // clamped value while ImagePreview gets the raw sum.
                        findViewById<SliderCustomView>(R.id.tiltSliderCustomView).setValue(findViewById<SeekBar>(R.id.tiltSeekBar).progress.toFloat())
                        findViewById<ImagePreview>(R.id.imagePreview).selectBitmap(tiltBasePoint + newIndex)

                        currentIndex = newIndex
                    }
                    // Cleared again, so later slider drags reach the drag branch in onProgressChanged.
                    isOrientationLiveData=false
                })
            }
        }
    }

    /**
     * 写真のURIを取得して共有
     */
    fun sharePhoto() {
        pr()

        val currentBitmap = this.findViewById<ImagePreview>(R.id.imagePreview).currentBitmap

        if (currentBitmap != null) {
            // The name has one-second resolution, so two shares in the same second write to the
            // same file. The file is saved in a subfolder, which initView does not list as a frame.
            val filePath = tempPath + "share/" + System.currentTimeMillis() / 1000 + ".jpg"
            // Creates the share folder on first use; the path always contains that folder, so
            // parentFile is present.
            File(filePath).parentFile!!.mkdirs()

            //保存時にrotationも利かせて保存
            val w = currentBitmap.width
            val h = currentBitmap.height
            // Width and height are swapped because the frame is turned a quarter turn.
            val bitmap = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val matrix = Matrix()
            // For a 400×300 frame, its centre (200,150) moves to the origin, is rotated, then
            // moves to (150,200), the centre of the 300×400 output.
            matrix.postTranslate(-w / 2.0f, -h / 2.0f);//中心へ戻す
            matrix.postRotate(-90f);//-90度（反時計回り）

            matrix.postTranslate(h / 2f, w / 2f);//旧中心から回転後の中心へ戻す
            canvas.drawBitmap(currentBitmap, matrix, null);

            // JPEG at quality 80; use closes the stream even if compress throws.
            FileOutputStream(filePath).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            }

            val providerPackageName = packageName + ".provider"
            pr("providerPackageName::$providerPackageName")

            // getUriForFile needs this authority to match a FileProvider declared in the manifest
            // and the file to lie under one of its configured paths, otherwise it throws
            // IllegalArgumentException.
            val uri: Uri = FileProvider.getUriForFile(this@Mirror3DPreviewActivity, providerPackageName, File(filePath))
            Manager.showPhotoSharePopup(this@Mirror3DPreviewActivity, uri)
        }
    }

}
