/*
 * Turns the device rotation-vector sensor into a compass heading in degrees and passes it to a
 * single listener, no more often than once per intervalMs. The instance is created on the first
 * getInstance call. Init stores the listener and registers for sensor events. The instance also
 * observes EventPublisher's background and foreground events: it unregisters from the sensor in
 * the background and registers again in the foreground, so updates stop while the app is hidden.
 */
package com.garmetro.map.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.garmetro.map.activity.CKMapApplication;

public final class CompassSensor implements SensorEventListener, EventObserver {

    /**
     * Static, so the interval chosen through setHighSensorFrequency applies to the one shared
     * instance and is read on every sensor event.
     */
    private static int intervalMs = 500;
    private static CompassSensor instance;
    /**
     * Only one listener is held; each Init call replaces the previous one.
     */
    private CompassHeadingListener listener;

    private final SensorManager sensorManager;
    private Sensor sensor;

    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];

    private double magneticHeading;
    private long lastUpdateTime;

    private CompassSensor() {
        sensorManager = (SensorManager) CKMapApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        // Stays null when there is no sensor service or no rotation-vector sensor;
        // isSensorAvailable reports this.
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        EventPublisher.addObserver(this, EventPublisher.APPLICATION_ENTERS_FOREGROUND);
        EventPublisher.addObserver(this, EventPublisher.APPLICATION_ENTERS_BACKGROUND);
    }

    /**
     * Must be called for any callbacks to start; later calls swap the listener and register again.
     */
    public static void Init(CompassHeadingListener l) {
        getInstance().listener = l;
        getInstance().registerSensorListener();
    }

    public static CompassSensor getInstance() {
        if (instance == null) {
            instance = new CompassSensor();
        }
        return instance;
    }

    public final void setHighSensorFrequency(boolean highFrequency) {
        // true sets 200 ms between reported headings and false sets 500 ms.
        intervalMs = highFrequency ? 200 : 500;
    }

    public final double getMagneticHeading() {
        return magneticHeading;
    }

    public final boolean isSensorAvailable() {
        return sensor != null;
    }

    private void registerSensorListener() {
        // SENSOR_DELAY_NORMAL sets the delivery rate, and onSensorChanged thins it out further.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterSensorListener() {
        sensorManager.unregisterListener(this, sensor);
    }
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) { return; }
        long currentTime = SystemClock.elapsedRealtime();
        // Events arriving before lastUpdateTime + intervalMs are dropped. With a 500 ms interval
        // and a last update at 1000 ms, anything before 1500 ms is ignored.
        if (currentTime < lastUpdateTime + intervalMs) { return; }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        orientation = SensorManager.getOrientation(rotationMatrix, orientation);
        // orientation[0] is the azimuth in radians from -π to π, so the heading lies between -180
        // and 180 degrees.
        magneticHeading = Math.toDegrees(orientation[0]);
        lastUpdateTime = currentTime;
        if (listener != null) {
            listener.onCompassHeadingChanged(magneticHeading);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onObserverEvent(String event, Object eventData) {
        switch (event) {
            case EventPublisher.APPLICATION_ENTERS_BACKGROUND:
                sensorManager.unregisterListener(this, sensor);
                break;
            case EventPublisher.APPLICATION_ENTERS_FOREGROUND:
                // Registers even if Init was never called; the heading then still updates but no
                // listener is told.
                registerSensorListener();
                break;
        }
    }

    /**
     * Receives the heading in degrees, as computed in onSensorChanged.
     */
    public interface CompassHeadingListener {
        void onCompassHeadingChanged(double magneticOrientation);
    }
}
