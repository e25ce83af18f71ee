/*
 * Feeds device orientation from the rotation-vector sensor into the engine's key state. onCreate
 * registers the listener at game rate, but only when the device has that sensor. Each event is
 * turned into a rotation matrix and then into azimuth, pitch and roll in radians, which are pushed
 * as float key values. onPause unregisters the listener and onResume registers it again; the
 * other lifecycle hooks do nothing.
 */
package com.allatia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Sensors implements SimpleComponent, SensorEventListener {

    private SensorManager mSensorManager;
    JNexusInterface parent;

    Sensor mSensor;
    /**
     * Reused buffers: a 3x3 rotation matrix in row-major order and the azimuth, pitch and roll
     * results.
     */
    float[] rMat = new float[9];
    float[] orientation = new float[3];

    /**
     * Engine key ids. X receives pitch, Y receives roll and Z receives azimuth.
     */
    static final int K_ROTATION_X = 1640;
    static final int K_ROTATION_Y = 1641;
    static final int K_ROTATION_Z = 1642;

    @Override
    public void onSensorChanged(SensorEvent event) {
        float azimuth;
        float pitch;
        float roll;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(
                    rMat, event.values
            );
            // Each getOrientation call recomputes the same array from rMat, so the three reads
            // agree.
            azimuth = SensorManager.getOrientation(rMat, orientation)[0]; // orientation contains: azimuth, pitch and roll
            pitch = SensorManager.getOrientation(rMat, orientation)[1];
            roll = SensorManager.getOrientation(rMat, orientation)[2];
            NativeFunctions.update_keystate_f(K_ROTATION_X, pitch);
            NativeFunctions.update_keystate_f(K_ROTATION_Y, roll);
            NativeFunctions.update_keystate_f(K_ROTATION_Z, azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCreate(JNexusInterface t) {
        parent = t;

        mSensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStart(JNexusInterface t) {
    }

    @Override
    public void onResume(JNexusInterface t) {
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause(JNexusInterface t) {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onStop(JNexusInterface t) {
    }

    @Override
    public void onDestroy(JNexusInterface t) {
    }

    @Override
    public String CallExtension(Object obj, String func_to_call, String input) {
        // Accepts no extension calls.
        return "NOTPROCESSED";
    }
}
