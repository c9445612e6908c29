// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.annotations;

/** Mapbox 5.x marker drawn by an Android view that an adapter makes. */
public class MarkerView extends Marker {
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean visible = true;
    private boolean selected;
    private boolean flat;
    private float rotation;
    private float alpha = 1;

    public MarkerView() {
    }

    public MarkerView(BaseMarkerViewOptions options) {
        setPosition(options.position);
        setTitle(options.title);
        setSnippet(options.snippet);
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        visible = options.visible;
        flat = options.flat;
        rotation = options.rotation;
        alpha = options.alpha;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        refresh();
    }

    public float getAnchorU() { return anchorU; }

    public float getAnchorV() { return anchorV; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }

    public boolean isVisible() { return visible; }

    public boolean isSelected() { return selected; }

    void setSelected(boolean selected) { this.selected = selected; }

    public void setFlat(boolean flat) { this.flat = flat; }

    public boolean isFlat() { return flat; }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        refresh();
    }

    public float getRotation() { return rotation; }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        refresh();
    }

    public float getAlpha() { return alpha; }

    private void refresh() {
        if (getMapboxMap() != null) getMapboxMap().getMarkerViewManager().update();
    }
}
