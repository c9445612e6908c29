package com.garmetro.map.common;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.BaseRequest;

import java.util.HashMap;

/**
 * The web pages of subway/CustomWebviewActivity: the city page and the "more" page, on the app's
 * server; and a POI's detail page (view/PoiDetailsLayout).
 */
public final class ApiUrls {
    public static final String primaryUrl = AppConstants.WEB_BASE_URL + "subway";
    public static final String secondaryUrl = AppConstants.WEB_BASE_URL + "subway/more";

    /**
     * The detail page of POI poiId in area areacode, e.g. ".../web/poi_detail/kr/p1?city=shouer".
     */
    public static String getViewPoiDetailUrl(String poiId, String areacode, String citycode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("city", citycode);
        return BaseRequest.getRequestUrl(AppConstants.POI_DETAIL_PATH_PREFIX + areacode + "/" + poiId, params);
    }
}
