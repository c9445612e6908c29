// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapbox 5.x: makes each MarkerView's Android view through the adapter for its class (the
 * adapter of its closest class, the last added of equals), keeps the views over the map view at
 * the markers' projected points, and routes taps on them.
 */
public class MarkerViewManager {
    public interface OnMarkerViewAddedListener {
        void onViewAdded(MarkerView markerView);
    }

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<MapboxMap.MarkerViewAdapter> adapters = new ArrayList<>();
    private final Map<MarkerView, View> views = new LinkedHashMap<>();
    private MapboxMap.OnMarkerViewClickListener onMarkerViewClickListener;

    public MarkerViewManager(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    public void addMarkerViewAdapter(MapboxMap.MarkerViewAdapter adapter) {
        if (!adapters.contains(adapter)) {
            adapter.setMapboxMap(mapboxMap);
            adapters.add(adapter);
        }
    }

    public List<MapboxMap.MarkerViewAdapter> getMarkerViewAdapters() {
        return new ArrayList<>(adapters);
    }

    public void setOnMarkerViewClickListener(MapboxMap.OnMarkerViewClickListener listener) {
        this.onMarkerViewClickListener = listener;
    }

    public View getView(MarkerView marker) {
        return views.get(marker);
    }

    /** The adapter for the marker's closest class; of equally close ones the last added. */
    private MapboxMap.MarkerViewAdapter adapterFor(MarkerView marker) {
        MapboxMap.MarkerViewAdapter best = null;
        for (int i = adapters.size() - 1; i >= 0; i--) {
            Class<?> c = adapters.get(i).getMarkerClass();
            if (c.isInstance(marker) && (best == null || best.getMarkerClass() != c && best.getMarkerClass().isAssignableFrom(c))) {
                best = adapters.get(i);
            }
        }
        return best;
    }

    /**
     * The marker's view is made on the next frame, as the renderer draws markers: callers fill in
     * a marker's data right after adding it.
     */
    public void addMarkerView(final MarkerView marker) {
        addMarkerView(marker, null);
    }

    public void addMarkerView(final MarkerView marker, final OnMarkerViewAddedListener onAdded) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (mapboxMap.getAnnotations().contains(marker) && !views.containsKey(marker)) {
                    makeView(marker);
                    if (onAdded != null) onAdded.onViewAdded(marker);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void makeView(MarkerView marker) {
        MapboxMap.MarkerViewAdapter adapter = adapterFor(marker);
        if (adapter == null) return;
        View view = adapter.getView(marker, null, mapView);
        if (view == null) return;
        views.put(marker, view);
        mapView.addView(view);
        place(marker, view);
        if (marker.isSelected()) adapter.onSelect(marker, view, false);
    }

    public void removeMarkerView(MarkerView marker) {
        View view = views.remove(marker);
        if (view != null) mapView.removeView(view);
    }

    @SuppressWarnings("unchecked")
    public void select(MarkerView marker) {
        marker.setSelected(true);
        MapboxMap.MarkerViewAdapter adapter = adapterFor(marker);
        View view = views.get(marker);
        if (adapter != null && view != null) adapter.onSelect(marker, view, false);
    }

    @SuppressWarnings("unchecked")
    public void deselect(MarkerView marker) {
        marker.setSelected(false);
        MapboxMap.MarkerViewAdapter adapter = adapterFor(marker);
        View view = views.get(marker);
        if (adapter != null && view != null) adapter.onDeselect(marker, view);
    }

    /** Puts every view at its marker's point again (after a camera or layout change). */
    public void update() {
        for (Map.Entry<MarkerView, View> e : views.entrySet()) place(e.getKey(), e.getValue());
    }

    private void place(MarkerView marker, View view) {
        if (marker.getPosition() == null) return;
        PointF p = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
        int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        view.setX(p.x - w * marker.getAnchorU());
        view.setY(p.y - h * marker.getAnchorV());
        view.setRotation(marker.getRotation());
        view.setAlpha(marker.getAlpha());
        view.setVisibility(marker.isVisible() ? View.VISIBLE : View.GONE);
    }

    public List<MarkerView> getMarkerViewsInRect(RectF rect) {
        List<MarkerView> out = new ArrayList<>();
        for (Map.Entry<MarkerView, View> e : views.entrySet()) {
            View v = e.getValue();
            RectF r = new RectF(v.getX(), v.getY(), v.getX() + Math.max(1, v.getWidth()), v.getY() + Math.max(1, v.getHeight()));
            if (RectF.intersects(r, rect)) out.add(e.getKey());
        }
        return out;
    }

    /** A map tap at a screen point: true when it hit a marker view. */
    public boolean onTap(PointF point) {
        List<MarkerView> hit = getMarkerViewsInRect(new RectF(point.x - 1, point.y - 1, point.x + 1, point.y + 1));
        if (hit.isEmpty()) return false;
        MarkerView marker = hit.get(hit.size() - 1);
        boolean handled = onMarkerViewClickListener != null
                && onMarkerViewClickListener.onMarkerClick(marker, views.get(marker), adapterFor(marker));
        if (!handled) mapboxMap.selectMarker(marker);
        return true;
    }
}
