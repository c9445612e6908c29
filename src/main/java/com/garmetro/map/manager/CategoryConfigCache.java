/*
 * Supplies the category configuration for each city and keeps up to ten fetched configs in memory.
 * A lookup that misses starts a network request for that city and meanwhile returns a fallback
 * built from a bundled asset. When the response arrives, the result is cached and a
 * "CategoryConfigChanged" event carries the city code so observers can ask again. pendingCodes
 * allows one request in flight per city. The instance also halves its cache on memory warnings and
 * prefetches the selected city when it changes.
 */
package com.garmetro.map.manager;

import android.util.LruCache;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.CategoryConfigEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.CategoryRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public final class CategoryConfigCache implements EventObserver {
    private static final String REGION_CATEGORY_FILE = "region_category.json";
    /**
     * getInstance calls Init itself, so callers need not call Init first.
     */
    private static CategoryConfigCache sInstance = null;
    /**
     * The parsed asset, shared by every fallback config. It stays null after a failed read, so the
     * next fallback tries the file again.
     */
    private static CategoryConfigEntity sRegionConfig = null;

    /**
     * LruCache counts entries by default, so 10 means ten cities. Keys are city code strings.
     */
    final LruCache<Object, CategoryConfigEntity> configCache;
    /**
     * City codes with a request in flight. Both callback paths remove the code, so a later miss
     * can request again.
     */
    final List<String> pendingCodes = new ArrayList<>();

    public static CategoryConfigCache getInstance() {
        Init();
        return sInstance;
    }

    public static void Init() {
        if (sInstance == null) {
            sInstance = new CategoryConfigCache();
        }
    }

    private CategoryConfigCache() {
        this.configCache = new LruCache<>(10);
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
        EventPublisher.addObserver(this, "SelectedCityChanged");
    }

    public final CategoryConfigEntity getCategoryConfig(String cityCode) {
        CategoryConfigEntity config = this.configCache.get(cityCode);
        if (config == null) {
            requestConfig(cityCode);
            // The fallback is not cached. Each miss builds a new one until a response fills the
            // cache.
            return loadFromAssets(cityCode);
        } else {
            return config;
        }
    }

    private void requestConfig(String cityCode) {
        if (this.pendingCodes.contains(cityCode)) {
            return;
        }
        this.pendingCodes.add(cityCode);
        CategoryRequest.getCategoryConfig(this, AreasManager.getAreaCode(cityCode), cityCode, createCallback(cityCode));
    }

    private ResultCallback<CKHTTPJsonResponse> createCallback(final String cityCode) {
        return new ResultCallback<CKHTTPJsonResponse>(cityCode) {
            @Override
            public final void onError(Request request, Exception e) {
                CategoryConfigCache.this.pendingCodes.remove(cityCode);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                CategoryConfigCache.this.pendingCodes.remove(cityCode);
                if (response.isRespOK()) {
                    CategoryConfigEntity config = JSON.toJavaObject(response.data, CategoryConfigEntity.class);
                    CategoryConfigCache.this.configCache.put(cityCode, config);
                    EventPublisher.publishEvent("CategoryConfigChanged", cityCode);
                } else if (response.code.equals("900")) {
                    CategoryConfigCache.this.configCache.put(cityCode, loadFromAssets(cityCode));
                    EventPublisher.publishEvent("CategoryConfigChanged", cityCode);
                }
            }
        };
    }

    static CategoryConfigEntity loadFromAssets(String cityCode) {
        if (sRegionConfig == null) {
            try {
                InputStream ais = CKMapApplication.getContext().getAssets().open(REGION_CATEGORY_FILE);
                byte[] buffer = new byte[ais.available()];
                int av = ais.read(buffer);
                // Decodes only the av bytes that read actually returned.
                String jsonStr = new String(buffer, 0, av, "utf-8");
                sRegionConfig = JSON.parseObject(jsonStr, CategoryConfigEntity.class);
                ais.close();
            } catch (IOException ignored) {
            }
        }

        CategoryConfigEntity config = new CategoryConfigEntity();
        if (sRegionConfig != null) {
            // These are reference copies, so every fallback shares the same main and sub objects
            // with sRegionConfig.
            config.main = sRegionConfig.main;
            config.sub = sRegionConfig.sub;
        }
        // areacode and citycode are always filled in, even when the asset failed to load.
        config.areacode = AreasManager.getAreaCode(cityCode);
        config.citycode = cityCode;
        return config;
    }

    @Override
    public final void onObserverEvent(String event, Object obj) {
        switch (event) {
            case "ReceivedMemoryWarning": {
                // Integer halving: 7 entries trim to 3, and 1 entry trims to 0, which empties the
                // cache.
                int size = this.configCache.size() / 2;
                this.configCache.trimToSize(size);
            }
            break;
            case "SelectedCityChanged": {
                // Requests only when the map-mode city is not cached; requestConfig also drops a
                // request that is already pending.
                CategoryConfigEntity cachedConfig = this.configCache.get(MainMapStatusManager.getMapModeCityCode());
                if (cachedConfig == null) {
                    requestConfig(MainMapStatusManager.getMapModeCityCode());
                }
            }
            break;
            default:
                break;
        }
    }
}
