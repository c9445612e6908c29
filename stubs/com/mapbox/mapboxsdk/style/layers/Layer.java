// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

/** A style layer: its id, source, filter, zoom range and properties. */
public abstract class Layer {
    private final String id;
    private String sourceId;
    private String sourceLayer;
    private Expression filter;
    private float minZoom = 0;
    private float maxZoom = 24;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private Runnable observer;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public String getSourceLayer() { return sourceLayer; }

    public void setSourceLayer(String sourceLayer) { this.sourceLayer = sourceLayer; }

    public Expression getFilter() { return filter; }

    public void setFilter(Expression filter) { this.filter = filter; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
        if (observer != null) observer.run();
    }

    /** Set by the style the layer is added to, so that a change renders a frame. */
    public void setObserver(Runnable observer) { this.observer = observer; }

    @SuppressWarnings("unchecked")
    public <T> PropertyValue<T> getProperty(String name) {
        PropertyValue<?> value = properties.get(name);
        return value == null ? new PropertyValue<>(name, null) : (PropertyValue<T>) value;
    }

    public PropertyValue<String> getVisibility() {
        PropertyValue<String> v = getProperty("visibility");
        return v.isNull() ? new PropertyValue<>("visibility", Property.VISIBLE) : v;
    }

    public float getMinZoom() { return minZoom; }

    public float getMaxZoom() { return maxZoom; }

    public void setMinZoom(float zoom) { minZoom = zoom; }

    public void setMaxZoom(float zoom) { maxZoom = zoom; }

    @Override public String toString() {
        return getClass().getSimpleName() + "{" + id + " <- " + sourceId + " " + properties.values() + "}";
    }
}
