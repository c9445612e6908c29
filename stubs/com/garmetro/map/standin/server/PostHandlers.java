/*
 * Stand-in for the app server's post endpoints (user posts with photos, likes, edits, topics,
 * post lists by region, topic, place and user, post messages, surf posts, selected-region
 * reports) and for the Aliyun OSS object store the photos are uploaded to, with its STS token
 * service. Seed posts come from data/posts.json; posts made through the app are kept in memory:
 * prepare gives ids and the OSS bucket (this server, path style), the photos are PUT to
 * /ckmap-posts/<object> signed with an issued STS token, and the commit publishes the post once
 * every photo is stored. The endpoint is an IP address, which the OSS SDK reaches as an IP
 * endpoint: PUT to //<object key> with the Host header from the client's ClientConfiguration
 * ipWithHeader. The JDK's server (17.0.21 on) refuses a request URI that starts with "//", so the
 * endpoint is a relay on its own port that drops the extra slash and hands each request on to
 * this server (objects are served at /<bucket>/<object key> and /<object key>).
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PostHandlers {

    static final String BUCKET = "ckmap-posts";
    /** The folder of the bucket the photos go to (object keys start with it). */
    static final String OBJECT_DIR = "posts";
    static final int PAGE_SIZE = 10;
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    /** Published posts, newest first (stored form: uploader, assets with "file" or "full_path"). */
    private static List<JSONObject> posts;
    /** Prepared posts waiting for their photos and commit, by post id. */
    private static final Map<String, JSONObject> pending = new HashMap<>();
    /** The object store: object key to bytes. */
    private static final Map<String, byte[]> objects = new HashMap<>();
    /** Issued STS security tokens and when they expire. */
    private static final Map<String, Long> stsTokens = new HashMap<>();
    /** Post messages (likes of a user's posts): {to, from (user), post_id, ts, is_read}. */
    private static final List<JSONObject> messages = new ArrayList<>();
    /** The regions each device reported as selected. */
    private static final Map<String, String> selectedRegions = new HashMap<>();
    private static int nextId = 1;

    private PostHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.URL_OSS_CREDENTIAL, PostHandlers::credential);
        server.routePrefix("/" + BUCKET + "/", PostHandlers::object);
        server.routePrefix("/" + OBJECT_DIR + "/", PostHandlers::object);
        server.route(AppConstants.POST_PREPARE_URL, PostHandlers::prepare);
        server.route(AppConstants.POST_UPLOADED_URL, PostHandlers::uploaded);
        server.route(AppConstants.POST_OSS_CALLBACK_URL, PostHandlers::ossCallback);
        server.route(AppConstants.URL_GET_POST, PostHandlers::getPost);
        server.route(AppConstants.URL_LIKE_POST, request -> like(request, true));
        server.route(AppConstants.URL_UNLIKE_POST, request -> like(request, false));
        server.route(AppConstants.URL_DELETE_POST, PostHandlers::delete);
        server.route(AppConstants.URL_EDIT_POST, PostHandlers::edit);
        server.route(AppConstants.URL_CLICK_POST_LINK, request -> Reply.ok(new JSONObject()));
        server.route(AppConstants.URL_POST_LIST_FOR_USER, request -> userPosts(request, false));
        server.route(AppConstants.URL_POST_LIST_FOR_LIKED, request -> userPosts(request, true));
        server.route(AppConstants.URL_TOPIC_POST_LIST, PostHandlers::topicPosts);
        server.route(AppConstants.URL_POI_POST_LIST, PostHandlers::poiPosts);
        server.route(AppConstants.URL_REGION_POST_LIST, PostHandlers::regionPosts);
        server.route(AppConstants.URL_TOPIC_LIST, PostHandlers::topicList);
        server.route(AppConstants.URL_POST_LOC_RECOMMEND, PostHandlers::locRecommend);
        server.route(AppConstants.URL_POST_MSG_LIST, PostHandlers::msgList);
        server.route(AppConstants.URL_POST_MSG_UNREAD, PostHandlers::msgUnread);
        server.route(AppConstants.API_SURF_POSTS, PostHandlers::surfPosts);
        server.route(AppConstants.API_TOPICS_POSTS, PostHandlers::surfTopicPosts);
        server.route(AppConstants.API_REPORT_SELECTED_REGIONS, PostHandlers::reportRegions);
    }

    // ---------------------------------------------------------------- OSS and STS

    static synchronized Object credential(ServerRequest request) {
        String token = "sts." + UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        stsTokens.put(token, expires);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject data = new JSONObject(true);
        data.put("key", "STS.ak" + (nextId++));
        data.put("secret", UUID.randomUUID().toString().replace("-", ""));
        data.put("token", token);
        data.put("expire_at", iso.format(new Date(expires)));
        return Reply.ok(data);
    }

    static synchronized String ossEndpoint() {
        String url = System.getProperty("standin.oss.url");
        if (url != null) {
            return url;
        }
        try {
            ServerSocket relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = relay.accept();
                        new Thread(() -> relay(client), "oss-relay").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "oss-relay-accept");
            accept.setDaemon(true);
            accept.start();
            url = "http://127.0.0.1:" + relay.getLocalPort();
            System.setProperty("standin.oss.url", url);
            return url;
        } catch (IOException e) {
            throw new IllegalStateException("OSS relay did not start", e);
        }
    }

    /** One request a connection: its head with one leading slash, its body, then the answer. */
    private static void relay(Socket client) {
        URI server = URI.create(StandinServer.url());
        try (Socket c = client; Socket s = new Socket(server.getHost(), server.getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String text = head.toString("ISO-8859-1").replaceFirst("^(\\S+ )/+", "$1/")
                    .replaceFirst("\r\n", "\r\nConnection: close\r\n");
            Matcher length = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(text);
            byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
            new DataInputStream(in).readFully(body);
            OutputStream out = s.getOutputStream();
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            InputStream answer = s.getInputStream();
            OutputStream back = c.getOutputStream();
            for (int b = answer.read(); b >= 0; b = answer.read()) {
                back.write(b);
                if (b == '\n') {
                    break;
                }
            }
            back.write("Connection: close\r\n".getBytes(StandardCharsets.ISO_8859_1));
            for (int b = answer.read(); b >= 0; b = answer.read()) {
                back.write(b);
            }
        } catch (IOException e) {
            System.out.println("[server] OSS relay: " + e);
        }
    }

    /** PUT stores an object (signed with a live STS token), GET reads it back. */
    static synchronized Object object(ServerRequest request) throws IOException {
        String path = request.path().startsWith("/" + BUCKET + "/") ? request.pathAfter("/" + BUCKET + "/") : request.path().replaceFirst("^/+", "");
        String key = URLDecoder.decode(path, "UTF-8");
        if ("PUT".equals(request.method())) {
            String token = request.header("x-oss-security-token");
            Long expires = token == null ? null : stsTokens.get(token);
            String auth = request.header("authorization");
            if (expires == null || expires < System.currentTimeMillis() || auth == null || !auth.startsWith("OSS ")) {
                return Reply.status(403, "InvalidAccessKeyId");
            }
            objects.put(key, request.body());
            // OSS then calls the app server back with the callback variables of the upload.
            String vars = request.header("x-oss-callback-var");
            if (vars != null) {
                JSONObject callbackVars = JSON.parseObject(new String(Base64.getDecoder().decode(vars), StandardCharsets.UTF_8));
                markUploaded(callbackVars.getString("x:post_id"), callbackVars.getString("x:asset_id"), key);
            }
            JSONObject body = new JSONObject();
            body.put("Status", "OK");
            return Reply.json(body);
        }
        byte[] bytes = objects.get(key);
        return bytes == null ? Reply.status(404, "NoSuchKey") : Reply.bytes("image/jpeg", bytes);
    }

    /** The callback OSS makes after an upload: marks the asset of the post as stored. */
    static synchronized Object ossCallback(ServerRequest request) {
        markUploaded(request.param("post_id"), request.param("asset_id"), request.param("object"));
        JSONObject body = new JSONObject();
        body.put("Status", "OK");
        return Reply.json(body);
    }

    private static void markUploaded(String postId, String assetId, String key) {
        JSONObject post = postId == null ? null : pending.get(postId);
        if (post == null) {
            return;
        }
        for (Object o : post.getJSONArray("assets")) {
            JSONObject asset = (JSONObject) o;
            if (asset.getString("asset_id").equals(assetId) && asset.getString("full_path").equals(key)) {
                asset.put("uploaded", true);
            }
        }
    }

    // ---------------------------------------------------------------- upload

    static synchronized Object prepare(ServerRequest request) {
        JSONObject user = AccountHandlers.user(request);
        if (user == null) {
            return Reply.error(Reply.CODE_NEED_LOGIN, "请先登录");
        }
        JSONObject json = request.json();
        JSONObject post = json == null ? null : json.getJSONObject("post");
        if (post == null || post.getJSONArray("assets") == null || post.getJSONArray("assets").isEmpty()) {
            return Reply.error(Reply.CODE_BAD_REQUEST, "帖子没有图片");
        }
        String postId = post.getString("post_id");
        if (postId == null || postId.isEmpty() || !pending.containsKey(postId)) {
            postId = "p" + (nextId++);
        }
        JSONArray ids = new JSONArray();
        JSONArray assets = post.getJSONArray("assets");
        for (int i = 0; i < assets.size(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String assetId = postId + "_a" + (i + 1);
            asset.put("asset_id", assetId);
            asset.put("full_path", OBJECT_DIR + "/" + postId + "/" + assetId + ".jpg");
            JSONObject id = new JSONObject(true);
            id.put("asset_id", assetId);
            id.put("full_path", asset.getString("full_path"));
            ids.add(id);
        }
        post.put("post_id", postId);
        post.put("uploader", uploader(user));
        pending.put(postId, post);

        JSONObject idsJson = new JSONObject(true);
        idsJson.put("post_id", postId);
        idsJson.put("assets", ids);
        JSONObject endpoint = new JSONObject(true);
        endpoint.put("endpoint", ossEndpoint());
        endpoint.put("bucket", BUCKET);
        JSONArray endpoints = new JSONArray();
        endpoints.add(endpoint);
        JSONObject data = new JSONObject(true);
        data.put("post", idsJson);
        data.put("endpoints", endpoints);
        return Reply.ok(data);
    }

    static synchronized Object uploaded(ServerRequest request) {
        JSONObject json = request.json();
        JSONObject commit = json == null ? null : json.getJSONObject("post");
        JSONObject post = commit == null ? null : pending.get(commit.getString("post_id"));
        if (post == null) {
            return Reply.error(Reply.CODE_NOT_FOUND, "帖子不存在");
        }
        for (Object o : post.getJSONArray("assets")) {
            JSONObject asset = (JSONObject) o;
            if (!objects.containsKey(asset.getString("full_path"))) {
                return Reply.error(Reply.CODE_BAD_REQUEST, "图片还没有上传完成");
            }
        }
        pending.remove(post.getString("post_id"));
        long now = System.currentTimeMillis();
        JSONObject stored = new JSONObject(true);
        stored.put("post_id", post.getString("post_id"));
        stored.put("uploader", post.getJSONObject("uploader"));
        stored.put("desc", post.getString("desc") == null ? "" : post.getString("desc"));
        stored.put("topics", post.getJSONArray("topics") == null ? new JSONArray() : post.getJSONArray("topics"));
        JSONObject bindLoc = post.getJSONObject("bind_loc");
        JSONArray assets = new JSONArray();
        for (Object o : post.getJSONArray("assets")) {
            JSONObject asset = (JSONObject) o;
            JSONObject storedAsset = new JSONObject(true);
            storedAsset.put("asset_id", asset.getString("asset_id"));
            storedAsset.put("type", asset.getString("type") == null ? "image" : asset.getString("type"));
            storedAsset.put("width", asset.getIntValue("width"));
            storedAsset.put("height", asset.getIntValue("height"));
            storedAsset.put("full_path", asset.getString("full_path"));
            storedAsset.put("fill_mode", "fill");
            storedAsset.put("bind_loc", asset.getJSONObject("bind_loc"));
            if (bindLoc == null && asset.getJSONObject("bind_loc") != null) {
                bindLoc = asset.getJSONObject("bind_loc");
            }
            assets.add(storedAsset);
        }
        stored.put("bind_loc", bindLoc);
        stored.put("create_ts", post.getLongValue("create_ts"));
        stored.put("upload_ts", now);
        stored.put("edit_ts", 0);
        stored.put("assets", assets);
        stored.put("liked_user_ids", new JSONArray());
        stored.put("badge_level", 0);
        posts().add(0, stored);
        JSONObject data = new JSONObject(true);
        data.put("post", appPost(stored));
        return Reply.ok(data);
    }

    // ---------------------------------------------------------------- single post

    static synchronized Object getPost(ServerRequest request) {
        JSONObject post = find(request.param("post_id"));
        if (post == null) {
            return Reply.error(Reply.CODE_NOT_FOUND, "帖子已被删除");
        }
        return postReply(post);
    }

    static synchronized Object like(ServerRequest request, boolean like) {
        JSONObject user = AccountHandlers.user(request);
        if (user == null) {
            return Reply.error(Reply.CODE_NEED_LOGIN, "请先登录");
        }
        JSONObject post = find(request.param("post_id"));
        if (post == null) {
            return Reply.error(Reply.CODE_NOT_FOUND, "帖子已被删除");
        }
        String ckid = user.getString("ckid");
        JSONArray liked = post.getJSONArray("liked_user_ids");
        if (like && !liked.contains(ckid)) {
            liked.add(ckid);
            JSONObject message = new JSONObject(true);
            message.put("to", post.getJSONObject("uploader").getString("ckid"));
            message.put("from", uploader(user));
            message.put("post_id", post.getString("post_id"));
            message.put("ts", System.currentTimeMillis());
            message.put("is_read", false);
            messages.add(0, message);
        } else if (!like) {
            liked.remove(ckid);
        }
        return postReply(post);
    }

    static synchronized Object delete(ServerRequest request) {
        JSONObject post = find(request.param("post_id"));
        Object denied = checkOwner(request, post);
        if (denied != null) {
            return denied;
        }
        posts().remove(post);
        return Reply.ok(new JSONObject());
    }

    static synchronized Object edit(ServerRequest request) {
        JSONObject json = request.json();
        JSONObject change = json == null ? null : json.getJSONObject("post");
        JSONObject post = change == null ? null : find(change.getString("post_id"));
        Object denied = checkOwner(request, post);
        if (denied != null) {
            return denied;
        }
        post.put("desc", change.getString("desc") == null ? "" : change.getString("desc"));
        post.put("topics", change.getJSONArray("topics") == null ? new JSONArray() : change.getJSONArray("topics"));
        post.put("bind_loc", change.getJSONObject("bind_loc"));
        post.put("edit_ts", System.currentTimeMillis());
        return postReply(post);
    }

    private static Object checkOwner(ServerRequest request, JSONObject post) {
        JSONObject user = AccountHandlers.user(request);
        if (user == null) {
            return Reply.error(Reply.CODE_NEED_LOGIN, "请先登录");
        }
        if (post == null) {
            return Reply.error(Reply.CODE_NOT_FOUND, "帖子已被删除");
        }
        if (!user.getString("ckid").equals(post.getJSONObject("uploader").getString("ckid"))) {
            return Reply.error(Reply.CODE_BAD_REQUEST, "只能修改自己的帖子");
        }
        return null;
    }

    private static Reply postReply(JSONObject post) {
        JSONObject data = new JSONObject(true);
        data.put("post", appPost(post));
        return Reply.ok(data);
    }

    // ---------------------------------------------------------------- lists

    static synchronized Object userPosts(ServerRequest request, boolean liked) {
        String userId = request.param("userid", "");
        List<JSONObject> uploaded = new ArrayList<>();
        List<JSONObject> likedPosts = new ArrayList<>();
        JSONObject user = null;
        for (JSONObject post : posts()) {
            JSONObject uploader = post.getJSONObject("uploader");
            if (userId.equals(uploader.getString("ckid"))) {
                uploaded.add(post);
                user = uploader;
            }
            if (post.getJSONArray("liked_user_ids").contains(userId)) {
                likedPosts.add(post);
            }
        }
        if (user == null) {
            for (JSONObject message : messages) {
                if (userId.equals(message.getJSONObject("from").getString("ckid"))) {
                    user = message.getJSONObject("from");
                }
            }
        }
        JSONObject data = page(liked ? likedPosts : uploaded, request);
        JSONObject userJson = user != null ? user : new JSONObject();
        if (user == null) {
            userJson.put("ckid", userId);
        }
        data.put("user", userJson);
        data.put(liked ? "has_upload_post" : "has_liked_post", liked ? !uploaded.isEmpty() : !likedPosts.isEmpty());
        return Reply.ok(data);
    }

    static synchronized Object topicPosts(ServerRequest request) {
        String topic = request.param("topic", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : posts()) {
            if (post.getJSONArray("topics") != null && post.getJSONArray("topics").contains(topic)) {
                found.add(post);
            }
        }
        sort(found, request.param("sort", "hottest"));
        JSONObject data = page(found, request);
        JSONObject topicJson = new JSONObject(true);
        topicJson.put("name", topic);
        topicJson.put("img", found.isEmpty() ? "" : thumbnail(found.get(0)));
        topicJson.put("browse_count", found.size() * 10);
        topicJson.put("post_count", found.size());
        data.put("topic", topicJson);
        return Reply.ok(data);
    }

    static synchronized Object poiPosts(ServerRequest request) {
        String pid = request.param("pid", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : posts()) {
            if (pid.equals(poiId(post.getJSONObject("bind_loc")))) {
                found.add(post);
                continue;
            }
            for (Object o : post.getJSONArray("assets")) {
                if (pid.equals(poiId(((JSONObject) o).getJSONObject("bind_loc")))) {
                    found.add(post);
                    break;
                }
            }
        }
        sort(found, "latest");
        JSONObject data = page(found, request);
        JSONObject feature = Places.poi(pid);
        JSONObject location = new JSONObject(true);
        if (feature != null) {
            JSONObject properties = feature.getJSONObject("properties");
            location.put("name", properties.getString("title"));
            JSONObject extra = properties.getJSONObject("extra_info");
            location.put("desc", extra == null ? "" : extra.getString("address"));
            location.put("is_short_desc", true);
            location.put("img", found.isEmpty() ? "" : thumbnail(found.get(0)));
            location.put("poi", feature);
        } else {
            JSONObject brief = null;
            for (JSONObject post : found) {
                JSONObject bindLoc = post.getJSONObject("bind_loc");
                if (bindLoc != null && bindLoc.getJSONObject("brief_poi") != null) {
                    brief = bindLoc.getJSONObject("brief_poi");
                }
            }
            location.put("name", brief == null ? pid : brief.getString("title"));
            location.put("desc", "");
            location.put("img", found.isEmpty() ? "" : thumbnail(found.get(0)));
            if (brief != null) {
                JSONObject properties = new JSONObject(true);
                properties.put("id", pid);
                properties.put("title", brief.getString("title"));
                properties.put("type", brief.getString("type"));
                properties.put("citycode", brief.getString("citycode"));
                properties.put("areacode", brief.getString("areacode"));
                location.put("poi", Places.feature(brief.getDoubleValue("lat"), brief.getDoubleValue("lng"), properties));
            }
        }
        data.put("location", location);
        return Reply.ok(data);
    }

    static synchronized Object regionPosts(ServerRequest request) {
        String area = request.param("area", "");
        String city = request.param("city", "");
        List<JSONObject> found = inRegion(area, city);
        sort(found, request.param("sort", "hottest"));
        JSONObject data = page(found, request);
        JSONObject region = new JSONObject(true);
        region.put("citycode", city);
        region.put("areacode", area.isEmpty() ? Places.areaOf(city) : area);
        JSONObject cityJson = city.isEmpty() ? null : Places.city(city);
        JSONObject areaJson = area.isEmpty() ? null : Places.area(area);
        region.put("name", cityJson != null ? cityJson.getString("city") : areaJson != null ? areaJson.getString("area") : "世界");
        region.put("img", found.isEmpty() ? "" : thumbnail(found.get(0)));
        region.put("browse_count", found.size() * 10);
        region.put("post_count", found.size());
        data.put("region", region);
        return Reply.ok(data);
    }

    static synchronized Object surfPosts(ServerRequest request) {
        List<JSONObject> found = inRegion(request.param("area", ""), request.param("city", ""));
        sort(found, "hottest");
        JSONObject data = page(found, request);
        data.put("can_resurf", false);
        return Reply.ok(data);
    }

    static synchronized Object surfTopicPosts(ServerRequest request) {
        String topic = request.param("topic", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : inRegion(request.param("area", ""), request.param("city", ""))) {
            if (post.getJSONArray("topics") != null && post.getJSONArray("topics").contains(topic)) {
                found.add(post);
            }
        }
        sort(found, "hottest");
        return Reply.ok(page(found, request));
    }

    /** Topics from data/topics.json and the posts, hottest first; filtered by q when given. */
    static synchronized Object topicList(ServerRequest request) throws IOException {
        String query = request.param("q", "");
        Map<String, Integer> heat = new LinkedHashMap<>();
        for (Object o : Data.array("topics.json")) {
            JSONObject topic = (JSONObject) o;
            heat.merge(topic.getString("topic"), topic.getIntValue("hot"), Integer::sum);
        }
        for (JSONObject post : posts()) {
            for (Object t : post.getJSONArray("topics")) {
                heat.merge((String) t, 1, Integer::sum);
            }
        }
        List<String> names = new ArrayList<>();
        for (String name : heat.keySet()) {
            if (query.isEmpty() || name.contains(query)) {
                names.add(name);
            }
        }
        names.sort(Comparator.comparingInt((String n) -> -heat.get(n)));
        int page = Math.max(1, request.intParam("page", 1));
        int from = Math.min(names.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(names.size(), from + PAGE_SIZE);
        JSONObject data = new JSONObject(true);
        data.put("name", query);
        data.put("topics", new JSONArray(new ArrayList<Object>(names.subList(from, to))));
        data.put("has_more", to < names.size());
        data.put("page", page);
        data.put("count", to - from);
        return Reply.ok(data);
    }

    /** Places near a photo's position: the nearest places of its city, then the city's others. */
    static synchronized Object locRecommend(ServerRequest request) {
        final double lat = request.doubleParam("lat", 0);
        final double lng = request.doubleParam("lng", 0);
        JSONObject city = Places.nearestCity(lat, lng);
        List<JSONObject> nearby = new ArrayList<>();
        if (city != null) {
            for (JSONObject poi : Places.pois()) {
                if (city.getString("citycode").equals(poi.getJSONObject("properties").getString("citycode"))) {
                    nearby.add(poi);
                }
            }
        }
        nearby.sort(Comparator.comparingDouble(p -> Data.distance(lat, lng, Places.lat(p), Places.lng(p))));
        JSONArray recommends = new JSONArray();
        JSONObject near = new JSONObject(true);
        near.put("name", "附近");
        JSONArray nearPois = new JSONArray();
        for (JSONObject poi : nearby.subList(0, Math.min(5, nearby.size()))) {
            nearPois.add(brief(poi));
        }
        near.put("pois", nearPois);
        recommends.add(near);
        if (nearby.size() > 5) {
            JSONObject more = new JSONObject(true);
            more.put("name", "同城");
            JSONArray morePois = new JSONArray();
            for (JSONObject poi : nearby.subList(5, nearby.size())) {
                morePois.add(brief(poi));
            }
            more.put("pois", morePois);
            recommends.add(more);
        }
        JSONObject data = new JSONObject(true);
        data.put("recommends", recommends);
        data.put("citycode", city == null ? "" : city.getString("citycode"));
        data.put("areacode", city == null ? "" : city.getString("areacode"));
        return Reply.ok(data);
    }

    static synchronized Object msgList(ServerRequest request) {
        JSONObject user = AccountHandlers.user(request);
        if (user == null) {
            return Reply.error(Reply.CODE_NEED_LOGIN, "请先登录");
        }
        boolean onlyUnread = "1".equals(request.param("unread"));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject message : messages) {
            if (user.getString("ckid").equals(message.getString("to")) && (!onlyUnread || !message.getBooleanValue("is_read"))) {
                mine.add(message);
            }
        }
        int page = Math.max(1, request.intParam("page", 1));
        int from = Math.min(mine.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(mine.size(), from + PAGE_SIZE);
        JSONArray msgs = new JSONArray();
        for (JSONObject message : mine.subList(from, to)) {
            JSONObject post = find(message.getString("post_id"));
            JSONObject msg = new JSONObject(true);
            msg.put("user", message.getJSONObject("from"));
            msg.put("post", post == null ? null : appPost(post));
            msg.put("is_read", message.getBooleanValue("is_read"));
            msg.put("ts", message.getLongValue("ts"));
            msgs.add(msg);
            message.put("is_read", true);
        }
        int unread = 0;
        for (JSONObject message : mine) {
            unread += message.getBooleanValue("is_read") ? 0 : 1;
        }
        JSONObject data = new JSONObject(true);
        data.put("msgs", msgs);
        data.put("has_more", to < mine.size());
        data.put("page", page);
        data.put("count", msgs.size());
        data.put("left_unread_count", unread);
        return Reply.ok(data);
    }

    static synchronized Object msgUnread(ServerRequest request) {
        JSONObject user = AccountHandlers.user(request);
        int unread = 0;
        if (user != null) {
            for (JSONObject message : messages) {
                if (user.getString("ckid").equals(message.getString("to")) && !message.getBooleanValue("is_read")) {
                    unread++;
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("unread_count", unread);
        return Reply.ok(data);
    }

    static synchronized Object reportRegions(ServerRequest request) {
        selectedRegions.put(request.param("device_id", ""), request.param("regions", ""));
        return Reply.ok(new JSONObject());
    }

    /** The regions a device last reported as selected (for tests). */
    public static synchronized String reportedRegions(String deviceId) {
        return selectedRegions.get(deviceId);
    }

    // ---------------------------------------------------------------- helpers

    private static List<JSONObject> posts() {
        if (posts == null) {
            posts = new ArrayList<>();
            try {
                for (Object o : Data.array("posts.json")) {
                    posts.add((JSONObject) o);
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            sort(posts, "latest");
        }
        return posts;
    }

    private static JSONObject find(String postId) {
        for (JSONObject post : posts()) {
            if (post.getString("post_id").equals(postId)) {
                return post;
            }
        }
        return null;
    }

    /** Posts whose place lies in the city (when given) or else the area; "world" or nothing: all. */
    private static List<JSONObject> inRegion(String area, String city) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : posts()) {
            String[] region = region(post);
            boolean match;
            if (!city.isEmpty()) {
                match = city.equals(region[1]);
            } else if (!area.isEmpty() && !"world".equals(area) && !"random".equals(area)) {
                match = area.equals(region[0]);
            } else {
                match = true;
            }
            if (match) {
                found.add(post);
            }
        }
        return found;
    }

    /** {areacode, citycode} of a post: its own place, else that of its first placed photo. */
    private static String[] region(JSONObject post) {
        JSONObject bindLoc = post.getJSONObject("bind_loc");
        if (bindLoc == null) {
            for (Object o : post.getJSONArray("assets")) {
                if (((JSONObject) o).getJSONObject("bind_loc") != null) {
                    bindLoc = ((JSONObject) o).getJSONObject("bind_loc");
                    break;
                }
            }
        }
        if (bindLoc == null) {
            return new String[]{"", ""};
        }
        String city = bindLoc.getString("citycode");
        String area = bindLoc.getString("areacode");
        if ((area == null || area.isEmpty()) && city != null) {
            area = Places.areaOf(city);
        }
        return new String[]{area == null ? "" : area, city == null ? "" : city};
    }

    private static String poiId(JSONObject bindLoc) {
        if (bindLoc == null || bindLoc.getJSONObject("brief_poi") == null) {
            return null;
        }
        return bindLoc.getJSONObject("brief_poi").getString("id");
    }

    private static void sort(List<JSONObject> list, String sort) {
        Comparator<JSONObject> latest = Comparator.comparingLong((JSONObject p) -> -p.getLongValue("upload_ts"));
        if ("hottest".equals(sort)) {
            list.sort(Comparator.comparingInt((JSONObject p) -> -p.getJSONArray("liked_user_ids").size()).thenComparing(latest));
        } else {
            list.sort(latest);
        }
    }

    private static JSONObject page(List<JSONObject> list, ServerRequest request) {
        int page = Math.max(1, request.intParam("page", 1));
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(list.size(), from + PAGE_SIZE);
        JSONArray items = new JSONArray();
        for (JSONObject post : list.subList(from, to)) {
            items.add(appPost(post));
        }
        JSONObject data = new JSONObject(true);
        data.put("posts", items);
        data.put("extra_count", 0);
        data.put("extra_posts", new JSONArray());
        data.put("page", page);
        data.put("count", items.size());
        data.put("has_more", to < list.size());
        return data;
    }

    private static String url(JSONObject asset) {
        String file = asset.getString("file");
        return StandinServer.url() + (file != null ? file : "/" + asset.getString("full_path"));
    }

    private static String thumbnail(JSONObject post) {
        return url(post.getJSONArray("assets").getJSONObject(0));
    }

    /** A post as the app reads it (PostEntity). */
    static JSONObject appPost(JSONObject post) {
        JSONObject out = new JSONObject(true);
        out.put("post_id", post.getString("post_id"));
        out.put("bind_loc", post.getJSONObject("bind_loc"));
        out.put("topics", post.getJSONArray("topics"));
        out.put("create_ts", post.getLongValue("create_ts"));
        out.put("desc", post.getString("desc"));
        JSONObject uploader = post.getJSONObject("uploader").clone();
        String avatar = uploader.getString("avatar");
        if (avatar != null && avatar.startsWith("/")) {
            uploader.put("avatar", StandinServer.url() + avatar);
        }
        out.put("uploader", uploader);
        JSONArray assets = new JSONArray();
        for (Object o : post.getJSONArray("assets")) {
            JSONObject asset = (JSONObject) o;
            JSONObject a = new JSONObject(true);
            a.put("asset_id", asset.getString("asset_id"));
            a.put("type", asset.getString("type"));
            a.put("width", asset.getIntValue("width"));
            a.put("height", asset.getIntValue("height"));
            a.put("bind_loc", asset.getJSONObject("bind_loc"));
            a.put("oss_url", url(asset));
            a.put("fill_mode", asset.getString("fill_mode"));
            assets.add(a);
        }
        out.put("assets", assets);
        JSONObject first = post.getJSONArray("assets").getJSONObject(0);
        out.put("thumbnail", url(first));
        out.put("upload_ts", post.getLongValue("upload_ts"));
        out.put("edit_ts", post.getLongValue("edit_ts"));
        JSONArray liked = post.getJSONArray("liked_user_ids");
        out.put("liked_user_ids", liked);
        out.put("liked_count", liked.size());
        int width = first.getIntValue("width");
        int height = first.getIntValue("height");
        out.put("display_ar", width > 0 && height > 0 ? (double) width / height : 1.0);
        out.put("badge_level", post.getIntValue("badge_level"));
        JSONObject cover = new JSONObject(true);
        cover.put("img_url", url(first));
        cover.put("asset_id", first.getString("asset_id"));
        cover.put("width", width);
        cover.put("height", height);
        JSONArray topics = post.getJSONArray("topics");
        cover.put("topic", topics == null || topics.isEmpty() ? "" : topics.getString(0));
        JSONObject bindLoc = post.getJSONObject("bind_loc");
        cover.put("loc_tag", bindLoc != null && bindLoc.getJSONObject("brief_poi") != null ? bindLoc.getJSONObject("brief_poi").getString("title") : "");
        out.put("cover", cover);
        return out;
    }

    private static JSONObject uploader(JSONObject user) {
        JSONObject uploader = new JSONObject(true);
        uploader.put("ckid", user.getString("ckid"));
        uploader.put("nickname", user.getString("nickname"));
        uploader.put("avatar", user.getString("avatar"));
        uploader.put("v_info", user.getString("v_info"));
        uploader.put("v_type", user.getIntValue("v_type"));
        return uploader;
    }

    private static JSONObject brief(JSONObject poi) {
        JSONObject properties = poi.getJSONObject("properties");
        JSONObject brief = new JSONObject(true);
        brief.put("id", properties.getString("id"));
        brief.put("title", properties.getString("title"));
        brief.put("citycode", properties.getString("citycode"));
        brief.put("areacode", properties.getString("areacode"));
        brief.put("type", properties.getString("type"));
        brief.put("lat", Places.lat(poi));
        brief.put("lng", Places.lng(poi));
        return brief;
    }
}
