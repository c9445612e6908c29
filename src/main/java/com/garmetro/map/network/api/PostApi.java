/*
 * Wraps the post and topic endpoints: each method packs its arguments into a query map or a JSON
 * body and hands it to BaseRequest with the caller's tag and callback. Methods that take a
 * PostResultCallback send the raw CKHTTPJsonResponse through wrapCallback first. wrapCallback
 * converts the data object into the requested entity class and writes each post it finds into the
 * shared post record store through replacePostRecord, and only then calls onSuccess.
 * replacePostRecord is also public, so other code can update that store directly and can choose to
 * publish a change event.
 */
package com.garmetro.map.network.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.posts.BindLocEntity;
import com.garmetro.map.entity.posts.PoiPostsResultEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.entity.posts.PostsResultForLikedEntity;
import com.garmetro.map.entity.posts.PostsResultForUserEntity;
import com.garmetro.map.entity.posts.RegionPostsResultEntity;
import com.garmetro.map.entity.posts.TopicPostsResultEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventPublisher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;

public final class PostApi {
    /**
     * Package-private helper that posts an arbitrary JSON body to the generic post endpoint;
     * postJsonAlt below does the same against the alternate URL.
     */
    static void postJson(Object tag, JSONObject params, ResultCallback<CKHTTPJsonResponse> callback) {
        BaseRequest.post(tag, AppConstants.URL_POST_JSON, params, callback);
    }

    static void postJsonAlt(Object tag, JSONObject params, ResultCallback<CKHTTPJsonResponse> callback) {
        BaseRequest.post(tag, AppConstants.URL_POST_JSON_ALT, params, callback);
    }

    public static void getPostLocRecommend(Object tag, String lat, String lng, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        BaseRequest.get(tag, AppConstants.URL_POST_LOC_RECOMMEND, params, callback);
    }

    public static void getTopicList(Object tag, String query, int page, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        // A null or empty query omits q, so the request carries only the page number.
        if (!TextUtils.isEmpty(query)) {
            params.put("q", query);
        }
        params.put("page", String.valueOf(page));
        BaseRequest.get(tag, AppConstants.URL_TOPIC_LIST, params, callback);
    }

    public static void getPostMsgUnread(Object tag, ResultCallback<CKHTTPJsonResponse> callback) {
        BaseRequest.get(tag, AppConstants.URL_POST_MSG_UNREAD, null, callback);
    }

    public static void getPostMsgList(Object tag, boolean onlyUnread, int page, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        // The boolean is sent as 1 or 0, so onlyUnread true gives unread=1.
        params.put("unread", String.valueOf(onlyUnread ? 1 : 0));
        BaseRequest.get(tag, AppConstants.URL_POST_MSG_LIST, params, callback);
    }

    public static void deletePost(Object tag, String postId, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        // Deletion goes out as a GET with post_id, and its raw response reaches the caller
        // unparsed, without touching the post record store.
        BaseRequest.get(tag, AppConstants.URL_DELETE_POST, params, callback);
    }

    public static void likePost(Object tag, String postId, PostResultCallback<PostEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        // Like and unlike use the same wrapping as getPost, so the returned post updates the
        // cached like count in the record store; no event is published because wrapCallback passes
        // false.
        BaseRequest.get(tag, AppConstants.URL_LIKE_POST, params, wrapCallback(PostEntity.class, callback));
    }

    public static void unlikePost(Object tag, String postId, PostResultCallback<PostEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        BaseRequest.get(tag, AppConstants.URL_UNLIKE_POST, params, wrapCallback(PostEntity.class, callback));
    }

    public static void getPost(Object tag, String postId, PostResultCallback<PostEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        BaseRequest.get(tag, AppConstants.URL_GET_POST, params, wrapCallback(PostEntity.class, callback));
    }

    public static void getPostListForUser(Object tag, String userId, int page, PostResultCallback<PostsResultForUserEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("page", String.valueOf(page));
        BaseRequest.get(tag, AppConstants.URL_POST_LIST_FOR_USER, params, wrapCallback(PostsResultForUserEntity.class, callback));
    }

    public static void getPostListForLiked(Object tag, String userId, int page, PostResultCallback<PostsResultForLikedEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("page", String.valueOf(page));
        BaseRequest.get(tag, AppConstants.URL_POST_LIST_FOR_LIKED, params, wrapCallback(PostsResultForLikedEntity.class, callback));
    }

    /**
     * Arguments go into the map as given, so a null sort or topic is handed on to BaseRequest
     * unchanged.
     */
    public static void getTopicPostList(Object tag, String postId, String topic, String sort, int page, PostResultCallback<TopicPostsResultEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        params.put("topic", topic);
        params.put("sort", sort);
        params.put("page", String.valueOf(page));
        BaseRequest.get(tag, AppConstants.URL_TOPIC_POST_LIST, params, wrapCallback(TopicPostsResultEntity.class, callback));
    }

    public static void getPoiPostList(Object tag, String from, String area, String city, String pid, String postId, String assetId, int page, PostResultCallback<PoiPostsResultEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        params.put("area", area);
        params.put("city", city);
        params.put("pid", pid);
        params.put("page", String.valueOf(page));
        params.put("post_id", postId);
        params.put("asset_id", assetId);
        BaseRequest.get(tag, AppConstants.URL_POI_POST_LIST, params, wrapCallback(PoiPostsResultEntity.class, callback));
    }

    public static void getRegionPostList(Object tag, String from, String area, String city, String sort, String postId, String assetId, int page, PostResultCallback<RegionPostsResultEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        params.put("area", area);
        params.put("city", city);
        params.put("page", String.valueOf(page));
        params.put("sort", sort);
        params.put("post_id", postId);
        params.put("asset_id", assetId);
        BaseRequest.get(tag, AppConstants.URL_REGION_POST_LIST, params, wrapCallback(RegionPostsResultEntity.class, callback));
    }

    public static void editPost(Object tag, String postId, String content, List<String> topics, BindLocEntity loc, ResultCallback<CKHTTPJsonResponse> callback) {
        JSONObject post = new JSONObject();
        post.put("post_id", postId);
        post.put("desc", content);
        // A null topic list is sent as an empty JSON array, while a null location is put as null
        // rather than converted.
        post.put("topics", topics == null ? new JSONArray() : (JSONArray) JSON.toJSON(topics));
        post.put("bind_loc", loc == null ? null : (JSONObject) JSON.toJSON(loc));
        JSONObject params = new JSONObject();
        params.put("post", post);
        String userCKID = AccountManager.getInstance().getUserCKID();
        // The edit is wrapped as {post: {...}, ckid: ...}, and a missing account id is sent as an
        // empty string.
        params.put("ckid", userCKID == null ? "" : userCKID);
        BaseRequest.post(tag, AppConstants.URL_EDIT_POST, params, callback);
    }

    public static void clickPostLink(Object tag, String postId, String link, ResultCallback<CKHTTPJsonResponse> callback) {
        JSONObject params = new JSONObject();
        params.put("post_id", postId);
        params.put("link", link);
        BaseRequest.post(tag, AppConstants.URL_CLICK_POST_LINK, params, callback);
    }

    // Parses the response into the requested entity type and refreshes the cached post records.
    private static ResultCallback<CKHTTPJsonResponse> wrapCallback(final Class type, final PostResultCallback callback) {
        return new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                callback.onFail(e);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse res) {
                // Starts from the raw response so that, if conversion yields null, onSuccess still
                // receives the CKHTTPJsonResponse rather than null.
                Object result = res;
                if (res.isRespOK()) {
                    // Single posts arrive nested under data.post, while list types map the whole
                    // data object; for example, a getPostListForUser reply converts data itself to
                    // PostsResultForUserEntity.
                    result = type == PostEntity.class ? JSON.toJavaObject(res.data.getJSONObject("post"), PostEntity.class) : JSON.toJavaObject(res.data, type);
                    if (type == PostEntity.class && result != null) {
                        PostApi.replacePostRecord((PostEntity) result, false);
                    }
                    // List results of any PostsResultEntity subclass refresh the record store for
                    // both posts and extra_posts, skipping either array when it is null.
                    if (result instanceof PostsResultEntity) {
                        PostsResultEntity postEntity = (PostsResultEntity) result;
                        if (postEntity.posts != null) {
                            for (PostEntity post : postEntity.posts) {
                                PostApi.replacePostRecord(post, false);
                            }
                        }
                        if (postEntity.extra_posts != null) {
                            for (PostEntity post : postEntity.extra_posts) {
                                PostApi.replacePostRecord(post, false);
                            }
                        }
                    }
                    // The caller's onSuccess runs after all record updates, so the store already
                    // holds the refreshed like counts when it is called.
                    callback.onSuccess(result != null ? result : res);
                    return;
                }
                // A response that is not OK becomes an Exception carrying the server message, so
                // onFail covers both transport errors and failures the server reports.
                callback.onFail(new Exception(res.msg));
            }
        };
    }

    /**
     * Merges a post into the shared record list by a linear scan using PostEntity.equals. On the
     * first match only liked_count is copied, plus liked_user_ids when the incoming list is
     * non-null, so the cached post keeps its other fields; with no match, the incoming object
     * itself is appended. For example, a cached post with 4 likes and an incoming one with 5 likes
     * and null ids ends with 5 likes and its old id list.
     */
    public static void replacePostRecord(PostEntity putPost, boolean shouldCallEvent) {
        boolean exists = false;
        Iterator it = RecordManager.postRecordManager().getAllRecords().iterator();
        while (it.hasNext()) {
            PostEntity p = (PostEntity) it.next();
            if (p.equals(putPost)) {
                p.liked_count = putPost.liked_count;
                if (putPost.liked_user_ids != null) {
                    p.liked_user_ids = putPost.liked_user_ids;
                }
                exists = true;
                break;
            }
        }
        if (!exists) {
            RecordManager.postRecordManager().add(putPost);
        }
        // Only callers passing true publish the event; the wrapped network callbacks pass false.
        if (shouldCallEvent) {
            EventPublisher.publishEvent("PostLickStatusChanged", null);
        }
    }

    /**
     * Callback for the typed post requests. extra lets the caller attach any object it wants back
     * in its handler. Although onFail is protected, PostApi can still call it because the class is
     * nested inside PostApi.
     */
    public static abstract class PostResultCallback<T> {
        public static final String TAG = "PostResultCallback";
        public Object extra;

        public abstract void onSuccess(T t);

        protected PostResultCallback() {
        }

        protected PostResultCallback(Object extra) {
            this.extra = extra;
        }

        protected abstract void onFail(Exception e);
    }
}
