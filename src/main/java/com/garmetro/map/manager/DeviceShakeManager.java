package com.garmetro.map.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.garmetro.map.activity.CKMapApplication;

/**
 * Detects shakes with the accelerometer while someone listens: a reading whose strength is
 * SHAKE_THRESHOLD times gravity or more is a shake; shakes closer than SHAKE_INTERVAL_MS to the
 * last one are ignored.
 */
public class DeviceShakeManager extends ShakeListenerRegistry implements SensorEventListener {

    static final float SHAKE_THRESHOLD = 2.0f;
    static final long SHAKE_INTERVAL_MS = 1000;

    private static DeviceShakeManager instance;

    private final SensorManager sensorManager;
    private boolean registered;
    private long lastShakeTime;

    public static synchronized DeviceShakeManager getInstance() {
        if (instance == null) {
            instance = new DeviceShakeManager(CKMapApplication.getContext());
        }
        return instance;
    }

    private DeviceShakeManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onListenerCountChanged(int count) {
        if (count > 0 && !registered) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            registered = accelerometer != null
                    && sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else if (count == 0 && registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce < SHAKE_THRESHOLD) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastShakeTime != 0 && now - lastShakeTime < SHAKE_INTERVAL_MS) {
            return;
        }
        lastShakeTime = now;
        notifyDeviceShaken();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
