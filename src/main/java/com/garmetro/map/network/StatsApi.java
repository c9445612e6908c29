/*
 * Builds ping statistics with StatsEvent, a chainable map of string values under short keys, and
 * sends them with ping. Each builder method writes into the same map and returns the event, so
 * calls can be chained and a repeated call overwrites the earlier value.
 */
package com.garmetro.map.network;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.YoutubeReachabilityChecker;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

public final class StatsApi {

    public static final String LAUNCH_STATE = "launch";
    public static final String INACTIVE_STATE = "inactive";
    public static final String ACTIVE_STATE = "active";
    public static final String NORMAL_STATE = "normal";

    /**
     * SOURCE retention means the annotation is dropped by the compiler and is absent at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatsSource {

    }

    public static final class StatsEvent {
        Map<String, String> params = new HashMap<>();

        public StatsEvent(String source, String nwType) {
            params.put("_r", source);
            params.put("network", nwType);
        }

        public final StatsEvent lastDelay(long delay) {
            params.put("_l_delay", String.valueOf(delay));
            return this;
        }

        public final StatsEvent averageDelay(long delay) {
            params.put("_a_delay", String.valueOf(delay));
            return this;
        }

        public final StatsEvent requestCount(int times) {
            params.put("_times", String.valueOf(times));
            return this;
        }

        public final StatsEvent youtubeStatus(YoutubeReachabilityChecker.CheckStatus status) {
            if (status != null) {
                params.put("_yt_c", status.isReachable() ? "1" : "0");
                // The age of the reachability check in whole seconds, truncated, e.g. a status
                // stamped 12,999 ms ago gives "12".
                params.put("_yt_gap", String.valueOf((Calendar.getInstance().getTimeInMillis() - status.getTimestamp()) / 1000));
            } else {
                // "_" marks a missing status so both keys are always present.
                params.put("_yt_c", "_");
                params.put("_yt_gap", "_");
            }
            return this;
        }
    }

    public static void ping(Object tag, StatsEvent statsEvent, ResultCallback<CKHTTPJsonResponse> callback) {
        // Sends the event's own map, so an event built once and pinged twice sends the same values
        // both times.
        BaseRequest.get(tag, AppConstants.API_PING, statsEvent.params, callback);
    }
}
