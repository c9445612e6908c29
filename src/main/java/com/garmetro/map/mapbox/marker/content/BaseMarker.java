/*
 * Base for map markers drawn as Android views laid over the map. The constructor inflates the
 * subclass's layout as a MarkerContentView, registers itself for that view's size changes, and
 * calls onViewInited. updatePosition projects the coordinate to screen pixels and places the view
 * so that the anchor point lands there. It does this only once a Projection is set, and runs again
 * when the coordinate, projection or view size changes.
 */
package com.garmetro.map.mapbox.marker.content;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.mapbox.marker.MarkerContentView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

public abstract class BaseMarker implements MarkerContentView.SizeChangedListener {

    /**
     * A single params instance is shared by every marker's view and is reapplied on each position
     * update.
     */
    private static FrameLayout.LayoutParams wrapLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    private LatLng latLng;
    protected MarkerContentView contentView;
    private PointF anchor;

    protected Projection projection;
    private Boolean visible;

    /**
     * The anchor and visible fields are set before inflation because subclasses may call setAnchor
     * from onViewInited.
     */
    public BaseMarker(Context context, LatLng latLng) {
        anchor = new PointF();
        visible = true;
        this.latLng = latLng;
        contentView = (MarkerContentView) LayoutInflater.from(context).inflate(getContentViewResource(), null);
        contentView.setOnSizeChanged(this);
        onViewInited();
    }

    public void setZ(final float z) {
        // The elevation is clamped to the range 0 to 1000, so, for example, -5 becomes 0.
        contentView.setZ(androidx.core.math.MathUtils.clamp(z, 0.0f, 1000.0f));
    }

    public PointF getAnchor() {
        return anchor;
    }

    /**
     * Both values are clamped to 0..1 as fractions of the view size; for example, (1.3, -0.2)
     * becomes (1.0, 0.0).
     */
    public void setAnchor(float anchorU, float anchorV) {
        float clampedU = Math.max(0.0f, Math.min(1.0f, anchorU));
        float clampedV = Math.max(0.0f, Math.min(1.0f, anchorV));
        anchor.set(clampedU, clampedV);
    }

    public void setIsVisible(Boolean isVisible) {
        visible = isVisible;
        // GONE removes the view from layout, not just from drawing.
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final View getView() {
        return contentView;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        setLatLng(latLng.getLatitude(), latLng.getLongitude());
        updatePosition();
    }

    /**
     * Updates the stored LatLng object in place, and creates one only when none exists yet, so the
     * object given to the constructor is changed too.
     */
    public void setLatLng(double latitude, double longitude) {
        if (latLng == null) {
            latLng = new LatLng();
        }
        latLng.setLatitude(latitude);
        latLng.setLongitude(longitude);
        updatePosition();
    }

    protected final Projection getProjection() {
        return projection;
    }

    protected void setProjection(Projection projection) {
        this.projection = projection;
        updatePosition();
    }

    /**
     * Does nothing until a projection is set. Before the view is laid out, its width and height
     * are 0, so its top-left corner sits on the point until onSizeChanged repositions it.
     */
    protected final void updatePosition() {
        MarkerContentView view = contentView;
        if (view == null || projection == null) {
            return;
        }
        // reset layout params to WRAP_CONTENT
        view.setLayoutParams(wrapLayoutParams);
        PointF point = projection.toScreenLocation(latLng);
        int markerWidth = view.getWidth();
        int markerHeight = view.getHeight();
        PointF offset = getAnchor();
        // Example: point (200, 300), a view of 80 by 100, and anchor (0.5, 0.8) give a top-left of
        // (160, 220).
        point.x -= (markerWidth * offset.x);
        point.y -= (markerHeight * offset.y);
        view.setX(point.x);
        view.setY(point.y);
    }

    @Override
    public void onSizeChanged(final int width, final int height) {
        updatePosition();
    }

    protected abstract int getContentViewResource();

    // implement this for init sub view and data
    protected void onViewInited() {
    }

}
