package com.garmetro.map.network;

import android.text.TextUtils;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

/**
 * Builders for search GET requests. Each one fills a parameter map and hands it to BaseRequest,
 * which adds the shared device and map fields.
 */
public final class SearchRequest {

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
     * The page is clamped to at least 1, so 0 or -3 become page 1. Null or empty q, type, pid,
     * ptype and from are left out entirely rather than sent blank.
     */
    public static void searchPoi(Object obj, String str, String str2, String str3, String str4, String str5, String str6, String str7, boolean z, double d2, double d3, int i, boolean z2, ResultCallback resultCallback) {
        int max = Math.max(i, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("area", str);
        hashMap.put("city", str2);
        if (!TextUtils.isEmpty(str3)) {
            hashMap.put("q", str3);
        }
        if (!TextUtils.isEmpty(str4)) {
            hashMap.put("type", str4);
        }
        if (!TextUtils.isEmpty(str5)) {
            hashMap.put("pid", str5);
        }
        if (!TextUtils.isEmpty(str6)) {
            hashMap.put("ptype", str6);
        }
        if (!TextUtils.isEmpty(str7)) {
            hashMap.put("from", str7);
        }
        hashMap.put("near", z ? "1" : "0");
        // order is always sent. Without grade ordering it goes as an empty string instead of being
        // omitted.
        hashMap.put("order", z2 ? "grade" : "");
        // lat and lng are sent even when near is "0".
        hashMap.put("lat", CKUtil.coordToString(d2));
        hashMap.put("lng", CKUtil.coordToString(d3));
        hashMap.put("page", String.valueOf(max));
        BaseRequest.get(obj, AppConstants.URL_SEARCH_POI, hashMap, resultCallback);
    }

    /**
     * str is the "for" value and str2 is the query. The city comes last, after the callback.
     */
    public static void searchMoreNamePoi(Object obj, String str, String str2, int i, boolean z, double d2, double d3, ResultCallback resultCallback, String str3) {
        int max = Math.max(i, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("q", str2);
        hashMap.put("for", str);
        hashMap.put("city", str3);
        hashMap.put("page", String.valueOf(max));
        hashMap.put("near", z ? "1" : "0");
        hashMap.put("lat", CKUtil.coordToString(d2));
        hashMap.put("lng", CKUtil.coordToString(d3));
        BaseRequest.get(obj, AppConstants.URL_SEARCH_MORE_NAME_POI, hashMap, resultCallback);
    }

    /**
     * Same argument order as searchMoreNamePoi: "for", query, then city after the callback.
     */
    public static void searchMoreAddressPoi(Object obj, String str, String str2, int i, boolean z, double d2, double d3, ResultCallback resultCallback, String str3) {
        int max = Math.max(i, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("city", str3);
        hashMap.put("q", str2);
        hashMap.put("for", str);
        hashMap.put("page", String.valueOf(max));
        hashMap.put("near", z ? "1" : "0");
        hashMap.put("lat", CKUtil.coordToString(d2));
        hashMap.put("lng", CKUtil.coordToString(d3));
        BaseRequest.get(obj, AppConstants.URL_SEARCH_MORE_ADDRESS_POI, hashMap, resultCallback);
    }

    /**
     * Only type_coll is optional here. area, city and q are always put, and BaseRequest turns null
     * values into empty strings.
     */
    public static void searchRoutePoi(Object obj, String str, String str2, String str3, String str4, int i, ResultCallback resultCallback) {
        int max = Math.max(i, 1);
        HashMap hashMap = new HashMap();
        hashMap.put("area", str);
        hashMap.put("city", str2);
        hashMap.put("q", str3);
        hashMap.put("page", String.valueOf(max));
        if (!TextUtils.isEmpty(str4)) {
            hashMap.put("type_coll", str4);
        }
        BaseRequest.get(obj, AppConstants.URL_SEARCH_ROUTE_POI, hashMap, resultCallback);
    }

    public static void searchCity(String str, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", str);
        BaseRequest.get(AppConstants.URL_SEARCH_CITY, hashMap, resultCallback);
    }

    public static void searchAreaAndCity(String str, String str2, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", str);
        hashMap.put("for", str2);
        BaseRequest.get(AppConstants.URL_SEARCH_AREA_AND_CITY, hashMap, resultCallback);
    }

    /**
     * Unlike the page builders above, page is sent as given with no lower bound of 1. lat and lng
     * arrive as preformatted strings and are omitted when empty.
     */
    public static void searchPostBriefPoi(String str, String str2, String str3, String str4, String str5, String str6, int i, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", str);
        hashMap.put("area", str2);
        hashMap.put("city", str3);
        if (!TextUtils.isEmpty(str4)) {
            hashMap.put("type_coll", str4);
        }
        if (!TextUtils.isEmpty(str5)) {
            hashMap.put("lat", str5);
        }
        if (!TextUtils.isEmpty(str6)) {
            hashMap.put("lng", str6);
        }
        hashMap.put("page", String.valueOf(i));
        BaseRequest.get(AppConstants.URL_SEARCH_POST_BRIEF_POI, hashMap, resultCallback);
    }

    /**
     * page is not clamped here. lat and lng are preformatted strings, omitted when null or empty.
     */
    public static void searchPostNameBriefPoi(String str, String str2, String str3, String str4, String str5, int i, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", str);
        hashMap.put("area", str2);
        hashMap.put("city", str3);
        if (!TextUtils.isEmpty(str4)) {
            hashMap.put("lat", str4);
        }
        if (!TextUtils.isEmpty(str5)) {
            hashMap.put("lng", str5);
        }
        if (!TextUtils.isEmpty(str4)) {
            hashMap.put("lat", str4);
        }
        if (!TextUtils.isEmpty(str5)) {
            hashMap.put("lng", str5);
        }
        hashMap.put("page", String.valueOf(i));
        BaseRequest.get(AppConstants.URL_SEARCH_POST_NAME_BRIEF_POI, hashMap, resultCallback);
    }

    /**
     * page is not clamped here. lat and lng are omitted when null or empty.
     */
    public static void searchPostAddressBriefPoi(String str, String str2, String str3, String str4, String str5, int i, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("q", str);
        hashMap.put("area", str2);
        if (!TextUtils.isEmpty(str4)) {
            hashMap.put("lat", str4);
        }
        if (!TextUtils.isEmpty(str5)) {
            hashMap.put("lng", str5);
        }
        hashMap.put("page", String.valueOf(i));
        BaseRequest.get(AppConstants.URL_SEARCH_POST_ADDRESS_BRIEF_POI, hashMap, resultCallback);
    }
}
