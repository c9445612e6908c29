package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garmetro.map.activity.StartTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The old shake screens' detector, fed through the accelerometer shadow. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShakeManagerTest {

    private int shakes;

    @Test
    public void aStrongReadingIsOneShakeAndTheSensorIsOnlyOnWhileSomeoneListens() throws Exception {
        StartTestSupport.freshProcess();
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);

        ShakeListenerRegistry.DeviceShakeListener listener = () -> shakes++;
        DeviceShakeManager manager = DeviceShakeManager.getInstance();
        manager.addDeviceShakeListener(listener);
        assertTrue(shadow.hasListener(manager, accelerometer));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        shadow.sendSensorEventToListeners(sensorEvent(accelerometer, 0f, 0f, 9.81f));
        assertEquals(0, shakes);
        shadow.sendSensorEventToListeners(sensorEvent(accelerometer, 25f, 5f, 9.81f));
        assertEquals(1, shakes);
        // Within a second of the last shake: the same shake, not a new one.
        shadow.sendSensorEventToListeners(sensorEvent(accelerometer, -25f, 5f, 9.81f));
        assertEquals(1, shakes);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        shadow.sendSensorEventToListeners(sensorEvent(accelerometer, 25f, 5f, 9.81f));
        assertEquals(2, shakes);

        manager.removeDeviceShakeListener(listener);
        assertFalse(shadow.hasListener(manager, accelerometer));
    }

    private static android.hardware.SensorEvent sensorEvent(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build();
    }
}
