package com.garmetro.map.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.OfflineMapActivity;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.service.DownloadService;
import com.garmetro.map.standin.server.StandinServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OfflineTileDownloadTest {
    private static final String TILE = "tile_shouer";

    @Before
    public void setUp() throws Exception {
        StandinServer.ensureStarted();
        CKMapApplication.isDebugBuild = true;
        // The manager is a process singleton: a new process starts without it.
        StartTestSupport.setStatic(OfflineManager.class, "instance", null);
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The system starts the services the app asks for.
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            }
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting: " + what, condition.call());
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aTileSetDownloadsUnzipsBecomesTheMapsOfflineTileAndIsDeleted() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        OfflineManager manager = OfflineManager.getInstance();
        waitUntil("the server's tile sets", () -> manager.isInited() && !manager.getTileSetList().isEmpty());

        manager.downloadByTileId(TILE);
        waitUntil("downloaded and unzipped", () -> manager.isDownloaded(TILE));
        File tileDir = new File(OfflineManager.getTileRootDir(), TILE);
        assertTrue(tileDir.isDirectory());

        // "Use" in the offline screen makes it the map's offline tile: its style points at the unzipped tiles.
        OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
        screen.onUseTile(TILE);
        assertEquals(TILE, OfflineManager.getCurrentOfflineTileId());
        String style = manager.getOfflineStyle(TILE);
        assertNotNull(style);
        assertTrue(style, style.contains("maptiler://" + tileDir.getAbsolutePath()));

        // A tile in use is kept; once the map leaves offline mode it can be deleted.
        manager.deleteByTileId(TILE);
        assertEquals("当前离线地图正在使用！", ShadowToast.getTextOfLatestToast());
        assertTrue(manager.isDownloaded(TILE));
        OfflineManager.disableOfflineMode();
        manager.deleteByTileId(TILE);
        assertFalse(manager.isDownloaded(TILE));
        assertFalse(tileDir.exists());
    }
}
