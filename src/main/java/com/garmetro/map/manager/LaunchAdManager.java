/*
 * Keeps launch-screen ads cached on local storage and picks one to show at startup. Init creates
 * the single instance, subscribes it to "AppConfigChanged" and removes the legacy directory. Each
 * such event runs syncAdFiles, which compares the ad ids from AppConfig with the cached directory
 * names, downloads the missing ads and deletes the stale ones. A download writes the image into a
 * temp directory, writes the config JSON beside it, then renames the whole directory into the
 * persistent ad directory. getValidLaunchAd reads the cached configs, sorts and filters them, and
 * returns the first one whose image decodes.
 */
package com.garmetro.map.manager;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.LaunchAdEntity;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class LaunchAdManager implements EventObserver {

    /**
     * Set only by Init; it serves as the registered observer and as the first argument to
     * BaseRequest.download.
     */
    private static LaunchAdManager instance;
    private static final String TAG = "AdController";

    /**
     * Legacy cache directory under the ADs root; Init and clearOldAds both delete it recursively.
     */
    private static final String OLD_AD_DIR_NAME = "launch_ad";

    /**
     * Each child of this directory is one ad, named by its ad_id and holding a CONFIG_FILE_NAME
     * JSON file and an IMAGE_FILE_NAME image.
     */
    private static final String AD_DIR_NAME = "launch_ad_v2";
    private static final String CONFIG_FILE_NAME = "config";
    private static final String IMAGE_FILE_NAME = "img";

    /**
     * Calling this again replaces the stored instance and registers another observer.
     */
    public static void Init() {
        instance = new LaunchAdManager();
        EventPublisher.addObserver(instance, "AppConfigChanged");

        File rootDir = getAdRootDir();
        FileUtil.deleteFileRecursively(new File(rootDir, OLD_AD_DIR_NAME));
    }

    /**
     * Pairs a parsed ad config with its decoded image; only code in this package can construct it.
     */
    public static final class LaunchAd {
        public LaunchAdEntity entity;
        public Drawable       drawable;

        LaunchAd(LaunchAdEntity entity, Drawable drawable) {
            this.entity = entity;
            this.drawable = drawable;
        }
    }

    /**
     * Returns null on the app's first launch, when the ad directory is missing or unreadable, or
     * when no cached ad passes every filter and has a decodable image.
     */
    public static LaunchAd getValidLaunchAd() {

        if (Analytics.isFirstLaunchApp()) {
            return null;
        }

        File adRootDir = getAdDir();
        if (!adRootDir.isDirectory()) {
            return null;
        }

        File[] adDirs = adRootDir.listFiles();
        if (adDirs == null) {
            return null;
        }

        List<LaunchAdEntity> entityList = new ArrayList<>(adDirs.length);

        // 读取每个广告的 config
        for (File adDir : adDirs) {
            // Reads the whole config via available(); any failure, such as a directory without a
            // config file or bad JSON, is logged and that ad is skipped.
            try {
                File configFile = new File(adDir, CONFIG_FILE_NAME);
                FileInputStream fis = new FileInputStream(configFile);
                byte[] bytes = new byte[fis.available()];
                int n = fis.read(bytes);
                String configJson = new String(bytes, 0, n, "utf-8");

                LaunchAdEntity adEntity = JSONObject.parseObject(configJson, LaunchAdEntity.class);
                entityList.add(adEntity);

                fis.close();
            } catch (Exception e) {
                CKUtil.logExceptionStacktrace(TAG, e);
            }
        }

        // 排序
        Collections.sort(entityList);

        int myAppVersionCode = CKUtil.getAppVersionCode();
        // Seconds since the epoch, so start_at and expire_at are compared as seconds with
        // inclusive bounds: start_at 100 and expire_at 200 accept time 200 but reject 201.
        long time = System.currentTimeMillis() / 1000;
        for (LaunchAdEntity adEntity : entityList) {
            // 过滤 build number
            if (myAppVersionCode < adEntity.build_number_from || myAppVersionCode > adEntity.build_number_to) {
                continue;
            }
            // 过滤有效时间
            if (time < adEntity.start_at || time > adEntity.expire_at) {
                continue;
            }
            // 过滤广告行为类型
            if ("open_mp".equals(adEntity.action_type)) {
                if (!WeChatManager.isWechatAvailable()) {
                    continue;
                }
            }
            // 过滤 area code
            List<String> adAreaCodes = adEntity.areacodes != null ? adEntity.areacodes : new ArrayList<String>(0);
            if (!adAreaCodes.isEmpty()) {
                List<String> userAreaCodes = new ArrayList<>(0);

                SharedPreferences sp = AppPreferences.getGlobalSp();
                String userLastAreaCode = sp.getString("user_last_geocode_area_code_2_3_1", null);

                if (!TextUtils.isEmpty(userLastAreaCode)) {
                    userAreaCodes.add(userLastAreaCode);
                }

                if (Collections.disjoint(adAreaCodes, userAreaCodes)) continue;
            }

            // 过滤 cityCodes
            List<String> adCityCodes = adEntity.citycodes != null ? adEntity.citycodes : new ArrayList<String>(0);
            if (!adCityCodes.isEmpty()) {
                boolean letShow = false;

                SharedPreferences sp = AppPreferences.getGlobalSp();
                String cityCodes = sp.getString("user_last_geocode_city_codes_2_3_1", null);
                if (!TextUtils.isEmpty(cityCodes)) {
                    List<String> userCityCodes = JSON.parseArray(cityCodes, String.class);
                    if (userCityCodes == null) userCityCodes = new ArrayList<>(0);
                    if (!Collections.disjoint(adCityCodes, userCityCodes)) {
                        letShow = true;
                    }
                }

                if (!letShow) continue;
            }

            // 加载广告图片
            BitmapDrawable drawable = loadAdImage(adEntity.ad_id);
            if (drawable != null) {
                return new LaunchAd(adEntity, drawable);
            }
        }
        return null;
    }

    /* ==================== 删除缓存文件 ==================== */

    private static void clearOldAds() {
        File oldAdDir = getOldAdDir();
        FileUtil.deleteFileRecursively(oldAdDir);
    }

    /**
     * Ids are just entry names in the ad directory, whether or not that entry holds a complete ad.
     */
    private static ArrayList<String> listCachedAdIds() {
        File[] cachedAdFileList = getAdDir().listFiles();

        ArrayList<String> cachedAdIdList = new ArrayList<>();
        if (cachedAdFileList != null) {
            for (File cachedAdFile : cachedAdFileList) {
                cachedAdIdList.add(cachedAdFile.getName());
            }
        }
        return cachedAdIdList;
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        switch (event) {
            case "AppConfigChanged":
                syncAds();
                break;
        }
    }

    /* ==================== 增量加载的文件 ==================== */

    private static void syncAds() {
        syncAdFiles();
    }

    /**
     * Each JSON object is turned into a string and parsed again into an entity; results that parse
     * to null are dropped.
     */
    private static List<LaunchAdEntity> loadAdEntities() {
        List<LaunchAdEntity> adEntityList = new ArrayList<>(5);

        List<JSONObject> launchAdJson = AppConfig.getLaunchAds();
        if (launchAdJson != null) {
            for (JSONObject adJson : launchAdJson) {
                LaunchAdEntity adEntity = JSON.parseObject(adJson.toJSONString(), LaunchAdEntity.class);
                if (adEntity != null) {
                    adEntityList.add(adEntity);
                }
            }
        }

        return adEntityList;
    }

    /**
     * Returns null when the image file is absent, fails to decode, or throws; an undecodable file
     * is deleted so later calls return early at the exists check.
     */
    private static BitmapDrawable loadAdImage(String adId) {

        File imageFile = getImageFile(adId);
        if (!imageFile.exists()) return null;

        BitmapDrawable bmD = null;

        try {
            Resources res = CKMapApplication.getContext().getResources();
            bmD = new BitmapDrawable(res, imageFile.getAbsolutePath());
            if (bmD.getBitmap() == null) {
                // 图片文件存在但解码失败，可能不完整，删除它
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                bmD = null;
            }

        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
            return null;
        }

        return bmD;
    }

    /**
     * For example, with cached ids [a, b] and configured ids [b, c], c is downloaded, a's
     * directory is deleted and b is left as is.
     */
    private static void syncAdFiles() {
        ArrayList<String> cachedAdIdList = listCachedAdIds();
        List<LaunchAdEntity> adEntityList = loadAdEntities();

        ArrayList<String> loadedAdIdList = new ArrayList<>();
        for (LaunchAdEntity adEntity : adEntityList) {
            loadedAdIdList.add(adEntity.ad_id);
            if (!cachedAdIdList.contains(adEntity.ad_id)) {
                downloadAd(adEntity);
            }
        }

        for (String cachedId : cachedAdIdList) {
            if (!loadedAdIdList.contains(cachedId)) {
                File adFile = getAdFile(cachedId);
                FileUtil.deleteFileRecursively(adFile);
            }
        }
    }

    /**
     * Does nothing for a null entity or an empty ad_id or image_link; the image goes to
     * temp/<ad_id>/img under the ad root.
     */
    static void downloadAd(final LaunchAdEntity adEntity) {
        if (adEntity == null) return;

        final String adId = adEntity.ad_id;
        final String url = adEntity.image_link;

        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(url)) {
            return;
        }

        File tmpFile = getTempAdFile(adId);
        File imageFile = new File(tmpFile, IMAGE_FILE_NAME);

        BaseRequest.download(LaunchAdManager.instance, url, null, imageFile.getParent(),
                imageFile.getName(), new ResultCallback<Object>(adEntity) {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Only no-network errors are retried, 15 seconds later on a new Timer, and
                        // again after every such failure; other errors drop the download.
                        if (isNoNetWorkError(e)) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    downloadAd(adEntity);
                                }
                            }, 15000);
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        // tag holds the entity given to the callback's constructor, so the config
                        // is written for the ad that was requested.
                        if (tag == null) return;
                        LaunchAdEntity adEntity = (LaunchAdEntity) tag;

                        File tmpFile = LaunchAdManager.getTempAdFile(adEntity.ad_id);

                        File persistentFile = null;

                        try {
                            // 把 config 写到临时目录
                            File configFile = new File(tmpFile, CONFIG_FILE_NAME);
                            FileWriter fileWriter = new FileWriter(configFile);
                            fileWriter.write(JSONObject.toJSONString(adEntity));
                            fileWriter.close();

                            // 将临时目录的文件移到持久化目录
                            persistentFile = LaunchAdManager.getAdFile(adEntity.ad_id);
                            if (persistentFile.exists()) {
                                FileUtil.deleteFileRecursively(persistentFile);
                            }
                            persistentFile.mkdirs();
                            boolean isSuccess = tmpFile.renameTo(persistentFile);
                            if (!isSuccess) throw new Exception("Failed to move tmp file to persistent path.");

                        } catch (Exception e) {
                            FileUtil.deleteFileRecursively(tmpFile);
                            FileUtil.deleteFileRecursively(persistentFile);
                            CKUtil.logExceptionStacktrace("ResultCallback", e);
                        }
                    }
                });
    }

    /* ==================== 文件路径获取 ==================== */
    private static File getAdRootDir() {
        // Root for every ad path: an "ADs" folder in the app's internal files directory.
        return new File(CKMapApplication.getContext().getFilesDir(), "ADs");
    }

    private static File getOldAdDir() {
        File rootFile = getAdRootDir();
        return new File(rootFile, OLD_AD_DIR_NAME);
    }

    private static File getAdDir() {
        File rootFile = getAdRootDir();
        return new File(rootFile, AD_DIR_NAME);
    }

    static File getAdFile(String adId) {
        File adDir = getAdDir();
        return new File(adDir, adId);
    }

    /**
     * The temp directory sits beside the persistent ad directory under the same root, which the
     * rename in downloadAd moves between.
     */
    private static File getTempDir() {
        File rootDir = getAdRootDir();
        return new File(rootDir, "temp");
    }

    static File getTempAdFile(String adId) {
        File cacheDir = getTempDir();
        return new File(cacheDir, adId);
    }

    /**
     * Resolves to the same path as getAdFile(adId) followed by IMAGE_FILE_NAME.
     */
    private static File getImageFile(String adId) {
        File adDir = new File(getAdDir(), adId);
        return new File(adDir, IMAGE_FILE_NAME);
    }
}
