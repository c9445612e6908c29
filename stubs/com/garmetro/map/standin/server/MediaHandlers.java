/*
 * Stand-in for the app server's media endpoints: the image wall (catalogs, presets, brands,
 * images near a place, related images, share info), video play info, the surf tabs, videos and
 * topics of a region, the media files themselves (data/media/) and offline map packs. Answers
 * come from data/images.json, videos.json, topics.json, presets.json and accounts.json.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MediaHandlers {

    static final int PAGE_SIZE = 10;
    private static final Random RANDOM = new Random();

    private MediaHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.API_SURF_IMAGES, MediaHandlers::surfImages);
        server.route(AppConstants.API_PRESET_IMAGES, MediaHandlers::presetImages);
        server.route(AppConstants.API_BRAND_IMAGES, MediaHandlers::brandImages);
        server.route(AppConstants.API_LOCATION_IMAGES, MediaHandlers::locationImages);
        server.route(AppConstants.API_RELATED_IMAGES, MediaHandlers::relatedImages);
        server.route(AppConstants.API_IMAGE_SHARE_INFO, MediaHandlers::imageShareInfo);
        server.route(AppConstants.URL_VIDEO_PLAY_INFO, MediaHandlers::videoPlayInfo);
        server.route(AppConstants.API_SURF_TABS, MediaHandlers::surfTabs);
        server.route(AppConstants.API_SURF_VIDEOS, MediaHandlers::surfVideos);
        server.route(AppConstants.API_HOT_SURF_TOPICS, request -> topics(request, true));
        server.route(AppConstants.API_MORE_TOPICS, request -> topics(request, false));
        server.routePrefix("/media/", MediaHandlers::mediaFile);
        server.routePrefix("/offline/", MediaHandlers::offlinePack);
    }

    static String absolute(String path) {
        return path != null && path.startsWith("/") ? StandinServer.url() + path : path;
    }

    static List<JSONObject> list(String file) throws IOException {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : Data.array(file)) list.add((JSONObject) o);
        return list;
    }

    static JSONObject find(String file, String key, String value) throws IOException {
        for (JSONObject o : list(file)) {
            if (o.getString(key).equals(value)) return o;
        }
        return null;
    }

    /** An image as the app's ImageEntity (type "image", absolute URL, brief account). */
    static JSONObject image(JSONObject image) throws IOException {
        JSONObject out = new JSONObject(true);
        for (String key : new String[]{"id", "type", "url", "ar", "name", "address", "can_share"}) out.put(key, image.get(key));
        out.put("url", absolute(image.getString("url")));
        JSONObject account = find("accounts.json", "account_id", image.getString("account_id"));
        if (account != null) {
            JSONObject brief = new JSONObject(true);
            brief.put("account_id", account.getString("account_id"));
            brief.put("name", account.getString("name"));
            brief.put("thumbnail", absolute(account.getString("thumbnail")));
            brief.put("type", account.getString("type"));
            out.put("account", brief);
        }
        return out;
    }

    /** A video as the app's VideoIntroEntity (a media item of type "video"). */
    static JSONObject videoIntro(JSONObject video) {
        JSONObject out = new JSONObject(true);
        out.put("id", video.getString("id"));
        out.put("type", "video");
        out.put("url", absolute(video.getString("thumbnail")));
        out.put("thumbnail", absolute(video.getString("thumbnail")));
        out.put("ar", video.getDoubleValue("width") / video.getDoubleValue("height"));
        out.put("title", video.getString("title"));
        out.put("duration", video.getIntValue("duration"));
        return out;
    }

    /** A video as the app's VideoEntity. */
    static JSONObject video(JSONObject video) {
        JSONObject out = new JSONObject(true);
        for (String key : new String[]{"id", "title", "desc", "subtitle", "duration", "width", "height", "finish_sec"}) out.put(key, video.get(key));
        out.put("thumbnail", absolute(video.getString("thumbnail")));
        out.put("video_url", StandinServer.url() + "/media/video/" + video.getString("id") + ".mp4");
        out.put("url", out.getString("video_url"));
        out.put("is_yt", false);
        out.put("display_ar", video.getDoubleValue("width") / video.getDoubleValue("height"));
        return out;
    }

    /** {"page","count","has_more","images"} for one page of the images that pass the filter. */
    static JSONObject imagePage(ServerRequest request, Predicate<JSONObject> filter, Comparator<JSONObject> order) throws IOException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject image : list("images.json")) {
            if (filter.test(image)) found.add(image);
        }
        if (order != null) found.sort(order);
        int page = Math.max(1, request.intParam("page", 1));
        JSONArray images = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) images.add(image(found.get(i)));
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("count", found.size());
        data.put("has_more", found.size() > page * PAGE_SIZE);
        data.put("images", images);
        return data;
    }

    /** The images of a catalog ("all": every one); the first request also gets the video banner. */
    static Object surfImages(ServerRequest request) throws IOException {
        final String catalog = request.param("catalog_id", "all");
        JSONObject data = imagePage(request, image -> "all".equals(catalog) || catalog.equals(image.getString("catalog")), null);
        if ("1".equals(request.param("init_req"))) {
            JSONArray videos = new JSONArray();
            for (JSONObject video : list("videos.json")) {
                if ("all".equals(catalog) || catalog.equals(video.getString("catalog"))) videos.add(videoIntro(video));
            }
            data.put("videos", videos);
        }
        data.put("title", catalog);
        return data;
    }

    static Object presetImages(ServerRequest request) throws IOException {
        final String presetId = request.param("preset_id", "");
        JSONObject preset = find("presets.json", "preset_id", presetId);
        if (preset == null) return Reply.error(Reply.CODE_NOT_FOUND, "专辑不存在");
        JSONObject data = imagePage(request, image -> presetId.equals(image.getString("preset_id")), null);
        preset.put("thumbnail", absolute(preset.getString("thumbnail")));
        data.put("preset", preset);
        data.put("title", preset.getString("name"));
        return data;
    }

    static Object brandImages(ServerRequest request) throws IOException {
        final String brandId = request.param("brand_id", "");
        JSONObject account = find("accounts.json", "account_id", brandId);
        if (account == null) return Reply.error(Reply.CODE_NOT_FOUND, "账号不存在");
        JSONObject data = imagePage(request, image -> brandId.equals(image.getString("account_id")), null);
        account.put("thumbnail", absolute(account.getString("thumbnail")));
        account.put("official_url", absolute(account.getString("official_url")));
        data.put("account", account);
        data.put("title", account.getString("name"));
        return data;
    }

    /** Images within the visible radius of a map at that zoom (40,000 km / 2^zoom), nearest first. */
    static Object locationImages(ServerRequest request) throws IOException {
        final double lat = request.doubleParam("lat", Double.NaN);
        final double lng = request.doubleParam("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少坐标");
        final double radius = 40000000 / Math.pow(2, request.doubleParam("zoom", 12));
        JSONObject data = imagePage(request,
                image -> Data.distance(lat, lng, image.getDoubleValue("lat"), image.getDoubleValue("lng")) <= radius,
                Comparator.comparingDouble(image -> Data.distance(lat, lng, image.getDoubleValue("lat"), image.getDoubleValue("lng"))));
        JSONObject city = Places.nearestCity(lat, lng);
        JSONObject loc = new JSONObject(true);
        loc.put("lat", lat);
        loc.put("lng", lng);
        loc.put("name", city.getString("city"));
        loc.put("desc", city.getString("area") + " · " + data.getIntValue("count") + "张图片");
        data.put("loc", loc);
        data.put("title", city.getString("city"));
        return data;
    }

    /** Images of the same city as the given one (itself left out), nearest first. */
    static Object relatedImages(ServerRequest request) throws IOException {
        final JSONObject origin = find("images.json", "id", request.param("img_id", ""));
        if (origin == null) return Reply.error(Reply.CODE_NOT_FOUND, "图片不存在");
        return imagePage(request,
                image -> !image.getString("id").equals(origin.getString("id")) && image.getString("citycode").equals(origin.getString("citycode")),
                Comparator.comparingDouble(image -> Data.distance(origin.getDoubleValue("lat"), origin.getDoubleValue("lng"),
                        image.getDoubleValue("lat"), image.getDoubleValue("lng"))));
    }

    /** Share texts and images for an image or a video: {"hint","texts","images"}. */
    static Object imageShareInfo(ServerRequest request) throws IOException {
        String id = request.param("id", "");
        JSONObject item = "video".equals(request.param("type")) ? find("videos.json", "id", id) : find("images.json", "id", id);
        if (item == null) return Reply.error(Reply.CODE_NOT_FOUND, "内容不存在");
        String name = item.containsKey("name") ? item.getString("name") : item.getString("title");
        JSONObject poi = item.getString("pid") == null ? null : Places.poi(item.getString("pid"));
        double lat = item.containsKey("lat") ? item.getDoubleValue("lat") : poi == null ? 0 : Places.lat(poi);
        double lng = item.containsKey("lng") ? item.getDoubleValue("lng") : poi == null ? 0 : Places.lng(poi);
        JSONObject city = Places.city(item.getString("citycode"));
        JSONObject data = new JSONObject(true);
        data.put("hint", "分享「" + name + "」给朋友");
        JSONArray texts = new JSONArray();
        texts.add("我在" + city.getString("city") + "发现了" + name);
        texts.add(name + "，" + city.getString("area") + city.getString("city") + "值得一去");
        data.put("texts", texts);
        JSONArray images = new JSONArray();
        String url = absolute(item.containsKey("url") ? item.getString("url") : item.getString("thumbnail"));
        for (int zoom : new int[]{15, 12}) {
            JSONObject candidate = new JSONObject(true);
            candidate.put("lat", lat);
            candidate.put("lng", lng);
            candidate.put("zoom", zoom);
            candidate.put("url", url);
            candidate.put("preview_url", url);
            candidate.put("ar", item.containsKey("ar") ? item.getDoubleValue("ar") : item.getDoubleValue("width") / item.getDoubleValue("height"));
            candidate.put("name", zoom == 15 ? name : city.getString("city"));
            images.add(candidate);
        }
        data.put("images", images);
        return data;
    }

    /**
     * A video with the next one to play (same preset, else same city; never the one just
     * played), its related videos and the place it shows.
     */
    static Object videoPlayInfo(ServerRequest request) throws IOException {
        JSONObject video = find("videos.json", "id", request.param("vid", ""));
        if (video == null) return Reply.error(Reply.CODE_NOT_FOUND, "视频不存在");
        String presetId = request.param("preset_id", "");
        String prev = request.param("prev_vid", "");
        List<JSONObject> related = new ArrayList<>();
        JSONObject next = null;
        for (JSONObject other : list("videos.json")) {
            if (other.getString("id").equals(video.getString("id"))) continue;
            if (!other.getString("citycode").equals(video.getString("citycode"))
                    && !(presetId.length() > 0 && presetId.equals(other.getString("preset_id")))) continue;
            related.add(other);
            if (!other.getString("id").equals(prev)
                    && (next == null || (presetId.length() > 0 && presetId.equals(other.getString("preset_id")) && !presetId.equals(next.getString("preset_id"))))) {
                next = other;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("video", video(video));
        data.put("next_video", next == null ? null : videoIntro(next));
        JSONObject relatedVideos = new JSONObject(true);
        relatedVideos.put("title", "相关视频");
        JSONArray videos = new JSONArray();
        for (JSONObject r : related) videos.add(videoIntro(r));
        relatedVideos.put("videos", videos);
        data.put("related_videos", relatedVideos);
        JSONObject poi = video.getString("pid") == null ? null : Places.poi(video.getString("pid"));
        if (poi != null) {
            JSONObject relatedPois = new JSONObject(true);
            relatedPois.put("title", "视频中的地点");
            JSONArray pois = new JSONArray();
            pois.add(poi);
            relatedPois.put("pois", pois);
            data.put("related_pois", relatedPois);
        }
        return data;
    }

    /** The region asked for, or (no area and no city) a random city that has content. */
    static String[] region(ServerRequest request) throws IOException {
        String area = request.param("area", "");
        String city = request.param("city", "");
        if (area.isEmpty() && city.isEmpty()) {
            List<JSONObject> topics = list("topics.json");
            JSONObject pick = topics.get(RANDOM.nextInt(topics.size()));
            return new String[]{pick.getString("areacode"), pick.getString("citycode")};
        }
        if (area.isEmpty()) area = Places.areaOf(city);
        return new String[]{area, city};
    }

    static boolean inRegion(JSONObject item, String[] region) {
        return region[1].isEmpty() ? region[0].equals(item.getString("areacode")) : region[1].equals(item.getString("citycode"));
    }

    /** {"areacode","citycode","tabs"}: posts, then videos and topics when the region has some, then its hottest topics. */
    static Object surfTabs(ServerRequest request) throws IOException {
        String[] region = region(request);
        JSONObject data = new JSONObject(true);
        data.put("areacode", region[0]);
        data.put("citycode", region[1]);
        JSONArray tabs = new JSONArray();
        tabs.add(tab("推荐", "posts"));
        boolean hasVideos = false;
        for (JSONObject video : list("videos.json")) hasVideos |= inRegion(video, region);
        if (hasVideos) tabs.add(tab("视频", "videos"));
        List<JSONObject> topics = regionTopics(region);
        if (!topics.isEmpty()) {
            tabs.add(tab("热门话题", "hot_topics"));
            for (JSONObject topic : topics.subList(0, Math.min(2, topics.size()))) tabs.add(tab(topic.getString("topic"), "topic"));
            tabs.add(tab("更多话题", "more_topics"));
        }
        data.put("tabs", tabs);
        return data;
    }

    private static JSONObject tab(String name, String type) {
        JSONObject tab = new JSONObject(true);
        tab.put("name", name);
        tab.put("type", type);
        return tab;
    }

    private static List<JSONObject> regionTopics(String[] region) throws IOException {
        List<JSONObject> topics = new ArrayList<>();
        for (JSONObject topic : list("topics.json")) {
            if (inRegion(topic, region)) topics.add(topic);
        }
        topics.sort(Comparator.comparingInt(t -> -t.getIntValue("hot")));
        return topics;
    }

    static Object surfVideos(ServerRequest request) throws IOException {
        String[] region = region(request);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject video : list("videos.json")) {
            if (inRegion(video, region)) found.add(video);
        }
        int page = Math.max(1, request.intParam("page", 1));
        JSONArray videos = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) videos.add(video(found.get(i)));
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("count", found.size());
        data.put("has_more", found.size() > page * PAGE_SIZE);
        data.put("can_resurf", false);
        data.put("videos", videos);
        return data;
    }

    /** The region's topics, hottest first; "hot" keeps the first page only (no more pages). */
    static Object topics(ServerRequest request, boolean hot) throws IOException {
        List<JSONObject> found = regionTopics(region(request));
        int page = Math.max(1, request.intParam("page", 1));
        if (hot && page > 1) found = new ArrayList<>();
        JSONArray topics = new JSONArray();
        int start = hot ? 0 : (page - 1) * PAGE_SIZE;
        for (int i = start; i < Math.min(found.size(), start + PAGE_SIZE); i++) {
            JSONObject topic = new JSONObject(true);
            topic.put("topic", found.get(i).getString("topic"));
            JSONArray images = new JSONArray();
            for (Object image : found.get(i).getJSONArray("images")) images.add(absolute((String) image));
            topic.put("images", images);
            topics.add(topic);
        }
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("count", found.size());
        data.put("has_more", !hot && found.size() > page * PAGE_SIZE);
        data.put("can_resurf", false);
        data.put("topics", topics);
        return data;
    }

    /** A file under data/media/, with its type from the name; 404 when absent. */
    static Object mediaFile(ServerRequest request) {
        String name = request.pathAfter("/media/");
        if (name.contains("..")) return Reply.status(404, "no such file");
        try {
            byte[] bytes = Data.bytes("media/" + name);
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                    : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            return Reply.bytes(type, bytes);
        } catch (IOException e) {
            return Reply.status(404, "no such file: " + name);
        }
    }

    /**
     * /offline/{tile_id}/{version}/mbtiles.zip: the pack of a tile of data/offline_config.json, a
     * zip holding its planet.mbtiles and ckdata.mbtiles (the tile's description as their content:
     * the map renderer is a stand-in too).
     */
    static Object offlinePack(ServerRequest request) throws IOException {
        String[] parts = request.pathAfter("/offline/").split("/");
        JSONObject tile = null;
        for (Object set : Data.object("offline_config.json").getJSONArray("tiles_set")) {
            for (Object t : ((JSONObject) set).getJSONArray("tiles")) {
                if (((JSONObject) t).getString("tile_id").equals(parts[0])) tile = (JSONObject) t;
            }
        }
        if (tile == null || parts.length < 2 || !parts[1].equals(tile.getString("version"))) return Reply.status(404, "no such pack");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The layout the app's UnzipTask accepts: style.json and <tile_id>-planet/-ckdata.mbtiles.
            zip.putNextEntry(new ZipEntry("style.json"));
            zip.write(("{\"version\":8,\"name\":\"" + tile.getString("tile_id") + "\",\"glyphs\":\"FONT_GLYPHS\",\"sources\":{"
                    + "\"planet\":{\"type\":\"vector\",\"url\":\"PLANET_URL\"},\"ckdata\":{\"type\":\"vector\",\"url\":\"CKDATA_URL\"}},\"layers\":[]}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (String file : new String[]{"planet.mbtiles", "ckdata.mbtiles"}) {
                zip.putNextEntry(new ZipEntry(tile.getString("tile_id") + "-" + file));
                JSONObject content = new JSONObject(true);
                content.put("file", file);
                content.put("tile_id", tile.getString("tile_id"));
                content.put("version", tile.getIntValue("version"));
                content.put("bounds", tile.getJSONObject("bounds"));
                zip.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return Reply.bytes("application/zip", out.toByteArray());
    }
}
