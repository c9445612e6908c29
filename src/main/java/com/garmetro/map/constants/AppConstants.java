package com.garmetro.map.constants;

import java.net.URI;

/**
 * The app's server addresses. The server comes from the system property "ckmap.server.url"
 * (default http://127.0.0.1:8765, this machine), read once when the class loads; every endpoint
 * is built on it. The WeChat, Weibo and push keys and the route constants are in AppConstants2.
 */
public final class AppConstants {
    private static final String SERVER_URL = trimSlash(System.getProperty("ckmap.server.url", "http://127.0.0.1:8765"));

    /** The server with a trailing slash; paths are appended to it. */
    public static final String baseUrl = SERVER_URL + "/";
    public static final String BASE_URL = baseUrl;
    public static final String WEB_BASE_URL = baseUrl;

    /** Debug switch (MapDebugView): use the IP service. */
    public static boolean useIpService = false;
    /** When set, HostRewriteInterceptor sends requests for serverDomainName() to serverIP(). */
    public static boolean useServerIP = false;

    public static final String API_ACTION_EVENT = baseUrl + "api/action_event";
    public static final String API_BRAND_IMAGES = baseUrl + "api/brand_images";
    public static final String API_CARD_FINISH_PAY = baseUrl + "api/card_finish_pay";
    public static final String API_CARD_INFO = baseUrl + "api/card_info";
    public static final String API_CARD_LOG = baseUrl + "api/card_log";
    public static final String API_CARD_PREPAY = baseUrl + "api/card_prepay";
    public static final String API_CARD_STATUS = baseUrl + "api/card_status";
    public static final String API_COORDINATE_TO_WORD = baseUrl + "api/coordinate_to_word";
    public static final String API_HOT_SURF_TOPICS = baseUrl + "api/hot_surf_topics";
    public static final String API_IMAGE_SHARE_INFO = baseUrl + "api/image_share_info";
    public static final String API_LOCATION_IMAGES = baseUrl + "api/location_images";
    public static final String API_MAP_STYLES_CONFIG = baseUrl + "api/map_styles_config";
    public static final String API_MORE_TOPICS = baseUrl + "api/more_topics";
    public static final String API_NEAR_PRODUCT = baseUrl + "api/near_product";
    public static final String API_OFFLINE_CONFIG = baseUrl + "api/offline_config";
    public static final String API_PING = baseUrl + "api/ping";
    public static final String API_POI_FEATURE = baseUrl + "api/poi_feature";
    public static final String API_POI_TYPES = baseUrl + "api/poi_types";
    public static final String API_PRESET_IMAGES = baseUrl + "api/preset_images";
    public static final String API_PRODUCT = baseUrl + "api/product";
    public static final String API_REDEEM_CARD = baseUrl + "api/redeem_card";
    public static final String API_REFUND_CARD = baseUrl + "api/refund_card";
    public static final String API_RELATED_IMAGES = baseUrl + "api/related_images";
    public static final String API_REPORT_APP_LAUNCH = baseUrl + "api/report_app_launch";
    public static final String API_REPORT_CATEGORY_CLICK = baseUrl + "api/report_category_click";
    public static final String API_REPORT_CS_CLICK_MSG = baseUrl + "api/report_cs_click_msg";
    public static final String API_REPORT_FAVORITE_CUSTOM_POI = baseUrl + "api/report_favorite_custom_poi";
    public static final String API_REPORT_IMAGE_SHARE = baseUrl + "api/report_image_share";
    public static final String API_REPORT_LAUNCH_AD = baseUrl + "api/report_launch_ad";
    public static final String API_REPORT_MESSAGE = baseUrl + "api/report_message";
    public static final String API_REPORT_PRODUCT = baseUrl + "api/report_product";
    public static final String API_REPORT_SELECTED_REGIONS = baseUrl + "api/report_selected_regions";
    public static final String API_REPORT_USE_CITY = baseUrl + "api/report_use_city";
    public static final String API_SCAN = baseUrl + "api/scan";
    public static final String API_SHOW_EVENT = baseUrl + "api/show_event";
    public static final String API_SURF_IMAGES = baseUrl + "api/surf_images";
    public static final String API_SURF_POSTS = baseUrl + "api/surf_posts";
    public static final String API_SURF_TABS = baseUrl + "api/surf_tabs";
    public static final String API_SURF_VIDEOS = baseUrl + "api/surf_videos";
    public static final String API_TOPICS_POSTS = baseUrl + "api/topics_posts";
    public static final String API_TRANS_LOG = baseUrl + "api/trans_log";
    public static final String API_UPDATE_CARD_INFO = baseUrl + "api/update_card_info";
    public static final String API_W3_SUGGEST = baseUrl + "api/w3_suggest";
    public static final String API_WORD_TO_COORDINATE = baseUrl + "api/word_to_coordinate";
    public static final String DEVICE_INFO_URL = baseUrl + "api/device_info";
    public static final String JINNANG_PATH = baseUrl + "web/jinnang";
    public static final String LOGOUT_URL = baseUrl + "api/logout";
    public static final String PC2018_ENTRANCE_PATH = baseUrl + "web/pc2018_entrance";
    public static final String POI_DETAIL_PATH_PREFIX = baseUrl + "web/poi_detail/";
    public static final String POST_OSS_CALLBACK_URL = baseUrl + "api/post_oss_callback";
    public static final String POST_PREPARE_URL = baseUrl + "api/post_prepare";
    public static final String POST_UPLOADED_URL = baseUrl + "api/post_uploaded";
    public static final String PRIVACY_POLICY = baseUrl + "web/privacy_policy";
    public static final String REFRESH_TOKEN_URL = baseUrl + "api/refresh_token";
    public static final String ROUTE_TIPS_PATH = baseUrl + "web/route_tips";
    public static final String TCO_FAQ_URL = baseUrl + "web/tco_faq";
    public static final String TCO_HOW_TO_USE_URL = baseUrl + "web/tco_how_to_use";
    public static final String TCO_INTRO_URL = baseUrl + "web/tco_intro";
    public static final String TERMS_OF_SERVICE = baseUrl + "web/terms_of_service";
    public static final String URL_CLEAN_AREA_DATA = baseUrl + "api/clean_area_data";
    public static final String URL_CLICK_POST_LINK = baseUrl + "api/click_post_link";
    public static final String URL_DELETE_POST = baseUrl + "api/delete_post";
    public static final String URL_EDIT_POST = baseUrl + "api/edit_post";
    public static final String URL_GET_ACTIVITY_WELFARE = baseUrl + "api/get_activity_welfare";
    public static final String URL_GET_AREA_CODE = baseUrl + "api/get_area_code";
    public static final String URL_GET_CATEGORY_CONFIG = baseUrl + "api/get_category_config";
    public static final String URL_GET_CHAT_TOKEN = baseUrl + "api/get_chat_token";
    public static final String URL_GET_CONFIG = baseUrl + "api/get_config";
    public static final String URL_GET_CS_INFO = baseUrl + "api/get_cs_info";
    public static final String URL_GET_DIRECTION = baseUrl + "api/get_direction";
    public static final String URL_GET_POST = baseUrl + "api/get_post";
    public static final String URL_GET_VERSION = baseUrl + "api/get_version";
    public static final String URL_LIKE_POST = baseUrl + "api/like_post";
    public static final String URL_OSS_CREDENTIAL = baseUrl + "api/oss_credential";
    public static final String URL_POI_POST_LIST = baseUrl + "api/poi_post_list";
    public static final String URL_POST_JSON = baseUrl + "api/post_json";
    public static final String URL_POST_JSON_ALT = baseUrl + "api/post_json_alt";
    public static final String URL_POST_LIST_FOR_LIKED = baseUrl + "api/post_list_for_liked";
    public static final String URL_POST_LIST_FOR_USER = baseUrl + "api/post_list_for_user";
    public static final String URL_POST_LOC_RECOMMEND = baseUrl + "api/post_loc_recommend";
    public static final String URL_POST_MSG_LIST = baseUrl + "api/post_msg_list";
    public static final String URL_POST_MSG_UNREAD = baseUrl + "api/post_msg_unread";
    public static final String URL_PRIVACY_POLICY = baseUrl + "web/privacy_policy";
    public static final String URL_RECEIVE_WELFARE = baseUrl + "api/receive_welfare";
    public static final String URL_REGION_POST_LIST = baseUrl + "api/region_post_list";
    public static final String URL_REPORT_VIDEO_DURATION = baseUrl + "api/report_video_duration";
    public static final String URL_REPORT_VIDEO_FINISH = baseUrl + "api/report_video_finish";
    public static final String URL_REPORT_VIDEO_INVALID = baseUrl + "api/report_video_invalid";
    public static final String URL_REVERSE_GEOCODE = baseUrl + "api/reverse_geocode";
    public static final String URL_SEARCH_AREA_AND_CITY = baseUrl + "api/search_area_and_city";
    public static final String URL_SEARCH_CITY = baseUrl + "api/search_city";
    public static final String URL_SEARCH_MORE_ADDRESS_POI = baseUrl + "api/search_more_address_poi";
    public static final String URL_SEARCH_MORE_NAME_POI = baseUrl + "api/search_more_name_poi";
    public static final String URL_SEARCH_POI = baseUrl + "api/search_poi";
    public static final String URL_SEARCH_POST_ADDRESS_BRIEF_POI = baseUrl + "api/search_post_address_brief_poi";
    public static final String URL_SEARCH_POST_BRIEF_POI = baseUrl + "api/search_post_brief_poi";
    public static final String URL_SEARCH_POST_NAME_BRIEF_POI = baseUrl + "api/search_post_name_brief_poi";
    public static final String URL_SEARCH_ROUTE_POI = baseUrl + "api/search_route_poi";
    public static final String URL_TERMS_OF_SERVICE = baseUrl + "web/terms_of_service";
    public static final String URL_TOPIC_LIST = baseUrl + "api/topic_list";
    public static final String URL_TOPIC_POST_LIST = baseUrl + "api/topic_post_list";
    public static final String URL_UNLIKE_POST = baseUrl + "api/unlike_post";
    public static final String URL_VIDEO_PLAY_INFO = baseUrl + "api/video_play_info";
    public static final String WECHAT_LOGIN_URL = baseUrl + "api/wechat_login";
    public static final String USER_AD_BANNER_PATH = baseUrl + "web/user_ad_banner";

    private AppConstants() {
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The host name of the server, e.g. "127.0.0.1" for http://127.0.0.1:8765. */
    public static String serverDomainName() {
        return URI.create(SERVER_URL).getHost();
    }

    /** The address requests go to when useServerIP is set: the server's own host. */
    public static String serverIP() {
        return URI.create(SERVER_URL).getHost();
    }
}
