package com.garmetro.map.network.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmetro.map.manager.DeviceInfo;
import com.garmetro.map.standin.server.StandinServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** DeviceReporter sends the device's details and keeps the count of reports the server returns. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    private static int report() throws Exception {
        DeviceInfo.setLoginTimes(-1);
        DeviceReporter.sendRequest();
        for (int i = 0; i < 500 && DeviceInfo.getLoginTimes() == -1; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return DeviceInfo.getLoginTimes();
    }

    @Test
    public void eachReportIsCountedByTheServer() throws Exception {
        int first = report();
        assertTrue(first >= 1);
        assertEquals(first + 1, report());
        boolean sent = false;
        for (String line : StandinServer.requestLog()) {
            sent |= line.startsWith("GET /api/device_info?") && line.contains("platform=android") && line.contains("has_nfc=");
        }
        assertTrue(sent);
    }
}
