// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A FrameLayout with a plain background, a compass and a logo child (ids "compassView" and
 * "logoView" of the app's resources, as the SDK's merged resources would give). The map is
 * handed out through getMapAsync on the next main-loop turn. Taps are simulated with
 * performMapClick / performMapLongClick.
 */
public class MapView extends FrameLayout {
    public static final int REGION_WILL_CHANGE = 0;
    public static final int REGION_WILL_CHANGE_ANIMATED = 1;
    public static final int REGION_IS_CHANGING = 2;
    public static final int REGION_DID_CHANGE = 3;
    public static final int REGION_DID_CHANGE_ANIMATED = 4;
    public static final int WILL_START_LOADING_MAP = 5;
    public static final int DID_FINISH_LOADING_MAP = 6;
    public static final int DID_FAIL_LOADING_MAP = 7;
    public static final int WILL_START_RENDERING_FRAME = 8;
    public static final int DID_FINISH_RENDERING_FRAME = 9;
    public static final int DID_FINISH_RENDERING_FRAME_FULLY_RENDERED = 10;
    public static final int WILL_START_RENDERING_MAP = 11;
    public static final int DID_FINISH_RENDERING_MAP = 12;
    public static final int DID_FINISH_RENDERING_MAP_FULLY_RENDERED = 13;
    public static final int DID_FINISH_LOADING_STYLE = 14;
    public static final int SOURCE_DID_CHANGE = 15;

    public static final int BACKGROUND_COLOR = Color.rgb(0xF2, 0xEF, 0xE9);

    /** Told when the compass is tapped (this build's own hook). */
    public interface i {
        void onCompassClicked();
    }

    public interface OnCameraWillChangeListener { void onCameraWillChange(boolean animated); }

    public interface OnCameraIsChangingListener { void onCameraIsChanging(); }

    public interface OnCameraDidChangeListener { void onCameraDidChange(boolean animated); }

    public interface OnWillStartLoadingMapListener { void onWillStartLoadingMap(); }

    public interface OnDidFinishLoadingMapListener { void onDidFinishLoadingMap(); }

    public interface OnDidFailLoadingMapListener { void onDidFailLoadingMap(String errorMessage); }

    public interface OnWillStartRenderingFrameListener { void onWillStartRenderingFrame(); }

    public interface OnDidFinishRenderingFrameListener { void onDidFinishRenderingFrame(boolean fully); }

    public interface OnWillStartRenderingMapListener { void onWillStartRenderingMap(); }

    public interface OnDidFinishRenderingMapListener { void onDidFinishRenderingMap(boolean fully); }

    public interface OnDidFinishLoadingStyleListener { void onDidFinishLoadingStyle(); }

    public interface OnDidBecomeIdleListener { void onDidBecomeIdle(); }

    public interface OnSourceChangedListener { void onSourceChangedListener(String id); }

    /** Mapbox 5.x single change listener, told with the constants above. */
    public interface OnMapChangedListener { void onMapChanged(int change); }

    final Handler handler = new Handler(Looper.getMainLooper());
    final MapboxMapOptions options;
    final MapboxMap mapboxMap;
    private final CompassView compassView;
    private final ImageView logoView;
    private final MyLocationView myLocationView;
    private i compassClickedListener;
    private boolean destroyed;
    private int maximumFps;

    final List<OnCameraWillChangeListener> cameraWillChangeListeners = new CopyOnWriteArrayList<>();
    final List<OnCameraIsChangingListener> cameraIsChangingListeners = new CopyOnWriteArrayList<>();
    final List<OnCameraDidChangeListener> cameraDidChangeListeners = new CopyOnWriteArrayList<>();
    final List<OnWillStartLoadingMapListener> willStartLoadingMapListeners = new CopyOnWriteArrayList<>();
    final List<OnDidFinishLoadingMapListener> didFinishLoadingMapListeners = new CopyOnWriteArrayList<>();
    final List<OnDidFailLoadingMapListener> didFailLoadingMapListeners = new CopyOnWriteArrayList<>();
    final List<OnWillStartRenderingFrameListener> willStartRenderingFrameListeners = new CopyOnWriteArrayList<>();
    final List<OnDidFinishRenderingFrameListener> didFinishRenderingFrameListeners = new CopyOnWriteArrayList<>();
    final List<OnWillStartRenderingMapListener> willStartRenderingMapListeners = new CopyOnWriteArrayList<>();
    final List<OnDidFinishRenderingMapListener> didFinishRenderingMapListeners = new CopyOnWriteArrayList<>();
    final List<OnDidFinishLoadingStyleListener> didFinishLoadingStyleListeners = new CopyOnWriteArrayList<>();
    final List<OnDidBecomeIdleListener> didBecomeIdleListeners = new CopyOnWriteArrayList<>();
    final List<OnSourceChangedListener> sourceChangedListeners = new CopyOnWriteArrayList<>();
    final List<OnMapChangedListener> mapChangedListeners = new CopyOnWriteArrayList<>();

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, MapboxMapOptions.createFromAttributes(context, attrs));
    }

    public MapView(Context context, MapboxMapOptions options) {
        this(context, null, 0, options == null ? MapboxMapOptions.createFromAttributes(context, null) : options);
    }

    private MapView(Context context, AttributeSet attrs, int defStyleAttr, MapboxMapOptions options) {
        super(context, attrs, defStyleAttr);
        this.options = options;
        setBackgroundColor(BACKGROUND_COLOR);
        float density = context.getResources().getDisplayMetrics().density;

        compassView = new CompassView(context);
        compassView.setId(appId(context, "compassView"));
        int compassSize = (int) (48 * density);
        LayoutParams compassParams = new LayoutParams(compassSize, compassSize, Gravity.TOP | Gravity.END);
        compassParams.setMargins(0, (int) (4 * density), (int) (4 * density), 0);
        addView(compassView, compassParams);

        logoView = new ImageView(context);
        logoView.setId(appId(context, "logoView"));
        LayoutParams logoParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, options.logoGravity);
        int[] m = options.logoMargins;
        if (m != null) logoParams.setMargins(m[0], m[1], m[2], m[3]);
        addView(logoView, logoParams);
        logoView.setVisibility(options.logoEnabled ? VISIBLE : GONE);

        myLocationView = new MyLocationView(context);
        myLocationView.setId(appId(context, "userLocationView"));
        myLocationView.setVisibility(GONE);
        addView(myLocationView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mapboxMap = new MapboxMap(this, options);
        compassView.bind(mapboxMap);
        compassView.setOnClickListener(v -> {
            mapboxMap.resetNorth();
            if (compassClickedListener != null) {
                compassClickedListener.onCompassClicked();
            }
        });
    }

    private static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : generateViewId();
    }

    public void setCompassClickedListener(i listener) {
        this.compassClickedListener = listener;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void setMaximumFps(int maximumFps) { this.maximumFps = maximumFps; }

    public int getMaximumFps() { return maximumFps; }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mapboxMap.onViewSizeChanged();
        }
    }

    /** Test and host helper: a tap on the map at this point, as the gesture detector reports it. */
    public boolean performMapClick(LatLng point) {
        return mapboxMap.notifyMapClick(point);
    }

    /** Test and host helper: a long press on the map at this point. */
    public boolean performMapLongClick(LatLng point) {
        return mapboxMap.notifyMapLongClick(point);
    }

    // listener registration

    public void addOnCameraWillChangeListener(OnCameraWillChangeListener l) { cameraWillChangeListeners.add(l); }

    public void removeOnCameraWillChangeListener(OnCameraWillChangeListener l) { cameraWillChangeListeners.remove(l); }

    public void addOnCameraIsChangingListener(OnCameraIsChangingListener l) { cameraIsChangingListeners.add(l); }

    public void removeOnCameraIsChangingListener(OnCameraIsChangingListener l) { cameraIsChangingListeners.remove(l); }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener l) { cameraDidChangeListeners.add(l); }

    public void removeOnCameraDidChangeListener(OnCameraDidChangeListener l) { cameraDidChangeListeners.remove(l); }

    public void addOnWillStartLoadingMapListener(OnWillStartLoadingMapListener l) { willStartLoadingMapListeners.add(l); }

    public void removeOnWillStartLoadingMapListener(OnWillStartLoadingMapListener l) { willStartLoadingMapListeners.remove(l); }

    public void addOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener l) { didFinishLoadingMapListeners.add(l); }

    public void removeOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener l) { didFinishLoadingMapListeners.remove(l); }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener l) { didFailLoadingMapListeners.add(l); }

    public void removeOnDidFailLoadingMapListener(OnDidFailLoadingMapListener l) { didFailLoadingMapListeners.remove(l); }

    public void addOnWillStartRenderingFrameListener(OnWillStartRenderingFrameListener l) { willStartRenderingFrameListeners.add(l); }

    public void removeOnWillStartRenderingFrameListener(OnWillStartRenderingFrameListener l) { willStartRenderingFrameListeners.remove(l); }

    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener l) { didFinishRenderingFrameListeners.add(l); }

    public void removeOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener l) { didFinishRenderingFrameListeners.remove(l); }

    public void addOnWillStartRenderingMapListener(OnWillStartRenderingMapListener l) { willStartRenderingMapListeners.add(l); }

    public void removeOnWillStartRenderingMapListener(OnWillStartRenderingMapListener l) { willStartRenderingMapListeners.remove(l); }

    public void addOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener l) { didFinishRenderingMapListeners.add(l); }

    public void removeOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener l) { didFinishRenderingMapListeners.remove(l); }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener l) { didFinishLoadingStyleListeners.add(l); }

    public void removeOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener l) { didFinishLoadingStyleListeners.remove(l); }

    public void addOnDidBecomeIdleListener(OnDidBecomeIdleListener l) { didBecomeIdleListeners.add(l); }

    public void removeOnDidBecomeIdleListener(OnDidBecomeIdleListener l) { didBecomeIdleListeners.remove(l); }

    public void addOnSourceChangedListener(OnSourceChangedListener l) { sourceChangedListeners.add(l); }

    public void removeOnSourceChangedListener(OnSourceChangedListener l) { sourceChangedListeners.remove(l); }

    public void addOnMapChangedListener(OnMapChangedListener l) { mapChangedListeners.add(l); }

    public void removeOnMapChangedListener(OnMapChangedListener l) { mapChangedListeners.remove(l); }

    // notifications, called by MapboxMap and Style

    void notifyCameraWillChange(boolean animated) {
        for (OnCameraWillChangeListener l : cameraWillChangeListeners) l.onCameraWillChange(animated);
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(animated ? REGION_WILL_CHANGE_ANIMATED : REGION_WILL_CHANGE);
        for (OnCameraIsChangingListener l : cameraIsChangingListeners) l.onCameraIsChanging();
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(REGION_IS_CHANGING);
    }

    void notifyCameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener l : cameraDidChangeListeners) l.onCameraDidChange(animated);
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(animated ? REGION_DID_CHANGE_ANIMATED : REGION_DID_CHANGE);
        notifyFrame(true);
    }

    void notifyStyleLoading() {
        for (OnWillStartLoadingMapListener l : willStartLoadingMapListeners) l.onWillStartLoadingMap();
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(WILL_START_LOADING_MAP);
    }

    void notifyStyleLoaded() {
        for (OnDidFinishLoadingStyleListener l : didFinishLoadingStyleListeners) l.onDidFinishLoadingStyle();
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(DID_FINISH_LOADING_STYLE);
        for (OnDidFinishLoadingMapListener l : didFinishLoadingMapListeners) l.onDidFinishLoadingMap();
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(DID_FINISH_LOADING_MAP);
        notifyFrame(true);
    }

    void notifyStyleFailed(String message) {
        for (OnDidFailLoadingMapListener l : didFailLoadingMapListeners) l.onDidFailLoadingMap(message);
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(DID_FAIL_LOADING_MAP);
    }

    void notifySourceChanged(String id) {
        for (OnSourceChangedListener l : sourceChangedListeners) l.onSourceChangedListener(id);
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(SOURCE_DID_CHANGE);
    }

    /**
     * One "rendered" frame: the stand-in draws nothing, so each frame is complete at once. After a
     * camera move or a style load the map counts as rendered too (map), not after a layer change.
     */
    void notifyFrame(boolean map) {
        for (OnWillStartRenderingFrameListener l : willStartRenderingFrameListeners) l.onWillStartRenderingFrame();
        if (map) for (OnWillStartRenderingMapListener l : willStartRenderingMapListeners) l.onWillStartRenderingMap();
        for (OnDidFinishRenderingFrameListener l : didFinishRenderingFrameListeners) l.onDidFinishRenderingFrame(true);
        for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(DID_FINISH_RENDERING_FRAME_FULLY_RENDERED);
        if (map) for (OnDidFinishRenderingMapListener l : didFinishRenderingMapListeners) l.onDidFinishRenderingMap(true);
        if (map) for (OnMapChangedListener l : mapChangedListeners) l.onMapChanged(DID_FINISH_RENDERING_MAP_FULLY_RENDERED);
        for (OnDidBecomeIdleListener l : didBecomeIdleListeners) l.onDidBecomeIdle();
    }

    CompassView getCompassView() {
        return compassView;
    }

    ImageView getLogoView() {
        return logoView;
    }

    MyLocationView getMyLocationView() {
        return myLocationView;
    }
}
