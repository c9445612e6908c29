package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmetro.map.standin.server.StandinServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** AppConfig takes its values from the server's remote config. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @BeforeClass
    public static void server() {
        StandinServer.ensureStarted();
    }

    @Test
    public void remoteConfigReplacesTheDefaults() throws Exception {
        AppConfig.Init();
        // Until the answer is parsed the built-in default download link is in force.
        assertEquals("https://mapapp.example", AppConfig.appDownloadLink());
        for (int i = 0; i < 500 && !AppConfig.appDownloadLink().startsWith(StandinServer.url()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(StandinServer.url() + "/download/garmetro-5.1.0.apk", AppConfig.appDownloadLink());
        assertEquals("5.1.0", AppConfig.latestAppVersion());
        assertEquals("稀客地图助手", AppConfig.getWeChatAccountName());
        assertEquals(259200, AppConfig.showAppUpdateDialogIntervalSec());
        assertTrue(AppConfig.isOfflineNeedLogin());
        assertEquals(4, AppConfig.getTcoRefundReasons().size());
        assertFalse(AppConfig.autoDownloadLatestApk());
    }
}
