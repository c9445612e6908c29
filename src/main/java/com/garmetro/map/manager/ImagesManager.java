/*
 * Parses image-feed JSON responses into ImagesResultEntity and forwards feed requests to
 * SurfImageApi, passing the same static lock object with every call. parseImagesResponse reads the
 * scalar fields unconditionally and decodes optional sections only when their keys are present.
 * The preset, brand, location and related requests wrap the caller's ImagesRequestListener in
 * ImagesRequestCallback, which parses OK responses and maps every other outcome to onFail.
 * requestSurfImages instead takes a raw callback, so ImageCatalogManager can filter stale replies
 * and update its page state first. reportImageShare passes no callback at all.
 */
package com.garmetro.map.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.entity.images.AccountEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.ImagesResultEntity;
import com.garmetro.map.entity.images.LocationEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.entity.images.PresetEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SurfImageApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public final class ImagesManager {

    private static Object lock = new Object();

    public static ImagesResultEntity parseImagesResponse(CKHTTPJsonResponse resp) {
        ImagesResultEntity resultEntity = new ImagesResultEntity();
        JSONObject respObj = resp.data;
        // fastjson's getIntValue and getBooleanValue yield 0 and false for missing keys, and
        // getString yields null, so absent scalar fields do not throw.
        resultEntity.page = respObj.getIntValue("page");
        resultEntity.count = respObj.getIntValue("count");
        resultEntity.has_more = respObj.getBooleanValue("has_more");
        resultEntity.title = respObj.getString("title");
        if (respObj.containsKey("account")) {
            JSONObject accObj = respObj.getJSONObject("account");
            resultEntity.account = accObj.toJavaObject(AccountEntity.class);
        }
        if (respObj.containsKey("preset")) {
            JSONObject presetObj = respObj.getJSONObject("preset");
            resultEntity.preset = presetObj.toJavaObject(PresetEntity.class);
        }
        if (respObj.containsKey("loc")) {
            JSONObject locObj = respObj.getJSONObject("loc");
            resultEntity.loc = locObj.toJavaObject(LocationEntity.class);
        }
        if (respObj.containsKey("videos")) {
            JSONArray videosArr = respObj.getJSONArray("videos");
            // The videos array is serialized back to text and reparsed as a typed VideoIntroEntity
            // list.
            String src = videosArr.toJSONString();
            resultEntity.videos = JSONObject.parseArray(src, VideoIntroEntity.class);
        }
        if (respObj.containsKey("images")) {
            JSONArray iiArr = respObj.getJSONArray("images");
            ArrayList<MediaEntity> images = new ArrayList<>(iiArr.size());
            // Mixed media list: non-object elements are skipped, as are items whose type is
            // neither image nor video, including items with no type. For
            // [{"type":"image"},{"type":"gif"},"x"] only one entity is added.
            for (Object obj:iiArr) {
                if (obj instanceof JSONObject) {
                    JSONObject mediaObj = (JSONObject) obj;
                    String type = mediaObj.getString("type");
                    if ("image".equals(type)) {
                        ImageEntity im = mediaObj.toJavaObject(ImageEntity.class);
                        images.add(im);
                    } else if ("video".equals(type)) {
                        VideoIntroEntity video = mediaObj.toJavaObject(VideoIntroEntity.class);
                        // VideoIntroEntity goes into the MediaEntity list, so videos and images
                        // share one ordered list in response order.
                        images.add(video);
                    }
                }
            }
            resultEntity.images = images;
        }
        return resultEntity;
    }

    /**
     * Unlike the other requests, the caller supplies the HTTP callback, so parsing and failure
     * handling are left to it.
     */
    public static void requestSurfImages(String catalogId, int page, boolean isInitReq, ResultCallback<CKHTTPJsonResponse> callback) {
        SurfImageApi.requestSurfImages(lock, catalogId, page, isInitReq, callback);
    }

    public static void requestPresetImages(String id, String from, int page, ImagesRequestListener listener) {
        SurfImageApi.requestPresetImages(lock, id, from, page, new ImagesRequestCallback(listener));
    }

    public static void requestBrandImages(String id, int page, ImagesRequestListener listener) {
        SurfImageApi.requestBrandImages(lock, id, page, new ImagesRequestCallback(listener));
    }

    public static void requestLocationImages(double lat, double lng, double zoom, ImagesRequestListener listener, int page) {
        SurfImageApi.requestLocationImages(lock, lat, lng, zoom, new ImagesRequestCallback(listener), page);
    }

    public static void requestRelatedImages(String imageId, String from, int page, ImagesRequestListener listener) {
        SurfImageApi.requestRelatedImages(lock, imageId, from, page, new ImagesRequestCallback(listener));
    }

    public static void reportImageShare(String shareChannel, String shareType, String id, String text, String imageUrl) {
        SurfImageApi.reportImageShare(lock, shareChannel, shareType, id, text, imageUrl);
    }

    public interface ImagesRequestListener {
        void onSuccess(ImagesResultEntity imagesResultEntity);
        void onFail();
    }

    /**
     * Adapter from the HTTP callback to ImagesRequestListener: an OK response is parsed and passed
     * to onSuccess, while a non-OK response or an error calls onFail.
     */
    static final class ImagesRequestCallback extends ResultCallback<CKHTTPJsonResponse> {

        ImagesRequestListener listener;

        ImagesRequestCallback(ImagesRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(Request request, Exception e) {
            this.listener.onFail();
            // The exception is logged after the listener has been told, under the same tag the
            // catalog callback uses.
            CKUtil.logExceptionStacktrace("ResultCallback", e);
        }

        @Override
        public final void onResponse(CKHTTPJsonResponse response) {
            if (response.isRespOK()) {
                ImagesResultEntity resultEntity = ImagesManager.parseImagesResponse(response);
                this.listener.onSuccess(resultEntity);
            } else {
                this.listener.onFail();
            }
        }
    }
}
