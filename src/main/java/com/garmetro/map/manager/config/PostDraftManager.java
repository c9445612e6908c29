/*
 * Keeps one in-progress post draft in a static field, builds its image assets from local paths by
 * reading EXIF location and size, and suggests up to nine regions for the post. saveDraft writes
 * the draft as JSON plus the current process tag to private preferences, and loadDraftIntoMemory
 * reads them back and indexes the assets by path so initSelectAssets can reuse them. reset clears
 * memory and storage together. Uploads run through a PostUploadTask whose callbacks are relayed to
 * one external listener, and the nested RecommendsLoader caches location recommendations per
 * rounded coordinate.
 */
package com.garmetro.map.manager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.LruCache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.entity.posts.AssetBaseEntity;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.entity.posts.PostDraftEntity;
import com.garmetro.map.entity.posts.PostLocRecommendsResultEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.network.api.PostUploadTask;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocalAlbumUtils;
import com.garmetro.map.utils.LocationMonitor;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;

/**
 * Lazily built singleton that acts as the upload task's listener. It also subscribes itself to the
 * background event once, when first constructed, so any open draft is saved automatically.
 */
public final class PostDraftManager implements PostUploadTask.UploadListener, EventObserver {
    public static final String TAG = "PostManager";
    public static final String POI_BINDING_TAG = "PoiBinding";
    public static final String DESC_EDIT_TAG = "DescEdit";
    /**
     * The draft JSON and the process tag live under separate keys in one preference file, so
     * saveDraft and reset always write or remove them as a pair.
     */
    private static final String PREFS_NAME = "PostManager_4.0.0";
    private static final String DRAFT_KEY = "PostDraft_4.0.0";
    private static final String PROCESS_KEY = "PostProcess_4.3.0";

    public static int MAX_PICK_COUNT = 5;
    public static int MAX_PREVIEW_COUNT = 5;
    /**
     * At most this many topics are bound to a post.
     */
    public static int MAX_TOPIC_COUNT = 5;
    /**
     * Topics most recently picked or removed, newest first; the topic search shows the first
     * maxRecentTopicCount of them.
     */
    public static List<String> recentTopics = new ArrayList<>();
    public static int maxRecentTopicCount = 10;

    private static int INITIAL_CAPACITY = 10;
    public static List<String> selectedPaths = new ArrayList<>(INITIAL_CAPACITY);

    private static PostDraftManager instance;
    /**
     * Static so the nested RecommendsLoader can read it directly. It is null until
     * initPostDraftEntity or a successful loadDraftIntoMemory, and reset sets it back to null.
     */
    private static PostDraftEntity postDraft;

    private PostUploadTask.UploadListener uploadListener;
    private boolean isUploading = false;
    private PostUploadTask uploadTask;

    /**
     * Set from storage by loadDraftIntoMemory, falling back to POI_BINDING_TAG when nothing is
     * stored; setCurrentPostProcess ignores empty values.
     */
    private String currentPostProcess;
    private SharedPreferences prefs;

    /**
     * Filled from a restored draft so that initSelectAssets keeps those already loaded entities
     * instead of re-reading EXIF; a later asset with the same path overwrites an earlier one.
     */
    public HashMap<String, DraftAssetEntity> assetsByPath = new HashMap<>();
    private RecommendsLoader recommendsLoader;

    private PostDraftManager() {
        prefs = CKMapApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        recommendsLoader = new RecommendsLoader();
        // The matching handler is onObserverEvent, which saves the draft with source "auto".
        EventPublisher.addObserver(this, "ApplicationEntersBackground");
    }

    public static PostDraftManager getInstance() {
        if (instance == null) {
            instance = new PostDraftManager();
        }
        return instance;
    }

    /**
     * 初始化 PostDraftEntity
     */
    public void initPostDraftEntity() {
        // Replaces the draft in memory with a fresh one stamped with the current time and device
        // installation id; the stored draft is untouched until the next save or reset.
        postDraft = new PostDraftEntity(System.currentTimeMillis(), CKUtil.getDeviceInstallationId());
    }

    /**
     * 初始化已选择的图片列表
     */
    public void initSelectAssets() {
        // A draft must already exist here. If no paths are selected, the existing asset list is
        // left as it is.
        if (postDraft.selectAssetsLocalPathList == null) {
            return;
        }
        List<DraftAssetEntity> entities = new ArrayList<>(postDraft.selectAssetsLocalPathList.size());

        for (String path : postDraft.selectAssetsLocalPathList) {
            DraftAssetEntity entity;
            if (assetsByPath.get(path) != null) {
                //若从草稿箱恢复的postDraft, 已选择的asset可能已加载过信息而非简单地通过本地路径引用已初始化, 此时不再重新初始化该asset
                entity = assetsByPath.get(path);
            } else {
                entity = new DraftAssetEntity(AssetBaseEntity.Type.IMAGE.getValue());
                entity.asset_local_path = path;

                try {
                    ExifInterface exifInterface = new ExifInterface(path);
                    String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                    String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

                    // Location is set only when both GPS attributes are present; each EXIF string
                    // goes through CKUtil.formatExifLatOrLng to become a double.
                    if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                        double lat = CKUtil.formatExifLatOrLng(latitude);
                        double lng = CKUtil.formatExifLatOrLng(longitude);

                        entity.setLatLng(new LatLng(lat, lng));
                    }

                    // Missing size tags read as 0.
                    entity.height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                    entity.width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            entities.add(entity);
        }

        // The asset list is replaced as a whole and keeps the order of selectAssetsLocalPathList.
        PostDraftManager.getInstance().getPostDraft().assets = entities;
    }

    public boolean isUploadingPost() {
        return isUploading;
    }

    public PostDraftEntity getPostDraft() {
        return postDraft;
    }

    public void getRecommends(double lat, double lng, RecommendsLoader.RecommendsCallback callback) {
        recommendsLoader.fetch(lat, lng, callback);
    }

    public void preloadRecommends() {
        recommendsLoader.preload();
    }

    public void setCurrentPostProcess(String postProcess) {
        // Null or empty input is ignored, so the previous step is kept.
        if (TextUtils.isEmpty(postProcess)) {
            return;
        }
        currentPostProcess = postProcess;
    }

    public String getCurrentPostProcess() {
        return currentPostProcess;
    }

    //存放草稿到本地
    public void saveDraft(String source) {
        if (postDraft == null) {
            return;
        }
        //事件 打点 发草稿
        HashMap<String, String> map = new HashMap<>(1);
        map.put("from", source);
        Analytics.onEvent("post_save_draft", map);

        // apply writes to disk asynchronously. A null process tag makes putString act as a remove,
        // and the next load then falls back to POI_BINDING_TAG.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DRAFT_KEY, JSON.toJSONString(postDraft));
        editor.putString(PROCESS_KEY, currentPostProcess);
        editor.apply();
        EventPublisher.publishEvent("PostDraftNumChanged", null);
    }

    /**
     * 从本地加载草稿到内存
     */
    public void loadDraftIntoMemory() {
        String postDraftValue = prefs.getString(DRAFT_KEY, null);
        if (!TextUtils.isEmpty(postDraftValue)) {
            // Any draft already in memory is replaced. The restored assets list is iterated
            // without a null check, so the stored JSON is expected to contain it.
            postDraft = JSON.toJavaObject(JSONObject.parseObject(postDraftValue), PostDraftEntity.class);
            for (DraftAssetEntity entity : postDraft.assets) {
                assetsByPath.put(entity.asset_local_path, entity);
            }
            EventPublisher.publishEvent("PostDraftNumChanged", null);
        }
        // Read even when no draft is stored.
        currentPostProcess = prefs.getString(PROCESS_KEY, POI_BINDING_TAG);
    }

    public boolean hasDraft() {
        // Can be true before loadDraftIntoMemory has run, because a stored key alone counts.
        return postDraft != null || prefs.contains(DRAFT_KEY);
    }

    public boolean isAllAssetsValid() {
        // True only when a draft is in memory, has selected assets, and LocalAlbumUtils reports
        // none of their paths as invalid.
        return hasDraft() && postDraft != null && postDraft.hasSelectedAssets() && LocalAlbumUtils.filterInvalidAssetPaths(postDraft.selectAssetsLocalPathList).isEmpty();
    }

    public List<String> getValidAssetsPathList() {
        List<String> result = new ArrayList<>();
        if (postDraft == null) {
            return result;
        }
        if (postDraft.hasSelectedAssets()) {
            result.addAll(postDraft.selectAssetsLocalPathList);
            // removeAll drops every occurrence of each invalid path, and the remaining paths keep
            // their order.
            result.removeAll(LocalAlbumUtils.filterInvalidAssetPaths(postDraft.selectAssetsLocalPathList));
        }
        return result;
    }

    /**
     * Collects up to nine distinct regions in priority order: the assets' bound locations, then
     * recently viewed cities, then the current location. Each region is deduplicated by a key made
     * of its type value and its code, so two assets in the same city add only one entry.
     */
    public List<RegionEntity> getGuessRegions() {

        List<String> keyList = new ArrayList<>();
        List<RegionEntity> regionList = new ArrayList<>();

        for (DraftAssetEntity entity : getInstance().getPostDraft().assets) {
            String key = null;
            RegionEntity region = null;
            if (entity.hasLocation()) {
                // A city found by citycode wins; the area code is tried only when no city matches.
                CityEntity cityEntity = AreasManager.getCityEntity(entity.bind_loc.citycode);
                if (cityEntity == null) {
                    AreaEntity areaEntity = AreasManager.getAreaEntity(entity.bind_loc.areacode);
                    if (areaEntity != null) {
                        key = RegionEntity.Type.AREA.getValue() + areaEntity.areacode;
                        region = new RegionEntity(areaEntity.areacode, RegionEntity.Type.AREA.getValue());
                    }
                } else {
                    key = RegionEntity.Type.CITY.getValue() + cityEntity.citycode;
                    region = new RegionEntity(cityEntity.citycode, RegionEntity.Type.CITY.getValue());
                }
                // The key stays null when neither a city nor an area is found, and that asset is
                // skipped.
                if (!TextUtils.isEmpty(key) && !keyList.contains(key)) {
                    keyList.add(key);
                    regionList.add(region);
                    if (regionList.size() >= 9) {
                        return regionList;
                    }
                }
            }
        }

        //添加最近访问的城市
        for (CityEntity cityEntity : MainMapStatusManager.getInstance().getViewedCities(9 - regionList.size())) {
            String key = RegionEntity.Type.CITY.getValue() + cityEntity.citycode;
            RegionEntity region = new RegionEntity(cityEntity.citycode, RegionEntity.Type.CITY.getValue());
            if (!keyList.contains(key)) {
                keyList.add(key);
                regionList.add(region);
                if (regionList.size() >= 9) {
                    return regionList;
                }
            }
        }

        //添加当前定位到的城市
        GeocodeAreaEntity geocodeAreaEntity = LocationMonitor.getInstance().getCurrentLocationAreaInfo();
        if (geocodeAreaEntity == null) {
            return regionList;
        }

        CityEntity cityEntity = AreasManager.getCityEntity(geocodeAreaEntity.getFirstCityCode());
        String key = null;
        RegionEntity region = null;
        // A city with status 30 is treated like a missing one, and the area is used instead.
        if (cityEntity == null || cityEntity.status == 30) {
            AreaEntity areaEntity = AreasManager.getAreaEntity(geocodeAreaEntity.area);
            if (areaEntity != null) {
                key = RegionEntity.Type.AREA.getValue() + areaEntity.areacode;
                region = new RegionEntity(areaEntity.areacode, RegionEntity.Type.AREA.getValue());
            }
        } else {
            key = RegionEntity.Type.CITY.getValue() + cityEntity.citycode;
            region = new RegionEntity(cityEntity.citycode, RegionEntity.Type.CITY.getValue());
        }
        if (!TextUtils.isEmpty(key) && !keyList.contains(key)) {
            keyList.add(key);
            regionList.add(region);
            if (regionList.size() >= 9) {
                return regionList;
            }
        }
        return regionList;
    }

    public void setPostUploadCallBack(PostUploadTask.UploadListener listener) {
        this.uploadListener = listener;
    }

    public void startPostUpload() {
        // A second start is ignored while one is running. The flag is cleared only in the success
        // and failure callbacks, not on progress.
        if (isUploading) {
            return;
        }
        isUploading = true;
        uploadTask = new PostUploadTask(getPostDraft(), this);
        uploadTask.startUpload();

    }

    /**
     * 重置PostManager
     */
    public void reset() {
        // The listener is dropped too, so the caller must set it again before the next upload. A
        // task that is already running still holds this manager as its listener.
        postDraft = null;
        uploadTask = null;
        uploadListener = null;
        isUploading = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(DRAFT_KEY);
        editor.remove(PROCESS_KEY);
        editor.apply();

        assetsByPath.clear();
        // Records of bound POI briefs are cleared together with the draft.
        RecordManager.boundPoiBriefRecordManager().clearAllRecords();
        EventPublisher.publishEvent("PostDraftNumChanged", null);
    }

    @Override
    public void onPostUploadSuccess(CKHTTPJsonResponse response) {
        // The listener is called before the flag is cleared, so isUploadingPost still returns true
        // inside the callback.
        if (uploadListener != null) {
            uploadListener.onPostUploadSuccess(response);
        }
        isUploading = false;
    }

    @Override
    public void onPostUploadFailure(Exception e) {
        if (uploadListener != null) {
            uploadListener.onPostUploadFailure(e);
        }
        isUploading = false;
    }

    @Override
    public void onPostUploadProgressChange(int progress) {
        if (uploadListener != null) {
            // Progress is only forwarded and never changes the upload state.
            uploadListener.onPostUploadProgressChange(progress);
        }
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        switch (event) {
            case "ApplicationEntersBackground": {
                saveDraft("auto");
                break;
            }
        }
    }

    /**
     * Fetches location recommendations and caches them by coordinates rounded to five decimals.
     * Callbacks waiting on the same key share one list that the first response to arrive answers.
     */
    public static final class RecommendsLoader {
        private final LruCache<Object, PostLocRecommendsResultEntity> recommendsCache;
        private final HashMap<Object, List<RecommendsCallback>> pendingCallbacks;
        private static DecimalFormat COORD_FORMAT;

        static {
            // Locale.CHINA symbols keep '.' as the separator on any device locale. For example,
            // 31.2304 and 121.4737 give the key "31.23040121.47370".
            COORD_FORMAT = new DecimalFormat("#.00000", new DecimalFormatSymbols(Locale.CHINA));
        }

        RecommendsLoader() {
            // LruCache counts entries here, so at most 100 coordinate results are kept.
            recommendsCache = new LruCache<Object, PostLocRecommendsResultEntity>(100);
            pendingCallbacks = new HashMap<>(20);
        }

        final void preload() {
            if (PostDraftManager.postDraft == null) {
                return;
            }

            // Each asset with coordinates is fetched with a null callback, which only fills the
            // cache.
            for (DraftAssetEntity entity : PostDraftManager.postDraft.assets) {
                if (entity.latLng != null) {
                    fetch(entity.latLng.getLatitude(), entity.latLng.getLongitude(), null);
                }
            }
        }

        final void fetch(double lat, double lng, RecommendsCallback callback) {

            String latStr = COORD_FORMAT.format(lat);
            String lngStr = COORD_FORMAT.format(lng);
            String key = latStr + lngStr;

            PostLocRecommendsResultEntity entity = recommendsCache.get(key);
            // A cache hit answers synchronously, and no request is sent.
            if (entity != null) {
                if (callback != null) {
                    callback.onSuccess(entity);
                }
                return;
            }

            List<RecommendsCallback> callbacks = pendingCallbacks.get(key);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                pendingCallbacks.put(key, callbacks);
            }
            // Null callbacks are stored as well; every delivery loop skips them.
            callbacks.add(callback);

            // A request is sent on every cache miss, even when one is already pending for this
            // key. Later responses for the same key find the list removed and return without
            // calling anyone.
            PostApi.getPostLocRecommend(this, latStr, lngStr, createCallback(key));
        }

        private ResultCallback<CKHTTPJsonResponse> createCallback(final String key) {
            return new ResultCallback<CKHTTPJsonResponse>(key) {

                @Override
                public final void onError(Request request, Exception e) {
                    // A transport error reaches every waiting callback through onException, and
                    // nothing is cached, so the next fetch tries again.
                    List<RecommendsCallback> callbacks = pendingCallbacks.get(key);
                    if (callbacks == null) {
                        return;
                    }
                    for (RecommendsCallback cb : callbacks) {
                        if (cb != null) {
                            cb.onException(e);
                        }
                    }
                    pendingCallbacks.remove(key);
                }

                @Override
                public final void onResponse(CKHTTPJsonResponse ckHttpJsonResponse) {
                    JSONObject jsonObject = ckHttpJsonResponse.data;
                    // Only a response that is OK and carries data is cached. Otherwise the waiters
                    // get onFailure and the next fetch for the key sends a new request.
                    if (ckHttpJsonResponse.isRespOK() && jsonObject != null) {
                        PostLocRecommendsResultEntity entity = JSON.toJavaObject(jsonObject, PostLocRecommendsResultEntity.class);
                        recommendsCache.put(key, entity);
                        List<RecommendsCallback> callbacks = pendingCallbacks.get(key);
                        if (callbacks == null) {
                            return;
                        }
                        for (RecommendsCallback cb : callbacks) {
                            if (cb != null) {
                                cb.onSuccess(entity);
                            }
                        }
                    } else {
                        List<RecommendsCallback> callbacks = pendingCallbacks.get(key);
                        if (callbacks == null) {
                            return;
                        }
                        for (RecommendsCallback cb : callbacks) {
                            if (cb != null) {
                                cb.onFailure(ckHttpJsonResponse);
                            }
                        }
                    }
                    pendingCallbacks.remove(key);
                }
            };
        }

        /**
         * Extended by callers to receive the outcome of a fetch: onSuccess with the result,
         * onFailure for a response that is not OK or has no data, or onException for a transport
         * error. The key is whatever the caller passes in.
         */
        public static abstract class RecommendsCallback {

            public Object key;

            protected RecommendsCallback(Object key) {
                this.key = key;
            }

            public abstract void onSuccess(PostLocRecommendsResultEntity entity);

            public abstract void onFailure(CKHTTPJsonResponse response);

            public abstract void onException(Exception e);
        }
    }
}
