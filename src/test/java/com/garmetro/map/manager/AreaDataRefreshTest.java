package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.garmetro.map.standin.server.StandinServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** AreasManager starts from the bundled area data and takes the server's newer version. */
@RunWith(RobolectricTestRunner.class)
public class AreaDataRefreshTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    @Test
    public void newerAreaDataFromTheServerReplacesTheBundledOne() throws Exception {
        AreasManager.Init();
        // Hanoi is not in the bundled areav4.json; the server's newer version has it.
        for (int i = 0; i < 500 && AreasManager.getCityEntity("henei") == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("河内", AreasManager.getCityName("henei"));
        assertEquals("vn", AreasManager.getAreaCode("henei"));
    }
}
