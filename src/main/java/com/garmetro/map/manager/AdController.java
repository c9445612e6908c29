/*
 * Manages the launch and route ad images: it compares the remote configuration read from
 * ShareAvailability with what is already on disk, downloads images under the app's files/ADs
 * directory, and answers whether and what to show. Init must run first, because it opens the
 * SharedPreferences holding the configuration of the launch ad whose image finished downloading,
 * creates the observer instance that also tags downloads, and clears the banner ad cache in the
 * background. On each config change refreshLaunchAdConfig clears, re-saves or re-downloads the
 * launch ad and fetches the route image when its file is absent. The route image is decoded lazily
 * and kept in a static field that a memory warning drops.
 */
package com.garmetro.map.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class AdController implements EventObserver {
    private static final String TAG = "AdController";

    /**
     * Created by Init; it is the event observer and is also passed as the request tag for every
     * download.
     */
    private static AdController instance;
    /**
     * Stores the configuration of the launch ad whose image is on disk; null until Init, so every
     * getter reading it needs Init to have run.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Route image decoded once and kept in memory; null until the first successful
     * getRouteAdImage, and reset on a memory warning.
     */
    private static BitmapDrawable routeAdImage;

    private static final String LOADED_LAUNCH_AD_LINK_KEY = "loadedLaunchAdLinkKey";
    private static final String LOADED_LAUNCH_AD_TARGET_LINK_KEY = "LoadedLaunchAdTargetLinkKey";
    private static final String LOADED_LAUNCH_AD_DURATION_KEY = "LoadedLaunchAdDurationKey";
    private static final String LOADED_LAUNCH_AD_ACTION_KEY = "LoadedLaunchAdActionKey";

    /**
     * Set while a launch image download is in flight so a second call does not start another; both
     * callbacks reset it.
     */
    private static boolean launchAdLoading = false;

    public static void Init() {
        sharedPreferences = CKMapApplication.getContext().getSharedPreferences(AdController.class.getSimpleName(),
                Context.MODE_PRIVATE);
        instance = new AdController();
        EventPublisher.addObserver(instance, "AppConfigChanged");
        EventPublisher.addObserver(instance, "ReceivedMemoryWarning");
        cleanBannerAdCache();
    }

    /**
     * Runs on an AsyncTask background thread: deletes the ADs/banner_ad directory recursively and
     * empties the closed-banner records, once per Init.
     */
    private static void cleanBannerAdCache() {
        new AsyncTask<File, Object, Void>() {
            @Override
            protected final Void doInBackground(File... params) {
                CKUtil.deleteFileRecursively(params[0]);

                if (!RecordManager.closedBannerAdRecordManager().isEmpty()) {
                    RecordManager.closedBannerAdRecordManager().clearAllRecords();
                }
                return null;
            }
        }.execute(new File(getAdsDirectory(), "banner_ad"));
    }

    @Override
    public void onObserverEvent(String event, Object args) {
        if (event.equals("AppConfigChanged")) {
            refreshLaunchAdConfig();
        } else if (event.equals("ReceivedMemoryWarning")) {
            // Dropping the cached drawable frees its bitmap; the next getRouteAdImage decodes it
            // again from disk.
            routeAdImage = null;
        }
    }

    /**
     * Three cases for the launch ad: no link configured but one stored, so the stored config is
     * forgotten and the old file deleted; a different link, so the stored config is cleared and
     * the new image downloaded; the same link, so target, duration and action are rewritten
     * without downloading. Example: stored "a.png", configured "b.png", so the stored link is
     * removed and shouldShowLaunchAd stays false until b.png finishes downloading.
     */
    private static void refreshLaunchAdConfig() {
        String newImageLink = ShareAvailability.getLaunchAdLink();
        String loadedImageLink = getLoadedLaunchAdLink();
        new StringBuilder("Check new launch ad config, new image link: ").append(newImageLink)
                .append(" loaded link: ").append(loadedImageLink);

        if (TextUtils.isEmpty(newImageLink)) {
            if (!TextUtils.isEmpty(loadedImageLink)) {
                // The stored link is removed before the delete, so even if the delete fails
                // shouldShowLaunchAd no longer finds a link for that file.
                saveLaunchAdConfig(null, null, 0, null);
                File imageFile = getLaunchAdFile(loadedImageLink);
                if (imageFile.exists()) {
                    if (!imageFile.delete()) {

                    }
                }
            }
        } else {
            if (!newImageLink.equals(loadedImageLink)) {
                // Clearing first stops the old image from being shown while the new one downloads;
                // the link is saved again only in the download's onResponse.
                saveLaunchAdConfig(null, null, 0, null);
                downloadLaunchAdImage();
            } else {
                saveLaunchAdConfig(newImageLink, ShareAvailability.getLaunchAdTargetLink(),
                        ShareAvailability.getLaunchAdDuration(), ShareAvailability.getLaunchAdAction());
            }
        }

        // The route ad keeps no stored config; its image file existing under route_ad is the only
        // record that it has been downloaded.
        String newRouteImageLink = ShareAvailability.getRouteAdLink();
        if (!TextUtils.isEmpty(newRouteImageLink)) {
            if (!getRouteAdFile(newRouteImageLink).exists()) {
                downloadRouteAdImage();
            }
        }
    }

    /**
     * Requires both the image link and the target link to be non-empty, and the image either
     * cached in memory or present on disk.
     */
    public static boolean shouldShowRouteAd() {
        String newRouteImageLink = ShareAvailability.getRouteAdLink();
        return !TextUtils.isEmpty(newRouteImageLink)
                && !TextUtils.isEmpty(ShareAvailability.getRouteAdTargetLink())
                && (routeAdImage != null || getRouteAdFile(newRouteImageLink).exists());
    }

    /**
     * Returns null whenever shouldShowRouteAd is false; otherwise it decodes the file on the first
     * call and reuses the cached drawable after that.
     */
    public static BitmapDrawable getRouteAdImage() {
        BitmapDrawable result = null;
        if (shouldShowRouteAd()) {
            if (routeAdImage == null) {
                File file = null;
                try {
                    file = getRouteAdFile(ShareAvailability.getRouteAdLink());
                    BitmapDrawable drawable = new BitmapDrawable(CKMapApplication.getContext().getResources(),
                            file.getAbsolutePath());
                    // An undecodable file is deleted, so shouldShowRouteAd turns false and the
                    // next config change downloads the image again.
                    if (drawable.getBitmap() == null) {
                        routeAdImage = null;
                        if (file.exists()) {
                            file.delete();
                        }
                    } else {
                        routeAdImage = drawable;
                    }
                } catch (Exception e) {
                    new StringBuilder("Failed to load route ad image file: ")
                            .append(file != null ? file.getAbsolutePath() : "Null");
                    CKUtil.logExceptionStacktrace(TAG, e);
                }
            }
            result = routeAdImage;
        }
        return result;
    }

    /**
     * The target link is returned only while the ad itself can be shown, so callers never get a
     * link without an image.
     */
    public static String getRouteAdTargetWebLink() {
        return !shouldShowRouteAd() ? null : ShareAvailability.getRouteAdTargetLink();
    }

    /**
     * Downloads the route image only when a link is configured and its file is absent.
     */
    private static void ensureRouteAdDownloaded() {
        String routeAdFileName = ShareAvailability.getRouteAdLink();
        if (!TextUtils.isEmpty(routeAdFileName)) {
            if (!getRouteAdFile(routeAdFileName).exists()) {
                downloadRouteAdImage();
            }
        }
    }

    /**
     * Empties route_ad first, so at most the current route image stays on disk; the link is
     * re-read on each call, including retries.
     */
    private static void downloadRouteAdImage() {
        File routeAdDir = getRouteAdDirectory();
        if (routeAdDir.exists()) {
            File[] innerFiles = routeAdDir.listFiles();
            for (File innerFile : innerFiles) {
                CKUtil.deleteFileRecursively(innerFile);
            }
        }
        final String routeAdFileName = ShareAvailability.getRouteAdLink();
        final File routeAdFile = getRouteAdFile(routeAdFileName);

        // For example, link "r.png" is fetched from baseUrl + "r.png" and saved as
        // route_ad/r.png.
        String downloadUrl = AppConstants.baseUrl + routeAdFileName;
        new StringBuilder("Start to download route ad image: ").append(routeAdFileName)
                .append(" to disk: ").append(routeAdFile.getAbsolutePath());

        // The URL and the target directory and file name are passed separately; the instance
        // serves as the request tag.
        BaseRequest.download(instance, downloadUrl, null, routeAdFile.getParent(), routeAdFile.getName(),
                new ResultCallback<Object>() {
                    @Override
                    public final void onError(Request request, Exception reason) {
                        // Removes any partial file so later exists() checks do not treat it as a
                        // finished download.
                        boolean isExist = routeAdFile.exists();
                        boolean deleted = isExist && routeAdFile.delete();
                        new StringBuilder("Failed to download route ad image: ").append(routeAdFileName)
                                .append("; this file is exist? ").append(isExist)
                                .append("; delete this file success ?").append(deleted);

                        CKUtil.logExceptionStacktrace("ResultCallback", reason);
                        // Retries every 15 seconds on a new Timer thread until a download
                        // succeeds, each time fetching whatever route link is configured then.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public final void run() {
                                downloadRouteAdImage();
                            }
                        }, 15000); // try again after 15s
                    }

                    @Override
                    public final void onResponse(Object response) {
                        new StringBuilder("Successfully download route ad image: ").append(routeAdFileName);
                    }
                });
    }

    /**
     * False on the first app launch, when no launch link is configured, or when the stored link's
     * file is missing.
     */
    public static boolean shouldShowLaunchAd() {
        if (Analytics.isFirstLaunchApp() || TextUtils.isEmpty(ShareAvailability.getLaunchAdLink())) {
            return false;
        }
        String loadedAdFileName = getLoadedLaunchAdLink();
        return !TextUtils.isEmpty(loadedAdFileName) && getLaunchAdFile(loadedAdFileName).exists();
    }

    /**
     * Falls back to the currently configured duration when no duration has been stored.
     */
    public static int getLaunchAdDuration() {
        return sharedPreferences.getInt(LOADED_LAUNCH_AD_DURATION_KEY, ShareAvailability.getLaunchAdDuration());
    }

    public static String getLaunchAdTargetLink() {
        return sharedPreferences.getString(LOADED_LAUNCH_AD_TARGET_LINK_KEY, null);
    }

    @Nullable
    public static AdAction getLaunchAdAction() {
        String action = sharedPreferences.getString(LOADED_LAUNCH_AD_ACTION_KEY, null);
        if (action != null) {
            switch (action) {
                case "system_action":
                    return AdAction.SYSTEM_ACTION;

                case "webpage":
                    return AdAction.WEBPAGE;
            }
        }
        return null;
    }

    public static String getLaunchAdName() {
        return shouldShowLaunchAd() ? getLoadedLaunchAdLink() : null;
    }

    /**
     * Decodes from disk on every call with no cache; a file that yields no bitmap is deleted and
     * null is returned.
     */
    public static BitmapDrawable getLaunchAdImage() {
        File imageFile = getLaunchAdFile(getLoadedLaunchAdLink());
        if (imageFile.exists()) {
            try {
                BitmapDrawable drawable = new BitmapDrawable(CKMapApplication.getContext().getResources(),
                        imageFile.getAbsolutePath());
                if (drawable.getBitmap() == null) {
                    if (imageFile.exists()) imageFile.delete();
                } else {
                    return drawable;
                }
            } catch (Exception e) {
                CKUtil.logExceptionStacktrace(TAG, e);
            }
        }
        return null;
    }

    private static String getLoadedLaunchAdLink() {
        return sharedPreferences.getString(LOADED_LAUNCH_AD_LINK_KEY, null);
    }

    /**
     * An empty or null imageLink removes all four keys; otherwise all four are written, each
     * through its own edit and apply.
     */
    private static void saveLaunchAdConfig(String imageLink, String targetLink, int duration, String action) {
        if (TextUtils.isEmpty(imageLink)) {
            sharedPreferences.edit().remove(LOADED_LAUNCH_AD_LINK_KEY).apply();
            sharedPreferences.edit().remove(LOADED_LAUNCH_AD_TARGET_LINK_KEY).apply();
            sharedPreferences.edit().remove(LOADED_LAUNCH_AD_DURATION_KEY).apply();
            sharedPreferences.edit().remove(LOADED_LAUNCH_AD_ACTION_KEY).apply();

        } else {
            sharedPreferences.edit().putString(LOADED_LAUNCH_AD_LINK_KEY, imageLink).apply();
            sharedPreferences.edit().putString(LOADED_LAUNCH_AD_TARGET_LINK_KEY, targetLink).apply();
            sharedPreferences.edit().putInt(LOADED_LAUNCH_AD_DURATION_KEY, duration).apply();
            sharedPreferences.edit().putString(LOADED_LAUNCH_AD_ACTION_KEY, action).apply();
        }
    }

    /**
     * Same launch-ad branches as refreshLaunchAdConfig, with the equality test inverted, and
     * without the route ad step.
     */
    private static void updateLaunchAdConfig() {
        String newImageLink = ShareAvailability.getLaunchAdLink();
        String loadedImageLink = getLoadedLaunchAdLink();
        new StringBuilder("Check new launch ad config, new image link: ").append(newImageLink)
                .append(" loaded link: ").append(loadedImageLink);

        if (TextUtils.isEmpty(newImageLink)) {
            if (!TextUtils.isEmpty(loadedImageLink)) {
                saveLaunchAdConfig(null, null, 0, null);
                File imageFile = getLaunchAdFile(loadedImageLink);
                if (imageFile.exists()) {
                    if (!imageFile.delete()) {

                    }
                }
            }
        } else {
            if (newImageLink.equals(loadedImageLink)) {
                saveLaunchAdConfig(newImageLink, ShareAvailability.getLaunchAdTargetLink(),
                        ShareAvailability.getLaunchAdDuration(), ShareAvailability.getLaunchAdAction());
            } else {
                saveLaunchAdConfig(null, null, 0, null);
                downloadLaunchAdImage();
            }
        }
    }

    public enum AdAction {
        WEBPAGE,
        SYSTEM_ACTION
    }

    /**
     * Configuration values are captured before the request, so the config saved on success matches
     * the image that was actually downloaded even if the remote config changes meanwhile.
     */
    private static void downloadLaunchAdImage() {
        if (!launchAdLoading) {
            launchAdLoading = true;
            final int duration = ShareAvailability.getLaunchAdDuration();
            final String imageName = ShareAvailability.getLaunchAdLink();
            final String targetLink = ShareAvailability.getLaunchAdTargetLink();
            final String action = ShareAvailability.getLaunchAdAction();
            // The image is saved under the launch directory with the link itself as its file name,
            // matching getLaunchAdFile.
            final File imageFile = new File(getLaunchAdDirectory(), imageName);
            new StringBuilder("Start to download latest launch ad image: ").append(imageName)
                    .append(" to disk: ").append(imageFile.getAbsolutePath());

            String downloadUrl = AppConstants.baseUrl + imageName;
            BaseRequest.download(instance, downloadUrl, null, imageFile.getParent(), imageFile.getName(),
                    new ResultCallback<Object>() {
                        @Override
                        public final void onError(Request request, Exception reason) {
                            new StringBuilder("Failed to download launch ad image: ").append(imageName)
                                    .append(" Exception: ").append(reason);

                            launchAdLoading = false;
                            // Retries after 15 seconds only when isNoNetWorkError is true for the
                            // failure; other errors leave the stored link empty until the next
                            // config change.
                            if (isNoNetWorkError(reason)) {
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public final void run() {
                                        downloadLaunchAdImage();
                                    }
                                }, 15000); // try again after 15s
                            }
                        }

                        @Override
                        public final void onResponse(Object response) {
                            new StringBuilder("Successfully download launch ad image: ")
                                    .append(imageName);

                            // Saving the link is what makes shouldShowLaunchAd return true for
                            // this image.
                            launchAdLoading = false;
                            saveLaunchAdConfig(imageName, targetLink, duration, action);
                        }
                    });
        }
    }

    /**
     * All ad files live under the app's private files directory, so ad images need no storage
     * permission.
     */
    private static File getAdsDirectory() {
        return new File(CKMapApplication.getContext().getFilesDir(), "ADs");
    }

    private static File getLaunchAdDirectory() {
        File adsDir = getAdsDirectory();
        return new File(adsDir, "launch");
    }

    private static File getRouteAdDirectory() {
        File adsDir = getAdsDirectory();
        return new File(adsDir, "route_ad");
    }

    private static File getBannerAdDirectory() {
        File adsDir = getAdsDirectory();
        return new File(adsDir, "banner_ad");
    }

    private static File getLaunchAdFile(String fileBaseName) {
        File dir = getLaunchAdDirectory();
        return new File(dir, fileBaseName);
    }

    private static File getRouteAdFile(String fileBaseName) {
        File dir = getRouteAdDirectory();
        return new File(dir, fileBaseName);
    }
}
