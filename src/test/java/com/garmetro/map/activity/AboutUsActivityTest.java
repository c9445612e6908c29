package com.garmetro.map.activity;

import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.service.DownloadService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    @Test
    public void checkForUpdatesDownloadsTheNewVersionAndAsksToInstallIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = StartTestSupport.startToMainScreen(false);
        waitUntil("the remote config", () -> AppConfig.appDownloadLink().contains("/download/"));
        StartTestSupport.tap(main.findViewById(R.id.btnUserMode));
        StartTestSupport.tap(main.findViewById(R.id.userHomeAbout));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        StartTestSupport.tap(about.findViewById(R.id.aboutItemCheckForUpdates));
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        waitUntil("the install prompt", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // the receiver installs only a package the system can read: the one the server named
        assertTrue(install[0].getData().getLastPathSegment().endsWith("_v5.1.0.apk"));
    }

    @Test
    public void theCacheDownloadHandsTheInstallerAUriItMayRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.garmetro.map.utils.DownloadService service = Robolectric.buildService(com.garmetro.map.utils.DownloadService.class).create().get();
        assertTrue(new File(service.getCacheDir(), "garmetro.apk").createNewFile());

        service.installApk(service);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // a file:// URI into the private cache is refused from Android 7 on; the app's provider serves it
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
