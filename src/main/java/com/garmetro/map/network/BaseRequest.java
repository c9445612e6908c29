/*
 * Routes the app's HTTP calls: GET, POST and file download each check connectivity first. Each
 * then merges the caller's parameters with a shared set of device, app, map and location fields,
 * and hands the request to an OkHttp builder with an optional tag. GET and download send the
 * merged fields as query parameters, while POST puts them in the URL and sends an optional JSON
 * body. The retry variants wrap the caller's callback, re-issue the same request after a delay
 * while attempts remain, and pass on only the final error or response. Tagged requests can be
 * cancelled together through cancelRequests.
 */
package com.garmetro.map.network;

import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.NetworkStatusManager;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.OkHttpClientManager;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;
import com.garmetro.map.thirdPart.okhttp.request.builder.OkHttpRequestBuilder;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Request;

public final class BaseRequest {

    private static final String TAG = "BaseRequest";

    public static <T> void get(String url, Map<String, String> map, ResultCallback resultCallback) {
        get(null, url, map, resultCallback);
    }

    // Always uses three attempts and a 15 second delay, whatever count is passed.
    static void getWithRetry(Object tag, String url, Map<String, String> map, int retriesLeft) {
        getWithRetry(tag, url, map, 3, 15000L);
    }

    /**
     * No callback is passed on, so the outcome after the last attempt is dropped.
     */
    static void getWithRetry(Object tag, String url, Map<String, String> map, int retriesLeft, long delayMillis) {
        getWithRetry(tag, url, map, retriesLeft, delayMillis, null);
    }

    /**
     * Each error or non-"0" response schedules another attempt after delayMillis, with one
     * fewer attempt left. At 0 the last result goes to the callback. Example: retriesLeft = 3 with 15000 ms
     * gives up to four requests over about 45 seconds.
     */
    static void getWithRetry(final Object tag, final String url, final Map<String, String> map, int retriesLeft, long delayMillis, ResultCallback resultCallback) {
        get(tag, url, map, new ResultCallback<CKHTTPJsonResponse>() {

            private void retry() {
                if (!canRetry()) {
                    return;
                }
                // new Handler() binds to the Looper of the thread that delivers this callback, so
                // that thread must have one, and the next attempt starts on it after delayMillis.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public final void run() {
                        // When the caller gave a map, the same object is passed again, already
                        // holding the shared fields from the previous massageParams call. So _loc
                        // is kept from the first attempt while _ts is refreshed.
                        BaseRequest.getWithRetry(tag, url, map, retriesLeft - 1, delayMillis, resultCallback);
                    }
                }, delayMillis);
            }

            @Override
            public final void onError(Request request, Exception exc) {
                if (canRetry()) {
                    retry();
                    return;
                }
                if (resultCallback != null) {
                    resultCallback.onError(request, exc);
                }
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                // A response whose code is not "0" is retried while attempts remain. On the last
                // attempt it is passed on as it is, so the callback can receive a failed response
                // rather than an error.
                if (!response.isRespOK() && canRetry()) {
                    retry();
                } else if (resultCallback != null) {
                    resultCallback.onResponse(response);
                }
            }

            private boolean canRetry() {
                return retriesLeft > 0;
            }
        });
    }

    /**
     * With no connection, the callback gets onFailedWithError with a NoNetworkException and
     * nothing is sent. Example: a map {q: null} goes out as {q: "", device_id: ..., platform:
     * "android", ...}.
     */
    public static <T> void get(Object tag, String url, Map<String, String> map, ResultCallback resultCallback) {
		NetworkStatusManager manager = NetworkStatusManager.getInstance();
        if (!manager.isConnectedOrConnecting()) {
            failNoNetwork(resultCallback);
            return;
        }
        // massageParams fills the caller's map in place when one is given, so the caller sees the
        // added fields afterwards.
        Map<String, String> massageParams = massageParams(map);
        // Null values are replaced with empty strings before the map reaches the builder. Putting
        // a new value for an existing key is not a structural change, so it is allowed while
        // iterating the key set.
        for (String key : massageParams.keySet()) {
            if (massageParams.get(key) == null) {
                massageParams.put(key, "");
            }
        }
        new StringBuilder("GET URL: ").append(url).append(" params: ").append(massageParams);
        OkHttpRequestBuilder okHttpRequestBuilder = new OkHttpRequestBuilder().url(url).params(massageParams);
        // Without a tag, the request cannot be cancelled through cancelRequests.
        if (tag != null) {
            okHttpRequestBuilder = okHttpRequestBuilder.tag(tag);
        }
        okHttpRequestBuilder.get(resultCallback);
    }

    public static <T> void post(String url, Map<String, String> map, ResultCallback resultCallback) {
        post(null, url, map, resultCallback);
    }

    public static <T> void post(Object tag, String url, Map<String, String> map, ResultCallback resultCallback) {
        post(tag, url, map, null, resultCallback);
    }

    public static <T> void post(Object tag, String url, JSONObject body, ResultCallback resultCallback) {
        post(tag, url, null, body, resultCallback);
    }

    /**
     * Query fields, including the shared ones from massageParams, go into the URL through
     * getRequestUrl, and a non-null body is sent as JSON content. With no connection, the callback
     * gets a NoNetworkException and nothing is sent.
     */
    public static <T> void post(Object tag, String url, Map<String, String> map, JSONObject body, ResultCallback resultCallback) {
		NetworkStatusManager manager = NetworkStatusManager.getInstance();
        if (!manager.isConnectedOrConnecting()) {
            failNoNetwork(resultCallback);
            return;
        }
        OkHttpRequestBuilder okHttpRequestBuilder = new OkHttpRequestBuilder();
        // WriteMapNullValue keeps keys whose value is null, writing them as null in the JSON
        // instead of dropping them.
        String jsonString = JSONObject.toJSONString(body, SerializerFeature.WriteMapNullValue);
        if (body != null) {
            okHttpRequestBuilder = okHttpRequestBuilder.content(jsonString);
        }
        if (tag != null) {
            okHttpRequestBuilder = okHttpRequestBuilder.tag(tag);
        }
        // A null map still gets the shared fields, because massageParams creates a new map for it.
        String requestUrl = getRequestUrl(url, map);
        new StringBuilder("\nPOST URL: ").append(requestUrl).append("\n params: ").append(map).append("\n content: ").append(jsonString);
        okHttpRequestBuilder.url(requestUrl).post(resultCallback);
    }

    /**
     * Same scheme as getWithRetry, but the callback must not be null and delayMillis is an
     * int. Example: retriesLeft = 2 allows up to three requests.
     */
    public static void postWithRetry(final Object tag, final String url, final Map<String, String> map, final JSONObject body, int retriesLeft, final int delayMillis, final ResultCallback<CKHTTPJsonResponse> resultCallback) {
        post(tag, url, map, body, new ResultCallback<CKHTTPJsonResponse>() {

            @Override
            public final void onError(Request request, Exception exc) {
                if (canRetry()) {
                    retry();
                } else {
                    resultCallback.onError(request, exc);
                }
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                if (!response.isRespOK() && canRetry()) {
                    retry();
                } else {
                    resultCallback.onResponse(response);
                }
            }

            private void retry() {
                if (!canRetry()) {
                    return;
                }
                // As in getWithRetry, the Handler binds to the callback thread's Looper. Each
                // retry rebuilds the URL and the JSON from the same map and body objects.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public final void run() {
                        BaseRequest.postWithRetry(tag, url, map, body, retriesLeft - 1, delayMillis, resultCallback);
                    }
                }, (long) delayMillis);
            }

            private boolean canRetry() {
                return retriesLeft > 0;
            }
        });
    }

    /**
     * The downloaded body is saved as destFileName in destFileDir.
     */
    public static <T> void download(Object tag, String url, Map<String, String> map, String destFileDir, String destFileName, ResultCallback resultCallback) {
		// Uses the same connectivity check and shared fields as GET, but without the null-to-empty
		// replacement.
		NetworkStatusManager manager = NetworkStatusManager.getInstance();
        if (!manager.isConnectedOrConnecting()) {
            failNoNetwork(resultCallback);
            return;
        }
        Map massageParams = massageParams(map);
        new StringBuilder("Download URL: ").append(url).append(" params: ").append(massageParams);
        OkHttpRequestBuilder okHttpRequestBuilder = new OkHttpRequestBuilder().url(url).params(massageParams).destFileDir(destFileDir).destFileName(destFileName);
        if (tag != null) {
            okHttpRequestBuilder = okHttpRequestBuilder.tag(tag);
        }
        okHttpRequestBuilder.download(resultCallback);
    }

    /**
     * A null tag is ignored, and any Exception thrown while cancelling is caught, so this method
     * does not throw one.
     */
    public static void cancelRequests(Object tag) {
        if (tag != null) {
            try {
                OkHttpClientManager.getInstance().cancelTag(tag);
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Does nothing when no callback is given; otherwise it reports through onFailedWithError, not
     * onError.
     */
    private static <T> void failNoNetwork(ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallback.onFailedWithError(null, new CustomNetworkException.NoNetworkException());
        }
    }

    private static void noOp() {
    }

    /**
     * Adds the fields sent with every request and returns the same map it was given, or a new
     * HashMap when given null. The map fields _c, _m_m, _m_zoom and _m_loc are added only once
     * AreasManager is initialized. _c is "_" until a city has been chosen, and zoom and location
     * also need a non-null map location.
     */
    public static Map<String, String> massageParams(Map<String, String> map) {
        if (map == null) {
            map = new HashMap();
        }
        map.put("device_id", CKUtil.getDeviceInstallationId());
        map.put("build_number", String.valueOf(CKUtil.getAppVersionCode()));
        map.put("channel", Analytics.getChannel());
        map.put("platform", "android");
        if (AreasManager.initialized()) {
            if (MainMapStatusManager.hasEverSelectedCity()) {
                map.put("_c", MainMapStatusManager.getMapModeCityCode());
                // Example: map mode gives _m_m = "1", and any other main view mode gives "2".
                if (MainActivity.getCurrentMode() == MainViewMode.MAP) {
                    map.put("_m_m", "1");
                } else {
                    map.put("_m_m", "2");
                }
                MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
                if (mapLocation != null) {
                    map.put("_m_zoom", CKUtil.zoomToString(mapLocation.getZoom()));
                    map.put("_m_loc", CKUtil.latLngToFormatString(mapLocation.getLat(), mapLocation.getLng()));
                }
            } else {
                map.put("_c", "_");
            }
        }
        map.put("_init_ts", String.valueOf(Analytics.getCurrentLaunchedTimeStampByMillis()));
        map.put("_ts", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        // This is the raw offset in seconds, without daylight saving. For example, UTC+8 gives
        // 28800000 / 1000 = "28800".
        map.put("_tz", String.valueOf((TimeZone.getDefault().getRawOffset() / 1000)));
        if (!OfflineManager.isOfflineModeEnabled()) {
            map.put("_tile_id", "_");
        } else {
            map.put("_tile_id", OfflineManager.getCurrentOfflineTileId());
        }
		LocationMonitor monitor = LocationMonitor.getInstance();
		LatLng latLng = monitor.getLatLng(); 
        // A _loc already in the map wins over the device location, which is added only when known.
        if (!(latLng == null || map.containsKey("_loc"))) {
            map.put("_loc", CKUtil.latLngToFormatString(latLng.getLatitude(), latLng.getLongitude()));
        }
        // Checks whichever _loc is present, whether the caller's or the device's. It is removed
        // when it cannot be parsed or when latitude and longitude both equal 0.0, while 0.0 with
        // 12.5 is kept.
        if (map.containsKey("_loc")) {
            latLng = CKUtil.formatStringToLatLng(map.get("_loc"));
            if (latLng == null || (CKUtil.numberEquals(0.0, latLng.getLatitude()) && CKUtil.numberEquals(0.0, latLng.getLongitude()))) {
                map.remove("_loc");
            }
        }
        return map;
    }

    /**
     * Merges the shared fields into the map and appends every entry as an encoded query parameter
     * after any query the url already has.
     */
    public static String getRequestUrl(String url, Map<String, String> map) {
        Uri.Builder buildUpon = Uri.parse(url).buildUpon();
        Map<String, String> massageParams = massageParams(map);
        for (String key : massageParams.keySet()) {
            buildUpon.appendQueryParameter(key, massageParams.get(key));
        }
        return buildUpon.build().toString();
    }
}
