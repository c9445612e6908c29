// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * A loaded style: its url or json, and the sources, layers (bottom to top) and images added to it.
 * Of the style document (its json, or read from its url) it loads the GeoJSON sources (data
 * inline or by url) and the layers; tiled sources can't be drawn here. A url without a scheme is
 * a path on the app's backend (System property ckmap.server.url, as for AppConstants), where a
 * release build's bundled style config names its server in full.
 */
public class Style {
    public static final String MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11";
    public static final String LIGHT = "mapbox://styles/mapbox/light-v10";

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final Builder builder;
    private final MapboxMap mapboxMap;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    Style(Builder builder, MapboxMap mapboxMap) {
        this.builder = builder;
        this.mapboxMap = mapboxMap;
    }

    void onLoaded() {
        fullyLoaded = true;
        String document = builder.json != null ? builder.json : read(builder.uri);
        JsonObject json = document == null ? new JsonObject() : JsonParser.parseString(document).getAsJsonObject();
        if (json.has("sources")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("sources").entrySet()) {
                JsonObject source = e.getValue().getAsJsonObject();
                if (!"geojson".equals(source.get("type").getAsString()) || !source.has("data")) continue;
                JsonElement data = source.get("data");
                GeoJsonSource geoJson = new GeoJsonSource(e.getKey());
                if (data.isJsonPrimitive()) geoJson.setUri(data.getAsString());
                geoJson.setGeoJson(data.isJsonPrimitive() ? read(data.getAsString()) : data.toString());
                addSource(geoJson);
            }
        }
        if (json.has("layers")) for (JsonElement layer : json.getAsJsonArray("layers")) addLayer(layer(layer.getAsJsonObject()));
        for (Source s : builder.sources) addSource(s);
        for (Layer l : builder.layers) addLayer(l);
        images.putAll(builder.images);
    }

    /** The text at the url; null when it can't be read (the style keeps only what the app adds). */
    private static String read(String url) {
        if (url == null) return null;
        try (InputStream in = new URL(url.contains("://") ? url : System.getProperty("ckmap.server.url", "http://127.0.0.1:8765") + url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            return null;
        }
    }

    private static Layer layer(JsonObject json) {
        String id = json.get("id").getAsString();
        String source = json.has("source") ? json.get("source").getAsString() : null;
        String type = json.get("type").getAsString();
        Layer layer = "symbol".equals(type) ? new SymbolLayer(id, source) : "circle".equals(type) ? new CircleLayer(id, source)
                : "line".equals(type) ? new LineLayer(id, source) : "fill".equals(type) ? new FillLayer(id, source) : new Layer(id, source) {};
        if (json.has("minzoom")) layer.setMinZoom(json.get("minzoom").getAsFloat());
        if (json.has("maxzoom")) layer.setMaxZoom(json.get("maxzoom").getAsFloat());
        return layer;
    }

    void clear() {
        fullyLoaded = false;
    }

    public boolean isFullyLoaded() { return fullyLoaded; }

    public String getUrl() { return builder.uri; }

    public String getUri() { return builder.uri; }

    public String getJson() { return builder.json; }

    // sources

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
        source.setObserver(mapboxMap::notifySourceChanged);
    }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public List<Source> getSources() { return new ArrayList<>(sources.values()); }

    public boolean removeSource(String id) {
        Source s = sources.remove(id);
        if (s != null) s.setObserver(null);
        return s != null;
    }

    public boolean removeSource(Source source) { return removeSource(source.getId()); }

    // layers

    public void addLayer(Layer layer) {
        checkNewLayer(layer);
        layers.add(layer);
    }

    public void addLayerBelow(Layer layer, String below) {
        checkNewLayer(layer);
        int index = indexOf(below);
        layers.add(index < 0 ? layers.size() : index, layer);
    }

    public void addLayerAbove(Layer layer, String above) {
        checkNewLayer(layer);
        int index = indexOf(above);
        layers.add(index < 0 ? layers.size() : index + 1, layer);
    }

    public void addLayerAt(Layer layer, int index) {
        checkNewLayer(layer);
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    /** A layer added, as each later change of it, renders a frame. */
    private void checkNewLayer(Layer layer) {
        if (indexOf(layer.getId()) >= 0) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layer.setObserver(mapboxMap::requestFrame);
        mapboxMap.requestFrame();
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getId().equals(id)) return i;
        return -1;
    }

    public Layer getLayer(String id) {
        int i = indexOf(id);
        return i < 0 ? null : layers.get(i);
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) { return (T) getLayer(id); }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public boolean removeLayer(String id) {
        int i = indexOf(id);
        if (i < 0) return false;
        layers.remove(i).setObserver(null);
        mapboxMap.requestFrame();
        return true;
    }

    public boolean removeLayer(Layer layer) { return removeLayer(layer.getId()); }

    // images

    public void addImage(String name, Bitmap bitmap) { images.put(name, bitmap); }

    public void addImage(String name, Bitmap bitmap, boolean sdf) { images.put(name, bitmap); }

    public void addImage(String name, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) images.put(name, ((BitmapDrawable) drawable).getBitmap());
    }

    public void removeImage(String name) { images.remove(name); }

    public Bitmap getImage(String name) { return images.get(name); }

    /**
     * Features of the visible GeoJSON-backed layers that lie in the rect, top layer first: points
     * by position, lines by any vertex.
     */
    java.util.List<Feature> queryRendered(Projection projection, RectF rect, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        List<String> wanted = layerIds == null || layerIds.length == 0 ? null : java.util.Arrays.asList(layerIds);
        double zoom = mapboxMap.getCameraPosition().zoom;
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (wanted != null && !wanted.contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().getValue())) continue;
            if (zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) continue;
            Source source = sources.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) source).getFeatures()) {
                if (layer.getFilter() != null && !Boolean.TRUE.equals(layer.getFilter().evaluate(f, zoom))) continue;
                if (hits(projection, rect, f.geometry()) && !out.contains(f)) out.add(f);
            }
        }
        return out;
    }

    private static boolean hits(Projection projection, RectF rect, Geometry geometry) {
        List<Point> points = new ArrayList<>();
        if (geometry instanceof Point) points.add((Point) geometry);
        else if (geometry instanceof LineString) points.addAll(((LineString) geometry).coordinates());
        for (Point p : points) {
            PointF s = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            if (rect.contains(s.x, s.y)) return true;
        }
        return false;
    }

    public static class Builder {
        String uri;
        String json;
        final List<Source> sources = new ArrayList<>();
        final List<Layer> layers = new ArrayList<>();
        final Map<String, Bitmap> images = new HashMap<>();

        public Builder fromUrl(String url) {
            this.uri = url;
            return this;
        }

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder fromJson(String json) {
            this.json = json;
            return this;
        }

        public Builder withSource(Source source) {
            sources.add(source);
            return this;
        }

        public Builder withLayer(Layer layer) {
            layers.add(layer);
            return this;
        }

        public Builder withImage(String id, Bitmap image) {
            images.put(id, image);
            return this;
        }

        public String getUri() { return uri; }

        public String getJson() { return json; }
    }
}
