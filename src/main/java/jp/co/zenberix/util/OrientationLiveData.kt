/*
 * Publishes device attitude to lifecycle observers as Orientation values in degrees, listening to
 * sensors only while the LiveData has active observers. Events arrive in onSensorChanged. An
 * orientation-sensor event is published directly. Otherwise each accelerometer event is low-pass
 * filtered and turned into angles through a rotation matrix. Those angles are smoothed in ten-slot
 * ring buffers before being published. The filter state, buffers and index persist across events,
 * so the output depends on the whole event history.
 */
package jp.co.zenberix.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.lifecycle.LiveData

class OrientationLiveData(context: Context, private val sensorDelay: Int = SensorManager.SENSOR_DELAY_UI) :
    LiveData<Orientation>(), SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Set on the first orientation-sensor event and never cleared, so from then on accelerometer
     * events no longer change the published value.
     */
    private var isOrientationSensorMode: Boolean = false

    private val accelerometerSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val orientationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
    private val magneticSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    // 3軸の加速度センサーの値を格納する配列
    private val accelerometerReading = FloatArray(3)

    // 地磁気センサーの値を格納する配列
    private val magnetometerReading = floatArrayOf(0F, 0F, -45F)
    /**
     * Row-major 3x3 matrix written by getRotationMatrix and read by getOrientation.
     */
    private val rotationMatrix = FloatArray(9)

    /**
     * Azimuth, pitch and roll in radians, overwritten on every accelerometer event.
     */
    private val orientationAngles = FloatArray(3)

    /**
     * Ring buffers that start at zero, so early outputs are pulled toward 0 until the slots fill.
     */
    private val orientationAzimuthAngles = FloatArray(10)
    private val orientationPitchAngles = FloatArray(10)
    private val orientationRollAngles = FloatArray(10)
    private var orientationAnglesIndex = 0
    private val alpha = 0.82F  // フィルタ係数

    override fun onActive() {
        super.onActive()
        pr("onActive")
        // Each sensor the device lacks is null and is skipped; the rest share this listener at the
        // same delay.
        orientationSensor?.also { sensor ->
            sensorManager.registerListener(
                this,
                sensor,
                sensorDelay
            )
        }
        accelerometerSensor?.also { accelerometer ->
            sensorManager.registerListener(
                this,
                accelerometer,
                sensorDelay
            )
        }
        magneticSensor?.also { magneticField ->
            sensorManager.registerListener(
                this,
                magneticField,
                sensorDelay
            )
        }
    }

    override fun onInactive() {
        super.onInactive()
        pr("onInactive")
        // Removes this listener from every sensor registered in onActive in one call.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        event.apply {
            if (sensor.type == Sensor.TYPE_ORIENTATION) {
                // 方位センサーは角度(度)をそのまま返す
                value = Orientation(values[0], values[1], values[2])
                // Publishes degrees directly because orientation-sensor values already come in
                // degrees.
                isOrientationSensorMode = true
            }

            if (!isOrientationSensorMode) {
                if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // 加速度センサーの値をlowPassFilter関数でフィルターして格納
                    lowPassFilter(this@OrientationLiveData.accelerometerReading, values.clone())

                    updateOrientationAngles()

                    // Each slot stores the midpoint of the buffer average and the new angle. For
                    // example, with an all-zero buffer and a new azimuth of 1.0 rad, the average
                    // is 0, so the slot gets 0.5. The next buffer average is then 0.05.
                    orientationAzimuthAngles[orientationAnglesIndex] =
                        (orientationAzimuthAngles.average()
                            .toFloat() + orientationAngles[0]) / 2
                    orientationPitchAngles[orientationAnglesIndex] =
                        (orientationPitchAngles.average()
                            .toFloat() + orientationAngles[1]) / 2
                    orientationRollAngles[orientationAnglesIndex] =
                        (orientationRollAngles.average()
                            .toFloat() + orientationAngles[2]) / 2

                    // Wraps the index after slot 9, so the buffers hold the latest ten smoothed
                    // samples.
                    orientationAnglesIndex++
                    if (orientationAnglesIndex >= orientationRollAngles.size) {
                        orientationAnglesIndex = 0
                    }

                    // Publishes the buffer averages converted from radians to degrees.
                    value = Orientation(
                        radianToDeg(orientationAzimuthAngles.average().toFloat()),
                        radianToDeg(orientationPitchAngles.average().toFloat()),
                        radianToDeg(orientationRollAngles.average().toFloat())
                    )
                }
            }
        }
    }

    // 端末の傾き(ラジアン)などを更新する関数
    private fun updateOrientationAngles() {
        // センサーデータを元に回転行列を計算し、その結果を rotationMatrix に格納
        SensorManager.getRotationMatrix(
            rotationMatrix, null,
            accelerometerReading, magnetometerReading
        )

        // 回転行列に基づいて方位を計算し、結果を orientationAngles に格納
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
    }

    // 前回の値と新しい値を混ぜるローパスフィルタ
    private fun lowPassFilter(vecPrev: FloatArray, vecNew: FloatArray) {
        // xyz の3軸のデータを1つずつフィルタしていく
        for (i in vecNew.indices) {
            // フィルタ係数が大きいほど前回の値の影響を受けやすい。つまりより安定し遅延しやすくなる
            vecPrev[i] = alpha * vecPrev[i] + (1 - alpha) * vecNew[i]
        }
    }

    /**
     * Math.PI is a Double, so the product is narrowed back to Float; for example, 1.5708 rad gives
     * about 90.0.
     */
    private fun radianToDeg(radian: Float): Float {
        return (radian * 180.0f / Math.PI).toFloat()
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
