/*
 * Wraps the WeChat open SDK to open mini programs and start WeChat Pay. One IWXAPI instance is
 * created and registered lazily on first use and kept in static state that every method shares.
 * Mini program paths are filled with the app source, platform, build number, current map city and
 * the user's location, either by substituting placeholders or by adding query parameters.
 * Launching for a product also reports the launch outcome through ProductApi.
 */
package com.garmetro.map.manager;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.WeChatPrepayEntity;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.ProductApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.HashMap;

public final class WeChatManager {
    private static boolean initialized;
    private static final String TAG = "WeChatManager";

    private static final String MINI_PROGRAM_HOME_PATH = "pages/index/index";

    /**
     * Creates and registers the API object once; after that the flag makes further calls do
     * nothing.
     */
    public static void Init() {
        if (initialized) {
            return;
        }

        wxApi = WXAPIFactory.createWXAPI(CKMapApplication.getContext(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        initialized = true;
    }

    /**
     * Triggers initialization if it has not happened yet.
     */
    public static boolean isWechatAvailable() {
        return getWxAPI().isWXAppInstalled();
    }

    /**
     * Replaces each known {ck_...} placeholder in the path. For example,
     * "p?f={ck_from}&by={ck_by}" with MAP_MARKER becomes "p?f=app&by=map_marker". The location
     * part is empty when no fix is available, and other placeholders are left as they are.
     */
    public static String formatMiniProgramPath(String path, LaunchMPFrom launchMPFrom) {
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        String formatString = latLng == null ? "" : CKUtil.latLngToFormatString(latLng.getLatitude(), latLng.getLongitude());
        path = path.replace("{ck_from}", "app");
        path = path.replace("{ck_platform}", "android");
        path = path.replace("{ck_build_number}", "5000");
        path = path.replace("{ck_area}", MainMapStatusManager.getMapModeCityEntity().areacode);
        path = path.replace("{ck_city}", MainMapStatusManager.getMapModeCityEntity().citycode);
        path = path.replace("{ck_user_loc}", formatString);
        return path.replace("{ck_by}", launchMPFrom.getValue());
    }

    public static String getMPHomePath(LaunchMPFrom launchMPFrom) {
        return getMPPath(MINI_PROGRAM_HOME_PATH, launchMPFrom, null);
    }

    /**
     * Adds the same values as query parameters rather than placeholders. Caller params are merged
     * last, so a key such as ck_from in params replaces the default value.
     */
    public static String getMPPath(String path, LaunchMPFrom launchMPFrom, HashMap<String, String> params) {
        HashMap<String, String> hashMap = new HashMap<>(6);
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        String formatString = latLng == null ? "" : CKUtil.latLngToFormatString(latLng.getLatitude(), latLng.getLongitude());
        hashMap.put("ck_from", "app");
        hashMap.put("ck_platform", "android");
        hashMap.put("ck_build_number", "5000");
        hashMap.put("ck_area", MainMapStatusManager.getMapModeCityEntity().areacode);
        hashMap.put("ck_city", MainMapStatusManager.getMapModeCityEntity().citycode);
        hashMap.put("ck_user_loc", formatString);
        hashMap.put("ck_by", launchMPFrom.getValue());
        if (params != null) {
            hashMap.putAll(params);
        }
        return BaseRequest.getRequestUrl(path, hashMap);
    }

    private static IWXAPI wxApi;

    /**
     * Initializes lazily, so callers do not need to call Init first.
     */
    public static IWXAPI getWxAPI() {
        if (wxApi == null) {
            Init();
        }
        return wxApi;
    }

    /**
     * Launches the mini program and then reports the product launch with result "1" or "0"; the
     * report is sent even when WeChat is missing. Extra params are merged last and can override
     * the fixed keys.
     */
    public static void launchMPForProduct(LaunchMPProductParam launchMPProductParam) {
        boolean launchMiniProgram = launchMiniProgram(launchMPProductParam.mp_id, launchMPProductParam.path);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mp_id", launchMPProductParam.mp_id);
        hashMap.put("pid", launchMPProductParam.pid);
        hashMap.put("path", launchMPProductParam.path);
        hashMap.put("from", launchMPProductParam.from.getValue());
        hashMap.put("result", launchMiniProgram ? "1" : "0");
        if (launchMPProductParam.extraParams != null) {
            hashMap.putAll(launchMPProductParam.extraParams);
        }
        ProductApi.reportProduct(new ProductApi.ProductRetryState(hashMap));
    }

    /**
     * Builds the same report as launchMPForProduct, but from an explicit success flag instead of
     * launching.
     */
    private static void reportLaunch(LaunchMPProductParam launchMPProductParam, boolean success) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mp_id", launchMPProductParam.mp_id);
        hashMap.put("pid", launchMPProductParam.pid);
        hashMap.put("path", launchMPProductParam.path);
        hashMap.put("from", launchMPProductParam.from.getValue());
        hashMap.put("result", success ? "1" : "0");
        if (launchMPProductParam.extraParams != null) {
            hashMap.putAll(launchMPProductParam.extraParams);
        }
        ProductApi.reportProduct(new ProductApi.ProductRetryState(hashMap));
    }

    /**
     * Shows a toast and returns false when WeChat is not installed. Otherwise it returns whether
     * sendReq accepted the request, and launchMPForProduct reports that value as the launch
     * result.
     */
    public static boolean launchMiniProgram(String userName, String path) {
        IWXAPI wxAPI = getWxAPI();
        if (!wxAPI.isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
            return false;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = 0;
        boolean sent = wxAPI.sendReq(req);
        new StringBuilder("launchMiniProgram: wxAPI.sendReq? ").append(sent);
        return sent;
    }

    /**
     * Returns false for a null entity or when WeChat is missing. Otherwise it copies the
     * server-issued prepay fields into a PayReq and sends it.
     */
    public static boolean launchWeChatPay(WeChatPrepayEntity weChatPrepayEntity) {
        if (weChatPrepayEntity == null) {
            return false;
        }
        IWXAPI wxAPI = getWxAPI();
        if (!wxAPI.isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
            return false;
        }
        PayReq payReq = new PayReq();
        payReq.appId = weChatPrepayEntity.app_id;
        payReq.partnerId = weChatPrepayEntity.partner_id;
        payReq.prepayId = weChatPrepayEntity.prepay_id;
        payReq.packageValue = weChatPrepayEntity.package_value;
        payReq.nonceStr = weChatPrepayEntity.nonce_str;
        payReq.timeStamp = weChatPrepayEntity.timestamp;
        payReq.sign = weChatPrepayEntity.sign;
        String prepay_id = weChatPrepayEntity.prepay_id;
        String value = String.valueOf(weChatPrepayEntity.price);
        // extData carries a JSON object with keys prepay_id and price, with the price converted by
        // String.valueOf.
        JSONObject extDataJson = new JSONObject();
        extDataJson.put("prepay_id", prepay_id);
        extDataJson.put("price", value);
        String extData = extDataJson.toJSONString();
        payReq.extData = extData;
        return wxAPI.sendReq(payReq);
    }

    /**
     * Source of a launch; its value fills ck_by in paths and the from field of product reports.
     */
    public enum LaunchMPFrom {
        MAP_MARKER("map_marker"),
        MAIN_VIEW("main_view"),
        POI_INFO("poi_info"),
        SEARCH_LOCAL("search_local"),
        SEARCH_GENERAL("search_general"),
        SEARCH_NEAR_LOCAL("search_near_local"),
        CHAT_MSG("chat_msg"),
        SCAN("scan"),
        LAUNCH_AD("launch_ad"),
        SEARCH_CATEGORY("search_category");

        private String value;

        LaunchMPFrom(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }

    /**
     * Inputs for launchMPForProduct: mp_id is passed to launchMiniProgram as the mini program to
     * open, and extraParams may be null.
     */
    public static class LaunchMPProductParam implements Serializable {
        public HashMap<String, String> extraParams;
        public LaunchMPFrom from;
        public String mp_id;
        public String path;
        public String pid;

        public LaunchMPProductParam(String mpId, String path, String pid, LaunchMPFrom launchMPFrom, HashMap<String, String> params) {
            this.mp_id = mpId;
            this.path = path;
            this.pid = pid;
            this.from = launchMPFrom;
            this.extraParams = params;
        }
    }
}
