package com.garmetro.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.EventPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The old AdController: the launch ad named by the remote config, fetched from the server. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerLaunchAdTest {

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void launchAdShowsOnALaterLaunchOnceDownloadedAndGoesWhenTheConfigDropsIt() throws Exception {
        // A first process records its launch; this "process" is a later one.
        StartTestSupport.freshProcess();
        Analytics.Init();
        StartTestSupport.freshProcess();
        assertFalse(Analytics.isFirstLaunchApp());
        File ads = new File(CKMapApplication.getContext().getFilesDir(), "ADs");
        File banner = new File(ads, "banner_ad/closed.png");
        banner.getParentFile().mkdirs();
        banner.createNewFile();
        RecordManager.closedBannerAdRecordManager().add("banner_1");

        // Each start wipes the banner ads and the closed-banner records.
        AdController.Init();
        waitFor(() -> !banner.exists() && RecordManager.closedBannerAdRecordManager().isEmpty());
        assertFalse(banner.exists());
        assertTrue(RecordManager.closedBannerAdRecordManager().isEmpty());

        ShareAvailability.update(JSON.parseObject("{\"launch_ad_link\": \"media/images/ad_seoul_916.png\","
                + " \"launch_ad_target_link\": \"https://ad.example/seoul\", \"launch_ad_duration\": 4,"
                + " \"launch_ad_action\": \"webpage\"}"));
        EventPublisher.publishEvent(EventPublisher.APP_CONFIG_CHANGED, null);
        assertFalse(AdController.shouldShowLaunchAd()); // nothing stored before the image arrives
        waitFor(() -> AdController.getLaunchAdTargetLink() != null);
        File image = new File(ads, "launch/media/images/ad_seoul_916.png");
        assertTrue(image.length() > 0);
        assertTrue(AdController.shouldShowLaunchAd());
        assertNotNull(AdController.getLaunchAdImage());
        assertEquals("https://ad.example/seoul", AdController.getLaunchAdTargetLink());
        assertEquals(4, AdController.getLaunchAdDuration());
        assertEquals(AdController.AdAction.WEBPAGE, AdController.getLaunchAdAction());

        ShareAvailability.update(JSON.parseObject("{\"launch_ad_link\": null}"));
        EventPublisher.publishEvent(EventPublisher.APP_CONFIG_CHANGED, null);
        assertFalse(AdController.shouldShowLaunchAd());
        assertFalse(image.exists());
    }
}
