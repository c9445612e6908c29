/*
 * Fetches product listings for a city, optionally near a coordinate, and caches parsed results in
 * a 100-entry LRU cache keyed by the request parameters. getInstance creates both the instance and
 * the static cache, so it must run before getProduct or getNearProduct touches the cache. A hit
 * calls onSuccess synchronously; a miss calls ProductApi and sends the outcome to
 * failWithException or handleResponse. Identical requests made while one is still pending each go
 * to the network. Memory warnings halve the cache.
 */
package com.garmetro.map.manager;

import android.util.LruCache;

import com.garmetro.map.entity.ProductsResultEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.ProductApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import okhttp3.Request;

public final class ProductSearchManager implements EventObserver {

    private static final String TAG = "SearchProductManager";
    private static ProductSearchManager instance = null;
    /**
     * Static but created only inside getInstance; it stays null until then.
     */
    private static LruCache<String, ProductsResultEntity> cache;

    private ProductSearchManager() {
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
    }

    public static ProductSearchManager getInstance() {
        if (ProductSearchManager.instance == null) {
            ProductSearchManager.instance = new ProductSearchManager();
            ProductSearchManager.cache = new LruCache<>(100);
        }
        return ProductSearchManager.instance;
    }

    public final void getProduct(String cityCode, int page, ProductCallback callback) {
        // Example: cityCode "shouer" with page 1 gives the key "shouer1".
        String key = cityCode + page;
        if (cache.get(key) != null) {
            callback.onSuccess(cache.get(key));
            return;
        }

        ProductApi.getProduct(cityCode, page, new ResultCallback<CKHTTPJsonResponse>(key) {
            @Override
            public final void onError(Request request, Exception e) {
                failWithException(callback, e);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                handleResponse(callback, key, response);
            }
        });
    }

    public final void getNearProduct(String cityCode, double lat, double lng, int page, ProductCallback callback) {
        // The formatted coordinates sit between city code and page, so near results get their own
        // keys, separate from the plain listing for the same city and page.
        String key = cityCode + CKUtil.coordToString(lat) + CKUtil.coordToString(lng) + page;

        if (cache.get(key) != null) {
            callback.onSuccess(cache.get(key));
            return;
        }

        ProductApi.getNearProduct(cityCode, lat, lng, page, new ResultCallback<CKHTTPJsonResponse>(key) {
            @Override
            public final void onError(Request request, Exception e) {
                failWithException(callback, e);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                handleResponse(callback, key, response);
            }
        });
    }

    /**
     * Transport errors are logged and reported through onFail without any detail; nothing is
     * cached.
     */
    private static void failWithException(ProductCallback callback, Exception e) {
        CKUtil.logExceptionStacktrace(TAG, e);
        callback.onFail();
    }

    private static void handleResponse(ProductCallback callback, String key, CKHTTPJsonResponse response) {
        // A null or non-OK response calls onFail and leaves the cache unchanged.
        if (response == null || (!response.isRespOK())) {
            callback.onFail();
            return;
        }
        ProductsResultEntity entity = response.data.toJavaObject(ProductsResultEntity.class);
        // The callback receives the entity before it is cached; later hits for the key return this
        // same object.
        callback.onSuccess(entity);
        cache.put(key, entity);
    }

    @Override
    public final void onObserverEvent(String eventName, Object userInfo) {
        if ("ReceivedMemoryWarning".equals(eventName)) {
            // Keeps the most recently used half of the entries; with one entry the target is 0 and
            // the cache is emptied.
            int trimCount = cache.size() / 2;
            cache.trimToSize(trimCount);
        }
    }

    public interface ProductCallback {
        void onSuccess(ProductsResultEntity product);

        void onFail();
    }
}
