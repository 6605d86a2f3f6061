/*
 * Turns device sensor readings into a compass heading in whole degrees from 0 to 359 and pushes
 * each value to keyed listeners. Sensors are registered when the first listener is added and
 * unregistered when the last is removed. startCompass prefers the rotation vector sensor and falls
 * back to the accelerometer plus magnetometer pair, failing when neither is available. Every
 * sensor event notifies all listeners, even when it left the heading unchanged.
 */
package com.example.mytrekking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class Compass (private var context: Context) : SensorEventListener {

    interface CompassListener {
        fun onAzimuth(azimuth: Int)
        fun onFail(reason: String)
    }
    private val mSensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Kept between events, so a pair update that is still missing one reading reports the previous
     * heading.
     */
    private var mAzimuth = 0

    private var mRotationV: Sensor? = null

    private var mAccelerometer: Sensor? = null
    private var mMagnetometer: Sensor? = null

    private var haveSensor = false
    /**
     * haveSensor marks the rotation vector or accelerometer registration, and haveSensor2 marks
     * the magnetometer one; stopCompass uses both to choose what to unregister.
     */
    private var haveSensor2 = false

    private var rMat = FloatArray(9)
    private var orientation = FloatArray(3)

    private var mLastAccelerometerSet = false
    private var mLastMagnetometerSet = false

    /**
     * Latest accelerometer and magnetometer vectors; both must have arrived at least once before a
     * heading is built from them.
     */
    private val mLastAccelerometer = FloatArray(3)
    private val mLastMagnetometer = FloatArray(3)
    private val listeners = HashMap<String, CompassListener>()

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null)
            return

        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rMat, event.values)
            // Orientation gives azimuth in radians from -π to π. Adding 360 after conversion makes
            // it positive, and toInt truncates, so -90.7° becomes 269 and 45° becomes 405 % 360 =
            // 45.
            mAzimuth = (Math.toDegrees(
                SensorManager.getOrientation(
                    rMat,
                    orientation
                )[0].toDouble()
            ) + 360).toInt() % 360
        }

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.size);
            mLastAccelerometerSet = true;
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.size);
            mLastMagnetometerSet = true;
        }

        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            // Passing null skips the inclination matrix, which is not needed for the heading.
            SensorManager.getRotationMatrix(rMat, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(rMat, orientation);
            mAzimuth = (Math.toDegrees(
                SensorManager.getOrientation(
                    rMat,
                    orientation
                )[0].toDouble()
            ) + 360).toInt() % 360
        }

        mAzimuth = Math.round(mAzimuth.toDouble()).toInt()

        listeners.values.forEach { callback ->
            callback.onAzimuth(mAzimuth)
        }
    }

    private fun startCompass() : Boolean {
        // Resets all state so a restart after stopCompass begins without stale readings.
        mAzimuth = 0 // degree

        mRotationV = null
        mAccelerometer = null
        mMagnetometer = null

        haveSensor = false
        haveSensor2 = false

        rMat = FloatArray(9)
        orientation = FloatArray(3)

        mLastAccelerometerSet = false
        mLastMagnetometerSet = false


        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || mSensorManager.getDefaultSensor(
                    Sensor.TYPE_MAGNETIC_FIELD
                ) == null
            ) {
                // Neither sensor path is available, so nothing is registered.
                return false
            } else {
                mAccelerometer =
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMagnetometer =
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

                haveSensor =
                    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                haveSensor2 =
                    mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            mRotationV =
                mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            haveSensor =
                mSensorManager.registerListener(this, mRotationV, SensorManager.SENSOR_DELAY_UI);
        }

        return true
    }

    private fun stopCompass() {
        // Both flags are true only when the accelerometer and magnetometer were both registered.
        if (haveSensor && haveSensor2) {
            mSensorManager.unregisterListener(this, mAccelerometer)
            mSensorManager.unregisterListener(this, mMagnetometer)
        } else {
            if (haveSensor) {
                mSensorManager.unregisterListener(this, mRotationV)
            }
        }
    }

    fun addListener(key: String, callback: CompassListener) {
        // A repeated key is ignored and keeps its existing callback.
        if (listeners.containsKey(key))
            return

        // Only the first listener starts the sensors. On failure the callback receives no_sensors
        // and is not stored, so the next add tries to start them again.
        if (listeners.size == 0) {
            if (!startCompass()) {
                callback.onFail("no_sensors")
                return
            }
        }

        listeners[key] = callback
    }

    fun removeListener(key: String) {
        listeners.remove(key)
        // Once no listeners remain, the sensors are released.
        if (listeners.size == 0) {
            stopCompass()
        }
    }
}
