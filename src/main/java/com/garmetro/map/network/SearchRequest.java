/*
 * Builds the query maps for place, city and area searches and sends each through BaseRequest.get,
 * passing results straight to the caller's callback without parsing them here. The tagged methods
 * clamp page numbers below 1 to 1, while the brief-POI ones send the page as given. Optional
 * filters are added only when non-empty, booleans go out as "1" or "0", and double coordinates go
 * out as coordToString text. Tagged searches can be cancelled with BaseRequest.cancelRequests.
 */
package com.garmetro.map.network;

import android.text.TextUtils;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

public final class SearchRequest {

    /**
     * Pairs each constant with its lowercase wire string, which getValue returns.
     */
    public enum MorePoiSearchFor {
        NORMAL("normal"),
        ROUTE("route");

        private String value;

        MorePoiSearchFor(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Always sends area, city, near, order, lat, lng and page, and sends q, type, pid, ptype and
     * from only when non-empty. Example: a page of 0 or -2 goes out as "1", and orderByGrade false
     * sends order as an empty string.
     */
    public static void searchPoi(Object tag, String area, String city, String query, String type, String pid, String ptype, String from, boolean near, double lat, double lng, int page, boolean orderByGrade, ResultCallback resultCallback) {
        int clampedPage = Math.max(page, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("area", area);
        hashMap.put("city", city);
        if (!TextUtils.isEmpty(query)) {
            hashMap.put("q", query);
        }
        if (!TextUtils.isEmpty(type)) {
            hashMap.put("type", type);
        }
        if (!TextUtils.isEmpty(pid)) {
            hashMap.put("pid", pid);
        }
        if (!TextUtils.isEmpty(ptype)) {
            hashMap.put("ptype", ptype);
        }
        if (!TextUtils.isEmpty(from)) {
            hashMap.put("from", from);
        }
        hashMap.put("near", near ? "1" : "0");
        hashMap.put("order", orderByGrade ? "grade" : "");
        // lat and lng are sent whatever the value of near.
        hashMap.put("lat", CKUtil.coordToString(lat));
        hashMap.put("lng", CKUtil.coordToString(lng));
        hashMap.put("page", String.valueOf(clampedPage));
        BaseRequest.get(tag, AppConstants.URL_SEARCH_POI, hashMap, resultCallback);
    }

    /**
     * searchFor is sent as "for". The city comes last, after the callback.
     */
    public static void searchMoreNamePoi(Object tag, String searchFor, String query, int page, boolean near, double lat, double lng, ResultCallback resultCallback, String city) {
        // Every parameter is sent, and a null query or city becomes an empty string in
        // BaseRequest.get. Example: page 3 stays "3", while page 0 becomes "1".
        int clampedPage = Math.max(page, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("q", query);
        hashMap.put("for", searchFor);
        hashMap.put("city", city);
        hashMap.put("page", String.valueOf(clampedPage));
        hashMap.put("near", near ? "1" : "0");
        hashMap.put("lat", CKUtil.coordToString(lat));
        hashMap.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(tag, AppConstants.URL_SEARCH_MORE_NAME_POI, hashMap, resultCallback);
    }

    /**
     * Sends the same parameters as searchMoreNamePoi, but to the address endpoint.
     */
    public static void searchMoreAddressPoi(Object tag, String searchFor, String query, int page, boolean near, double lat, double lng, ResultCallback resultCallback, String city) {
        int clampedPage = Math.max(page, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("city", city);
        hashMap.put("q", query);
        hashMap.put("for", searchFor);
        hashMap.put("page", String.valueOf(clampedPage));
        hashMap.put("near", near ? "1" : "0");
        hashMap.put("lat", CKUtil.coordToString(lat));
        hashMap.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(tag, AppConstants.URL_SEARCH_MORE_ADDRESS_POI, hashMap, resultCallback);
    }

    /**
     * type_coll is added only when non-empty, while area, city and q are always sent, with any
     * null turned into an empty string by BaseRequest.get.
     */
    public static void searchRoutePoi(Object tag, String area, String city, String query, String typeColl, int page, ResultCallback resultCallback) {
        int clampedPage = Math.max(page, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("area", area);
        hashMap.put("city", city);
        hashMap.put("q", query);
        hashMap.put("page", String.valueOf(clampedPage));
        if (!TextUtils.isEmpty(typeColl)) {
            hashMap.put("type_coll", typeColl);
        }
        BaseRequest.get(tag, AppConstants.URL_SEARCH_ROUTE_POI, hashMap, resultCallback);
    }

    /**
     * Only the query and BaseRequest's shared fields are sent, and the request is untagged.
     */
    public static void searchCity(String query, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", query);
        BaseRequest.get(AppConstants.URL_SEARCH_CITY, hashMap, resultCallback);
    }

    /**
     * searchFor goes out as "for", as in the more-POI searches.
     */
    public static void searchAreaAndCity(String query, String searchFor, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", query);
        hashMap.put("for", searchFor);
        BaseRequest.get(AppConstants.URL_SEARCH_AREA_AND_CITY, hashMap, resultCallback);
    }

    /**
     * lat and lng arrive as strings and are passed through unformatted, only when non-empty. The
     * page is sent as given with no clamping, so 0 goes out as "0".
     */
    public static void searchPostBriefPoi(String query, String area, String city, String typeColl, String lat, String lng, int page, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", query);
        hashMap.put("area", area);
        hashMap.put("city", city);
        if (!TextUtils.isEmpty(typeColl)) {
            hashMap.put("type_coll", typeColl);
        }
        if (!TextUtils.isEmpty(lat)) {
            hashMap.put("lat", lat);
        }
        if (!TextUtils.isEmpty(lng)) {
            hashMap.put("lng", lng);
        }
        hashMap.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.URL_SEARCH_POST_BRIEF_POI, hashMap, resultCallback);
    }

    /**
     * Works like searchPostBriefPoi without type_coll: q, area, city and page are always sent, and
     * lat and lng only when non-empty.
     */
    public static void searchPostNameBriefPoi(String query, String area, String city, String lat, String lng, int page, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", query);
        hashMap.put("area", area);
        hashMap.put("city", city);
        if (!TextUtils.isEmpty(lat)) {
            hashMap.put("lat", lat);
        }
        if (!TextUtils.isEmpty(lng)) {
            hashMap.put("lng", lng);
        }
        if (!TextUtils.isEmpty(lat)) {
            hashMap.put("lat", lat);
        }
        if (!TextUtils.isEmpty(lng)) {
            hashMap.put("lng", lng);
        }
        hashMap.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.URL_SEARCH_POST_NAME_BRIEF_POI, hashMap, resultCallback);
    }

    /**
     * Sends q, area and page always, and lat and lng only when non-empty, to the address endpoint.
     */
    public static void searchPostAddressBriefPoi(String query, String area, String city, String lat, String lng, int page, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", query);
        hashMap.put("area", area);
        if (!TextUtils.isEmpty(lat)) {
            hashMap.put("lat", lat);
        }
        if (!TextUtils.isEmpty(lng)) {
            hashMap.put("lng", lng);
        }
        hashMap.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.URL_SEARCH_POST_ADDRESS_BRIEF_POI, hashMap, resultCallback);
    }
}
