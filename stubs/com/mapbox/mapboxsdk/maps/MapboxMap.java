// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map's state: camera, style (sources, layers, images), annotations and listeners. Camera
 * changes apply at once; the "did change" and idle notifications and the callbacks' onFinish
 * follow on the next main-loop turn, as after a rendered frame.
 */
public final class MapboxMap {
    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnMapClickListener { boolean onMapClick(LatLng point); }

    public interface OnMapLongClickListener { boolean onMapLongClick(LatLng point); }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    /** Mapbox 5.x camera listener. */
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    /** Mapbox 5.x style callback. */
    public interface OnStyleLoadedListener { void onStyleLoaded(String style); }

    /** Mapbox 5.x marker view click. */
    public interface OnMarkerViewClickListener {
        boolean onMarkerClick(Marker marker, View view, MarkerViewAdapter adapter);
    }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    /** Gesture callbacks of the customised 5.x build. */
    public interface OnMapGestureListener {
        void onClick();

        void onLongPress();

        void onTilt();

        void onMove();

        void onZoom();

        void onRotate();

        void onRotateEnd();

        void onCompassClick();
    }

    /** Mapbox 5.x adapter that makes the Android view of a MarkerView. */
    public abstract static class MarkerViewAdapter<U extends MarkerView> {
        private final android.content.Context context;
        private Class<U> persistentClass;
        private MapboxMap mapboxMap;

        /** The marker class is the one the adapter subclass gives as U (or U's bound). */
        public MarkerViewAdapter(android.content.Context context) {
            this(context, null);
        }

        public MarkerViewAdapter(android.content.Context context, Class<U> persistentClass) {
            this.context = context;
            this.persistentClass = persistentClass;
        }

        private static Class<?> resolveMarkerClass(Class<?> adapterClass) {
            java.util.Map<java.lang.reflect.TypeVariable<?>, java.lang.reflect.Type> bound = new java.util.HashMap<>();
            for (Class<?> c = adapterClass; c != null && c != MarkerViewAdapter.class; c = c.getSuperclass()) {
                java.lang.reflect.Type sup = c.getGenericSuperclass();
                if (!(sup instanceof java.lang.reflect.ParameterizedType)) continue;
                java.lang.reflect.Type[] args = ((java.lang.reflect.ParameterizedType) sup).getActualTypeArguments();
                java.lang.reflect.TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
                for (int i = 0; i < vars.length && i < args.length; i++) {
                    java.lang.reflect.Type a = args[i];
                    if (a instanceof java.lang.reflect.TypeVariable && bound.containsKey(a)) a = bound.get(a);
                    bound.put(vars[i], a);
                }
            }
            java.lang.reflect.Type u = bound.get(MarkerViewAdapter.class.getTypeParameters()[0]);
            if (u == null) u = MarkerViewAdapter.class.getTypeParameters()[0];
            while (u instanceof java.lang.reflect.TypeVariable) u = ((java.lang.reflect.TypeVariable<?>) u).getBounds()[0];
            if (u instanceof java.lang.reflect.ParameterizedType) u = ((java.lang.reflect.ParameterizedType) u).getRawType();
            return u instanceof Class ? (Class<?>) u : MarkerView.class;
        }

        public abstract View getView(U marker, View convertView, android.view.ViewGroup parent);

        public boolean prepareViewForReuse(U marker, View convertView) {
            return true;
        }

        public boolean onSelect(U marker, View convertView, boolean reselectionFromRecycling) {
            return true;
        }

        public void onDeselect(U marker, View convertView) {
        }

        public void animateVisible(U marker, View convertView) {
        }

        @SuppressWarnings("unchecked")
        public final Class<U> getMarkerClass() {
            if (persistentClass == null) persistentClass = (Class<U>) resolveMarkerClass(getClass());
            return persistentClass;
        }

        public final android.content.Context getContext() {
            return context;
        }

        public final MapboxMap getMapboxMap() {
            return mapboxMap;
        }

        public void setMapboxMap(MapboxMap mapboxMap) {
            this.mapboxMap = mapboxMap;
        }
    }

    private final MapView mapView;
    private final UiSettings uiSettings;
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final TrackingSettings trackingSettings = new TrackingSettings();
    private final MarkerViewManager markerViewManager;
    private final com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings myLocationViewSettings;
    private CameraPosition cameraPosition;
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private Style style;
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private boolean debugActive;
    private boolean myLocationEnabled;
    private Object locationSource;
    private int pendingCameraNotifications;

    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    private final List<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapGestureListener> mapGestureListeners = new CopyOnWriteArrayList<>();
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener singleClickListener;
    private OnMapLongClickListener singleLongClickListener;

    private final List<Annotation> annotations = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private long nextAnnotationId = 1;

    MapboxMap(MapView mapView, MapboxMapOptions options) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView, this, options);
        this.projection = new Projection(mapView, this);
        this.locationComponent = new LocationComponent(this);
        this.markerViewManager = new MarkerViewManager(mapView, this);
        this.myLocationViewSettings = new com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings(mapView.getMyLocationView());
        this.minZoom = options.minZoom;
        this.maxZoom = options.maxZoom;
        CameraPosition initial = options.camera;
        this.cameraPosition = initial != null && initial.target != null ? initial : new CameraPosition(new LatLng(0, 0), Math.max(minZoom, 0), 0, 0);
    }

    // view

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public float getWidth() { return projection.getWidth(); }

    public float getHeight() { return projection.getHeight(); }

    MapView getMapView() { return mapView; }

    void onViewSizeChanged() {
        markerViewManager.update();
    }

    public boolean isDebugActive() { return debugActive; }

    public void setDebugActive(boolean debugActive) { this.debugActive = debugActive; }

    // camera

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void setCameraPosition(CameraPosition position) {
        moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(position));
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update.getCameraPosition(this), false, callback);
    }

    public void easeCamera(CameraUpdate update) {
        easeCamera(update, 300, null);
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        easeCamera(update, durationMs, null);
    }

    public void easeCamera(CameraUpdate update, CancelableCallback callback) {
        easeCamera(update, 300, callback);
    }

    public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update.getCameraPosition(this), true, callback);
    }

    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator) {
        easeCamera(update, durationMs, null);
    }

    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator, CancelableCallback callback) {
        easeCamera(update, durationMs, callback);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 300, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 300, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update.getCameraPosition(this), true, callback);
    }

    public void cancelTransitions() {
    }

    public void resetNorth() {
        applyCamera(new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, 0), true, null);
    }

    public double getMinZoomLevel() { return minZoom; }

    public double getMaxZoomLevel() { return maxZoom; }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        if (cameraPosition.zoom < minZoom) applyCamera(withZoom(minZoom), false, null);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        if (cameraPosition.zoom > maxZoom) applyCamera(withZoom(maxZoom), false, null);
    }

    private CameraPosition withZoom(double zoom) {
        return new CameraPosition(cameraPosition.target, zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    private void applyCamera(CameraPosition position, boolean animated, final CancelableCallback callback) {
        if (position == null || position.target == null) {
            if (callback != null) mapView.handler.post(callback::onCancel);
            return;
        }
        double zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        double lat = Math.max(-85.05112878, Math.min(85.05112878, position.target.getLatitude()));
        CameraPosition next = new CameraPosition(new LatLng(lat, position.target.getLongitude()), zoom, position.tilt, position.bearing);
        for (OnCameraMoveStartedListener l : cameraMoveStartedListeners) {
            l.onCameraMoveStarted(animated ? OnCameraMoveStartedListener.REASON_API_ANIMATION : OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        mapView.notifyCameraWillChange(animated);
        cameraPosition = next;
        mapView.getCompassView().update(next.bearing);
        markerViewManager.update();
        for (OnCameraMoveListener l : cameraMoveListeners) l.onCameraMove();
        pendingCameraNotifications++;
        mapView.handler.post(() -> {
            if (callback != null) callback.onFinish();
            if (--pendingCameraNotifications > 0) return;
            mapView.notifyCameraDidChange(animated);
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(cameraPosition);
            for (OnCameraIdleListener l : cameraIdleListeners) l.onCameraIdle();
        });
    }

    // style

    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null && style.isFullyLoaded()) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyle.add(onStyleLoaded);
        }
    }

    public void setStyle(String url) {
        setStyle(new Style.Builder().fromUri(url), null);
    }

    public void setStyle(String url, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUri(url), callback);
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        if (style != null) {
            style.clear();
        }
        final Style next = new Style(builder, this);
        style = next;
        mapView.notifyStyleLoading();
        mapView.handler.post(() -> {
            if (style != next) return;
            next.onLoaded();
            mapView.notifyStyleLoaded();
            if (callback != null) callback.onStyleLoaded(next);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded l : waiting) l.onStyleLoaded(next);
        });
    }

    void notifySourceChanged(String id) {
        mapView.notifySourceChanged(id);
    }

    /** A change of the style's layers: a frame is rendered on the next main-loop turn. */
    void requestFrame() {
        mapView.handler.post(() -> mapView.notifyFrame(false));
    }

    /** 5.x style API. */
    public void setStyleUrl(String url) {
        setStyleUrl(url, null);
    }

    public void setStyleUrl(final String url, final OnStyleLoadedListener listener) {
        setStyle(new Style.Builder().fromUri(url), s -> {
            if (listener != null) listener.onStyleLoaded(url);
        });
    }

    public String getStyleUrl() {
        return style == null ? null : style.getUri();
    }

    public void addSource(Source source) { if (style != null) style.addSource(source); }

    public Source getSource(String id) { return style == null ? null : style.getSource(id); }

    public Source removeSource(Source source) {
        return removeSource(source.getId());
    }

    public Source removeSource(String id) {
        Source source = getSource(id);
        if (source != null) style.removeSource(id);
        return source;
    }

    public void addLayer(Layer layer) { if (style != null) style.addLayer(layer); }

    public void addLayerBelow(Layer layer, String below) { if (style != null) style.addLayerBelow(layer, below); }

    public Layer getLayer(String id) { return style == null ? null : style.getLayer(id); }

    public Layer removeLayer(Layer layer) {
        return removeLayer(layer.getId());
    }

    public Layer removeLayer(String id) {
        Layer layer = getLayer(id);
        if (layer != null) style.removeLayer(layer);
        return layer;
    }

    public void addImage(String name, Bitmap bitmap) { if (style != null) style.addImage(name, bitmap); }

    public void removeImage(String name) { if (style != null) style.removeImage(name); }

    // location

    public LocationComponent getLocationComponent() { return locationComponent; }

    public TrackingSettings getTrackingSettings() { return trackingSettings; }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        myLocationViewSettings.setEnabled(enabled);
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings getMyLocationViewSettings() { return myLocationViewSettings; }

    public void setLocationSource(Object locationSource) { this.locationSource = locationSource; }

    // queries

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, (Expression) null, layerIds);
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, Expression filter, String... layerIds) {
        float r = 12 * mapView.getResources().getDisplayMetrics().density;
        return queryRenderedFeatures(new RectF(coordinates.x - r, coordinates.y - r, coordinates.x + r, coordinates.y + r), filter, layerIds);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, (Expression) null, layerIds);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, Expression filter, String... layerIds) {
        Style s = getStyle();
        if (s == null) return new ArrayList<>();
        return s.queryRendered(projection, coordinates, layerIds);
    }

    public void snapshot(SnapshotReadyCallback callback) {
        int w = Math.max(1, (int) projection.getWidth());
        int h = Math.max(1, (int) projection.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(MapView.BACKGROUND_COLOR);
        mapView.handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // listeners

    public void addOnMapClickListener(OnMapClickListener l) { mapClickListeners.add(l); }

    public void removeOnMapClickListener(OnMapClickListener l) { mapClickListeners.remove(l); }

    public void addOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListeners.add(l); }

    public void removeOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListeners.remove(l); }

    /** 5.x single listeners. */
    public void setOnMapClickListener(OnMapClickListener l) { singleClickListener = l; }

    public void setOnMapLongClickListener(OnMapLongClickListener l) { singleLongClickListener = l; }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }

    public void addOnMapGestureListener(OnMapGestureListener l) { mapGestureListeners.add(l); }

    public void removeOnMapGestureListener(OnMapGestureListener l) { mapGestureListeners.remove(l); }

    public void addOnMoveListener(OnMoveListener l) { moveListeners.add(l); }

    public void removeOnMoveListener(OnMoveListener l) { moveListeners.remove(l); }

    public void addOnScaleListener(OnScaleListener l) { scaleListeners.add(l); }

    public void removeOnScaleListener(OnScaleListener l) { scaleListeners.remove(l); }

    public void addOnRotateListener(OnRotateListener l) { rotateListeners.add(l); }

    public void removeOnRotateListener(OnRotateListener l) { rotateListeners.remove(l); }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { cameraMoveStartedListeners.add(l); }

    public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { cameraMoveStartedListeners.remove(l); }

    public void addOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListeners.add(l); }

    public void removeOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListeners.remove(l); }

    public void addOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListeners.add(l); }

    public void removeOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListeners.remove(l); }

    boolean notifyMapClick(LatLng point) {
        for (OnMapGestureListener l : mapGestureListeners) l.onClick();
        if (markerViewManager.onTap(projection.toScreenLocation(point))) return true;
        boolean handled = false;
        for (OnMapClickListener l : mapClickListeners) {
            if (l.onMapClick(point)) { handled = true; break; }
        }
        if (!handled && singleClickListener != null) handled = singleClickListener.onMapClick(point);
        return handled;
    }

    boolean notifyMapLongClick(LatLng point) {
        for (OnMapGestureListener l : mapGestureListeners) l.onLongPress();
        boolean handled = false;
        for (OnMapLongClickListener l : mapLongClickListeners) {
            if (l.onMapLongClick(point)) { handled = true; break; }
        }
        if (!handled && singleLongClickListener != null) handled = singleLongClickListener.onMapLongClick(point);
        return handled;
    }

    // 5.x annotations

    public MarkerViewManager getMarkerViewManager() { return markerViewManager; }

    public MarkerView addMarker(BaseMarkerViewOptions options) {
        return addMarker(options, null);
    }

    public MarkerView addMarker(BaseMarkerViewOptions options, MarkerViewManager.OnMarkerViewAddedListener onAdded) {
        MarkerView marker = options.getMarker();
        marker.setId(nextAnnotationId++);
        marker.setMapboxMap(this);
        annotations.add(marker);
        markerViewManager.addMarkerView(marker, onAdded);
        return marker;
    }

    public List<MarkerView> addMarkerViews(List<? extends BaseMarkerViewOptions> optionsList) {
        List<MarkerView> markers = new ArrayList<>();
        for (BaseMarkerViewOptions options : optionsList) {
            markers.add(addMarker(options));
        }
        return markers;
    }

    public List<MarkerView> getMarkerViewsInRect(RectF rect) {
        return markerViewManager.getMarkerViewsInRect(rect);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setId(nextAnnotationId++);
        polyline.setMapboxMap(this);
        annotations.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Annotation a : annotations) if (a instanceof Marker) markers.add((Marker) a);
        return markers;
    }

    public List<Annotation> getAnnotations() {
        return new ArrayList<>(annotations);
    }

    public void selectMarker(Marker marker) {
        if (marker == null || selectedMarkers.contains(marker)) return;
        if (!uiSettings.isSelectMultipleMarkersEnabled()) deselectMarkers();
        selectedMarkers.add(marker);
        if (marker instanceof MarkerView) markerViewManager.select((MarkerView) marker);
    }

    public void deselectMarker(Marker marker) {
        if (selectedMarkers.remove(marker) && marker instanceof MarkerView) markerViewManager.deselect((MarkerView) marker);
    }

    public void deselectMarkers() {
        for (Marker m : new ArrayList<>(selectedMarkers)) deselectMarker(m);
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    public void removeMarker(Marker marker) {
        removeAnnotation(marker);
    }

    public void removeAnnotation(Annotation annotation) {
        if (annotation instanceof Marker) deselectMarker((Marker) annotation);
        annotations.remove(annotation);
        if (annotation instanceof MarkerView) markerViewManager.removeMarkerView((MarkerView) annotation);
    }

    public void removeAnnotations(List<? extends Annotation> list) {
        for (Annotation a : new ArrayList<>(list)) removeAnnotation(a);
    }

    public void removeAnnotations() {
        removeAnnotations(new ArrayList<>(annotations));
    }

    public void clear() {
        removeAnnotations();
    }
}
