/*
 * Manages offline map packages as one process-wide instance. At startup a background task loads
 * the package config from a saved file, then from a bundled asset, and falls back to an empty set
 * if neither can be read. In parallel the remote config is fetched; on failure it is retried every
 * ten seconds on the main looper, and on success it is written to disk and loaded again. Downloads
 * go to DownloadService as intents, and DownloadReceiver turns its local broadcasts into
 * DownloadTileInfo state. A finished zip is extracted by UnzipTask and moved from downloadingTiles
 * to downloadedTiles. SharedPreferences hold the active offline tile, the Wi-Fi-only setting and
 * usage counters.
 */
package com.garmetro.map.mapbox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.OfflineMapActivity;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.entity.offline.OfflineConfigEntity;
import com.garmetro.map.entity.offline.OfflineTileEntity;
import com.garmetro.map.entity.offline.OfflineTileSetEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.CKNotificationManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.MapConfigApi;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.service.DownloadService;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FileUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;

/**
 * 离线地图管理器
 * <p>
 * 离线地图的管理类，负责管理离线地图的配置，下载，解析。
 *
 */

public class OfflineManager implements Handler.Callback {
    /**
     * HANDLE消息： 重获取离线地图配置
     */
    private static final int MSG_RETRY_CONFIG = 1;
    /**
     * 默认离线地图配置的重试延时
     */
    private static final int RETRY_DELAY_MS = 10000;
    /**
     * 存储离线地图配置的json文件的文件名
     */
    private static final String CONFIG_FILE_NAME = "offline_config.json";
    /**
     * 由配置文件得到的离线地图状态的map
     * <p>tiles: Map: 离线地图id与离线地图的map</p>
     * <p>downloadingTiles: Map: 有下载子项的id与状态的map</p>
     * <p>downloadedTiles: Map: 已下载好的离线地图的id与状态的map</p>
     * <p>这样可以从只通过id在tiles中指向downloadingTiles或者downloadedTiles的子项，
     * 其下载状态也会跟着downloadingTiles或者downloadedTiles的状态。</p>
     */
    private Map<String, OfflineTileEntity> allTiles = Collections.emptyMap();
    /**
     * Keyed by tile id. Filled from DownloadService records at load time and by downloadByTileId.
     * An entry leaves only when it is deleted or when its unzip succeeds. Until the first
     * applyConfig this is the immutable empty map; after that it is the HashMap built by
     * LoadConfigTask.
     */
    private Map<String, DownloadTileInfo> downloadingTiles = Collections.emptyMap();
    /**
     * Tiles whose extracted folder exists under the root dir. Filled at load time through
     * hasTileFiles, and on a successful unzip in onUnzipFinished.
     */
    Map<String, DownloadTileInfo> downloadedTiles = Collections.emptyMap();
    /**
     * Holds only tiles with popular > 0, sorted in ascending order of popular.
     * getRecommendTileList takes its first five entries as a fallback.
     */
    private List<OfflineTileEntity> allTileList = Collections.emptyList();
    /**
     * 接收离线下载广播的receiver
     */
    private DownloadReceiver receiver;
    /**
     * 包装离线地图配置信息
     */
    private OfflineConfigEntity config;
    /**
     * Handle 重获取离线地图配置的handle
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Keeps the application context rather than the caller's, because the instance lives in a
     * static field for the whole process.
     */
    private final Context context;
    /**
     * 标志值，在初始化读取配置发送完成后置位
     */
    private boolean inited = false;

    /**
     * Creating the instance starts both the local config load and the first remote config request.
     */
    public static void Init() {
        getInstance();
    }

    /**
     * Return Instance of the class
     *
     * @return Instance
     */
    public static OfflineManager getInstance() {
        // Double-checked creation. The outer check avoids taking the lock once the instance
        // exists. The inner check stops two threads that both saw null from each building an
        // instance.
        if (instance == null) {
            synchronized (OfflineManager.class) {
                if (instance == null) {
                    instance = new OfflineManager(CKMapApplication.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Becomes true after the first LoadConfigTask delivers its result in onPostExecute on the main
     * thread. Before that, every tile map is empty.
     */
    public boolean isInited() {
        return inited;
    }

    private static final String TAG = "OfflineManager";
    private static final String MAPTILER_SCHEME = "maptiler://";
    /**
     * Replaces the FONT_GLYPHS placeholder in getOfflineStyle. The {fontstack} and {range} tokens
     * are left for the map renderer to fill.
     */
    private static final String FONT_GLYPHS_URL = "asset://" + "mapbox/fonts-256" + "/{fontstack}/{range}.pbf";
    /**
     * Stored as "<tileId>-planet.mbtiles". UnzipTask requires this file, and getOfflineStyle
     * points PLANET_URL at it.
     */
    private static final String PLANET_FILE_NAME = "planet.mbtiles";
    /**
     * Stored as "<tileId>-ckdata.mbtiles". It is required by UnzipTask and substituted for
     * CKDATA_URL in getOfflineStyle.
     */
    private static final String CKDATA_FILE_NAME = "ckdata.mbtiles";
    private static final String STYLE_FILE_NAME = "style.json";
    /**
     * DownloadService saves the download under this name in the task's cache directory, and
     * UnzipTask opens it from there.
     */
    private static final String TILE_ZIP_NAME = "mbtiles.zip";

    private static OfflineManager instance;

    /**
     * 文件锁
     */
    private static final Object LOCK = new Object();

    /**
     * 记录某些设置项的
     */
    private static final SharedPreferences prefs = CKMapApplication.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    /**
     * 私有构造函数
     * 异步初始化tiles列表
     *
     * @param context context
     */
    private OfflineManager(Context context) {
        this.context = context.getApplicationContext();
        config = new OfflineConfigEntity();
        // Gives getTileSetList an empty list instead of null while the first load is still
        // running.
        config.tiles_set = Collections.emptyList();
        // The remote response never reaches applyConfig directly. It goes through SaveConfigTask
        // and then a second LoadConfigTask, so both paths end at the config file on disk.
        new LoadConfigTask().execute();
        requestOfflineConfig();
    }

    /**
     * 将离线地图配置的相关信息更新至离线地图管理管理类
     *
     * @param config              离线地图配置
     * @param allTiles            由配置文件中得到的离线地图的id与离线地图的map
     * @param downloadingTiles    由配置文件和下载文件中得到的离线地图的id与正在下载的离线地图的map
     * @param downloadedTiles     由配置文件和下载文件中得到的离线地图的id与已下载的离线地图的map
     * @param popularTiles 按照离线地图的popular排序的离线地图列表
     */
    private void applyConfig(
            OfflineConfigEntity config,
            Map<String, OfflineTileEntity> allTiles,
            Map<String, DownloadTileInfo> downloadingTiles,
            Map<String, DownloadTileInfo> downloadedTiles,
            List<OfflineTileEntity> popularTiles
    ) {
        // The first config is always taken. Later configs are taken only while no download task
        // exists. Skipping the swap keeps the current DownloadTileInfo objects in place, which
        // matters because DownloadReceiver looks them up by id and mutates them.
        if (!inited || this.downloadingTiles.size() == 0) {
            // we only take over the first config
            // or when there is no downloading task
            this.config = config;
            this.allTiles = allTiles;
            this.downloadingTiles = downloadingTiles;
            this.downloadedTiles = downloadedTiles;
            this.allTileList = popularTiles;
            // Listeners re-read the tile lists from the getters after this event.
            EventPublisher.publishEvent("OfflineMapConfigChanged", null);
        }
        inited = true;
    }

    // region get tile state liked interface

    /**
     * 返回离线地图配置对象中的tiles成员，为：全部tiles的列表
     *
     * @return tiles_set
     */
    public List<OfflineTileSetEntity> getTileSetList() {
        // Returns the config's own list, not a copy.
        return config.tiles_set;
    }

    /**
     * 返回所有正在下载的离线包列表
     *
     * @return List of downloading tile
     */
    public List<DownloadTileInfo> getDownloadingTileList() {
        // Returns a fresh copy, in the map's iteration order.
        return new ArrayList<>(downloadingTiles.values());
    }

    /**
     * Returns null when offline mode is off, and also when the stored id has no entry in
     * downloadedTiles.
     */
    public DownloadTileInfo getCurrentOfflineTile() {
        if (isOfflineModeEnabled()) {
            return getDownloadedTile(getCurrentOfflineTileId());
        }
        return null;
    }

    /**
     * @return 正在下载离线包的个数
     */
    public int getDownloadingTileCount() {
        return downloadingTiles.size();
    }

    /**
     * 返回所有已下载好离线包的列表
     *
     * @return List of downloaded tile
     */
    public List<DownloadTileInfo> getDownloadedTileList() {
        return new ArrayList<>(downloadedTiles.values());
    }

    /**
     * 通过对应id找到已下载好的离线包
     *
     * @param tileId tile id
     *
     * @return 离线包下载后的信息
     */
    public DownloadTileInfo getDownloadedTile(String tileId) {
        return downloadedTiles.get(tileId);
    }

    /**
     * @return 返回可用离线地图包列表
     */
    public List<DownloadTileInfo> getRecommendTileList() {
        /**
         * 排除位于downloadingTiles, downloadedTiles已下载中离线地图包Set
         */
        Set<OfflineTileEntity> addedTiles = new HashSet<>();
        // Collects the entities already downloading or downloaded, so they are left out of every
        // recommendation below.
        for (DownloadTileInfo downloadTileInfo : downloadingTiles.values()) {
            addedTiles.add(downloadTileInfo.tileEntity);
        }
        for (DownloadTileInfo downloadTileInfo : downloadedTiles.values()) {
            addedTiles.add(downloadTileInfo.tileEntity);
        }
        /**
         * 获取当前地图状态信息
         */
        MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
        // Null when the map has no location, in which case the containment test below is skipped.
        LatLng location = mapLocation == null ? null : new LatLng(mapLocation.getLat(), mapLocation.getLng());
        DownloadTileInfo currentCity = null;
        List<DownloadTileInfo> containingTiles = new ArrayList<>(1);
        List<DownloadTileInfo> visibleCities = new ArrayList<>();
        String currentCityCode = MainMapStatusManager.getMapModeCityCode();
        /**
         * 获取在该地图绑定城市对应业务区域内的城市列表内容
         */
        AreaEntity areaEntity = AreasManager.getAreaEntity(MainMapStatusManager.getMapModeCityEntity().areacode);
        // When the area is unknown the set is empty, so visibleCities stays empty.
        Set<String> areaCityEntityCodes = areaEntity == null ? new HashSet<String>(0) : areaEntity.getVisibleCityCodes();
        for (OfflineTileEntity entity : allTiles.values()) {
            if (addedTiles.contains(entity)) {
                /**
                 * 在已下载中离线地图包Set已包含的离线地图
                 */
                continue;
            }
            // If several tiles contain the current city code, the last one met in allTiles'
            // iteration order wins.
            if (entity.containsCity(currentCityCode)) {
                /**
                 * 在该地图绑定城市的编号在离线地图包的配置对象中配置
                 * 则将其作为当前城市所需离线地图
                 */
                currentCity = DownloadTileInfo.fromEntity(entity);
            }

            if (location != null && entity.containsLatLng(location.getLatitude(), location.getLongitude())) {
                /**
                 * 在该地图绑定城市对应经纬度在离线地图包的配置对象中配置
                 * 则将其作为所属城市离线地图
                 */
                containingTiles.add(DownloadTileInfo.fromEntity(entity));
            }

            if (areaCityEntityCodes.contains(entity.citycode)) {
                /**
                 * 在该地图绑定城市对应业务区域内城市规定的离线地图包列表内
                 * 则将其作为业务区域城市离线地图列表
                 */
                visibleCities.add(DownloadTileInfo.fromEntity(entity));
            }
        }

        // Order is the current city first, then tiles containing the location, then cities in the
        // area. contains() uses DownloadTileInfo.equals, which compares tileEntity, so a tile
        // matched by more than one rule is listed once.
        List<DownloadTileInfo> recommends = new ArrayList<>();

        if (currentCity != null) {
            recommends.add(currentCity);
        }

        for (DownloadTileInfo info : containingTiles) {
            if (!recommends.contains(info)) {
                recommends.add(info);
            }
        }

        for (DownloadTileInfo info : visibleCities) {
            if (!recommends.contains(info)) {
                recommends.add(info);
            }
        }

        // The fallback applies only when nothing matched and the user has no tiles at all. It
        // takes up to five entries from allTileList, which is sorted by ascending popular. With
        // eight popular tiles, the loop adds five and then breaks.
        if (recommends.isEmpty() && addedTiles.isEmpty()) {
            for (OfflineTileEntity entity : allTileList) {
                recommends.add(DownloadTileInfo.fromEntity(entity));
                if (recommends.size() >= 5) {
                    break;
                }
            }
        }
        return recommends;
    }

    // endregion

    // region getting tile from id

    /**
     * 由id返回对应的下载中的离线地图（任务）
     *
     * @param tileId tile id
     *
     * @return 下载中的离线地图
     */
    public DownloadTileInfo getDownloadingTileInfo(String tileId) {
        return downloadingTiles.get(tileId);
    }

    /**
     * 由id获取对应的离线地图
     *
     * @param tileId tile id
     *
     * @return 离线地图
     */
    OfflineTileEntity getTileEntity(String tileId) {
        return allTiles.get(tileId);
    }

    public boolean isDownloaded(String tileId) {
        return downloadedTiles.containsKey(tileId);
    }

    // endregion

    // region managing downloading tasks

    /**
     * <p> 通过id对应的离线地图
     * <p> S1: 获取id对应的离线包信息
     * <p> S2：获取离线包信息中的Url链接，保存到本地cache路径
     *
     * @param tileId tile id
     */
    public void downloadByTileId(final String tileId) {
        if (downloadedTiles.containsKey(tileId)) {
            // already downloaded
            return;
        }

        // Make sure receiver is registered.
        if (receiver == null) {
            // The receiver is registered lazily on the first download attempt and never
            // unregistered here. Because it goes through LocalBroadcastManager, it only hears
            // in-process broadcasts with this action.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.garmetro.map:action_download_broadcast");
            receiver = new DownloadReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
        OfflineTileEntity tileEntity = getTileEntity(tileId);
        // Ids that are not in the current config are ignored.
        if (tileEntity == null) {
            return;
        }

        // This is only a warning; the download still goes ahead. For example, a 200 MB zip shows
        // the toast unless more than 500 MB is free.
        if (tileEntity.zip.getTileSizeInByte() * 2.5 > getFreeSpace()) {
            Toast.makeText(context, R.string.offline_map_toast_no_storage_tips, Toast.LENGTH_SHORT).show();
        }

        String tileDir = getTileRootDir();
        String cacheDir = getTileCacheDir();
        // When external storage is unavailable, the first-download flag is cleared and nothing is
        // queued.
        if (tileDir == null || cacheDir == null) {
            clearFirstDownload();
            return;
        }

        String tileRootDir = getTileRootDir();
        if (tileRootDir != null) {
            // Removes any extracted folder for this tile, all versions included, before
            // downloading again. This is reached only for tiles not in downloadedTiles.
            FileUtil.deleteFileRecursively(new File(tileRootDir, tileId));
        }

        // A new task gets an IDLE info and a funnel event. A task that is unzipping is left alone.
        // Any other existing task, such as a paused or failed one, is resumed by sending the
        // intent again.
        DownloadTileInfo downloadTileInfo = downloadingTiles.get(tileId);
        if (downloadTileInfo == null) {
            downloadingTiles.put(tileId, DownloadTileInfo.fromEntity(tileEntity));
            Analytics.sendDownloadTileFunnelEvent("funnel_start_offline_download", tileId);
        } else if (downloadTileInfo.getDownloadStatus() == DownloadTileInfo.STATUS_UNZIPPING) {
            return;
        }

        // The cache layout is cacheDir/tileId/version. UnzipTask reads the zip from the directory
        // given here and extracts it into a version-named subfolder inside it.
        String fileDir = cacheDir + "/" + tileId + "/" + tileEntity.version;
        String url = tileEntity.zip.tile_url;

        // An entry added above stays in downloadingTiles even when this returns.
        if (!DownloadService.canDownload(url)) {
            return;
        }

        // The last argument, the tile id, becomes the task context. DownloadReceiver uses it to
        // map each broadcast back to its DownloadTileInfo.
        DownloadService.DownloadInfo tmpInfo = new DownloadService.DownloadInfo(TILE_ZIP_NAME, fileDir,
                url, false, tileEntity.tile_id);

        DownloadService.intentDownload(context, url, tmpInfo,
                getNotificationId(), "OfflineMapDownload");

        prefs.edit().putBoolean("firstDownload", false).apply();
    }

    /**
     * 通过id暂停离线包下载
     *
     * @param tileId tile id
     */
    public void pauseByTileId(final String tileId) {
        OfflineTileEntity tileEntity = allTiles.get(tileId);
        // The id must be present in allTiles. The pause is addressed by the zip URL, not by the
        // id.
        DownloadService.intentPause(context, tileEntity.zip.tile_url, getNotificationId(), "OfflineMapDownload");
    }

    /**
     * 通过id删除已存在的离线包
     *
     * @param tileId tile id
     */
    public void deleteByTileId(String tileId) {
        // The active offline tile cannot be deleted while it is in use.
        if (isUsingOfTile(tileId)) {
            Toast.makeText(context, "当前离线地图正在使用！", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadTileInfo downloadTileInfo = downloadingTiles.get(tileId);
        // Deletion is refused while UnzipTask may still be writing this tile's files.
        if (downloadTileInfo != null && downloadTileInfo.downloadStatus == DownloadTileInfo.STATUS_UNZIPPING) {
            Toast.makeText(context, "删除失败，请稍后重试！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The tile is removed from both maps and from the used-id set before the download service
        // is told to cancel by URL.
        downloadingTiles.remove(tileId);
        downloadedTiles.remove(tileId);
        removeUsedTileId(tileId);

        OfflineTileEntity tileEntity = allTiles.get(tileId);
        DownloadService.intentCancel(context, tileEntity.zip.tile_url, getNotificationId(), "OfflineMapDownload");

        // The shared notification is cancelled only once no download tasks are left.
        if (downloadingTiles.isEmpty()) {
            // we have removed all downloading tasks;
            // cancel its notification
            NotificationManagerCompat manager = NotificationManagerCompat.from(context.getApplicationContext());
            manager.cancel(getNotificationId());
        }

        // Deletes both the extracted folder and the cache folder that holds the zip and any
        // partial extraction.
        String rootDir = getTileRootDir();
        if (rootDir != null) {
            FileUtil.deleteFileRecursively(new File(rootDir, tileId));
        }
        String cacheDir = getTileCacheDir();
        if (cacheDir != null) {
            FileUtil.deleteFileRecursively(new File(cacheDir, tileId));
        }

        EventPublisher.publishEvent("DownloadOfflineTileStatusChanged", tileId);
    }

    // endregion

    public long getUsedSpace() {
        // Sums each downloaded tile's totalSize, which is the config's zip size or the last size
        // DownloadService reported. For example, tiles of 100 MB and 50 MB give 150 MB.
        if (downloadedTiles.isEmpty()) {
            return 0;
        }

        long size = 0;
        for (String tileId : downloadedTiles.keySet()) {
            DownloadTileInfo info = downloadedTiles.get(tileId);
            size += info.getTotalSize();
        }
        return size;
    }

    public long getFreeSpace() {
        // Creates the folder first so free space is measured on its volume. Returns 0 when there
        // is no external storage, which makes the size check in downloadByTileId warn for any tile
        // with a positive size.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            File tileDir = new File(externalDir, "offlineTile");
            if (!tileDir.exists()) {
                tileDir.mkdirs();
            }
            return tileDir.getFreeSpace();
        }
        return 0;
    }

    public static boolean isDownloadOnlyWifiStatus() {
        // Defaults to true, so downloads are Wi-Fi-only until the user turns the setting off.
        return prefs.getBoolean("downloadOnlyWifi", true);
    }

    public static void setDownloadOnlyWifiStatus(boolean status) {
        prefs.edit().putBoolean("downloadOnlyWifi", status).apply();
        EventPublisher.publishEvent("DownloadOfflineTileSettingChanged", null);
    }

    public static boolean isFirstDownload() {
        return prefs.getBoolean("firstDownload", true);
    }

    private static void clearFirstDownload() {
        prefs.edit().putBoolean("firstDownload", false).apply();
    }

    public static String getCurrentOfflineTileId() {
        // A stored null means offline mode is off; disableOfflineMode writes null.
        return prefs.getString("offlineMapTileId", null);
    }

    public static boolean isOfflineModeEnabled() {
        return getCurrentOfflineTileId() != null;
    }

    /**
     * tileId must not be null, because equals is called on it. The count grows only on a switch to
     * a different id, including a switch from off.
     */
    public static void setCurrentOfflineTileId(String tileId) {
        String currentTileId = getCurrentOfflineTileId();
        prefs.edit().putString("offlineMapTileId", tileId).apply();

        if (!tileId.equals(currentTileId)) {
            incrementOfflineModeCount();
        }

        // The used-id set makes the funnel event fire only the first time each tile is used.
        // Deleting a tile removes it from the set, so the event can fire again later.
        if (!getUsedTileIds().contains(tileId)) {
            Analytics.sendDownloadTileFunnelEvent("funnel_use_unused_offline_tile", tileId);
            addUsedTileId(tileId);
        }

        LatLng currentLoc = LocationMonitor.getInstance().getLatLng();
        // Analytics are sent only when a location is known and LocationToCityManager places it
        // outside China.
        if (currentLoc != null && !LocationToCityManager.getInstance().isInChina(currentLoc)) {
            HashMap<String, String> data = new HashMap<>();
            data.put("target_tile_id", tileId);
            // An empty or missing previous id is reported as "-".
            data.put("previous_tile_id", TextUtils.isEmpty(currentTileId) ? "-" : currentTileId);
            Analytics.onEvent("use_offline_tile_abroad", data);
        }

        EventPublisher.publishEvent("SwitchCurrentOfflineTile", tileId);
    }

    public static void disableOfflineMode() {
        prefs.edit().putString("offlineMapTileId", null).apply();
        EventPublisher.publishEvent("SwitchCurrentOfflineTile", null);
    }

    public static int getUsingOfflineModeCount() {
        return prefs.getInt("offlineModeCount", 0);
    }

    private static void incrementOfflineModeCount() {
        // Read and write are separate steps: the count is read, incremented by one and stored
        // asynchronously through apply().
        final int count = getUsingOfflineModeCount();
        prefs.edit().putInt("offlineModeCount", count + 1).apply();
    }

    private static void addUsedTileId(String tileId) {
        Set<String> usedIds = getUsedTileIds();
        usedIds.add(tileId);
        prefs.edit().putStringSet("usedOfflineTileIds", usedIds).apply();
    }

    private static void removeUsedTileId(String tileId) {
        Set<String> usedIds = getUsedTileIds();
        usedIds.remove(tileId);
        prefs.edit().putStringSet("usedOfflineTileIds", usedIds).apply();
    }

    private static Set<String> getUsedTileIds() {
        // copy, so that a changed set is seen as a change and gets saved
        return new HashSet<>(prefs.getStringSet("usedOfflineTileIds", new HashSet<String>()));
    }

    // endregion

    final String getOfflineStyle(String id) {
        // Builds a style only for downloaded ids, and returns null when the root dir, the tile
        // folder or style.json is missing.
        if (!downloadedTiles.containsKey(id)) {
            return null;
        }

        String rootDir = getTileRootDir();
        if (rootDir == null) {
            return null;
        }
        File tileDir = new File(rootDir, id);
        File[] versionDirs = tileDir.listFiles();
        if (versionDirs == null || versionDirs.length == 0) {
            return null;
        }

        // Uses the first entry in the tile folder as the version folder. downloadByTileId clears
        // the tile folder before each download, so normally only one version folder is present.
        String stylePath = new File(versionDirs[0], STYLE_FILE_NAME).getAbsolutePath();
        String planetPath = MAPTILER_SCHEME + new File(versionDirs[0], id + "-" + PLANET_FILE_NAME).getAbsolutePath();
        String ckdataPath = MAPTILER_SCHEME + new File(versionDirs[0], id + "-" + CKDATA_FILE_NAME).getAbsolutePath();

        String style = FileUtil.readLocalFile(stylePath);
        if (style == null) {
            return null;
        }

        // The three placeholders are replaced by absolute file paths and the font template. For
        // tile "a" with version 3, PLANET_URL becomes the scheme prefix followed by
        // ".../offlineTile/a/3/a-planet.mbtiles".
        return style.replace("PLANET_URL", planetPath).replace("CKDATA_URL", ckdataPath).replace("FONT_GLYPHS", FONT_GLYPHS_URL);
    }

    public boolean isUsingOfTile(String tileId) {
        // Checks the stored id first, so a disabled offline mode never matches.
        return isOfflineModeEnabled() && tileId.equals(getCurrentOfflineTileId());
    }

    // region file and directories related

    static String getTileRootDir() {
        Context context = CKMapApplication.getContext();
        // Returns null when external storage is unavailable, and every caller treats that as a
        // reason to stop.
        File rootDir = context.getExternalFilesDir(null);
        return rootDir == null ? null : rootDir.getAbsolutePath() + "/offlineTile";
    }

    private static String getTileCacheDir() {
        Context context = CKMapApplication.getContext();
        // The cache counterpart of the root dir; downloaded zips land here before extraction.
        File cacheDir = context.getExternalCacheDir();
        return cacheDir == null ? null : cacheDir.getAbsolutePath() + "/offlineTile";
    }

    /**
     * True for any non-empty folder whatever its contents. LoadConfigTask relies on this to mark
     * tiles as downloaded at startup.
     */
    private static boolean hasTileFiles(String tileId) {
        String rootDir = getTileRootDir();
        if (rootDir == null) {
            return false;
        }
        File tileDir = new File(rootDir, tileId);
        if (!tileDir.exists() || !tileDir.isDirectory()) {
            return false;
        } else {
            File[] list = tileDir.listFiles();
            if (list != null && list.length > 0) {
                return true;
            }
        }
        return false;
    }

    private void requestOfflineConfig() {
        // A network error or a non-OK response schedules another attempt after RETRY_DELAY_MS (10
        // s) through the handler. Attempts repeat until one succeeds. On success the data is
        // passed on as a JSON string to be saved.
        MapConfigApi.getOfflineConfig(new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                handler.sendEmptyMessageDelayed(MSG_RETRY_CONFIG, RETRY_DELAY_MS);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    new SaveConfigTask().execute(response.data.toJSONString());
                } else {
                    handler.sendEmptyMessageDelayed(MSG_RETRY_CONFIG, RETRY_DELAY_MS);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main looper. Every message is reported as handled, including unknown ones.
        switch (msg.what) {
            case MSG_RETRY_CONFIG:
                requestOfflineConfig();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Takes the parameters [DownloadTileInfo, DownloadService.DownloadInfo] and extracts on a
     * worker thread. It returns the same info object, with its status set to DOWNLOADED or FAILED,
     * to the listener on the main thread.
     */
    static final class UnzipTask extends AsyncTask<Object, DownloadTileInfo, DownloadTileInfo> {
        private static final String TAG = "UnzipTask";
        private UnzipListener listener;
        /**
         * Starts at 0, so the first chunk written publishes progress at once.
         */
        private long lastProgressTime;

        @Override
        protected final DownloadTileInfo doInBackground(Object[] params) {
            return unzip(params);
        }

        @Override
        protected final void onPostExecute(DownloadTileInfo downloadTileInfo) {
            notifyFinished(downloadTileInfo);
        }

        @Override
        protected final void onProgressUpdate(DownloadTileInfo[] values) {
            notifyProgress(values);
        }

        interface UnzipListener {
            void onUnzipFinished(DownloadTileInfo info);

            void onUnzipProgressUpdated(DownloadTileInfo info);
        }

        UnzipTask(UnzipListener listener) {
            this.listener = listener;
        }

        private DownloadTileInfo unzip(Object... params) {
            DownloadTileInfo downloadTileInfo = (DownloadTileInfo) params[0];
            DownloadService.DownloadInfo tmpInfo = (DownloadService.DownloadInfo) params[1];

            byte[] buff = new byte[4096];

            // Extraction goes into a version-named folder inside the download dir. Only after
            // validation is that folder moved to the root dir.
            File zipDir = new File(tmpInfo.getDownloadDir(), String.valueOf(downloadTileInfo.tileEntity.version));
            if (!zipDir.exists()) {
                zipDir.mkdirs();
            }

            File zipFile = new File(tmpInfo.getDownloadDir(), TILE_ZIP_NAME);

            try {
                // totalZipLength is the compressed file size, while finishedZipLength counts
                // uncompressed bytes written, so the two track different quantities.
                downloadTileInfo.setTotalZipLength((int) zipFile.length());
                ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
                // The canonical path plus a trailing separator is the allowed prefix. For zipDir
                // /c/t/3, the entry "../a" resolves to /c/t/a, which does not start with
                // "/c/t/3/", so the task fails. The separator also stops a sibling like /c/t/3x
                // from matching.
                String zipDirPath = zipDir.getCanonicalPath() + File.separator;
                ZipEntry entry = zis.getNextEntry();
                while (entry != null) {
                    String fileName = entry.getName();
                    File unzippedFile = new File(zipDir + File.separator + fileName);
                    if (!unzippedFile.getCanonicalPath().startsWith(zipDirPath)) {
                        zis.close();
                        throw new IOException("zip entry outside target directory: " + fileName);
                    }

                    File parentFile = unzippedFile.getParentFile();
                    if (parentFile != null && !parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(unzippedFile);
                    int len;
                    while ((len = zis.read(buff)) > 0) {
                        fos.write(buff, 0, len);
                        downloadTileInfo.setFinishedZipLength((int) (downloadTileInfo.getFinishedZipLength() + len));
                        long current = System.currentTimeMillis();
                        // Progress is published at most about once per second. Chunks written 300
                        // ms apart are only counted until 1000 ms have passed.
                        if (current - lastProgressTime > 1000) {
                            publishProgress(downloadTileInfo);
                            lastProgressTime = current;
                        }
                    }
                    fos.close();
                    zis.closeEntry();
                    entry = zis.getNextEntry();
                }
                zis.closeEntry();
                zis.close();
            } catch (Exception e) {
                reportFailure(downloadTileInfo, "unzip file failed", e);
                FileUtil.deleteFileRecursively(zipFile);
                FileUtil.deleteFileRecursively(zipDir);
                return downloadTileInfo;
            }

            try {
                // The zip is deleted before validation, so a failed check below requires a new
                // download.
                zipFile.delete();

                // Only top-level names are checked, so the three required files must sit directly
                // in the extracted folder. For tile "sh" those are style.json, sh-planet.mbtiles
                // and sh-ckdata.mbtiles.
                String[] fileList = zipDir.list();

                List<String> list = Arrays.asList(fileList);
                Set<String> subSet = new HashSet<>();
                subSet.add("style.json");
                subSet.add(downloadTileInfo.getTileId() + "-" + "planet.mbtiles");
                subSet.add(downloadTileInfo.getTileId() + "-" + "ckdata.mbtiles");
                if (!list.containsAll(subSet)) {
                    reportFailure(downloadTileInfo, "invalid offline tile: " + TextUtils.join(",", list), null);
                    FileUtil.deleteFileRecursively(zipFile);
                    FileUtil.deleteFileRecursively(zipDir);
                    return downloadTileInfo;
                }

                String path = getTileRootDir();
                if (path == null) {
                    reportFailure(downloadTileInfo, "storage path is null", null);
                    FileUtil.deleteFileRecursively(zipFile);
                    FileUtil.deleteFileRecursively(zipDir);
                    return downloadTileInfo;
                }
                // The destination is rootDir/tileId/version. An existing folder for the same
                // version is removed first. Only a successful rename sets DOWNLOADED, which
                // onUnzipFinished checks.
                File fileDir = new File(path + "/" + downloadTileInfo.getTileId() + "/" + downloadTileInfo.tileEntity.version);
                if (fileDir.exists()) {
                    FileUtil.deleteFileRecursively(fileDir);
                }

                fileDir.mkdirs();
                boolean renamed = zipDir.renameTo(fileDir);
                if (renamed) {
                    downloadTileInfo.downloadStatus = DownloadTileInfo.STATUS_DOWNLOADED;
                } else {
                    reportFailure(downloadTileInfo, "failed to rename", null);
                    FileUtil.deleteFileRecursively(zipFile);
                    FileUtil.deleteFileRecursively(zipDir);
                }
            } catch (Exception e) {
                reportFailure(downloadTileInfo, "exception while complete", e);
                FileUtil.deleteFileRecursively(zipFile);
                FileUtil.deleteFileRecursively(zipDir);
            }
            return downloadTileInfo;
        }

        /**
         * 上报文件解压错误信息
         *
         * @param downloadTileInfo downloadTileInfo
         * @param reason           reason
         * @param e                exception
         */
        private static void reportFailure(DownloadTileInfo downloadTileInfo, String reason, Exception e) {
            // Every failure path goes through here, so the status is always FAILED when extraction
            // does not complete.
            if (e != null) {
                CKUtil.logExceptionStacktrace(TAG, e);
            }

            downloadTileInfo.downloadStatus = DownloadTileInfo.STATUS_FAILED;
            HashMap<String, String> data = new HashMap<>();
            if (e != null) {
                data.put("exception", e.getMessage());
            }
            data.put("tile_id", downloadTileInfo.getTileId());
            data.put("reason", reason);
            // The exception message is included only when an exception exists; tile id and reason
            // are always sent.
            ReportApi.reportMessage("offline", "Unzip failed.", data);
        }

        /**
         * Called from onPostExecute, so the listener runs on the main thread.
         */
        private void notifyFinished(DownloadTileInfo downloadTileInfo) {
            if (listener != null) {
                listener.onUnzipFinished(downloadTileInfo);
            }
        }

        private void notifyProgress(DownloadTileInfo... downloadTileInfos) {
            if (listener != null) {
                // Only the first published value is forwarded.
                listener.onUnzipProgressUpdated(downloadTileInfos[0]);
            }
        }
    }

    /**
     * 离线地图配置异步读取线程Task
     * <p>1. 本地读取配置文件信息</p>
     * <p>2. assets中读取配置文件信息</p>
     * <p>3. 以配置文件中的内容填充离线地图配置Map</p>
     * <p>4. 执行更新至离线地图管理类中</p>
     */
    static final class LoadConfigTask extends AsyncTask<Void, Object, Void> {

        /**
         * Each task builds new maps on its worker thread and hands them to applyConfig in
         * onPostExecute. A reload therefore never mutates the maps the manager is currently using.
         */
        private Map<String, OfflineTileEntity> tileMap = new HashMap<>();
        private Map<String, DownloadTileInfo> downloadingTiles = new HashMap<>();
        private Map<String, DownloadTileInfo> downloadedTiles = new HashMap<>();
        private List<OfflineTileEntity> popularTiles = new ArrayList<>();
        private OfflineConfigEntity config;

        @Override
        protected final Void doInBackground(Void[] params) {
            return doLoad();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            applyResult();
        }

        private static OfflineConfigEntity readLocalConfig() {
            String data;
            try {
                // Shares LOCK with SaveConfigTask.writeConfig, so a read does not overlap a write
                // of the same file. A missing or unparsable file is logged and yields null.
                synchronized (LOCK) {
                    /**
                     * 从写到本地缓存路径上的文件读取离线地图配置文件
                     */
                    File localConfigFile = getConfigFile();
                    data = FileUtil.readLocalFile(localConfigFile.getAbsolutePath());
                }
                return JSON.parseObject(data, OfflineConfigEntity.class);
            } catch (Exception e) {
                CKUtil.logExceptionStacktrace(TAG, e);
            }
            return null;
        }

        private static OfflineConfigEntity readAssetConfig() {
            String data;
            try {
                // Reads the copy bundled with the app; a read or parse failure returns null.
                data = FileUtil.readAssetFile(CKMapApplication.getContext(), "mapbox/" + CONFIG_FILE_NAME);
                return JSON.parseObject(data, OfflineConfigEntity.class);
            } catch (Exception e) {
                CKUtil.logExceptionStacktrace(TAG, e);
            }
            return null;
        }

        private static OfflineManager getManager() {
            return OfflineManager.getInstance();
        }

        /**
         * Uses the same fallback chain as the start of doLoad: the saved file, then the asset,
         * then an empty tile set.
         */
        private OfflineConfigEntity loadConfig() {
            OfflineConfigEntity config = readLocalConfig();
            if (config == null) {
                config = readAssetConfig();
            }
            if (config == null) {
                config = new OfflineConfigEntity();
                config.tiles_set = Collections.emptyList();
            }
            return config;
        }

        private Void doLoad() {
            try {
                /**
                 * 由本地缓存读取配置文件配置数据包装对象
                 * 若配置文件未再缓存中则由Assets中读取
                 */
                OfflineConfigEntity config = readLocalConfig();
                if (config == null) {
                    config = readAssetConfig();
                }
                if (config == null) {
                    config = new OfflineConfigEntity();
                    config.tiles_set = Collections.emptyList();
                }

                this.config = config;

                /**
                 * 填充本对象内所有的离线地图包Map
                 */
                for (OfflineTileSetEntity setEntity : this.config.tiles_set) {
                    for (OfflineTileEntity tileEntity : setEntity.tiles) {
                        tileMap.put(tileEntity.tile_id, tileEntity);

                        /**
                         * 检索下载目录文件中匹配的离线地图包信息
                         * 若有则添加到下载中离线地图包Map中
                         */
                        DownloadService.DownloadInfo info = DownloadService.getDownloadInfo(tileEntity.zip.tile_url);
                        // An existing DownloadService record turns the tile into a paused task
                        // with the recorded finished size. A tile can land in both maps if it has
                        // a record and extracted files.
                        if (info != null) {
                            downloadingTiles.put(tileEntity.tile_id, DownloadTileInfo.createPaused(tileEntity, info.getFinishedSize()));
                        }

                        /**
                         * 检索离线地图解压目录文件匹配的离线地图包文件
                         * 若有则添加到下载完成离线地图包Map中
                         */
                        if (hasTileFiles(tileEntity.tile_id)) {
                            downloadedTiles.put(tileEntity.tile_id, DownloadTileInfo.createCompleted(tileEntity));
                        }

                        /**
                         * 离线地图包的权重信息为正时则将其添加到热门离线地图包列表中
                         */
                        if (tileEntity.popular > 0) {
                            popularTiles.add(tileEntity);
                        }
                    }
                }
                /**
                 * 离线地图包按照权重升序排序
                 */
                Collections.sort(popularTiles, new Comparator<OfflineTileEntity>() {
                    @Override
                    public final int compare(OfflineTileEntity lhs, OfflineTileEntity rhs) {
                        return lhs.popular - rhs.popular;
                    }
                });
            } catch (Exception e) {
                // An exception stops the fill partway. Whatever was added so far is still
                // delivered by applyResult.
                CKUtil.logExceptionStacktrace(TAG, e);
            }
            return null;
        }

        private void applyResult() {
            // Runs on the main thread and goes through getInstance, which returns the instance
            // that created the task.
            OfflineManager.getInstance().applyConfig(config, tileMap, downloadingTiles, downloadedTiles, popularTiles);
        }
    }

    private static File getConfigFile() {
        Context context = CKMapApplication.getContext();
        // The config file lives in the Documents subfolder of the app's external files dir.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), CONFIG_FILE_NAME);
    }

    static final class SaveConfigTask extends AsyncTask<String, Void, Void> {

        /**
         * Set only when the file write completed; onPostExecute reads it to decide whether to
         * reload.
         */
        boolean saved = false;

        @Override
        protected final Void doInBackground(String[] params) {
            return writeConfig(params);
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            reloadConfig();
        }

        /**
         * 将离线地图配置数据保存到本地缓存地址
         *
         * @param params 离线地图配置数据
         *
         * @return null
         */
        private Void writeConfig(String[] params) {
            String data;
            try {
                // With no argument the task writes nothing and leaves saved false.
                if (params != null && params.length != 0) {
                    data = params[0];
                } else {
                    return null;
                }
                synchronized (LOCK) {
                    File localConfig = getConfigFile();
                    FileWriter writer = new FileWriter(localConfig);
                    writer.write(data);
                    writer.close();
                }

                saved = true;
            } catch (IOException e) {
                CKUtil.logExceptionStacktrace(TAG, e);
            }
            return null;
        }

        /**
         * 重新加载已保存的离线地图配置
         */
        private void reloadConfig() {
            if (saved) {
                // A fresh load re-reads the file just written, so the remote config reaches the
                // manager only through applyConfig.
                new LoadConfigTask().execute();
            }
        }
    }

    // endregion

    private static int getNotificationId() {
        // All offline downloads share this one notification id.
        return CKNotificationManager.getNotificationId("OfflineManager");
    }

    /**
     * 接收离线地图下载广播
     */
    final class DownloadReceiver extends BroadcastReceiver implements UnzipTask.UnzipListener {
        private static final String TAG = "DownloadReceiver";

        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        private HashSet<String> unzippingTileIds = new HashSet<>();

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Notification setup happens lazily on the first broadcast. If the service is
            // unavailable the broadcast is dropped, and setup is tried again on the next one.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                notificationBuilder = CKNotificationManager.getNotificationBuilder(
                        notificationBuilder,
                        "OfflineMapDownload"
                );
                Intent mapIntent = new Intent(context, OfflineMapActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mapIntent, 0);
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setSmallIcon(R.drawable.garmetro);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.garmetro.map:action_download_broadcast")) {
                DownloadService.DownloadInfo tmpInfo = (DownloadService.DownloadInfo) intent.getSerializableExtra("extra_download_info");
                if (tmpInfo == null) {
                    return;
                }
                DownloadTileInfo downloadTileInfo = null;
                Object taskContext = tmpInfo.getContext();
                // The task context must be the String tile id set in downloadByTileId. Broadcasts
                // with another context, or for ids not in downloadingTiles, are ignored.
                if (taskContext != null && taskContext.getClass() == String.class) {
                    String tileId = (String) taskContext;
                    downloadTileInfo = downloadingTiles.get(tileId);
                }
                if (downloadTileInfo == null) {
                    return;
                }

                // Codes 1 and 2 set IDLE. Code 3 copies sizes and sets DOWNLOADING. Code 4 sets
                // PAUSED and code 5 sets FAILED, both after copying sizes. Code 6 copies sizes and
                // starts extraction. Code 0 copies sizes and shows a toast without changing the
                // status.
                switch (tmpInfo.getStatus()) {
                    case 0:
                        downloadTileInfo.setFinishedSize(tmpInfo.getFinishedSize());
                        downloadTileInfo.setTotalSize(tmpInfo.getTotalSize());
                        Toast.makeText(context, "取消下载", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                    case 2:
                        // The Wi-Fi check runs in both of these branches, so a running download is
                        // paused whenever the setting is on and the active network is not Wi-Fi.
                        pauseIfNotWifi(context, tmpInfo);
                        downloadTileInfo.setDownloadStatus(DownloadTileInfo.STATUS_IDLE);
                        updateNotification(downloadTileInfo);
                        break;
                    case 3:
                        downloadTileInfo.setFinishedSize(tmpInfo.getFinishedSize());
                        downloadTileInfo.setTotalSize(tmpInfo.getTotalSize());
                        pauseIfNotWifi(context, tmpInfo);
                        downloadTileInfo.setDownloadStatus(DownloadTileInfo.STATUS_DOWNLOADING);
                        updateNotification(downloadTileInfo);
                        break;
                    case 4:
                        downloadTileInfo.setFinishedSize(tmpInfo.getFinishedSize());
                        downloadTileInfo.setTotalSize(tmpInfo.getTotalSize());
                        downloadTileInfo.setDownloadStatus(DownloadTileInfo.STATUS_PAUSED);
                        updateNotification(downloadTileInfo);
                        break;
                    case 5:
                        downloadTileInfo.setFinishedSize(tmpInfo.getFinishedSize());
                        downloadTileInfo.setTotalSize(tmpInfo.getTotalSize());
                        downloadTileInfo.setDownloadStatus(DownloadTileInfo.STATUS_FAILED);
                        updateNotification(downloadTileInfo);
                        break;
                    case 6:
                        // Ignores a repeated completion broadcast while this tile is still being
                        // extracted.
                        if (unzippingTileIds.contains(downloadTileInfo.getTileId())) {
                            return;
                        }
                        downloadTileInfo.setFinishedSize(tmpInfo.getFinishedSize());
                        downloadTileInfo.setTotalSize(tmpInfo.getTotalSize());
                        downloadTileInfo.setDownloadStatus(DownloadTileInfo.STATUS_UNZIPPING);
                        updateNotification(downloadTileInfo);
                        startUnzip(tmpInfo, downloadTileInfo);
                        // Cleared in onUnzipFinished, which runs later on this same main thread.
                        unzippingTileIds.add(downloadTileInfo.getTileId());
                        break;
                    default:
                        break;
                }
                // Posted for every handled status; only the early returns skip it.
                EventPublisher.publishEvent("DownloadOfflineTileStatusChanged", downloadTileInfo.getTileId());
            }
        }

        private void startUnzip(DownloadService.DownloadInfo tmpInfo, DownloadTileInfo downloadTileInfo) {
            UnzipTask task = new UnzipTask(this);
            task.execute(downloadTileInfo, tmpInfo);
        }

        private void pauseIfNotWifi(Context context, DownloadService.DownloadInfo info) {
            if (OfflineManager.isDownloadOnlyWifiStatus()) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network counts as not Wi-Fi, so the download is paused.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    DownloadService.intentPause(context, info.getUrl(), getNotificationId(), "OfflineMapDownload");
                }
            }
        }

        private void updateNotification(DownloadTileInfo info) {
            // DOWNLOADING and UNZIPPING return without posting, so the notification does not
            // change during transfer progress or extraction. Every other status sets a ticker and
            // then posts the summary.
            switch (info.getDownloadStatus()) {
                case DownloadTileInfo.STATUS_IDLE:
                    notificationBuilder.setTicker(info.getTileName() + " 开始下载");
                    break;
                case DownloadTileInfo.STATUS_DOWNLOADING:
                    return;
                case DownloadTileInfo.STATUS_UNZIPPING:
                    return;
                case DownloadTileInfo.STATUS_PAUSED:
                    notificationBuilder.setTicker(info.getTileName() + " 下载暂停");
                    break;
                case DownloadTileInfo.STATUS_DOWNLOADED:
                    notificationBuilder.setTicker(info.getTileName() + " 下载完成");
                    break;
                case DownloadTileInfo.STATUS_FAILED:
                    notificationBuilder.setTicker(info.getTileName() + " 下载失败");
                    break;
            }
            // The notification auto-cancels only when no tasks remain. The text uses the map sizes
            // at call time, for example 2 downloading and 3 completed.
            notificationBuilder.setContentTitle("离线地图")
                    .setAutoCancel(downloadingTiles.isEmpty())
                    .setContentText(downloadingTiles.size() + "个离线包正在下载，" + downloadedTiles.size() + "个离线包下载完成");
            notificationManager.notify(getNotificationId(), notificationBuilder.build());
        }

        @Override
        public final void onUnzipProgressUpdated(DownloadTileInfo downloadTileInfo) {
            updateNotification(downloadTileInfo);
            EventPublisher.publishEvent("DownloadOfflineTileStatusChanged", downloadTileInfo.getTileId());
        }

        @Override
        public final void onUnzipFinished(DownloadTileInfo downloadTileInfo) {
            // The id is always cleared, so a failed tile can be unzipped again after a new
            // completion broadcast. A failed tile stays in downloadingTiles with status FAILED.
            unzippingTileIds.remove(downloadTileInfo.getTileId());

            if (downloadTileInfo.downloadStatus == DownloadTileInfo.STATUS_DOWNLOADED) {
                downloadingTiles.remove(downloadTileInfo.getTileId());
                downloadedTiles.put(downloadTileInfo.getTileId(), downloadTileInfo);
                Analytics.sendDownloadTileFunnelEvent("funnel_finish_offline_download", downloadTileInfo.getTileId());
            }
            updateNotification(downloadTileInfo);
            EventPublisher.publishEvent("DownloadOfflineTileStatusChanged", downloadTileInfo.getTileId());
        }
    }

    // region DownloadTileInfo

    public static final class DownloadTileInfo {
        /**
         * Manager-side states. DownloadReceiver maps DownloadService's own status codes onto them.
         */
        public static final int STATUS_IDLE = 0;
        public static final int STATUS_DOWNLOADING = 1;
        public static final int STATUS_PAUSED = 2;
        public static final int STATUS_DOWNLOADED = 3;
        public static final int STATUS_FAILED = 4;
        public static final int STATUS_UNZIPPING = 5;

        /**
         * The identity of the info: equals and hashCode delegate to it, so two infos for the same
         * entity are equal whatever their status or sizes.
         */
        OfflineTileEntity tileEntity;
        int downloadStatus;

        /**
         * Byte counts taken from the config's zip size or from DownloadService reports.
         */
        long totalSize;
        long finishedSize;

        /**
         * Extraction progress, set only by UnzipTask.
         */
        long totalZipLength;
        long finishedZipLength;

        /**
         * A new, not-yet-started task: IDLE, finishedSize 0, totalSize from the config.
         */
        static DownloadTileInfo fromEntity(OfflineTileEntity tileEntity) {
            DownloadTileInfo info = new DownloadTileInfo();
            info.tileEntity = tileEntity;
            info.setDownloadStatus(STATUS_IDLE);
            info.totalSize = tileEntity.zip.getTileSizeInByte();
            return info;
        }

        DownloadTileInfo() {
        }

        /**
         * Restores a task found in DownloadService's records, keeping the bytes already fetched.
         */
        private static DownloadTileInfo createPaused(OfflineTileEntity tileEntity, int finishedSize) {
            DownloadTileInfo info = new DownloadTileInfo();
            info.tileEntity = tileEntity;
            info.finishedSize = finishedSize;
            info.setDownloadStatus(STATUS_PAUSED);
            info.totalSize = tileEntity.zip.getTileSizeInByte();
            return info;
        }

        private static DownloadTileInfo createCompleted(OfflineTileEntity tileEntity) {
            DownloadTileInfo info = new DownloadTileInfo();
            info.tileEntity = tileEntity;
            // Finished equals total, so a completed tile reads as fully downloaded.
            info.finishedSize = tileEntity.zip.getTileSizeInByte();
            info.setDownloadStatus(STATUS_DOWNLOADED);
            info.totalSize = tileEntity.zip.getTileSizeInByte();
            return info;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DownloadTileInfo that = (DownloadTileInfo) obj;
            return tileEntity.equals(that.tileEntity);
        }

        @Override
        public final int hashCode() {
            return tileEntity.hashCode();
        }

        @Override
        public final String toString() {
            return "[DownloadTileInfo] tile: " + getTileId() + " Status: " + downloadStatus;
        }

        /**
         * Setters take int values reported by DownloadService and widen them to long.
         */
        private void setFinishedSize(int finishedSize) {
            this.finishedSize = finishedSize;
        }

        private void setDownloadStatus(int downloadStatus) {
            this.downloadStatus = downloadStatus;
        }

        private void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        public final long getTotalSize() {
            return totalSize;
        }

        public final long getFinishedSize() {
            return finishedSize;
        }

        public final int getDownloadStatus() {
            return downloadStatus;
        }

        public final String getTileId() {
            return tileEntity.tile_id;
        }

        public final String getTileName() {
            return tileEntity.name;
        }

        public final long getTotalZipLength() {
            return totalZipLength;
        }

        private void setTotalZipLength(int totalZipLength) {
            this.totalZipLength = totalZipLength;
        }

        public final long getFinishedZipLength() {
            return finishedZipLength;
        }

        private void setFinishedZipLength(int finishedZipLength) {
            this.finishedZipLength = finishedZipLength;
        }

        public final OfflineTileEntity getOfflineTile() {
            return tileEntity;
        }
    }
    // endregion

    public void pauseAllDownloadingTile() {
        // Two passes send pause intents: first for IDLE tasks, then for all the others.
        // pauseByTileId does not change the map, so iterating its key set is unaffected.
        Set<String> keySet = downloadingTiles.keySet();
        for (String tileId : keySet) {
            if (downloadingTiles.get(tileId).getDownloadStatus() == DownloadTileInfo.STATUS_IDLE) {
                pauseByTileId(tileId);
            }
        }
        for (String tileId : keySet) {
            if (downloadingTiles.get(tileId).getDownloadStatus() != DownloadTileInfo.STATUS_IDLE) {
                pauseByTileId(tileId);
            }
        }
    }

    public void downloadAllDownloadingTile() {
        // downloadByTileId skips tiles that are unzipping or already downloaded. It re-sends the
        // download intent for every other task, without adding keys, because each id is already
        // present.
        for (String tileId : downloadingTiles.keySet()) {
            downloadByTileId(tileId);
        }
    }
}
