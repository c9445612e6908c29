package com.garmetro.map.common;

import com.garmetro.map.constants.AppConstants;

/**
 * The web pages of subway/CustomWebviewActivity: the city page and the "more" page, on the app's
 * server.
 */
public final class ApiUrls {
    public static final String primaryUrl = AppConstants.WEB_BASE_URL + "subway";
    public static final String secondaryUrl = AppConstants.WEB_BASE_URL + "subway/more";
}
