// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the features it was given; clustering options are kept but features are not clustered. */
public class GeoJsonSource extends Source {
    private final GeoJsonOptions options;
    private List<Feature> features = Collections.emptyList();
    private String uri;

    public GeoJsonSource(String id) {
        this(id, (GeoJsonOptions) null);
    }

    public GeoJsonSource(String id, GeoJsonOptions options) {
        super(id);
        this.options = options == null ? new GeoJsonOptions() : options;
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, null);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        this(id, options);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, Feature feature) {
        this(id, feature, null);
    }

    public GeoJsonSource(String id, Feature feature, GeoJsonOptions options) {
        this(id, options);
        setGeoJson(feature);
    }

    public GeoJsonSource(String id, Geometry geometry) {
        this(id, geometry, null);
    }

    public GeoJsonSource(String id, Geometry geometry, GeoJsonOptions options) {
        this(id, options);
        setGeoJson(geometry);
    }

    public GeoJsonSource(String id, String geoJson) {
        this(id, geoJson, null);
    }

    public GeoJsonSource(String id, String geoJson, GeoJsonOptions options) {
        this(id, options);
        setGeoJson(geoJson);
    }

    /** Mapbox 5.x form, with the older GeoJSON library's collection. */
    public GeoJsonSource(String id, com.mapbox.services.commons.geojson.FeatureCollection features) {
        this(id, (GeoJsonOptions) null);
        setGeoJson(features);
    }

    public void setGeoJson(com.mapbox.services.commons.geojson.FeatureCollection features) {
        setGeoJson(features == null ? null : features.toJson());
    }

    public GeoJsonSource(String id, URI uri) {
        this(id, (GeoJsonOptions) null);
        setUri(uri);
    }

    public GeoJsonSource(String id, URL url) {
        this(id, (GeoJsonOptions) null);
        setUrl(url);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection == null ? null : featureCollection.features();
        features = list == null ? Collections.<Feature>emptyList() : new ArrayList<>(list);
        changed();
    }

    public void setGeoJson(Feature feature) {
        features = feature == null ? Collections.<Feature>emptyList() : Collections.singletonList(feature);
        changed();
    }

    public void setGeoJson(Geometry geometry) {
        setGeoJson(geometry == null ? null : Feature.fromGeometry(geometry));
    }

    public void setGeoJson(String json) {
        String trimmed = json == null ? "" : json.trim();
        if (trimmed.isEmpty()) {
            setGeoJson((Feature) null);
        } else if (trimmed.contains("\"FeatureCollection\"")) {
            setGeoJson(FeatureCollection.fromJson(trimmed));
        } else {
            setGeoJson(Feature.fromJson(trimmed));
        }
    }

    public void setUri(URI uri) { setUri(uri.toString()); }

    public void setUri(String uri) {
        this.uri = uri;
        changed();
    }

    public void setUrl(URL url) { setUri(url.toString()); }

    public void setUrl(String url) { setUri(url); }

    public String getUri() { return uri; }

    public String getUrl() { return uri; }

    public GeoJsonOptions getOptions() { return options; }

    /** The features held now. */
    public List<Feature> getFeatures() { return features; }

    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> out = new ArrayList<>();
        for (Feature f : features) {
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(f, 0))) out.add(f);
        }
        return out;
    }
}
