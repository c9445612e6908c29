// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Mapbox 5.x options of a MarkerView; T is the concrete options type returned by the setters. */
public abstract class BaseMarkerViewOptions<U extends MarkerView, T extends BaseMarkerViewOptions<U, T>> {
    protected LatLng position;
    protected String title;
    protected String snippet;
    protected float anchorU = 0.5f;
    protected float anchorV = 1f;
    protected boolean visible = true;
    protected boolean flat;
    protected float rotation;
    protected float alpha = 1;

    public BaseMarkerViewOptions() {
    }

    public T position(LatLng position) { this.position = position; return getThis(); }

    public T title(String title) { this.title = title; return getThis(); }

    public T snippet(String snippet) { this.snippet = snippet; return getThis(); }

    public T anchor(float u, float v) { this.anchorU = u; this.anchorV = v; return getThis(); }

    public T visible(boolean visible) { this.visible = visible; return getThis(); }

    public T flat(boolean flat) { this.flat = flat; return getThis(); }

    public T rotation(float rotation) { this.rotation = rotation; return getThis(); }

    public T alpha(float alpha) { this.alpha = alpha; return getThis(); }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public abstract T getThis();

    public abstract U getMarker();
}
