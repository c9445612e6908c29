/*
 * Requests surf feed data (tabs, posts, videos, topic lists and the posts in a topic) for an area
 * and city, and reports selected regions. Each fetch turns a null area or city into an empty
 * string so both keys are always sent, adds a page where the endpoint is paged, and passes the
 * caller's raw callback to BaseRequest. No state is kept between calls.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class SurfApi {
    public static void getSurfTabs(String area, String city, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Reassigning the parameter only affects this call's local copy; the caller's variable is
        // unchanged.
        if (area == null) {
            area = "";
        }
        params.put("area", area);
        if (city == null) {
            city = "";
        }
        params.put("city", city);
        BaseRequest.get(AppConstants.API_SURF_TABS, params, callback);
    }

    public static void getSurfPosts(String area, String city, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (area == null) {
            area = "";
        }
        params.put("area", area);
        if (city == null) {
            city = "";
        }
        params.put("city", city);
        // The page number is sent as its decimal string, e.g. 2 becomes "2".
        params.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.API_SURF_POSTS, params, callback);
    }

    public static void getSurfVideos(String area, String city, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (area == null) {
            area = "";
        }
        params.put("area", area);
        if (city == null) {
            city = "";
        }
        params.put("city", city);
        params.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.API_SURF_VIDEOS, params, callback);
    }

    public static void getMoreTopics(String area, String city, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (area == null) {
            area = "";
        }
        params.put("area", area);
        if (city == null) {
            city = "";
        }
        params.put("city", city);
        params.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.API_MORE_TOPICS, params, callback);
    }

    public static void getHotSurfTopics(String area, String city, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (area == null) {
            area = "";
        }
        params.put("area", area);
        if (city == null) {
            city = "";
        }
        params.put("city", city);
        params.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.API_HOT_SURF_TOPICS, params, callback);
    }

    public static void getTopicsPosts(String area, String city, String topic, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (area == null) {
            area = "";
        }
        params.put("area", area);
        if (city == null) {
            city = "";
        }
        params.put("city", city);
        // topic is not defaulted the way area and city are, so a null topic goes into the map as
        // null.
        params.put("topic", topic);
        params.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.API_TOPICS_POSTS, params, callback);
    }

    public static void reportSelectedRegions(Object tag, String region) {
        HashMap<String, String> params = new HashMap<>();
        params.put("regions", region);
        // The only call in this class that uses getWithRetry and passes no callback; the tag is
        // handed on to BaseRequest.
        BaseRequest.getWithRetry(tag, AppConstants.API_REPORT_SELECTED_REGIONS, params, 3);
    }
}
