// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded style: its url or json, and the sources, layers (bottom to top) and images added to it.
 * The style document itself is not parsed: its own tiled layers can't be drawn here.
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
        for (Source s : builder.sources) addSource(s);
        for (Layer l : builder.layers) addLayer(l);
        images.putAll(builder.images);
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

    private void checkNewLayer(Layer layer) {
        if (indexOf(layer.getId()) >= 0) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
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
        layers.remove(i);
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
