/*
 * Holds app-wide constants: intent or bundle keys for route planning, the start and end point
 * types, the route line color and the keys for sharing and push services.
 */
package com.garmetro.map.constants;

public final class AppConstants2 {

    // 服务器地址
    public static final String SERVER_URL = "https://map.example";
    public static final String  FEATURE_ENTRY = "feature_entry";
    // 路径规划
    public static final String START_OR_END = "start_or_end";
    public static final String START_POI_LATLNG = "start_poi_latlng";
    public static final String END_POI_LATLNG = "end_poi_latlng";
    //路径起终点类型
    public static final int     TYPE_START = 0;//起点
    public static final int     TYPE_END = 1;//终点
    // 地图颜色
    public static final int    ROUTE_COLOR = 0xff67beb6;
    //微信分享
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    //新浪分享
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    //小米推送
    public static final String MI_PUSH_APP_ID = "YOUR_MI_PUSH_APP_ID";
    public static final String MI_PUSH_APP_KEY = "YOUR_MI_PUSH_APP_KEY";
}
