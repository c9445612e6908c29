/*
 * Reports usage analytics (city usage, app launch and launch-ad actions) as GET requests through
 * BaseRequest. For city-use and launch reports, the public report method builds a RetryableBody
 * subclass once. The send method then builds the query map, and its callback schedules the same
 * body again on a new Timer 10 seconds later when the request errors or the response is not OK.
 * The body's retryCount is the only state shared between attempts, which limits each report to
 * four sends. The launch-ad report is sent once.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.NetworkStatusManager;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class AnalyticsApi {
    public static void reportUseCity(String cityCode, int duration, String by, String tsInfo) {
        sendCityUse(new CityUseBody(cityCode, duration, by, tsInfo));
    }

    /**
     * The map is rebuilt from the body's fields on every attempt, so retries send the same city,
     * area, duration, source and ts_info values.
     */
    static void sendCityUse(final CityUseBody body) {
        HashMap<String, String> params = new HashMap<>();
        params.put("version", "5.0.0");
        params.put("citycode", body.cityCode);
        params.put("area", body.area);
        params.put("duration", String.valueOf(body.duration));
        params.put("by", body.source);
        params.put("ts_info", body.tsInfo);
        BaseRequest.get(AppConstants.API_REPORT_USE_CITY, params, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                retryCityUse(body);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse res) {
                if (!res.isRespOK()) {
                    retryCityUse(body);
                }
            }

            // retryCount is raised before the timer fires, so after successive failures it goes
            // 0→1→2→3. At 3, shouldRetry is false and the next failure ends the report.
            private void retryCityUse(CityUseBody cityUseBody) {
                if (cityUseBody.shouldRetry()) {
                    cityUseBody.retryCount++;
                    // Each retry creates its own Timer, and sendCityUse runs on that timer's
                    // thread rather than the caller's.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public final void run() {
                            sendCityUse(cityUseBody);
                        }
                    }, 10000);
                }
            }
        });
    }

    static final class CityUseBody extends RetryableBody {
        public String area;
        public String cityCode;
        public int duration;
        public String source;
        public String tsInfo;

        CityUseBody(String citycode, int duration, String by, String tsInfo) {
            super();
            this.cityCode = citycode;
            this.duration = duration;
            // The area lookup runs once here, so every retry reports the area resolved at
            // construction. "_" is used when no AreaEntity is found.
            AreaEntity areaEntity = AreasManager.getAreaEntity(AreasManager.getAreaCode(citycode));
            if (areaEntity != null) {
                this.area = areaEntity.area;
            } else {
                this.area = "_";
            }
            this.source = by;
            this.tsInfo = tsInfo;
        }
    }

    public static void reportAppLaunch(LatLng latLng) {
        sendAppLaunch(new AppLaunchBody(latLng));
    }

    /**
     * The network name is read on each attempt, so a retry can report a different network from the
     * first try, while the location stays fixed in the body.
     */
    static void sendAppLaunch(final AppLaunchBody body) {
        HashMap<String, String> params = new HashMap<>();
        String networkName = NetworkStatusManager.getInstance().getNetworkName();
        params.put("version", "5.0.0");
        params.put("network", networkName);
        params.put("_loc", body.location);
        BaseRequest.get(AppConstants.API_REPORT_APP_LAUNCH, params, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                retryAppLaunch(body);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse res) {
                if (!res.isRespOK()) {
                    retryAppLaunch(body);
                }
            }

            private void retryAppLaunch(AppLaunchBody appLaunchBody) {
                if (appLaunchBody.shouldRetry()) {
                    appLaunchBody.retryCount++;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public final void run() {
                            sendAppLaunch(appLaunchBody);
                        }
                    }, 10000);
                }
            }
        });
    }

    static final class AppLaunchBody extends RetryableBody {
        public String location;

        public AppLaunchBody(LatLng latLng) {
            super();
            // The two values are joined with a comma using Java's double formatting, e.g. 31.5 and
            // 121.25 give "31.5,121.25".
            this.location = latLng.getLatitude() + "," + latLng.getLongitude();
        }
    }

    /**
     * Holds the attempt counter shared by every send of one body. The private constructor means
     * only classes nested in AnalyticsApi can extend it.
     */
    static class RetryableBody {
        protected int maxRetries = 3;
        public int retryCount = 0;

        private RetryableBody() {
        }

        public boolean shouldRetry() {
            return this.retryCount < this.maxRetries;
        }
    }

    /**
     * No callback is passed.
     */
    public static void doReportStatsLaunchAd(String adId, String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ad_id", adId);
        params.put("action", action);
        BaseRequest.get(AppConstants.API_REPORT_LAUNCH_AD, params, null);
    }
}
