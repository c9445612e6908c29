/*
 * Wraps a Mapbox map in a RelativeLayout and manages its style, camera and location display.
 * Construction inflates the layout, inserts a CKMapView and requests the map asynchronously;
 * onMapReady then builds the marker managers and gesture hooks and loads either an offline style
 * assembled from downloaded tile files or an online style from MapStyleManager. Each style load
 * rebuilds the annotation managers, location component and prebuilt layers, and only then does
 * setMapMode take effect. Three map modes (normal, my-location, follow) are switched by the
 * location button, gestures, the compass and camera requests; the location modes keep a Handler
 * loop that recentres the camera every 500 ms. Camera changes also trigger a debounced refresh of
 * region markers, zoom buttons and the logo, plus an optional reverse-geocode check of the browsed
 * city.
 */
package com.garmetro.map.mapbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.OfflineMapActivity;
import com.garmetro.map.cache.BoundingBox;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.entity.offline.OfflineTileEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.GeocodeManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.marker.poi.AreaMarker;
import com.garmetro.map.mapbox.marker.poi.CityMarker;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.mapbox.style.MapStyleManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.CompassSensor;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FileUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager;

import java.io.File;
import java.util.List;

public class CKMapContainer extends RelativeLayout implements Handler.Callback, View.OnClickListener, LifecycleObserver, MarkerManager.OnMarkerClickListener, EventObserver, MapZoomButton.ZoomButtonListener,
        MapView.i,
        OnMapReadyCallback
{
    private static final String TAG = "CKMapContainer";

    /**
     * What value the Handler messages MSG_REFRESH, MSG_CITY_CODE and MSG_UPDATE_CAMERA carry is
     * used only to dispatch in handleMessage; each has its own delay constant.
     */
    private static final int MSG_REFRESH = 1;
    /**
     * Debounce window: every camera change removes the pending refresh and reposts it, so a burst
     * of changes 50 ms apart yields one refresh 200 ms after the last.
     */
    private static final int REFRESH_DELAY_MS = 200;

    private static final int MSG_CITY_CODE = 2;
    /**
     * Delay between a camera change (or setting a city listener) and the reverse-geocode check of
     * the map centre.
     */
    private static final int CITY_CODE_DELAY_MS = 1000;

    private static final int MSG_UPDATE_CAMERA = 3;
    /**
     * Period of the camera-recentring loop in the location modes; also the duration of each
     * recentring animation.
     */
    private static final int CAMERA_UPDATE_DELAY_MS = 500;

    /**
     * Radius in metres passed to the reverse-geocode request for the map centre.
     */
    private static final int GEOCODE_RADIUS_M = 5 * 1000;
    /**
     * checkCityCodeForCurrentMapCenter skips centres viewed below this zoom, so zoom 6.5 never
     * triggers a geocode and zoom 7.0 can.
     */
    private static final float MIN_ZOOM_FOR_CITY_CHECK = 7f;

    private static final int LOGO_ANIMATION_DURATION_MS = 500;

    /**
     * Normal mode leaves the camera to the user; the two location modes keep the camera on the
     * current fix, and follow mode also turns it to the fix's bearing.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_MY_LOCATION = 1;
    private static final int MODE_FOLLOW_MY_LOCATION = 2;

    public interface CityCodeChangeListener
    {
        String getReferredCityCode();

        void onBrowsingCityCodeChanged(String cityCode);
    }

    public interface CKMapClickListener
    {
        void onCKMapClick(LatLng point, MapFeature2 feature);
    }

    public interface CKMapReadyListener
    {
        void onCKMapReady(CKMapContainer ckMapContainer, MapboxMap mapboxMap);
    }

    /**
     * Set once initLocationComponent has activated the component; until then setMapMode,
     * setShowLocation and onLocationChanged leave the location component untouched.
     */
    private boolean locationComponentInitialized = false;
    /**
     * True while a zoom-button animation runs; doUpdateCamera defers camera moves during that time
     * so the zoom is not interrupted.
     */
    private boolean isZooming = false;
    /**
     * Camera target held back while zooming, applied by the next doUpdateCamera call that receives
     * no explicit position.
     */
    private CameraPosition pendingCameraPosition = null;

    /**
     * Only the "default" style id may be replaced by an offline style; any other id always loads
     * its online style.
     */
    private String mapStyleId = "default";
    /**
     * Page label sent with the map-mode analytics events.
     */
    private String pageName = "others";

    // map mode
    private int mapMode = MODE_NORMAL;
    /**
     * When false, setMapMode returns without changing anything and the location button only
     * recentres the camera.
     */
    private boolean mapModeEnabled = true;

    /**
     * Gates the offline style, the offline tip, the logo pulse and the offline dialog.
     */
    private boolean canUseOfflineMap = true;
    private boolean showOfflineTips = false;
    private boolean showRegionMarkers = true;

    /**
     * Desired visibility of the location puck; it is only shown when this is true and a fix
     * exists.
     */
    private boolean showLocation = true;

    private MapboxMap mapboxMap;
    private CKMapView ckMapView;
    private MapZoomButton ckMapZoomButton;
    private FavoriteLayer ckMapLocation;
    private CompassLayer ckMapCompassLayer;
    private TextAwesome ckDebugButton;

    private CKMapClickListener ckMapClickListener;
    private MarkerManager markerViewManager;
    private CityMarkerUpdater regionMarkerManager;
    private AnnotationManager annotationPlugin;
    private AnnotationManagers ckMapAnnotationManager;
    private MapModeChangeListener mapModeListener;
    private ScaleAnimation logoAnimation;

    private CityCodeChangeListener cityCodeChangeListener;
    private CKMapReadyListener ckMapReadyListener;
    private MarkerManager.OnMarkerClickListener markerViewClickListener;

    private MapStyle.StyleLoadListener styleLoadedListener;
    private MapView.OnMapChangedListener mapChangedListener;
    private MapboxMap.OnMarkerViewClickListener markerViewAdapterItemClickListener;

    /**
     * Built on the constructing thread, so delayed messages run back on that thread's Looper and
     * call handleMessage below.
     */
    private Handler handler = new Handler(this);

    /**
     * With modes enabled and a fix available, repeated taps cycle NORMAL → MY_LOCATION → FOLLOW →
     * MY_LOCATION → FOLLOW; NORMAL is reached again only through gestures, the compass, a feature
     * tap, camera requests or losing the fix.
     */
    private MyLocationButton.OnMyLocationClickListener myLocationClickListener = () -> {
        if (mapboxMap == null) return;

        Location currentLocation = LocationMonitor.getInstance().getCurrentLocation();

        if (mapModeEnabled) {
            if (currentLocation == null) {
                // 1.1 定位不可用时，复位到普通模式
                setMapMode(MODE_NORMAL);
                if (getContext() instanceof Activity) {
                    CKUtil.showNoCurrentLocation(((Activity) getContext()));
                }
            } else {
                if (mapMode == MODE_NORMAL) {
                    // 1.2 普通模式：点击正常显示模式进入第一步模式
                    setMapMode(MODE_MY_LOCATION);
                } else if (mapMode == MODE_FOLLOW_MY_LOCATION) {
                    // 1.3 第二步模式：点击第二步模式，返回第一步模式
                    setMapMode(MODE_MY_LOCATION);
                } else {
                    // 1.4 第一步模式：点击第一步模式，进入第二步模式
                    setMapMode(MODE_FOLLOW_MY_LOCATION);
                }
            }
        } else {
            // 2. 地图模式不可用时
            if (currentLocation != null) {
                // 2.1 定位可用时，点击切换到地图中心点当前定位的镜头状态
                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // Modes disabled: only the camera target moves to the fix, keeping the current
                // zoom and bearing.
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latLng)));
            } else {
                if (getContext() instanceof Activity) {
                    CKUtil.showNoCurrentLocation(((Activity) getContext()));
                }
            }
        }
    };

    public CKMapContainer(Context context)
    {
        super(context);
        init(context);
    }

    public CKMapContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CKMapContainer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CKMapContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * All four constructors funnel here, so every instance gets the same view tree and event
     * registrations.
     */
    private void init(Context context)
    {
        // Inflating with this as root attaches the layout and returns this container itself, hence
        // the cast.
        RelativeLayout view = (RelativeLayout) inflate(context, R.layout.ckmap_container, this);

        ckDebugButton = (TextAwesome) findViewById(R.id.awesomeDebugButton);
        ckDebugButton.setVisibility(GONE);

        ckMapView = CKMapView.createInstance(context);
        // Index 0 puts the map beneath the inflated layout's other children so those stay drawn on
        // top.
        view.addView(ckMapView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initMapViewListeners(ckMapView);

        // No saved state is handed to the map view; getMapAsync then delivers the map to
        // onMapReady later.
        ckMapView.onCreate(null);
        ckMapView.getMapAsync(this);

        ckMapView.logoView.setOnClickListener(this);
        ckMapView.updateLogoImage(R.drawable.logo_mark);
        ckMapView.setCompassClickedListener(this);

        // Registers the event topics now, before the map is ready; handlers for these topics check
        // mapboxMap themselves.
        setAction();
    }

    /**
     * Called once from onMapReady. Every user gesture that takes over the camera (drag, pinch,
     * long press, finished rotation) drops back to normal mode so the recentring loop stops
     * fighting the user.
     */
    void initMapGestureListener(MapboxMap mapboxMap)
    {
        mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(@NonNull LatLng point)
            {
                // Tapping a map feature exits the location modes, while tapping empty map leaves
                // the mode as it is.
                if (ckMapClickListener != null && CKMapContainer.this.mapboxMap != null) {
                    // 1. 找到点位，触发点位的点击事件
                    MapFeature2 mapFeatures = MapboxUtils.queryFeatureByLatLng(CKMapContainer.this.mapboxMap, point);
                    if (mapFeatures == null) {
                        ckMapClickListener.onCKMapClick(point, null);
                        // NOTE: does not reset mapMode when map clicked
                    } else {
                        ckMapClickListener.onCKMapClick(point, mapFeatures);
                        setMapMode(MODE_NORMAL);
                    }
                }

                // Returning false leaves the click unconsumed, so other click listeners on the map
                // still receive it.
                return false;
            }
        });

        mapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public boolean onMapLongClick(@NonNull LatLng point)
            {
                setMapMode(MODE_NORMAL);
                return false;
            }
        });

        mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(@NonNull MoveGestureDetector detector)
            {
                setMapMode(MODE_NORMAL);
            }

            @Override
            public void onMove(@NonNull MoveGestureDetector detector)
            {
            }

            @Override
            public void onMoveEnd(@NonNull MoveGestureDetector detector)
            {
                refreshMapZoomButtonStatus();
            }
        });

        mapboxMap.addOnScaleListener(new MapboxMap.OnScaleListener() {
            @Override
            public void onScaleBegin(@NonNull StandardScaleGestureDetector detector)
            {
                setMapMode(MODE_NORMAL);
            }

            @Override
            public void onScale(@NonNull StandardScaleGestureDetector detector)
            {
            }

            @Override
            public void onScaleEnd(@NonNull StandardScaleGestureDetector detector)
            {
            }
        });

        mapboxMap.addOnRotateListener(new MapboxMap.OnRotateListener() {
            @Override
            public void onRotateBegin(@NonNull RotateGestureDetector detector)
            {
            }

            @Override
            public void onRotate(@NonNull RotateGestureDetector detector)
            {
            }

            // Rotation is allowed only while the map is turned away from north; once a rotate
            // gesture ends facing north it is switched off again.
            @Override
            public void onRotateEnd(@NonNull RotateGestureDetector detector)
            {
                setMapMode(MODE_NORMAL);
                if (ckMapView.compassView.isFacingNorth()) {
                    mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                }
            }
        });
    }

    /**
     * Runs during init, before the map exists, so the camera-did-change handler has to tolerate a
     * null mapboxMap.
     */
    void initMapViewListeners(CKMapView mapView)
    {
        mapView.addOnCameraWillChangeListener(new MapView.OnCameraWillChangeListener() {
            @Override
            public void onCameraWillChange(boolean animated)
            {
                // With no city listener, any queued city-code check is dropped as soon as the
                // camera starts to move.
                if (cityCodeChangeListener == null) {
                    handler.removeMessages(MSG_CITY_CODE);
                }
            }
        });

        mapView.addOnCameraIsChangingListener(new MapView.OnCameraIsChangingListener() {
            @Override
            public void onCameraIsChanging()
            {
            }
        });

        // Central reaction to camera movement: disables rotation when normal mode ends up facing
        // north, then updates zoom buttons and ruler immediately and schedules the heavier refresh
        // and optional city check through the Handler.
        mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
            @Override
            public void onCameraDidChange(boolean animated)
            {
                if (mapboxMap == null) return;

                if (mapMode == MODE_NORMAL && mapView.compassView.isFacingNorth()) {
                    mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                }

                refreshMapZoomButtonStatus();
                mapView.updateRulerView();

                handler.removeMessages(MSG_REFRESH);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH), REFRESH_DELAY_MS);

                // Posts a city check on each camera change without clearing earlier ones; each
                // runs against the centre at that moment.
                if (cityCodeChangeListener != null) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CITY_CODE), CITY_CODE_DELAY_MS);
                }
            }
        });

        mapView.addOnWillStartLoadingMapListener(new MapView.OnWillStartLoadingMapListener() {
            @Override
            public void onWillStartLoadingMap()
            {
            }
        });

        mapView.addOnDidFinishLoadingMapListener(new MapView.OnDidFinishLoadingMapListener() {
            @Override
            public void onDidFinishLoadingMap()
            {
            }
        });

        mapView.addOnDidFailLoadingMapListener(new MapView.OnDidFailLoadingMapListener() {
            @Override
            public void onDidFailLoadingMap(String errorMessage)
            {
            }
        });

        mapView.addOnWillStartRenderingFrameListener(new MapView.OnWillStartRenderingFrameListener() {
            @Override
            public void onWillStartRenderingFrame()
            {
            }
        });

        mapView.addOnDidFinishRenderingFrameListener(new MapView.OnDidFinishRenderingFrameListener() {
            @Override
            public void onDidFinishRenderingFrame(boolean fullyRendered)
            {
            }
        });

        mapView.addOnWillStartRenderingMapListener(new MapView.OnWillStartRenderingMapListener() {
            @Override
            public void onWillStartRenderingMap()
            {
            }
        });

        mapView.addOnDidFinishRenderingMapListener(new MapView.OnDidFinishRenderingMapListener() {
            @Override
            public void onDidFinishRenderingMap(boolean fullyRendered)
            {
            }
        });

        mapView.addOnDidBecomeIdleListener(new MapView.OnDidBecomeIdleListener() {
            @Override
            public void onDidBecomeIdle()
            {
            }
        });

        mapView.addOnSourceChangedListener(new MapView.OnSourceChangedListener() {
            @Override
            public void onSourceChangedListener(String id)
            {
            }
        });
    }

    public void setOnCKMapClickListener(CKMapClickListener listener)
    {
        this.ckMapClickListener = listener;
    }

    /**
     * These four methods forward to the map view and do nothing when it is absent.
     */
    public void addOnCameraDidChangeListener(MapView.OnCameraDidChangeListener listener)
    {
        if (ckMapView == null) return;
        ckMapView.addOnCameraDidChangeListener(listener);
    }

    public void addOnCameraIsChangingListener(MapView.OnCameraIsChangingListener listener)
    {
        if (ckMapView == null) return;
        ckMapView.addOnCameraIsChangingListener(listener);
    }

    public void addOnDidFinishRenderingMapListener(MapView.OnDidFinishRenderingMapListener listener)
    {
        if (ckMapView == null) return;
        ckMapView.addOnDidFinishRenderingMapListener(listener);
    }

    public void addOnDidFinishRenderingFrameListener(MapView.OnDidFinishRenderingFrameListener listener)
    {
        if (ckMapView == null) return;
        ckMapView.addOnDidFinishRenderingFrameListener(listener);
    }

    /**
     * Each lifecycle callback forwards the matching event to the map view so it starts, pauses and
     * stops with its owner.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart()
    {
        ckMapView.onStart();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume()
    {
        ckMapView.onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause()
    {
        ckMapView.onPause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop()
    {
        ckMapView.onStop();
    }

    /**
     * After destroy the annotation and marker managers are nulled, so their getters return null;
     * unsetAction also clears all Handler messages, ending the camera loop.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy()
    {
        if (ckMapView != null) {
            ckMapView.onDestroy();
        }

        if (ckMapAnnotationManager != null) {
            ckMapAnnotationManager.onDestroy();
            ckMapAnnotationManager = null;
        }

        if (markerViewManager != null) {
            markerViewManager.onDestroy();
            markerViewManager = null;
        }

        unsetAction();
    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    public MarkerManager getMarkerViewManager()
    {
        return markerViewManager;
    }

    public AnnotationManagers getAnnotationManager()
    {
        return ckMapAnnotationManager;
    }

    public MapboxMap getMapboxMap()
    {
        return mapboxMap;
    }

    /**
     * First point where the map exists. Marker managers and gesture listeners are created here,
     * any adapter-click listener set earlier is applied, and updateMapSource starts the first
     * style load; the ready listener is told last, after the style request has been issued but
     * possibly before it has loaded.
     */
    @Override public void onMapReady(@NonNull MapboxMap mapboxMap)
    {
        this.mapboxMap = mapboxMap;
        this.markerViewManager = new MarkerManager(ckMapView, mapboxMap);
        this.markerViewManager.setClickEventListener(this);
        this.regionMarkerManager = new CityMarkerUpdater();

        initMapGestureListener(mapboxMap);
        mapboxMap.getMarkerViewManager().setOnMarkerViewClickListener(markerViewAdapterItemClickListener);

        // by default, do not support rotate gestures
        // it is enabled when the map is not facing north
        mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
        // The compass shown while the map is rotated uses the app's own drawable.
        mapboxMap.getUiSettings().setCompassImage(getResources().getDrawable(R.drawable.compass));

        refreshMapZoomButtonStatus();

        ckMapView.initRulerView(mapboxMap);
        updateMapSource(false);
        refreshMapLogoAnimation();

        // 地图初始化完成监听事件
        if (ckMapReadyListener != null) {
            ckMapReadyListener.onCKMapReady(CKMapContainer.this, mapboxMap);
        }
    }

    /**
     * Only acts when the map is rotated; facing north, a call does nothing.
     */
    public void clickCompass()
    {
        if (ckMapView.compassView.isFacingNorth() == false) {
            ckMapView.compassView.callOnClick();
        }
    }

    /**
     * From follow mode the compass drops one step to my-location mode (the bearing then resets to
     * 0 on the next recentring); from any other mode it returns to normal and locks rotation.
     */
    @Override public void onCompassClicked()
    {
        if (mapMode == MODE_FOLLOW_MY_LOCATION) {
            // 如果是当前处于跟踪模式，则点击指南针时，应该变为平移模式
            setMapMode(MODE_MY_LOCATION);
        } else {
            setMapMode(MODE_NORMAL);
            if (mapboxMap != null) {
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
            }
        }

        // 说明用户点击了map compass，我们就不再显示map compass tips了
        if (AppPreferences.isMapCompassTipsEnabled()) {
            AppPreferences.disableMapCompassTips();
        }
    }

    /**
     * Outside the selected offline area the logo opens the offline dialog; otherwise it opens the
     * offline map screen only when an offline tile is selected, and does nothing when none is.
     */
    private void onLogoClick() {
        if (shouldIndicateOfflineOutsideBounds()) {
            showOfflineMapHandleDialog();
        } else {
            if (OfflineManager.getCurrentOfflineTileId() != null) {
                Context context = getContext();
                if (context != null) {
                    context.startActivity(new Intent(context, OfflineMapActivity.class));
                }
            }
        }
    }

    /**
     * Tapping a marker view leaves the location modes before the external listener is told, so
     * listener code sees normal mode.
     */
    @Override public void onMarkerViewClicked(BaseMarker poiMarker)
    {
        // 1. 点击点位后，重置地图模式为普通模式
        setMapMode(MODE_NORMAL);

        if (markerViewClickListener != null) {
            markerViewClickListener.onMarkerViewClicked(poiMarker);
        }
    }

    /**
     * Called from the debounced refresh. The camera is compared with the last seen position, so
     * repeated refreshes at an unchanged camera cost nothing; the position is recorded even while
     * region markers are hidden.
     */
    private void refreshRegionMarkers()
    {
        if (mapboxMap == null || markerViewManager == null) {
            return;
        }

        CameraPosition cameraPosition = mapboxMap.getCameraPosition();
        if (cameraPosition.equals(lastCameraPosition)) {
            return;
        } else {
            lastCameraPosition = cameraPosition;
        }

        if (showRegionMarkers == false) {
            return;
        }

        CityMarkerUpdater regionMarkerUpdater = regionMarkerManager;
        if (regionMarkerUpdater != null) {
            regionMarkerUpdater.updateMarkers(mapboxMap, markerViewManager);
        }
    }

    /**
     * Last camera position handled by refreshRegionMarkers; null until the first refresh, so the
     * first one always proceeds.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Receives the three topics registered in setAction; unknown topics fall through without
     * effect.
     */
    @Override public void onObserverEvent(String topic, Object object)
    {
        switch (topic) {
            case "SwitchCurrentOfflineTile":
                // A newly selected offline tile reloads the style and flies the camera to that
                // tile, then updates the logo pulse and may show the offline toast.
                if (canUseOfflineMap) {
                    updateMapSource(true);
                    refreshMapLogoAnimation();
                    showOfflineTips();
                }
                break;

            case "FavoritePoisChanged":
                // Returning here instead of breaking has the same effect, as nothing follows the
                // switch.
                if (mapboxMap == null) {
                    return;
                }
                if (ckMapLocation != null) {
                    ckMapLocation.updateFavoriteSource();
                }
                break;

            case "LocationChanged":
                onLocationChanged();
                break;
        }
    }

    /**
     * Pushes each new fix into the location component, since the component has no location engine
     * of its own, then re-evaluates puck visibility and exits the location modes if the fix was
     * lost.
     */
    private void onLocationChanged()
    {
        Location location = LocationMonitor.getInstance().getCurrentLocation();

        if (mapboxMap != null && locationComponentInitialized) {
            LocationComponent locationComponent = mapboxMap.getLocationComponent();

            // 如果定位可用，则更新定位信息
            if (location != null) {
                locationComponent.forceLocationUpdate(location);
            }

            // 定位可用，以及设置了显示位置的情况下，显示位置
            locationComponent.setLocationComponentEnabled(location != null && showLocation);
        }

        // 当前地图处于定位模式，但是定位不可用的情况下，需要复位到普通模式
        if (location == null && mapMode != MODE_NORMAL) {
            setMapMode(MODE_NORMAL);
        }
    }

    /**
     * Chooses offline only when offline use is allowed, a tile is selected and the style id is
     * "default"; otherwise loads the online style. useNewStyle true also flies the camera to the
     * selected tile's centre. Both paths end in invokeCKMapStyleLoadedEvent once a style is
     * loaded.
     */
    private void updateMapSource(boolean useNewStyle)
    {
        if (ckMapView == null || mapboxMap == null) return;

        OfflineManager offlineMapManager = OfflineManager.getInstance();
        OfflineManager.DownloadTileInfo currentOfflineTile = offlineMapManager.getCurrentOfflineTile();
        if (canUseOfflineMap && currentOfflineTile != null && mapStyleId.equals("default")) {
            // 离线地图，则使用本地离线地图资源
            if (styleLoadedListener != null) {
                styleLoadedListener.onWillLoadCKMapStyle(mapStyleId, true);
            }

            String offlineStyleJson = null;
            String offlineTileId = currentOfflineTile.getTileId();
            // The offline style is built only for a tile present in downloadedTiles; if the
            // directory, its first entry, or style.json cannot be read, offlineStyleJson stays
            // null and no style is set.
            if (offlineMapManager.downloadedTiles.containsKey(offlineTileId)) {
                String offlineTileRoot = OfflineManager.getTileRootDir();
                if (offlineTileRoot != null) {
                    File offlineTileDir = new File(offlineTileRoot, offlineTileId);
                    File[] files = offlineTileDir.listFiles();
                    if (files != null && files.length != 0) {
                        // Takes the first entry listed in the tile directory as the folder holding
                        // style.json and the mbtiles files; File.listFiles makes no ordering
                        // guarantee.
                        String stylePath = new File(files[0], "style.json").getAbsolutePath();
                        String finalContent = FileUtil.readLocalFile(stylePath);

                        if (finalContent != null) {
                            String planetFilePath = "maptiler://"+new File(files[0], offlineTileId+"-planet.mbtiles").getAbsolutePath();
                            String ckditufilePath = "maptiler://"+new File(files[0], offlineTileId+"-ckdata.mbtiles").getAbsolutePath();

                            String fontGlyphPath = "asset://mapbox/fonts-256/{fontstack}/{range}.pbf";

                            new StringBuilder("getOfflineStyleByTileId\nstylePath= ").append(stylePath)
                                    .append("\nplanetPath= ").append(planetFilePath)
                                    .append("\nckdataPath= ").append(ckditufilePath);

                            // The stored style.json carries placeholder tokens that are replaced
                            // with the local tile sources and the bundled font glyph path before
                            // the style is parsed.
                            offlineStyleJson = finalContent
                                    .replace("PLANET_URL", planetFilePath)
                                    .replace("CKDATA_URL", ckditufilePath)
                                    .replace("FONT_GLYPHS", fontGlyphPath);
                        }
                    }
                }
            }

            if (offlineStyleJson != null) {
                Style.Builder mapStyle = new Style.Builder().fromJson(offlineStyleJson);
                mapboxMap.setStyle(mapStyle, new Style.OnStyleLoaded() {
                    @Override public void onStyleLoaded(@NonNull Style style)
                    {
                        invokeCKMapStyleLoadedEvent(style, "offline");
                    }
                });

                ckMapView.updateLogoImage(R.drawable.logo_mark_offline);
            }

            if (useNewStyle) {
                // 切换到当前指定的离线区域地图
                OfflineTileEntity offlineTelEntity = currentOfflineTile.getOfflineTile();

                // 动画定位到离线地图区域
                LatLng latLng = new LatLng(offlineTelEntity.center[1], offlineTelEntity.center[0]);
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, offlineTelEntity.target_zoom));
            }
        } else {
            if (styleLoadedListener != null) {
                styleLoadedListener.onWillLoadCKMapStyle(mapStyleId, false);
            }

            ckMapView.updateLogoImage(R.drawable.logo_mark);

            // 网络地图
            MapStyle onlineMapStyle = MapStyleManager.getInstance().getStyle(mapStyleId);

            // Zoom limits come from the online style definition and are applied before the style
            // itself loads.
            mapboxMap.setMinZoomPreference(onlineMapStyle.minZoom);
            mapboxMap.setMaxZoomPreference(onlineMapStyle.maxZoom);
            String styleName = onlineMapStyle.styleName;

            // if style not changed, then only invoke onStyleLoaded listener.
            if (mapboxMap.getStyle() != null && onlineMapStyle.styleUrl.equals(mapboxMap.getStyle().getUrl())) {
                invokeCKMapStyleLoadedEvent(mapboxMap.getStyle(), styleName);
            } else {
                Style.Builder mapStyle = new Style.Builder().fromUrl(onlineMapStyle.styleUrl);
                mapboxMap.setStyle(mapStyle, new Style.OnStyleLoaded() {
                    @Override public void onStyleLoaded(@NonNull Style style)
                    {
                        invokeCKMapStyleLoadedEvent(style, styleName);
                    }
                });
            }
        }
    }

    /**
     * Runs after every style load, because layers, sources and the location component belong to a
     * specific Style. The mode is forced back to normal and visibility reapplied; the listener
     * gets an offline flag computed by the same test updateMapSource uses.
     */
    private void invokeCKMapStyleLoadedEvent(Style style, String styleName)
    {
        // 更新 Annotation Manager
        ckMapAnnotationManager = new AnnotationManagers(ckMapView, mapboxMap, style);
        initLocationComponent(style);
        // Forced reset runs before ckMapCompassLayer is created, so on the first load the compass
        // layer is still null at that point.
        setMapMode(MODE_NORMAL, true);
        setShowLocation(showLocation);

        // 初始化预渲染图层
        ckMapLocation = new FavoriteLayer(style);
        ckMapLocation.updateFavoriteSource();
        ckMapCompassLayer = new CompassLayer(style);

        if (styleLoadedListener != null) {
            OfflineManager offlineMapManager = OfflineManager.getInstance();
            OfflineManager.DownloadTileInfo currentOfflineTile = offlineMapManager.getCurrentOfflineTile();
            boolean isUsingOfflineMap = canUseOfflineMap && currentOfflineTile != null && mapStyleId.equals("default");
            styleLoadedListener.onCKMapStyleLoaded(style, styleName, isUsingOfflineMap);
        }
    }

    /**
     * The component gets no default location engine; positions arrive only through
     * forceLocationUpdate from LocationMonitor, here and in onLocationChanged.
     */
    @SuppressWarnings("MissingPermission")
    private void initLocationComponent(Style style)
    {
        Context context = CKMapApplication.getContext();

        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        LocationComponentOptions locOptions = LocationComponentOptions.builder(CKMapApplication.getContext())
                .enableStaleState(false)
                .accuracyAnimationEnabled(true)
                .foregroundDrawable(R.drawable.my_location)
                .backgroundName("__") // 隐藏背景
                .gpsDrawable(R.drawable.mylocation_icon_bearing)
                .build();

        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(context, style)
                .useDefaultLocationEngine(false)
                .locationComponentOptions(locOptions)
                .build();

        // Activate LocationComponent
        locationComponent.activateLocationComponent(locationComponentActivationOptions);
        // Must be set before the setMapMode call below, which returns early until this flag is
        // true.
        locationComponentInitialized = true;

        locationComponent.setRenderMode(RenderMode.GPS);
        // The component never moves the camera itself; camera following is done by
        // doUpdateCamera's Handler loop.
        locationComponent.setCameraMode(CameraMode.NONE);

        // forceLocationUpdate
        Location lastLocation = LocationMonitor.getInstance().getCurrentLocation();
        if (lastLocation != null) {
            locationComponent.forceLocationUpdate(lastLocation);
        }
        locationComponent.setLocationComponentEnabled(showLocation && lastLocation != null);

        // 更新地图滑动状态
        setMapMode(mapMode, true);
    }

    /**
     * Shows the toast only when tips are requested, the style id is "default" and an offline tile
     * is selected.
     */
    private void showOfflineTips()
    {
        if (showOfflineTips == false) return;

        String currentStyleId = mapStyleId;
        if (!"default".equals(currentStyleId)) {
            return;
        }

        if (OfflineManager.getInstance().getCurrentOfflineTile() == null) return;

        Toast.makeText(getContext(), R.string.offline_map_toast_offline_enable, Toast.LENGTH_LONG).show();
    }

    @Override public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.awesomeDebugButton:
                break;

            case R.id.logoView:
                onLogoClick();
                break;
        }
    }

    /**
     * The title names the selected tile; the three buttons open the offline screen, turn offline
     * mode off, or just close, and each dismisses the dialog.
     */
    private void showOfflineMapHandleDialog()
    {
        Context context = getContext();
        if (context == null) return;
        if (!canUseOfflineMap) return;

        OfflineManager.DownloadTileInfo offlineTile = OfflineManager.getInstance().getCurrentOfflineTile();
        if (offlineTile == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_offline_map_handle_layout, null);
        builder.setView(dialogView);
        final AlertDialog a = builder.show();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        a.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        TextView titleTextView = dialogView.findViewById(R.id.title);
        titleTextView.setText(context.getString(R.string.offline_map_not_within_map, offlineTile.getTileName()));

        dialogView.findViewById(R.id.goToOffline).setOnClickListener(new SingleClickListener() {
            @Override public void onSingleClick(View v)
            {
                Context context = getContext();
                if (context != null) {
                    context.startActivity(new Intent(context, OfflineMapActivity.class));
                }
                a.dismiss();
            }
        });

        dialogView.findViewById(R.id.closeOfflineMap).setOnClickListener(new SingleClickListener() {
            @Override public void onSingleClick(View v)
            {
                OfflineManager.disableOfflineMode();
                a.dismiss();
            }
        });

        dialogView.findViewById(R.id.cancel).setOnClickListener(new SingleClickListener() {
            @Override public void onSingleClick(View v)
            {
                a.dismiss();
            }
        });
    }

    /**
     * Paired with unsetAction, which runs from onDestroy and removes this observer from every
     * topic.
     */
    private void setAction()
    {
        if (ckDebugButton != null) {
            ckDebugButton.setOnClickListener(this);
        }

        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");
        EventPublisher.addObserver(this, "FavoritePoisChanged");
        EventPublisher.addObserver(this, "LocationChanged");
    }

    private void unsetAction()
    {
        handler.removeCallbacksAndMessages(null);

        if (ckDebugButton != null) {
            ckDebugButton.setOnClickListener(null);
        }

        if (ckMapZoomButton != null) {
            ckMapZoomButton.setMapButtonEventListener(null);
        }

        EventPublisher.removeObserver(this);
    }

    public void setPage(String pageName)
    {
        this.pageName = pageName;
    }

    /**
     * The flag is stored first, so a later style load applies it even when the map or location
     * component is not ready yet.
     */
    public void setShowLocation(boolean showLocation)
    {
        this.showLocation = showLocation;

        if (mapboxMap == null) {
            return;
        }

        if (!locationComponentInitialized) {
            return;
        }

        Location currentLocation = LocationMonitor.getInstance().getCurrentLocation();
        mapboxMap.getLocationComponent().setLocationComponentEnabled(currentLocation != null && showLocation == true);
    }

    /**
     * Fires immediately if the map is already ready, so the listener is called whether it is set
     * before or after onMapReady.
     */
    public void setCkMapReadyEventListener(CKMapReadyListener listener)
    {
        this.ckMapReadyListener = listener;

        if (getMapboxMap() != null) {
            if (ckMapReadyListener != null) {
                ckMapReadyListener.onCKMapReady(this, getMapboxMap());
            }
        }
    }

    /**
     * Setting a listener schedules a check of the current centre 1 s later; clearing it drops any
     * queued check.
     */
    public void setMapCityCodeChangeListener(CityCodeChangeListener listener)
    {
        this.cityCodeChangeListener = listener;

        if (listener != null) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CITY_CODE), CITY_CODE_DELAY_MS);
        } else {
            handler.removeMessages(MSG_CITY_CODE);
        }
    }

    /**
     * regionMarkerManager exists only after onMapReady, so inside this check mapboxMap and
     * markerViewManager are set. Hiding removes all area and city marker views and empties the
     * updater's list.
     */
    public void setShowRegionMarkers(boolean showRegions) {
        showRegionMarkers = showRegions;
        if (regionMarkerManager != null) {
            if (showRegions) {
                regionMarkerManager.updateMarkers(mapboxMap, markerViewManager);
            } else {
                removeMarkers(AreaMarker.class);
                removeMarkers(CityMarker.class);
                regionMarkerManager.markers.clear();
            }
        }
    }

    /**
     * 设置地图的主题，默认是 "default"
     *
     * @param styleId 地图主题的id
     */
    public void setMapStyleId(@NonNull String styleId)
    {
        // Same id returns early, so repeating a call does not reload the style.
        if (styleId.equals(mapStyleId)) {
            return;
        }

        mapStyleId = styleId;
        updateMapSource(false);
        refreshMapLogoAnimation();
    }

    /**
     * 设置比例尺的边距
     *
     * @param left   展示在左侧的像素数量
     * @param top    展示在上边的像素数量
     * @param right  展示在右侧的像素数量
     * @param bottom 展示在底部的像素数量
     */
    public void setRulerMargins(int left, int top, int right, int bottom)
    {
        ckMapView.setRulerMargins(left, top, right, bottom);
    }

    public void setRulerEnable(boolean enable)
    {
        ckMapView.setRulerEnable(enable);
    }

    public int getRulerMarginLeft()
    {
        return ckMapView.getRulerMarginLeft();
    }

    public int getRulerMarginTop()
    {
        return ckMapView.getRulerMarginTop();
    }

    public int getRulerMarginRight()
    {
        return ckMapView.getRulerMarginRight();
    }

    public int getRulerMarginBottom()
    {
        return ckMapView.getRulerMarginBottom();
    }

    /**
     * 当点位点击事件触发后，会回调
     */
    public void setMarkerViewClickEventListener(MarkerManager.OnMarkerClickListener listener)
    {
        this.markerViewClickListener = listener;
    }

    /**
     * The old map modes' listener of the map's changes (MapView change codes: region will/did
     * change, loading, rendering); null removes it.
     */
    public void setOnMapChangeListener(MapView.OnMapChangedListener listener)
    {
        if (mapChangedListener != null) {
            ckMapView.removeOnMapChangedListener(mapChangedListener);
        }
        mapChangedListener = listener;
        if (listener != null) {
            ckMapView.addOnMapChangedListener(listener);
        }
    }

    /**
     * Taps on the old MarkerView markers (those the old map modes add through their adapters).
     */
    public void setOnMarkerViewAdapterItemClickListener(MapboxMap.OnMarkerViewClickListener listener)
    {
        // Stored so onMapReady can apply it when the map is not ready yet.
        this.markerViewAdapterItemClickListener = listener;
        if (mapboxMap != null) {
            mapboxMap.getMarkerViewManager().setOnMarkerViewClickListener(listener);
        }
    }

    /**
     * Returning true marks every message as handled; MSG_UPDATE_CAMERA passes null so
     * doUpdateCamera recentres on the latest fix or applies a pending position.
     */
    @Override public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            case MSG_REFRESH:
                if (mapboxMap != null) {
                    refreshRegionMarkers();
                    updateDebugOfflineBounds();
                    refreshMapZoomButtonStatus();
                    refreshMapLogoAnimation();
                }
                break;

            case MSG_CITY_CODE:
                checkCityCodeForCurrentMapCenter();
                break;

            case MSG_UPDATE_CAMERA:
                doUpdateCamera(null);
                break;
        }

        return true;
    }

    public void setShowOfflineTips(boolean show)
    {
        this.showOfflineTips = show;
    }

    /**
     * Applies immediately by reloading the map source; before the map is ready this is a no-op and
     * onMapReady picks up the flag.
     */
    public void setCanUseOfflineMap(boolean canDownload)
    {
        this.canUseOfflineMap = canDownload;
        updateMapSource(false);
    }

    public void setOnCKMapStyleLoadedListener(MapStyle.StyleLoadListener listener)
    {
        this.styleLoadedListener = listener;
    }

    /**
     * Detaches the previous button's listener so only the current button drives zooming.
     */
    public void setMapZoomButton(MapZoomButton mapZoomButton)
    {
        if (this.ckMapZoomButton != null) {
            ckMapZoomButton.setMapButtonEventListener(null);
        }

        this.ckMapZoomButton = mapZoomButton;
        ckMapZoomButton.setMapButtonEventListener(this);

        refreshMapZoomButtonStatus();
    }

    /**
     * 更新地图缩放按钮状态
     */
    private void refreshMapZoomButtonStatus()
    {
        if (mapboxMap == null) return;

        if (ckMapZoomButton != null) {
            ckMapZoomButton.updateMapZoomButtonStatus(mapboxMap);
        }
    }

    /**
     * The pulse is created and started only once; later calls while it runs leave it alone, and
     * leaving the trigger state cancels and discards it.
     */
    private void refreshMapLogoAnimation()
    {
        if (mapboxMap == null) return;

        if (shouldIndicateOfflineOutsideBounds()) {
            if (logoAnimation == null) {
                // Scales the logo between 100% and 70% around its centre; with 500 ms per half and
                // reverse repeat, one full pulse takes 1 s.
                logoAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                logoAnimation.setDuration(LOGO_ANIMATION_DURATION_MS);
                logoAnimation.setRepeatMode(Animation.REVERSE);
                logoAnimation.setRepeatCount(Animation.INFINITE);
                logoAnimation.setFillBefore(true);
                ckMapView.logoView.startAnimation(logoAnimation);
            }
        } else {
            if (logoAnimation != null) {
                ckMapView.logoView.clearAnimation();
                logoAnimation.cancel();
                logoAnimation = null;
            }
        }
    }

    /**
     * True only when every condition holds: map ready, offline allowed, facing north, offline tile
     * selected, "default" style, zoom above 6, and the visible area not overlapping the tile's
     * bounds. At zoom exactly 6.0 it is false.
     */
    private boolean shouldIndicateOfflineOutsideBounds()
    {
        if (mapboxMap == null) return false;
        if (!canUseOfflineMap) return false;
        if (!ckMapView.compassView.isFacingNorth()) return false;

        OfflineManager offlineManager = OfflineManager.getInstance();
        OfflineManager.DownloadTileInfo currentOfflineTileId = offlineManager.getCurrentOfflineTile();
        if (currentOfflineTileId == null) return false;
        if (!mapStyleId.equals("default")) return false;
        if (mapboxMap.getCameraPosition().zoom <= 6.0) return false;

        com.garmetro.map.entity.offline.OfflineTileEntity.Bounds bounds = currentOfflineTileId.getOfflineTile().bounds;
        BoundingBox boundingBox = new BoundingBox(bounds.left, bounds.top, bounds.right, bounds.bottom);
        return !BoundingBox.isIntersected(MapboxUtils.getVisibleBox(mapboxMap), boundingBox);
    }

    // MapZoomButton.ZoomButtonListener
    @Override public void onZoomOutClicked()
    {
        if (mapboxMap == null) {
            return;
        }
        // Steps one whole zoom level from the current value, so zoom 12.4 goes to 11.4 and the
        // in-button to 13.4.
        zoomTo(mapboxMap.getCameraPosition().zoom - 1);
    }

    @Override public void onZoomInClicked()
    {
        if (mapboxMap == null) {
            return;
        }
        zoomTo(mapboxMap.getCameraPosition().zoom + 1);
    }

    /**
     * isZooming stays true until the 100 ms animation finishes or is cancelled, holding off
     * doUpdateCamera meanwhile.
     */
    private void zoomTo(double zoom)
    {
        isZooming = true;
        mapboxMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 100, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel()
            {
                isZooming = false;
            }

            @Override
            public void onFinish()
            {
                isZooming = false;
            }
        });
    }

    /**
     * Routes the button's taps through the mode cycle in myLocationClickListener and gives the
     * button this container.
     */
    public void setMyLocationButton(MyLocationButton locButton)
    {
        locButton.setOnMyLocationButtonClickListener(myLocationClickListener);
        locButton.setMap(this);
    }

    public void setMapModeEnable(boolean enable)
    {
        if (mapModeEnabled == enable) {
            return;
        }

        // The reset runs while the flag still allows it, so disabling also leaves the location
        // modes.
        mapModeEnabled = true;
        setMapMode(MODE_NORMAL, true);
        mapModeEnabled = enable;
    }

    /**
     * 设置地图当前的模式，可设置的模式有 {@link #MODE_NORMAL}, {@link #MODE_MY_LOCATION}, {@link #MODE_FOLLOW_MY_LOCATION}
     *
     * @param mode 模式
     */
    private void setMapMode(int mode)
    {
        setMapMode(mode, false);
    }

    /**
     * Ignored until a style has loaded and the location component is active, or while modes are
     * disabled. Without a fix any requested mode becomes NORMAL. A mode equal to the current one
     * is ignored unless enforce is true, which style loads and setMapModeEnable use to reapply
     * settings.
     */
    public void setMapMode(int mode, boolean enforce)
    {
        if (!locationComponentInitialized) {
            return;
        }

        if (!mapModeEnabled) return;
        if (mapboxMap == null) return;

        LatLng currentLatLng = null;
        Location currentLocation = LocationMonitor.getInstance().getCurrentLocation();
        if (currentLocation == null) {
            // 1. 如果当前无定位，则不能改变地图模式
            mode = MODE_NORMAL;
        } else {
            currentLatLng = new LatLng(currentLocation);
        }

        // 2. 如果不是强制更新模式，则已为此模式时，不改变
        if (mapMode == mode && !enforce) {
            return;
        }

        // 3. 更新状态
        mapMode = mode;

        CameraPosition cameraPosition = mapboxMap.getCameraPosition();
        UiSettings uiSettings = mapboxMap.getUiSettings();

        // 3.1 更新高性能传感器状态
        if (ckMapCompassLayer != null) {
            ckMapCompassLayer.setVisibility(mapMode == MODE_FOLLOW_MY_LOCATION);
        }
        // Any location mode raises the compass sensor rate and keeps the screen on; normal mode
        // turns both off.
        CompassSensor.getInstance().setHighSensorFrequency(mapMode != MODE_NORMAL);

        // 3.2 更新屏幕常亮设置
        ckMapView.setKeepScreenOn(mapMode != MODE_NORMAL);

        // 3.3 我们采用MSG_UPDATE_CAMERA消息继续更新camera，为了确保用户不手拖地图的情况下能继续更新地图
        handler.removeMessages(MSG_UPDATE_CAMERA);

        // 4. 根据模式采用对应的显示逻辑
        switch (mapMode) {
            default:
            case MODE_NORMAL:
                mapboxMap.getLocationComponent().setCameraMode(CameraMode.NONE);

                // 手动设置地图为此状态
                boolean notFacingNorth = !ckMapView.compassView.isFacingNorth();
                // In normal mode rotation and the compass button are enabled exactly when the map
                // is not facing north.
                uiSettings.setRotateGesturesEnabled(notFacingNorth);
                ckMapView.compassView.setEnabled(notFacingNorth);

                // 如果map compass tips需要显示，则显示这个tips
                ckMapView.updateBubbleMapCompassTipsView(mapMode == MODE_NORMAL && notFacingNorth);
                doUpdateCamera(null);
                break;

            case MODE_FOLLOW_MY_LOCATION: {
                mapboxMap.getLocationComponent().setCameraMode(CameraMode.NONE);

                ckMapView.compassView.setEnabled(true);
                uiSettings.setRotateGesturesEnabled(true);

                // 设置相机放大、以当前定位为中心的动画
                CameraPosition cp = null;
                // An initial target is built only when isInChina reports the fix or the current
                // zoom is below 15 (for my-location: below 9); otherwise cp stays null and
                // doUpdateCamera recentres at the current zoom.
                if (LocationToCityManager.getInstance().isInChina(currentLatLng)) {
                    cp = new CameraPosition.Builder().zoom(3).target(currentLatLng).build();
                } else if (cameraPosition.zoom < 15) {
                    cp = new CameraPosition.Builder().zoom(16).target(currentLatLng).build();
                }
                doUpdateCamera(cp);

                Analytics.sendMapMode(pageName, "follow_mode");
                break;
            }

            case MODE_MY_LOCATION: {
                mapboxMap.getLocationComponent().setCameraMode(CameraMode.NONE);

                ckMapView.compassView.setEnabled(!ckMapView.compassView.isFacingNorth());
                uiSettings.setRotateGesturesEnabled(false);

                // 设置相机放大、以当前定位为中心的动画
                CameraPosition cp = null;
                if (LocationToCityManager.getInstance().isInChina(currentLatLng)) {
                    cp = new CameraPosition.Builder().zoom(2).target(currentLatLng).bearing(0).build();
                } else if (cameraPosition.zoom < 9) {
                    cp = new CameraPosition.Builder().zoom(15).target(currentLatLng).bearing(0).build();
                }
                doUpdateCamera(cp);

                Analytics.sendMapMode(pageName, "my_location");
                break;
            }
        }

        if (mapModeListener != null) {
            mapModeListener.onMapModeChanged(mapMode);
        }
    }

    /**
     * Defers while a zoom animation runs, retrying 100 ms later. In the location modes it animates
     * to the given position, or else to the fix at the current zoom (follow uses the fix bearing,
     * my-location 0), then reposts itself 500 ms later; in normal mode it does nothing beyond
     * consuming a pending position.
     */
    private void doUpdateCamera(@Nullable CameraPosition cameraPosition)
    {
        if (mapboxMap == null) return;

        if (isZooming) {
            // 用户变化地图缩放时，为了不打断用户正在进行的缩放比例调整，我们暂时停止更新camera，等100毫秒后继续更新camera
            this.pendingCameraPosition = cameraPosition;
            handler.sendEmptyMessageDelayed(MSG_UPDATE_CAMERA, 100);
            return;
        } else {
            // 不是zooming时，说明可以更新camera了
            if (cameraPosition == null && pendingCameraPosition != null) {
                cameraPosition = pendingCameraPosition;
                pendingCameraPosition = null;
            }
        }

        CameraPosition orgPosition = mapboxMap.getCameraPosition();
        Location location = LocationMonitor.getInstance().getCurrentLocation();

        // 当处于定位或跟踪模式时，立即设置camera position到地图上，并且每500毫秒将camera移动到当前位置
        if (mapMode == MODE_MY_LOCATION || mapMode == MODE_FOLLOW_MY_LOCATION) {
            if (cameraPosition == null) {
                // 使用当前定位的bearing作为camera的bearing
                double bearing = 0f;
                if (location != null) {
                    if (mapMode == MODE_FOLLOW_MY_LOCATION) {
                        bearing = location.getBearing();
                    }

                    // 设置camera的position为当前位置
                    CameraPosition.Builder cpBuilder = new CameraPosition.Builder();
                    cpBuilder.target(new LatLng(location));
                    cpBuilder.zoom(orgPosition.zoom);
                    cpBuilder.bearing(bearing);
                    cameraPosition = cpBuilder.build();
                }
            }

            if (cameraPosition != null) {
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), CAMERA_UPDATE_DELAY_MS);
            }

            // 不断每500毫秒调用的重新定位camera的位置
            handler.sendEmptyMessageDelayed(MSG_UPDATE_CAMERA, CAMERA_UPDATE_DELAY_MS);
        }
    }

    /**
     * Steps, each of which can stop the check: map ready, zoom at least 7, centre not in China per
     * isInChina, a listener and a known referred city, and the centre more than 10 km from that
     * city. Only then is a reverse geocode requested.
     */
    private void checkCityCodeForCurrentMapCenter()
    {
        if (mapboxMap == null) return;

        // 3. 当地图位置聚焦到中国区域时，停止反向定位
        CameraPosition cameraPosition = mapboxMap.getCameraPosition();
        if (cameraPosition.zoom < MIN_ZOOM_FOR_CITY_CHECK) {
            return;
        }

        LatLng centerLatLng = cameraPosition.target;
        if (LocationToCityManager.getInstance().isInChina(centerLatLng)) {
            return;
        }

        if (cityCodeChangeListener == null) return;

        CityEntity referredCity = AreasManager.getCityEntity(cityCodeChangeListener.getReferredCityCode());
        if (referredCity == null) return;

        // 当前浏览地图中心点到参考城市中心点不超过10公里，则不进行geocode请求
        int editionMapHasChangedDistanceInMeter = 10 * 1000;
        if (CKUtil.getDistanceInMeter(centerLatLng.getLatitude(), centerLatLng.getLongitude(), referredCity.lat, referredCity.lng) <= editionMapHasChangedDistanceInMeter) {
            return;
        }

        // 在发起请求之前，添加这个中心点，以便我们在callback里面，去和最新的地图中心进行必要的比较
        GeocodeManager.getInstance().reverseGeocodeToArea(this, centerLatLng, GEOCODE_RADIUS_M, new GeocodeManager.GeocodeCallback(centerLatLng) {
            @Override
            public void onSuccess(Object result)
            {
                checkBrowsingCityCode((GeocodeAreaEntity) result);
            }

            @Override
            public void onFail()
            {

            }

            // Notifies only when a non-empty city code differs from the referred one and the
            // current centre is still within 5 km of key cast to LatLng; a user who panned 8 km
            // away while waiting gets no notification.
            private void checkBrowsingCityCode(GeocodeAreaEntity areaEntity)
            {
                if (mapboxMap == null) return;

                CameraPosition cameraPosition = mapboxMap.getCameraPosition();

                // 3.2 当前已选的城市与热点城市不同时才提示
                if (cityCodeChangeListener == null) return;

                String cityCode = areaEntity.getFirstCityCode();
                if (TextUtils.isEmpty(cityCode)) return;

                String selectedBrowsingCityCode = cityCodeChangeListener.getReferredCityCode();
                if (selectedBrowsingCityCode.equals(cityCode)) return;

                // 3.3 当地图中心仍在请求时的中心点附近时，通知浏览城市变化
                int berearingCityMinDistanceInMeter = 5 * 1000;
                if (CKUtil.getDistanceInMeter((LatLng) key, cameraPosition.target) < berearingCityMinDistanceInMeter) {
                    cityCodeChangeListener.onBrowsingCityCodeChanged(cityCode);
                }
            }
        });
    }

    void setOnMapModeChangeListener(MapModeChangeListener listener)
    {
        this.mapModeListener = listener;
    }

    interface MapModeChangeListener
    {
        void onMapModeChanged(int mode);
    }

    private void updateDebugOfflineBounds()
    {
    }

    public void animateCamera(CameraUpdate cameraUpdate) {
        animateCamera(cameraUpdate, null);
    }

    /**
     * Routes programmatic camera moves through filterCameraPosition so they leave the location
     * modes when they change target or bearing; an update that yields no CameraPosition is
     * ignored.
     */
    public void animateCamera(CameraUpdate cameraUpdate, MapboxMap.CancelableCallback callback) {
        if (mapboxMap == null) return;

        CameraPosition cameraPosition = cameraUpdate.getCameraPosition(mapboxMap);
        if (cameraPosition != null) {
            filterCameraPosition(cameraPosition);
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), callback);
        }
    }

    /**
     * A zoom-only request keeps the current mode, so zooming from 12 to 14 at the same target
     * stays in follow mode, while any new target or bearing resets to normal.
     */
    private void filterCameraPosition(@NonNull CameraPosition cameraPosition) {
        if (mapboxMap == null) return;

        CameraPosition oldCameraPosition = mapboxMap.getCameraPosition();

        // when camera position will change, the map mode should be reset to normal.
        if ((cameraPosition.target != null && !cameraPosition.target.equals(oldCameraPosition.target))
                || cameraPosition.bearing != oldCameraPosition.bearing) {
            setMapMode(MODE_NORMAL);
        }
    }

    /**
     * Builds a position from only target and zoom and passes it through the same mode filter
     * before jumping without animation.
     */
    public void setCameraPosition(@NonNull LatLng latLng, double zoom)
    {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(latLng);
        builder.zoom(zoom);
        setCameraPosition(builder.build());
    }

    public void setCameraPosition(@NonNull CameraPosition cameraPosition)
    {
        if (mapboxMap == null) return;

        filterCameraPosition(cameraPosition);
        mapboxMap.setCameraPosition(cameraPosition);
    }

    /**
     * Both overloads do nothing until onMapReady has created the marker manager, or after
     * onDestroy has cleared it.
     */
    public void removeMarkers(List<BaseMarker> markers)
    {
        if (markerViewManager == null) return;

        markerViewManager.removeMarkers(markers);
    }

    public void removeMarkers(Class<?> markerViewClass)
    {
        if (markerViewManager == null) return;

        markerViewManager.removeMarkers(markerViewClass);
    }
}
