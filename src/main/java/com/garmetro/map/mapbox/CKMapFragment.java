/*
 * Hosts a Mapbox map view inside a fragment and adds app behaviour on top of it: three camera
 * modes (free browsing, centred on the user, and following with compass heading), offline tile
 * styles, a scale ruler, a pulsing logo hint and a delayed check of which city the camera is
 * browsing. The map view is built in onCreateView and receives every lifecycle call, but it
 * becomes usable only after onMapReady wraps the MapboxMap in MapboxMapWrapper, and most methods
 * return early while that wrapper is null. Camera changes arrive through onMapChanged and pass
 * through a Handler, which waits for movement to settle and then refreshes POIs, the zoom button
 * and the logo. Gestures, and wrapper calls that change the camera's target, tilt or bearing, drop
 * the map back to free mode. Location and compass updates flow through LocationObserver and
 * CompassSensorListener into moveCameraToLocation, and all of them share the lastAnimateTime gate
 * so eases do not pile up.
 */
package com.garmetro.map.mapbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.offline.OfflineTileEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.geo.GeoBox;
import com.garmetro.map.manager.AreaCodeUtil;
import com.garmetro.map.manager.GeocodeManager;
import com.garmetro.map.manager.GeocodeResultList;
import com.garmetro.map.manager.GeocodeSearchListener;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MapTipsUtil;
import com.garmetro.map.mapbox.feature.MapItemProperties;
import com.garmetro.map.mapbox.marker.FocusBottomMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.FocusTopMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.SearchResultMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.poi.AreaMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.poi.CityMarkerViewAdapter;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.mapbox.style.MapStyleManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.FileUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.DebugViewHelper;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.RulerView;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.constants.MyBearingTracking;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.TrackingSettings;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationView;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;

import java.io.File;
import java.util.List;

/**
 * Acts as the map's lifecycle host, click and change listener, Handler callback and event observer
 * at once, so a single instance receives every map, gesture and published event and routes them
 * into the shared mode, style and camera state.
 */
public class CKMapFragment extends BaseFragment implements Handler.Callback, View.OnClickListener,
        EventObserver, MapZoomButton.OnMapButtonEventListener, MapView.OnMapChangedListener, MapboxMap.OnMapClickListener,
        MapboxMap.OnMarkerViewClickListener, OnMapReadyCallback {

    private static final String TAG = "CKMapFragment";
    /**
     * Handler message posted after a region change; it fires only once the camera has been still
     * for CAMERA_DEBOUNCE_MS.
     */
    private static final int MSG_CAMERA_CHANGED = 0x01;
    /**
     * Each new region change removes the pending message and posts it again, so a drag lasting two
     * seconds yields one refresh 200 ms after it ends.
     */
    private static final long CAMERA_DEBOUNCE_MS = 200;

    /**
     * Handler message that triggers checkCityForCamera once the view has settled.
     */
    private static final int MSG_CITY_CHECK = 0x02;
    private static final long CITY_CHECK_DELAY_MS = 1000;
    /**
     * Radius in metres passed to the reverse geocoder when it looks up the area at the camera
     * centre.
     */
    private static final int CITY_SEARCH_RADIUS_M = 5000;
    /**
     * Below this zoom the city check is skipped. In mode 1 outside China, a camera below it is
     * zoomed to 15 before it is centred.
     */
    private static final float CITY_CHECK_MIN_ZOOM = 9.0f;

    /**
     * Length of each location ease in moveCameraToLocation, and also how long lastAnimateTime
     * blocks the next unforced ease.
     */
    private static final int ANIMATION_DURATION_MS = 500;
    /**
     * Minimum gap between compass-bearing pushes to the location view while in follow mode.
     */
    private static final int COMPASS_UPDATE_INTERVAL_MS = 20;
    /**
     * Length of one shrink or grow half-cycle of the logo pulse.
     */
    private static final int LOGO_ANIMATION_DURATION_MS = 500;

    private CKMapView mapView;
    private MyLocationView myLocationView;
    private RulerView rulerView;
    @Nullable
    private TextAwesome debugButton;
    private RelativeLayout rootLayout;
    /**
     * When false, setMapMode ignores every request, and the location button only pans to the user
     * without changing mode.
     */
    private boolean mapModeEnabled = true;
    /**
     * Kept so the location view can be enabled or disabled again after location updates, and
     * replayed in onMapReady.
     */
    private boolean locationEnabled = true;
    // 地图模式 0: 普通模式, 1: 我的位置模式, 2: 跟随模式
    private int mapMode = 0;
    /**
     * Uptime in milliseconds before which unforced camera eases are skipped; moveCameraToLocation
     * sets it to now plus 500.
     */
    private long lastAnimateTime = 0;
    /**
     * Uptime before which follow-mode compass pushes are skipped, giving at most one push per 20
     * ms.
     */
    private long lastCompassUpdateTime = 0;
    /**
     * Created with this fragment as its callback, so every posted message ends up in handleMessage
     * on the main thread.
     */
    private Handler handler = new Handler(this);
    private MarkerOverlayManager markerOverlayManager;

    @Nullable
    private View.OnClickListener logoClickListener;

    @Nullable
    private AnimateToUserLocationListener animateToUserLocationListener;

    /**
     * Offline tile styles apply only while this is exactly "default"; any other id loads the named
     * online style.
     */
    private String mapStyleId = "default";
    private boolean showInternalPoi = true;
    private boolean showOfflineTips = false;
    @Nullable
    private MapboxMap.OnMarkerViewClickListener markerViewClickListener;
    @Nullable
    private MapView.OnMapChangedListener mapChangedListener;
    @Nullable
    MapCityCodeListener cityCodeListener;
    @Nullable
    MapboxMapWrapper mapWrapper;
    @Nullable
    private Drawable compassDrawable;
    @Nullable
    private CameraPosition lastCameraPosition;
    @Nullable
    private CameraPosition revertCameraPosition;
    @Nullable
    private MapZoomButton mapZoomButton;

    /**
     * Rebuilt on every style load by onStyleReady, and refreshed again when favourite POIs change.
     */
    private FeatureOverlay featureOverlay;
    private LocationObserver locationObserver;
    private CompassSensorListener compassSensorListener;
    private Polyline polyline;
    private ScaleAnimation logoAnimation;

    @Nullable
    private MapReadyListener mapReadyCallback;

    /**
     * Page label sent with map-mode analytics events; setPage overrides it.
     */
    private String page = "others";

    @Nullable
    private MapStyle.OnCKMapStyleLoadedListener styleReadyListener;

    /**
     * 用于观察地图視野中心的城市代码
     * <p>
     * 当地图视野中心指定代码变化的时候，会通知回调接口
     * <p>
     * 在一段连续的地图移动中只有将停止移动时才会触发回调获取该view所属的城市code
     */
    public interface MapCityCodeListener {
        /**
         * Returns the city code the camera centre is compared against; the check runs only when
         * more than 10 km separate the centre from that city.
         */
        @NonNull
        String getReferredCityCode();

        /**
         * Receives the first city found near the camera centre, or null when the geocoder returns
         * nothing.
         */
        void onBrowsingCityCodeChanged(String cityCode);
    }

    @Nullable
    CameraRevertListener revertListener;

    /**
     * Told whether a revert camera position is now stored, each time setRevertPosition runs.
     */
    interface CameraRevertListener {
        void onCameraPositionForRevertChanged(boolean hasRevert);
    }

    public static CKMapFragment newInstance() {
        return new CKMapFragment();
    }

    /**
     * Sensor and location helpers are built here, before any view exists, because onStart, onStop
     * and setMapMode call them without null checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getContext() != null) {
            compassSensorListener = new CompassSensorListener(getContext());
        }
        locationObserver = new LocationObserver();
    }

    /**
     * Builds the layout and the map view in code rather than from XML, so the map options can come
     * from the default MapStyle, then attaches the logo click handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_ck_support_map, container, false);

        initRuler();

        if (getContext() != null) {
            Drawable dot = ContextCompat.getDrawable(getContext(), R.drawable.mylocation_icon_bearing);
            Drawable arrow = ContextCompat.getDrawable(getContext(), R.drawable.mylocation_icon_bearing);
            MapStyle mapStyle = MapStyleManager.getInstance().getDefaultStyle();

            // Gestures start with rotation on and tilt off; the built-in logo, attribution and
            // location layer are off because this fragment draws and manages its own.
            MapboxMapOptions options = MapboxMapOptions.createFromAttributes(getContext(), null)
                    .debugActive(false)
                    .styleUrl(mapStyle.styleUrl)
                    .minZoomPreference(mapStyle.minZoom)
                    .maxZoomPreference(mapStyle.maxZoom)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .textureMode(true)
                    .debugActive(false)
                    .logoEnabled(false)
                    .logoMargins(new int[]{0, 0, 0, 0})
                    .logoGravity(Gravity.TOP | Gravity.START)
                    .attributionEnabled(false)
                    .attributionGravity(Gravity.TOP | Gravity.START)
                    .attributionMargins(new int[]{
                            CKUtil.dip2px(80),
                            CKUtil.dip2px(-7),
                            0, 0
                    })
                    .attributionTintColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                    .locationEnabled(false)
                    .myLocationForegroundDrawables(arrow, dot);
            // Listening to map changes starts here, before the map is ready; onMapChanged ignores
            // events until mapWrapper exists.
            mapView = new CKMapView(rootLayout.getContext(), options);
            mapView.addOnMapChangedListener(this);
        }

        // Looks up the map's own location marker view, which setMapMode later gives or takes the
        // compass drawable and which location events enable or disable.
        myLocationView = (MyLocationView) mapView.findViewById(R.id.userLocationView);

        setLogoImage(R.drawable.logo_mark);

        mapView.logoView.setOnClickListener(this);
        // Inserted at index 0 so the map sits beneath the ruler and other children of the
        // RelativeLayout, which draws children in order.
        rootLayout.addView(mapView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return rootLayout;
    }

    /**
     * Swaps the logo between the online and offline images with a fixed 5 dp padding on every
     * side; does nothing before the map view exists.
     */
    private void setLogoImage(int imageResourceId) {
        if (mapView == null) {
            return;
        }
        mapView.logoView.setImageResource(imageResourceId);
        int pad = CKUtil.dip2px(5);
        mapView.logoView.setPadding(pad, pad, pad, pad);
    }

    private void initRuler() {
        rulerView = (RulerView) rootLayout.findViewById(R.id.rulerView);
        // Each time the ruler is laid out, its bottom edge becomes the compass top margin, which
        // keeps the compass just below the ruler.
        rulerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setCompassTopMargin(bottom);
            }
        });
        debugButton = (TextAwesome) rootLayout.findViewById(R.id.awesomeDebugButton);
        debugButton.setVisibility(View.GONE);
    }

    /**
     * Changes only the compass top margin: left and right keep their current values and bottom is
     * forced to 0. It needs the ready map, so it does nothing before onMapReady.
     */
    private void setCompassTopMargin(int topMargin) {
        if (mapWrapper == null) {
            return;
        }
        UiSettings uiSettings = mapWrapper.map.getUiSettings();
        uiSettings.setCompassMargins(
                uiSettings.getCompassMarginLeft(),
                topMargin,
                uiSettings.getCompassMarginRight(),
                0);
    }

    /**
     * These three values are cached so that onMapReady can replay them on the map view, even when
     * they were set before the view existed.
     */
    private boolean leftEntranceVisible;
    private String leftEntranceImageUrl;
    private View.OnClickListener leftEntranceClickListener;

    public void refreshLeftEntranceViewVisible(boolean visible) {
        this.leftEntranceVisible = visible;
        if (mapView != null) {
            mapView.refreshLeftEntranceViewVisible(visible);
        }
    }

    public void setLeftEntranceImageUrl(String url) {
        this.leftEntranceImageUrl = url;
        if (mapView != null) {
            mapView.setLeftEntranceImageUrl(url);
        }
    }

    public void setLeftEntranceViewClickListener(View.OnClickListener leftEntranceClickListener) {
        this.leftEntranceClickListener = leftEntranceClickListener;
        if (this.mapView != null) {
            this.mapView.setLeftEntranceViewClickListener(leftEntranceClickListener);
        }
    }

    /**
     * The map view's onCreate must run before getMapAsync; onMapReady then fires asynchronously
     * and sets mapWrapper.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        bindObservers();
    }

    /**
     * Restarts the sensor and location observation that onStop shut down, but only for the mode
     * that was active, so free mode stays idle.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        if (mapMode == 2 && compassSensorListener.isSensorAvailable()) {
            compassSensorListener.startSensor();
        }
        if ((mapMode == 2 || mapMode == 1)) {
            locationObserver.startObserving();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Sensor and location updates stop before the map view itself, so no camera ease is requested
     * on a stopped map.
     */
    @Override
    public void onStop() {
        super.onStop();
        compassSensorListener.stopSensor();
        locationObserver.stopObserving();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Clearing the handler inside unbindObservers keeps delayed refreshes or city checks from
     * running after the map is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();

        unbindObservers();
    }

    /**
     * Returns the context held by MainActivity instead of the fragment's host, so dialogs,
     * drawables and toasts all use that activity.
     */
    @Override
    @Nullable
    public Context getContext() {
        return MainActivity.getActivityContext();
    }

    /**
     * Runs once the map is ready. Every call that touches the map has to come after mapWrapper is
     * assigned, because they all return early while it is null. It applies free mode, UI settings,
     * marker adapters, cached entrance state, the ruler, the style and the logo animation, and
     * only then notifies the caller.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Makes LocationMonitor the map's location source, so the same fixes drive both the
        // built-in marker and the mode logic.
        mapboxMap.setLocationSource(LocationMonitor.getInstance());

        // 获取 MapboxMap 的 wrapper 实例用于操作地图及监听事件
        mapWrapper = new MapboxMapWrapper(mapboxMap);
        // setMapMode is called with force true because mapMode is already 0; without force it
        // would return before configuring screen-on, tracking and rotation.
        mapWrapper.map.addOnMapGestureListener(mapGestureListener);

        // 需要在这里设置默认模式
        setMapMode(0, true);

        // 手势操作时保持方向跟随
        mapWrapper.map.getTrackingSettings().setDismissBearingTrackingOnGesture(false);

        // 默认禁用旋转手势
        mapWrapper.map.getUiSettings().setRotateGesturesEnabled(false);

        // 刷新放大缩小按钮状态
        updateZoomButton();

        // Applies the ruler's current bottom, since any layout change before this point happened
        // while mapWrapper was still null.
        setCompassTopMargin(rulerView.getBottom());

        // 设置是否显示当前位置
        mapWrapper.map.setMyLocationEnabled(locationEnabled);

        // POI overlay refreshes rely on this manager, and handleMessage only runs after mapWrapper
        // exists, which is set above.
        markerOverlayManager = new MarkerOverlayManager();

        // 设置 marker view 管理器
        MarkerViewManager markerViewManager = mapWrapper.map.getMarkerViewManager();
        markerViewManager.addMarkerViewAdapter(new FocusBottomMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new FocusTopMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new SearchResultMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new AreaMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new CityMarkerViewAdapter(getContext()));
        markerViewManager.setOnMarkerViewClickListener(this);

        // Entrance settings stored before the map was ready are replayed here; the click listener
        // is replayed only when one was set.
        if (leftEntranceClickListener != null) {
            mapView.setLeftEntranceViewClickListener(leftEntranceClickListener);
        }
        mapView.setLeftEntranceImageUrl(leftEntranceImageUrl);


        mapView.refreshLeftEntranceViewVisible(leftEntranceVisible);

        // 刷新标尺状态
        updateRuler(mapWrapper);

        // A callback registered through getMapAsync before the map was ready is called here; one
        // registered later is called at once by getMapAsync.
        if (mapReadyCallback != null) {
            mapReadyCallback.onMapReady(mapWrapper);
        }

        // 设置地图点击事件监听
        mapboxMap.setOnMapClickListener(this);

        // 设置地图样式
        updateMapStyle(false);

        // 设置离线图标的动画
        updateLogoAnimation();
    }

    /**
     * Any marker tap leaves location tracking first, then hands the event to the external
     * listener. Without a listener it returns false, so the map's default handling continues.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
        setMapMode(0);
        if (markerViewClickListener != null) {
            return markerViewClickListener.onMarkerClick(marker, view, adapter);
        } else {
            return false;
        }
    }

    /**
     * Does nothing until a CKMap click listener is set on the wrapper. A tap is reported with the
     * feature properties found at that point, or with null on empty map.
     */
    @Override
    public void onMapClick(@NonNull LatLng point) {
        if (mapWrapper == null || mapWrapper.clickListener == null) {
            return;
        }
        // Only a tap that hits a feature ends tracking mode and drops the saved revert position; a
        // tap on empty map leaves both unchanged.
        MapItemProperties props = MapDistanceUtil.queryFeatureByLatLng(mapWrapper.getMapboxMap(), point);
        if (props == null) {
            mapWrapper.clickListener.onMapClick(point, null);
        } else {
            mapWrapper.clickListener.onMapClick(point, props);
            setMapMode(0);
            setRevertPosition(false);
        }
    }


    /**
     * Forwards each change code to the external listener first, then updates the ruler, the
     * pending messages, the follow-mode compass, the compass tip bubble and the entrance margins.
     */
    @Override
    public void onMapChanged(int change) {
        if (mapWrapper == null) {
            return;
        }
        MapboxMap mapboxMap = mapWrapper.map;

        if (mapChangedListener != null) {
            mapChangedListener.onMapChanged(change);
        }

        // Only the two REGION_DID_CHANGE codes schedule refreshes; the WILL_CHANGE codes clear a
        // pending city check only when no city listener is set.
        switch (change) {
            case MapView.REGION_WILL_CHANGE:
            case MapView.REGION_WILL_CHANGE_ANIMATED:
                if (cityCodeListener == null) {
                    handler.removeMessages(MSG_CITY_CHECK);
                }
                break;
            case MapView.REGION_DID_CHANGE:
                updateRulerView(mapWrapper);
                break;
            case MapView.REGION_DID_CHANGE_ANIMATED:
                updateRulerView(mapWrapper);
                break;
        }
        // In follow mode the camera bearing is pushed to the location view's compass. Example: a
        // change at uptime 1000 sets the gate to 1020, so a change at 1010 is skipped and one at
        // 1021 is applied.
        if (mapMode == 2) {
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime > lastCompassUpdateTime) {
                lastCompassUpdateTime = currentTime + COMPASS_UPDATE_INTERVAL_MS;
                myLocationView.setCompassBearing(mapboxMap.getCameraPosition().bearing);
            }
        }

        // Shows the compass tip bubble only in free mode with the map turned more than 1 degree
        // away from north.
        mapView.updateBubbleMapCompassTipsView(mapMode == 0 && !isNorthBearing(mapboxMap.getCameraPosition().bearing));

        mapView.refreshLeftEntranceMargins();
    }

    // 视野变化结束后刷新标尺，并延迟刷新 POI 及检查浏览城市
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void updateRulerView(@NonNull CKMap map) {
        if (rulerEnabled) {
            rulerView.updateRulerView(map);
        }
        // Drops any pending refresh before posting a new one, which turns a stream of region
        // changes into one refresh.
        handler.removeMessages(MSG_CAMERA_CHANGED);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CAMERA_CHANGED), CAMERA_DEBOUNCE_MS);
        // A city check is queued only when someone listens for city codes; handleMessage runs it
        // after CITY_CHECK_DELAY_MS.
        if (cityCodeListener != null) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CITY_CHECK), CITY_CHECK_DELAY_MS);
        }
    }

    /**
     * Refreshes the basic POI overlays only when the camera differs from the last one seen, and
     * only when internal POIs are shown.
     */
    private void refreshPoiOverlays(@NonNull MapboxMap mapboxMap) {
        final CameraPosition cameraPosition = mapboxMap.getCameraPosition();

        // equals on a null argument is false, so the first call after lastCameraPosition is
        // cleared always refreshes.
        if (cameraPosition.equals(lastCameraPosition)) {
            return;
        }

        lastCameraPosition = cameraPosition;

        if (showInternalPoi) {
            markerOverlayManager.refreshBasicPoiOverlays(mapboxMap, null);
        }
    }

    /**
     * Handles the three events subscribed in bindObservers; any other name is ignored.
     */
    @Override
    public void onObserverEvent(String name, Object object) {
        switch (name) {
            case "FavoritePoisChanged":
                if (mapWrapper != null && featureOverlay != null) {
                    featureOverlay.refresh(mapWrapper.map);
                }
                break;

            // Reloads the style and logo whenever the current offline tile changes, passing true
            // so the camera moves to the new tile's centre.
            case "SwitchCurrentOfflineTile":
                updateMapStyle(true);
                updateLogoAnimation();

                // A toast about offline mode appears only when tips are on, the default style is
                // active and an offline tile is now selected.
                if (showOfflineTips
                        && "default".equals(mapStyleId)
                        && OfflineTileManager
                        .getInstance()
                        .getCurrentOfflineTile() != null) {
                    Toast.makeText(getContext(), R.string.offline_map_toast_offline_enable, Toast.LENGTH_LONG).show();
                }
                break;

            case "LocationChanged":
                // A location view disabled by a lost fix is enabled again once a fix returns.
                if (myLocationView != null && locationEnabled && !myLocationView.isEnabled()
                        && LocationMonitor.getInstance().getCurrentLocation() != null) {
                    myLocationView.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the style: the current offline tile's local style.json when a tile is selected and
     * the style id is "default", or else the online style for mapStyleId. Either way onStyleReady
     * runs once the style is set or already matches.
     */
    private void updateMapStyle(boolean shouldMoveToOfflineTile) {
        if (mapView == null || mapWrapper == null) {
            return;
        }

        String styleJSON = null;


        /*
          当前线下包
         */
        OfflineTileManager offlineTileManager = OfflineTileManager.getInstance();
        OfflineTileManager.OfflineTile currentOfflineTile = offlineTileManager.getCurrentOfflineTile();

        // The offline branch is taken only for the default style; choosing any other style ignores
        // a selected offline tile.
        if (currentOfflineTile != null && mapStyleId.equals("default")) {
            String offlineTileId = currentOfflineTile.getTileId();

            // The tile must also be registered in offlineTiles and its directory must be known, or
            // no offline style is built.
            if (offlineTileManager.offlineTiles.containsKey(offlineTileId)) {
                final String tilesDirPath = OfflineTileManager.getOfflineDir();
                if (tilesDirPath != null) {
                    // 当前线下包文件夹，主要是其中的 style.json、planet.mbtiles、ckdata.mbtiles等
                    final File recentTileDir = new File(tilesDirPath, offlineTileId);

                    // 线下包文件夹下的目录，取第一个
                    File[] dirs = recentTileDir.listFiles();
                    // Reads style.json from the first entry that listFiles returns; a missing or
                    // empty tile directory leaves styleJSON null.
                    if (dirs != null && dirs.length > 0) {
                        String stylePath = new File(dirs[0], "style.json").getAbsolutePath();
                        String rawStyleJSON = FileUtil.readLocalFile(stylePath);

                        if (rawStyleJSON != null) {
                            String planetPath = "mbtiles://" + new File(dirs[0], offlineTileId + "-planet.mbtiles").getAbsolutePath();
                            String ckDataPath = "mbtiles://" + new File(dirs[0], offlineTileId + "-ckdata.mbtiles").getAbsolutePath();

                            new StringBuilder().append("getOfflineStyleByTileId\n").append(
                                    "stylePath= ").append(stylePath)
                                    .append("\n").append("planetPath= ").append(planetPath)
                                    .append("\n").append("ckdataPath= ").append(ckDataPath);

                            // Fills the placeholders in the offline style with the local tile
                            // sources and a font path inside the app's assets.
                            styleJSON = rawStyleJSON
                                    .replace("PLANET_URL", planetPath)
                                    .replace("CKDATA_URL", ckDataPath)
                                    .replace("FONT_GLYPHS", "asset://mapbox/fonts-256/{fontstack}/{range}.pbf");
                        }
                    }
                }
            }

            // If no offline style could be built, the current style, logo and zoom limits stay as
            // they were; only the camera move below may still happen.
            if (styleJSON != null) {
                mapView.setStyleJSON(styleJSON);
                // 使用线下的样式文件
                onStyleReady("offline");
                setLogoImage(R.drawable.logo_mark_offline);
            }


            // 移动到线下包的经纬度中心
            if (shouldMoveToOfflineTile) {
                // The tile's center array holds longitude at index 0 and latitude at index 1,
                // hence the swapped indices when the LatLng is built.
                OfflineTileEntity entity = currentOfflineTile.getOfflineTile();
                mapWrapper.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(entity.center[1], entity.center[0]),
                        entity.target_zoom));
            }
            // 没有线下包或非默认样式
        } else {
            // Online path, used when no offline tile is selected or a non-default style is chosen.
            final MapStyle mapStyle = MapStyleManager.getInstance().getStyle(mapStyleId);
            final String styleName = mapStyle.styleId;

            // When the map already shows this style URL, no reload is started and the ready step
            // runs at once.
            if (mapStyle.styleUrl.equals(mapWrapper.map.getStyleUrl())) {
                onStyleReady(styleName);
            } else {
                mapWrapper.map.setStyleUrl(mapStyle.styleUrl, new MapboxMap.OnStyleLoadedListener() {
                    @Override
                    public void onStyleLoaded(String url) {
                        onStyleReady(styleName);
                    }
                });
            }
            // Zoom limits are reset to the online style's own range each time this branch runs.
            mapWrapper.map.setMinZoomPreference(mapStyle.minZoom);
            mapWrapper.map.setMaxZoomPreference(mapStyle.maxZoom);
            setLogoImage(R.drawable.logo_mark);
        }
    }

    // 地图样式就绪
    private void onStyleReady(String styleName) {
        // Builds a new FeatureOverlay on every style load and fills it, replacing the instance
        // that later FavoritePoisChanged events refresh, before telling the style listener which
        // style is active.
        featureOverlay = new FeatureOverlay(mapWrapper.map);
        featureOverlay.refresh(mapWrapper.map);

        if (styleReadyListener != null) {
            styleReadyListener.onCKMapStyleLoaded(styleName);
        }
    }

    /**
     * Shows the same offline toast as the tile-switch event, under the same three conditions.
     */
    private void showOfflineTipsIfNeeded() {
        if (showOfflineTips
                && "default".equals(mapStyleId)
                && OfflineTileManager.getInstance().getCurrentOfflineTile() != null) {
            Toast.makeText(getContext(), R.string.offline_map_toast_offline_enable, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles taps on the debug button and on the map logo.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.awesomeDebugButton:
                if (mapWrapper != null) {
                    // Finds the button centre in its parent's pixel coordinates using integer
                    // division. Example: left 100 and right 151 give x = 125.
                    PointF point = new PointF((v.getLeft() + v.getRight()) / 2, (v.getTop() + v.getBottom()) / 2);
                    LatLng latLng = mapWrapper.getProjection().fromScreenLocation(point);
                    DebugViewHelper.showDebugView(mapView, mapWrapper.map, latLng);
                }
                break;

            case R.id.logoView:
                // While the offline region is out of view, a logo tap opens the offline dialog
                // instead of calling the external logo listener.
                if (isOfflineRegionOutOfView()) {
                    showOfflineDialog();
                } else if (logoClickListener != null) {
                    logoClickListener.onClick(v);
                }
                break;
        }
    }

    /**
     * Returns true only when an offline tile is selected, the map faces north within 1 degree, the
     * default style is active, zoom is above 6, and the visible region does not touch the tile
     * bounds. Any other case returns false.
     */
    private boolean isOfflineRegionOutOfView() {
        if (mapWrapper != null) {
            OfflineTileManager offlineManager = OfflineTileManager.getInstance();
            OfflineTileManager.OfflineTile currentOfflineTile = offlineManager.getCurrentOfflineTile();

            // At zoom 6 or below, or when the map is rotated, the check is skipped and the result
            // is false. Example: zoom 6.0 gives false, while zoom 6.5 goes on to the bounds test.
            if (currentOfflineTile != null
                    && isNorthBearing(mapWrapper.map.getCameraPosition().bearing)
                    && mapStyleId.equals("default")
                    && !(mapWrapper.map.getCameraPosition().zoom <= 6)) {

                OfflineTileEntity offlineTileEntity = currentOfflineTile.getOfflineTile();
                final OfflineTileEntity.Bounds bounds = offlineTileEntity.bounds;
                final GeoBox tileGeoBox = new GeoBox(bounds.left, bounds.top, bounds.right, bounds.bottom);
                final GeoBox windowGeoBox = MapDistanceUtil.getVisibleRegion(mapWrapper.map);

                // Intersection is tested between two GeoBoxes built from the tile's left, top,
                // right and bottom bounds and from the map's visible region.
                return !GeoBox.isIntersected(windowGeoBox, tileGeoBox);
            }
        }

        return false;
    }

    /**
     * Opens a dialog naming the current offline tile, with three actions: go to the tile, close
     * offline maps, or dismiss. It returns without a dialog when there is no context or no current
     * tile.
     */
    private void showOfflineDialog() {
        if (getContext() == null) {
            return;
        }

        final OfflineTileManager offlineTileManager = OfflineTileManager.getInstance();
        OfflineTileManager.OfflineTile currentOfflineTile = offlineTileManager.getCurrentOfflineTile();

        if (currentOfflineTile == null) {
            return;
        }

        // Builds the dialog with a custom view and a transparent window background, so only the
        // inflated layout shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_offline_map_handle_layout, null);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.show();
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        TextView titleTv = (TextView) dialogView.findViewById(R.id.title);
        titleTv.setText(getString(R.string.offline_map_not_within_map, currentOfflineTile.getTileName()));

        // 前往地图
        dialogView
                .findViewById(R.id.goToOffline)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tile is read again when the button is tapped, because the selection
                        // may have changed while the dialog was open.
                        if (mapWrapper == null) {
                            return;
                        }

                        OfflineTileManager offlineTileManager = OfflineTileManager.getInstance();
                        OfflineTileManager.OfflineTile currentOfflineTile = offlineTileManager.getCurrentOfflineTile();
                        if (currentOfflineTile == null) {
                            return;
                        }

                        // Moves straight to the tile centre at its target zoom through the raw
                        // map, not through the wrapper, so the wrapper's mode-reset check is not
                        // involved.
                        final OfflineTileEntity entity = currentOfflineTile.getOfflineTile();
                        CameraPosition cameraPosition = new CameraPosition
                                .Builder()
                                .target(new LatLng(entity.center[1], entity.center[0]))
                                .zoom(entity.target_zoom)
                                .build();
                        mapWrapper.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        dialog.dismiss();
                    }
                });

        // 关闭离线地图
        dialogView
                .findViewById(R.id.closeOfflineMap)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching to a null tile drops offline mode; the resulting
                        // SwitchCurrentOfflineTile event reloads the online style through
                        // onObserverEvent.
                        OfflineTileManager.getInstance().switchTile(null);
                        dialog.dismiss();
                    }
                });

        // 以后再说
        dialogView
                .findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Shifts the ruler, logo and attribution down by topMargin on top of their current margins.
     * Example: two calls with 50 move each of them down by 100 in total. It does nothing before
     * the map is ready.
     */
    public void refreshMapViewsMarginTop(int topMargin) {
        if (mapWrapper == null) {
            return;
        }
        UiSettings uiSettings = mapWrapper.map.getUiSettings();

        int mapLogoLeftMargin = uiSettings.getLogoMarginLeft();
        int mapLogoTopMargin = uiSettings.getLogoMarginTop();
        int mapLogoRightMargin = uiSettings.getLogoMarginRight();
        int mapLogoBottomMargin = uiSettings.getLogoMarginBottom();

        int mapAttributionLeftMargin = uiSettings.getAttributionMarginLeft();
        int mapAttributionTopMargin = uiSettings.getAttributionMarginTop();
        int mapAttributionRightMargin = uiSettings.getAttributionMarginRight();
        int mapAttributionBottomMargin = uiSettings.getAttributionMarginBottom();

        // setRulerMargins stores the shifted top, so the ruler's stored margin also grows with
        // each call.
        setRulerMargins(rulerLeftMargin, rulerTopMargin + topMargin, rulerRightMargin, rulerBottomMargin);

        uiSettings.setLogoMargins(mapLogoLeftMargin, mapLogoTopMargin + topMargin, mapLogoRightMargin, mapLogoBottomMargin);
        uiSettings.setAttributionMargins(mapAttributionLeftMargin, mapAttributionTopMargin + topMargin, mapAttributionRightMargin, mapAttributionBottomMargin);
    }

    // 绑定地图相关事件监听器
    private void bindObservers() {
        // Gives the debug button its tap handler and subscribes the fragment to the three events
        // that onObserverEvent handles.
        debugButton.setOnClickListener(this);

        // These subscriptions last for the whole view lifetime; LocationObserver adds its own
        // LocationChanged subscription only while tracking.
        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");
        EventPublisher.addObserver(this, "FavoritePoisChanged");
        EventPublisher.addObserver(this, "LocationChanged");
    }

    // 解绑地图相关事件监听器
    private void unbindObservers() {
        // A null token removes every pending message and callback on this handler, both the camera
        // refresh and the city check.
        handler.removeCallbacksAndMessages(null);

        debugButton.setOnClickListener(null);
        if (mapZoomButton != null) {
            mapZoomButton.setMapButtonEventListener(null);
        }
        EventPublisher.removeObserver(this);
    }

    // 更新地图标尺
    private void updateRuler(@NonNull CKMap mapboxMapWrapper) {
        // Applies the stored ruler visibility, margins and gravity to the view once the map is
        // ready, then draws the ruler for the current camera.
        rulerView.setVisibility(rulerEnabled ? View.VISIBLE : View.GONE);
        setRulerMargins(
                rulerLeftMargin,
                rulerTopMargin,
                rulerRightMargin,
                rulerBottomMargin);
        setRulerGravity(rulerGravity);
        // Draws the ruler for the current camera even when the ruler is hidden.
        rulerView.updateRulerView(mapboxMapWrapper);
    }

    public void setPage(String page) {
        this.page = page;
    }

    /**
     * Ruler settings may be set before the view exists; updateRuler applies them in onMapReady.
     */
    private boolean rulerEnabled = false;
    private int rulerLeftMargin = 0;
    private int rulerTopMargin = 0;
    private int rulerRightMargin = 0;
    private int rulerBottomMargin = 0;
    /**
     * Default ruler position is the top end corner of the parent.
     */
    private int rulerGravity[] = {
            RelativeLayout.ALIGN_PARENT_END,
            RelativeLayout.ALIGN_PARENT_TOP,
    };

    // 外部设置是否开启地图定位功能
    public void setLocationEnable(boolean locationEnable) {
        // Before the map is ready only the flag is stored; onMapReady applies it through
        // setMyLocationEnabled.
        this.locationEnabled = locationEnable;
        if (mapWrapper != null) {
            mapWrapper.map.getMyLocationViewSettings().setEnabled(locationEnable);
        }
    }


    public void setOnMapChangeListener(MapView.OnMapChangedListener listener) {
        this.mapChangedListener = listener;
    }

    /**
     * Stores the callback. If the map is already ready it is also called at once; otherwise
     * onMapReady calls it later.
     */
    public void getMapAsync(@Nullable MapReadyListener callback) {
        this.mapReadyCallback = callback;
        if (callback != null && mapWrapper != null) {
            callback.onMapReady(mapWrapper);
        }
    }

    /**
     * Setting a listener queues a city check one second later; clearing it drops any pending
     * check.
     */
    public void setMapCityCodeChangeListener(MapCityCodeListener listener) {
        cityCodeListener = listener;
        if (listener != null) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CITY_CHECK), CITY_CHECK_DELAY_MS);
        } else {
            handler.removeMessages(MSG_CITY_CHECK);
        }
    }

    public void setShowInternalPoi(boolean showInternalPoi) {
        this.showInternalPoi = showInternalPoi;
    }

    // 地图切换设置地图样式
    public void setMapStyleId(@NonNull String styleId) {
        // Setting the style id that is already active does nothing, so the style is not reloaded.
        if (styleId.equals(this.mapStyleId)) {
            return;
        }
        this.mapStyleId = styleId;
        updateMapStyle(false);
        updateLogoAnimation();
    }

    /**
     * Visibility and redraw happen now only when the map is ready; otherwise onMapReady applies
     * the stored flag.
     */
    public void setRulerEnable(boolean enable) {
        this.rulerEnabled = enable;
        if (mapWrapper != null) {
            rulerView.setVisibility(rulerEnabled ? View.VISIBLE : View.GONE);
            rulerView.updateRulerView(mapWrapper);
        }
    }

    /**
     * Values are stored even when the ruler view does not exist yet, so updateRuler can apply them
     * later.
     */
    public void setRulerMargins(int left, int top, int right, int bottom) {
        rulerLeftMargin = left;
        rulerTopMargin = top;
        rulerRightMargin = right;
        rulerBottomMargin = bottom;
        if (rulerView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rulerView.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            rulerView.setLayoutParams(params);
        }
    }

    /**
     * Replaces the ruler's placement rules with the given RelativeLayout rule ids.
     */
    public void setRulerGravity(@NonNull int... rules) {
        rulerGravity = rules;
        if (rulerView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rulerView.getLayoutParams();
            // Every alignment and centring rule is removed first, so the old and new gravity never
            // combine into conflicting rules.
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            for (int rule : rules) {
                params.addRule(rule);
            }
            rulerView.setLayoutParams(params);
        }
    }

    public int getRulerMarginLeft() {
        return rulerLeftMargin;
    }

    public int getRulerMarginTop() {
        return rulerTopMargin;
    }

    public int getRulerMarginRight() {
        return rulerRightMargin;
    }

    public int getRulerMarginBottom() {
        return rulerBottomMargin;
    }

    /**
     * 通过param设置MarkerView的点击响应
     */
    public void setOnMarkerViewAdapterItemClickListener(@Nullable MapboxMap.OnMarkerViewClickListener listener) {
        this.markerViewClickListener = listener;
    }

    /**
     * Handles the two delayed messages and always returns true, which consumes every message,
     * unknown ones included.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Runs 200 ms after the last region change. It refreshes POIs only when the camera
            // really moved, then always updates the zoom button and logo pulse.
            case MSG_CAMERA_CHANGED:
                if (mapWrapper == null) {
                    break;
                }
                final MapboxMap mapboxMap = mapWrapper.map;
                final CameraPosition cameraPosition = mapboxMap.getCameraPosition();
                if (!cameraPosition.equals(lastCameraPosition)) {
                    lastCameraPosition = cameraPosition;
                    if (showInternalPoi) {
                        markerOverlayManager.refreshBasicPoiOverlays(mapboxMap, null);
                    }
                }
                updateZoomButton();
                updateLogoAnimation();
                break;
            case MSG_CITY_CHECK:
                checkCityForCamera();
                break;
            default:
                // ignore message
        }
        // Returning true stops the Handler from passing the message on to its own handleMessage.
        return true;
    }


    public void setShowOfflineTips(boolean showOfflineTips) {
        this.showOfflineTips = showOfflineTips;
    }

    public void setOnCKMapStyleLoadedListener(@Nullable MapStyle.OnCKMapStyleLoadedListener listener) {
        this.styleReadyListener = listener;
    }

    public void setOnMapLogoClickListener(@Nullable View.OnClickListener listener) {
        this.logoClickListener = listener;
    }

    /**
     * Detaches the fragment from any previous zoom button before taking the new one, so only one
     * button drives the zoom, then syncs the button's state.
     */
    public void setMapZoomButton(@NonNull MapZoomButton mapZoomButton) {
        if (this.mapZoomButton != null) {
            this.mapZoomButton.setMapButtonEventListener(null);
        }
        this.mapZoomButton = mapZoomButton;
        this.mapZoomButton.setMapButtonEventListener(this);
        updateZoomButton();
    }

    /**
     * Syncs the zoom buttons' state with the map; it needs both a ready map and a button.
     */
    private void updateZoomButton() {
        if (mapWrapper == null || mapZoomButton == null) {
            return;
        }
        mapZoomButton.updateMapZoomButtonStatus(mapWrapper.map);
    }

    /**
     * Starts a repeating pulse on the logo while the offline region is out of view, and stops it
     * once the region is visible again.
     */
    private void updateLogoAnimation() {
        if (mapWrapper == null) {
            return;
        }

        if (isOfflineRegionOutOfView()) {
            // The null check keeps each call from restarting the pulse while it is already
            // running.
            if (logoAnimation == null) {
                // Scales from full size to 70 percent around the logo centre, then reverses,
                // forever.
                logoAnimation = new ScaleAnimation(1, 0.7f, 1, 0.7f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                logoAnimation.setDuration(LOGO_ANIMATION_DURATION_MS);
                logoAnimation.setRepeatMode(Animation.REVERSE);
                logoAnimation.setRepeatCount(Animation.INFINITE);
                logoAnimation.setFillBefore(true);
                mapView.logoView.startAnimation(logoAnimation);
            }
        } else {
            // Clears the view's animation and cancels and drops the instance, so the next
            // out-of-view state starts a fresh pulse.
            if (logoAnimation != null) {
                mapView.logoView.clearAnimation();
                logoAnimation.cancel();
                logoAnimation = null;
            }
        }
    }

    /**
     * Zoom changes go through the wrapper; a zoom keeps the target, tilt and bearing, so the
     * current tracking mode survives.
     */
    @Override
    public void onZoomOutClicked() {
        if (mapWrapper != null) {
            mapWrapper.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public void onZoomInClicked() {
        if (mapWrapper != null) {
            mapWrapper.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    /**
     * Connects a location button to this fragment's click handler and gives the button this
     * fragment.
     */
    public void setMyLocationButton(@NonNull MyLocationButton button) {
        button.setOnMyLocationButtonClickListener(myLocationClickListener);
        button.setMap(this);
    }

    /**
     * Any user pan, zoom, tilt, rotate or long press leaves tracking mode and drops the revert
     * position; a plain tap changes nothing.
     */
    private MapboxMap.OnMapGestureListener mapGestureListener = new MapboxMap.OnMapGestureListener() {
        @Override
        public void onLongPress() {
            setMapMode(0);
            setRevertPosition(false);
        }

        @Override
        public void onTilt() {
            setMapMode(0);
            setRevertPosition(false);
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onRotate() {
            setMapMode(0);
            setRevertPosition(false);
        }

        @Override
        public void onRotateEnd() {
            setMapMode(0);
            setRevertPosition(false);
            // When a rotation ends within 1 degree of north, rotate gestures are turned off again,
            // matching free mode's rule of rotating only when off north.
            if (mapWrapper != null && isNorthBearing(mapWrapper.getCameraPosition().bearing)) {
                mapWrapper.getUiSettings().setRotateGesturesEnabled(false);
            }
        }

        @Override
        public void onZoom() {
            setMapMode(0);
            setRevertPosition(false);
        }

        @Override
        public void onMove() {
            setMapMode(0);
            setRevertPosition(false);
        }

        @Override
        public void onCompassClick() {
            // In follow mode a compass tap steps down to location mode, which eases the bearing
            // back to 0. Otherwise it goes to free mode and disables rotation.
            if (mapMode == 2) {
                setMapModeFromCompass(1);
            } else {
                setMapMode(0);
                if (mapWrapper != null) {
                    mapWrapper.getUiSettings().setRotateGesturesEnabled(false);
                }
            }
            setRevertPosition(false);

            // A compass tap also switches off the compass tip bubble for good.
            if (MapTipsUtil.isMapCompassTipsEnabled()) {
                MapTipsUtil.disableMapCompassTips();
            }
        }
    };

    /**
     * Handles the location button's two actions: cycling tracking modes and jumping back to the
     * saved revert camera.
     */
    private MyLocationButton.OnMyLocationClickListener myLocationClickListener = new MyLocationButton.OnMyLocationClickListener() {
        @Override
        public void onMyLocationClick() {
            if (mapWrapper == null) {
                return;
            }

            Location location = LocationMonitor.getInstance().getCurrentLocation();
            // With mode switching disabled, the button only pans to the user's location, still
            // saving a revert position if the user was off screen.
            if (!mapModeEnabled) {
                if (location == null) {
                    CKUtil.showNoCurrentLocation();
                } else {
                    LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
                    updateRevertForLocation(mapWrapper, target);
                    mapWrapper.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(target)));
                }
            } else {
                // With mode switching enabled, the button cycles modes: 0 goes to 1, 1 goes to 2,
                // and 2 goes back to 1. Without a fix, the map drops to free mode and a
                // no-location notice appears.
                if (location == null) {
                    setMapMode(0);
                    CKUtil.showNoCurrentLocation();
                } else if (mapMode == 0) {
                    setMapMode(1);
                } else if (mapMode == 2) {
                    setMapMode(1);
                } else {
                    setMapMode(2);
                }
            }
        }

        // Always leaves tracking first, then eases back to the saved camera if one exists and
        // clears it.
        @Override
        public void onRevertClick() {
            setMapMode(0);
            if (mapWrapper != null) {
                if (revertCameraPosition != null) {
                    Analytics.onEvent("funnel_click_revert_loc_button");
                    mapWrapper.animateCamera(CameraUpdateFactory.newCameraPosition(revertCameraPosition));
                }
                setRevertPosition(false);
            }
        }
    };

    /**
     * Gives the compass tap its own path into the unforced mode change.
     */
    private void setMapModeFromCompass(int mapMode) {
        setMapMode(mapMode, false);
    }

    /**
     * Resets to free mode before changing the flag. Disabling therefore still runs the free-mode
     * setup, while enabling from the disabled state makes that reset a no-op.
     */
    public void setMapModeEnable(boolean mapModeEnable) {
        setMapMode(0);
        // 设置是否允许模式切换
        this.mapModeEnabled = mapModeEnable;
    }

    private void setMapMode(int mapMode) {
        setMapMode(mapMode, false);
    }

    /**
     * Applies a camera mode and its side effects. It does nothing while switching is disabled or
     * before the map is ready, falls back to mode 0 without a location fix, and skips a repeat of
     * the current mode unless force is true.
     */
    private void setMapMode(int mapMode, boolean force) {
        if (!mapModeEnabled || mapWrapper == null) {
            return;
        }

        // 没有定位数据时退回普通模式
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        LatLng target = null;
        // Because mode is forced to 0 whenever the fix is null, modes 1 and 2 below always have a
        // non-null target.
        if (location == null) {
            mapMode = 0;
        } else {
            target = new LatLng(location.getLatitude(), location.getLongitude());
        }

        if (this.mapMode == mapMode && !force) {
            return;
        }
        // The field is set before the branches run, because moveCameraToLocation and
        // LocationObserver read mapMode to decide how to move.
        this.mapMode = mapMode;

        CameraPosition cameraPosition = mapWrapper.getCameraPosition();
        TrackingSettings trackingSettings = mapWrapper.map.getTrackingSettings();
        UiSettings uiSettings = mapWrapper.getUiSettings();
        switch (this.mapMode) {
            case 1:
                // Both tracking modes keep the screen on, and free mode turns it off again.
                if (!mapView.getKeepScreenOn()) {
                    mapView.setKeepScreenOn(true);
                }
                // Location mode hides the compass ring on the marker, stops the heading sensor and
                // relies on the map's own compass bearing tracking instead.
                myLocationView.setCompassDrawable(null);

                compassSensorListener.stopSensor();
                locationObserver.startObserving();

                // Checks whether the user is on screen, to save a revert position, before the
                // camera starts moving toward the user.
                updateRevertForLocation(mapWrapper, target);
                if (LocationToCityManager.getInstance().isInChina(target)) {
                    // 国内的定位初始地图层级为 2
                    moveCameraToLocation(new CameraPosition.Builder().zoom(2.0), true);
                } else {
                    // Outside China the camera zooms in to 15 only when it is below zoom 9;
                    // otherwise only the target and bearing change, and the ease is unforced.
                    if (cameraPosition.zoom < CITY_CHECK_MIN_ZOOM) {
                        // 国外定位更新到层级为 15
                        moveCameraToLocation(new CameraPosition.Builder().zoom(15.0), true);
                    } else {
                        moveCameraToLocation(null, false);
                    }
                }
                trackingSettings.setMyBearingTrackingMode(MyBearingTracking.COMPASS);
                uiSettings.setRotateGesturesEnabled(false);
                Analytics.sendMapMode(page, "my_location");
                break;
            case 2:
                if (!mapView.getKeepScreenOn()) {
                    mapView.setKeepScreenOn(true);
                }

                // The compass drawable is loaded once and reused on later entries into follow
                // mode.
                if (compassDrawable == null && getContext() != null) {
                    compassDrawable = ContextCompat.getDrawable(getContext(), R.drawable.view_compass_bg);
                }
                myLocationView.setCompassDrawable(compassDrawable);

                // In follow mode the map's own bearing tracking is off, because
                // CompassSensorListener turns the camera through moveCameraToLocation.
                trackingSettings.setMyBearingTrackingMode(MyBearingTracking.NONE);
                if (compassSensorListener.isSensorAvailable()) {
                    compassSensorListener.startSensor();
                }
                locationObserver.startObserving();

                updateRevertForLocation(mapWrapper, target);
                if (LocationToCityManager.getInstance().isInChina(target)) {
                    // 国内的定位初始地图层级为 3
                    moveCameraToLocation(new CameraPosition.Builder().zoom(3.0), true);
                } else {
                    // Outside China the camera zooms in to 16 only when it is below zoom 15;
                    // otherwise it keeps the current zoom.
                    if (cameraPosition.zoom < 15.0) {
                        // 国外初始定位为 16
                        moveCameraToLocation(new CameraPosition.Builder().zoom(16.0), true);
                    } else {
                        moveCameraToLocation(null, false);
                    }
                }
                uiSettings.setRotateGesturesEnabled(true);
                Analytics.sendMapMode(page, "follow_mode");
                break;
            default:
                // Free mode stops both update sources, so neither the sensor nor location events
                // move the camera any more.
                if (mapView.getKeepScreenOn()) {
                    mapView.setKeepScreenOn(false);
                }
                myLocationView.setCompassDrawable(null);

                trackingSettings.setMyBearingTrackingMode(MyBearingTracking.COMPASS);

                compassSensorListener.stopSensor();
                locationObserver.stopObserving();

                // 非正北时允许手势旋转
                uiSettings.setRotateGesturesEnabled(!isNorthBearing(cameraPosition.bearing));
                break;
        }

        // The listener is told the applied mode, which can differ from the requested one when
        // there is no fix.
        if (mapModeListener != null) {
            mapModeListener.onMapModeChanged(this.mapMode);
        }
    }

    interface MapModeListener {
        void onMapModeChanged(int mapMode);
    }

    @Nullable
    MapModeListener mapModeListener;

    private void setMapModeListener(@Nullable MapModeListener listener) {
        this.mapModeListener = listener;
    }

    private void setRevertListener(@Nullable CameraRevertListener listener) {
        this.revertListener = listener;
    }

    /**
     * Treats a bearing within 1 degree of north, on either side, as north-up. Example: 0.5, -0.5
     * and 359.5 count as north, while 2 and 358 do not.
     */
    private static boolean isNorthBearing(double cameraBearing) {
        return Math.abs(cameraBearing) >= 359 || Math.abs(cameraBearing) <= 1;
    }

    /**
     * Decides whether the revert button should appear before an ease to the user, then notifies
     * the animate listener.
     */
    private void updateRevertForLocation(@NonNull MapboxMapWrapper mapWrapper, @NonNull LatLng target) {
        if (revertCameraPosition == null) {
            boolean inVisibleRegion = false;
            // The visible region may split into several valid boxes; the user counts as visible
            // when any one of them contains the target.
            for (GeoBox box : MapDistanceUtil.getVisibleRegion(mapWrapper.map).splitAsValidBoxes()) {
                inVisibleRegion = box.containsPoint(target.getLatitude(), target.getLongitude());
                if (inVisibleRegion) {
                    break;
                }
            }
            // Only an off-screen user location saves the current camera, so the revert button can
            // bring the user back.
            setRevertPosition(!inVisibleRegion);
        } else {
            setRevertPosition(false);
        }

        if (animateToUserLocationListener != null) {
            animateToUserLocationListener.onStartAnimateToUserLocation();
        }
    }

    // 恢复到当前定位Camera
    private void recenterCamera() {
        // Eases to the current location using the active mode's rules and the unforced time gate.
        moveCameraToLocation(null, false);
    }

    /**
     * Eases to a camera built from newPosition, or from an empty builder. Tracking modes fill in
     * the user's position and bearing. Unforced calls are dropped until the previous 500 ms ease
     * has run its time.
     */
    private void moveCameraToLocation(@Nullable CameraPosition.Builder newPosition, boolean forceAnimate) {
        if (mapWrapper == null) {
            return;
        }
        if (newPosition == null) {
            newPosition = new CameraPosition.Builder();
        }

        // Example: an ease started at uptime 10000 sets the gate to 10500. An unforced call at
        // 10200 returns, while a forced call at 10200 or an unforced call at 10500 proceeds.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime < lastAnimateTime && !forceAnimate) {
            return;
        }

        // Follow mode uses the sensor bearing, and location mode forces north-up; both put the
        // user at the centre with no tilt.
        if (mapMode == 2) {
            Location lastLocation = LocationMonitor.getInstance().getCurrentLocation();
            newPosition.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            newPosition.tilt(0.0);
            newPosition.bearing(compassSensorListener.bearing);
        } else if (mapMode == 1) {
            Location lastLocation = LocationMonitor.getInstance().getCurrentLocation();
            newPosition.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            newPosition.tilt(0.0);
            newPosition.bearing(0);
        } else {
            newPosition.tilt(0.0);
        }

        // Eases for a fixed 500 ms through the raw map, so the wrapper's mode-reset check does not
        // run; the empty callback ignores finish and cancel.
        mapWrapper.map.easeCamera(CameraUpdateFactory.newCameraPosition(newPosition.build()), ANIMATION_DURATION_MS, false, new MapboxMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
        // The gate is set even for forced eases, so sensor updates and location events wait for
        // this ease to finish.
        lastAnimateTime = currentTime + ANIMATION_DURATION_MS;
    }

    /**
     * Saves the current camera when revert is true and clears it otherwise, then reports the new
     * state to the revert listener. It does nothing before the map is ready.
     */
    private void setRevertPosition(boolean revert) {
        if (mapWrapper == null) {
            return;
        }
        revertCameraPosition = revert ? mapWrapper.getCameraPosition() : null;
        if (revertListener != null) {
            revertListener.onCameraPositionForRevertChanged(revert);
        }
    }

    /**
     * Looks up the city under the camera and reports it only when the view is zoomed in to 9 or
     * more, lies outside China, and is more than 10 km from the city the listener refers to.
     */
    private void checkCityForCamera() {
        if (mapWrapper == null) {
            return;
        }
        final CameraPosition position = mapWrapper.getCameraPosition();
        // Example: at zoom 8.5 the check stops here, so no geocoding runs while the user looks at
        // a wide area.
        if (position == null || position.zoom < CITY_CHECK_MIN_ZOOM) {
            return;
        }

        final LatLng target = position.target;
        if (LocationToCityManager.getInstance().isInChina(target)) {
            return;
        }

        if (cityCodeListener != null) {
            String referredCityCode = cityCodeListener.getReferredCityCode();
            CityEntity referredCityEntity = AreaCodeUtil.getCityEntity(referredCityCode);
            // An unknown referred city code stops the check, so nothing is reported.
            if (referredCityEntity != null) {
                double distanceInMeter = CKUtil.getDistanceInMeter(target.getLatitude(), target.getLongitude(),
                        referredCityEntity.lat, referredCityEntity.lng);
                // Example: a camera 12 km from the referred city's coordinates triggers a lookup,
                // while one 8 km away does not.
                if (distanceInMeter > 10000) {
                    // Passes this fragment to the geocoder together with a 5000 m search radius,
                    // and asks to be notified even after the fragment is detached.
                    GeocodeManager.getInstance().reverseGeocodeToArea(this, target, CITY_SEARCH_RADIUS_M, new GeocodeSearchListener() {
                        @Override
                        public boolean shouldNotifyWhenDetached() {
                            return true;
                        }

                        @Override
                        public void onError(String describeContents) {
                        }

                        @Override
                        public void onSearchCompleted(GeocodeResultList listWrapper) {
                            if (cityCodeListener != null) {
                                // Reports the first city in the results, or null when the result
                                // list is missing or has no city. The listener is checked again
                                // because it may have been cleared while the lookup ran.
                                CityEntity entity = null == listWrapper ? null : listWrapper.firstCity();
                                cityCodeListener.onBrowsingCityCodeChanged(entity == null ? null : entity.getCityReferredCode());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Called each time the camera is about to move to the user's location, after the revert check.
     */
    public interface AnimateToUserLocationListener {
        void onStartAnimateToUserLocation();
    }

    public void setOnAnimateToUserLocationListener(@Nullable AnimateToUserLocationListener listener) {
        this.animateToUserLocationListener = listener;
    }

    /**
     * 指南针单独监听,设置地图显示的Bearing看向与传感器一致
     */
    private final class CompassSensorListener implements SensorEventListener {

        /**
         * Sensor manager and rotation-vector sensor are looked up once. The sensor is null when
         * the device has none, and isSensorAvailable reports that case.
         */
        private final SensorManager sensorManager;
        private Sensor rotationSensor;
        /**
         * Latest compass heading in degrees, read by moveCameraToLocation in follow mode.
         */
        private double bearing;

        /**
         * Reused buffers: a 3x3 rotation matrix and the azimuth, pitch and roll angles, so no
         * arrays are allocated per sensor event.
         */
        float[] rotationMatrix = new float[9];
        float[] orientation = new float[3];

        CompassSensorListener(Context context) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        /**
         * Registers at the normal sensor rate; callers check isSensorAvailable first.
         */
        void startSensor() {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        void stopSensor() {
            sensorManager.unregisterListener(this, rotationSensor);
        }

        boolean isSensorAvailable() {
            return rotationSensor != null;
        }

        /**
         * Turns each rotation-vector event into a heading and eases the camera toward it.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive while a camera ease is still within its 500 ms window are
            // dropped, so heading updates never stack up eases.
            if (SystemClock.elapsedRealtime() >= lastAnimateTime) {
                if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientation);

                    // Index 0 of the orientation is the azimuth in radians, converted to degrees.
                    // Example: 1.5708 rad becomes about 90.
                    bearing = Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientation)[0]);
                    new StringBuilder("onSensorChanged: ").append(bearing);
                    // Unforced, so this ease also sets the gate that filters the following sensor
                    // events.
                    moveCameraToLocation(null, false);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Subscribes to location events only while a tracking mode is active, and moves the camera or
     * drops to free mode on each fix.
     */
    private final class LocationObserver implements EventObserver {
        /**
         * Keeps start and stop idempotent, so the observer never subscribes twice or unsubscribes
         * when it is not subscribed.
         */
        private boolean observing;

        @Override
        public void onObserverEvent(String name, Object object) {
            if ("LocationChanged".equals(name)) {
                // Location events arriving in free mode are ignored even if the observer is still
                // subscribed.
                if (mapMode != 0) {
                    updateFromLocation();
                }
            }
        }

        /**
         * A lost fix drops the map to free mode and disables the location view; a valid fix eases
         * the camera to it and enables the view again.
         */
        private void updateFromLocation() {
            Location location = LocationMonitor.getInstance().getCurrentLocation();
            // 地图跟随到最新的位置
            if (location == null) {
                setMapMode(0);
                if (myLocationView != null && locationEnabled) {
                    myLocationView.setEnabled(false);
                }
            } else {
                moveCameraToLocation(null, false);
                if (myLocationView != null && locationEnabled) {
                    myLocationView.setEnabled(true);
                }
            }
        }

        /**
         * Moves the camera to the current fix at once on subscribe, instead of waiting for the
         * next location event.
         */
        final void startObserving() {
            if (!observing) {
                EventPublisher.addObserver(this, "LocationChanged");
                observing = true;
                updateFromLocation();
            }
        }

        /**
         * Removes only this observer's subscription; the fragment's own LocationChanged
         * subscription stays active.
         */
        final void stopObserving() {
            if (observing) {
                EventPublisher.removeObserver(this);
                observing = false;
            }
        }
    }

    /**
     * Adapts the ready MapboxMap to the CKMap interface. Most calls pass straight through, but
     * camera moves check whether they leave tracking mode, and clicks go through the fragment's
     * feature query first.
     */
    final class MapboxMapWrapper implements CKMap {
        @NonNull
        MapboxMap map;
        /**
         * Map taps are not registered on the map itself; onMapClick reads this field after looking
         * up the feature at the tapped point.
         */
        @Nullable
        CKMap.OnMapClickListener clickListener;

        private MapboxMapWrapper(@NonNull MapboxMap mapboxMap) {
            this.map = mapboxMap;
        }

        @Override
        public void snapshot(@NonNull MapboxMap.SnapshotReadyCallback callback) {
            map.snapshot(callback);
        }

        @Override
        public float getHeight() {
            return map.getHeight();
        }

        @Override
        public CameraPosition getCameraPosition() {
            return map.getCameraPosition();
        }

        @Override
        public UiSettings getUiSettings() {
            return map.getUiSettings();
        }

        @Override
        public void setOnCameraChangeListener(@Nullable MapboxMap.OnCameraChangeListener listener) {
            map.setOnCameraChangeListener(listener);
        }

        /**
         * Only stores the listener; the MapboxMap click listener stays set to the fragment.
         */
        @Override
        public void setOnMapClickListener(@Nullable CKMap.OnMapClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void setOnMapLongClickListener(@Nullable MapboxMap.OnMapLongClickListener listener) {
            this.map.setOnMapLongClickListener(listener);
        }

        @Override
        @NonNull
        public List<Marker> getMarkers() {
            return map.getMarkers();
        }

        @Override
        public void animateCamera(@NonNull CameraUpdate update) {
            animateCamera(update, null);
        }

        /**
         * Resolves the update against the current map to get the target camera. A null result
         * means nothing moves and the callback is never called.
         */
        @Override
        public void animateCamera(@NonNull CameraUpdate update, MapboxMap.CancelableCallback callback) {
            CameraPosition position = update.getCameraPosition(map);
            if (position != null) {
                // 过滤掉中心点和角度均没有发生变化的地图变换，场景：点击放大或缩小
                moveCameraIfChanged(position);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(position), callback);
            }
        }

        /**
         * Leaves tracking mode and drops the revert position when the new camera changes target,
         * tilt or bearing. A zoom-only change keeps the current mode.
         */
        private void moveCameraIfChanged(CameraPosition position) {
            CameraPosition mapPosition = map.getCameraPosition();
            // Example: zoomIn keeps the target, tilt and bearing, so no reset happens; newLatLng
            // to a different point resets the map to free mode.
            if ((position.target != null && !position.target.equals(mapPosition.target))
                    || position.tilt != mapPosition.tilt
                    || position.bearing != mapPosition.bearing) {
                setMapMode(0);
                setRevertPosition(false);
            }
        }

        /**
         * Direct camera jumps go through the same tracking check as animated ones before the map
         * moves.
         */
        @Override
        public void setCameraPosition(@NonNull CameraPosition position) {
            moveCameraIfChanged(position);
            map.setCameraPosition(position);
        }

        @Override
        public CameraPosition getCameraPosition(@NonNull CameraUpdate update) {
            return update.getCameraPosition(map);
        }

        @Override
        public void addImage(@NonNull String name, @NonNull Bitmap image) {
            map.addImage(name, image);
        }

        @Override
        public void removeLayer(@NonNull Layer layer) {
            map.removeLayer(layer);
        }

        @Override
        public void removeLayer(@NonNull String id) {
            map.removeLayer(id);
        }

        @Override
        public void removeSource(@NonNull Source source) {
            map.removeSource(source);
        }

        @Override
        public void addSource(@NonNull Source source) {
            map.addSource(source);
        }

        @Override
        public void removeSource(@NonNull String id) {
            map.removeSource(id);
        }

        @Override
        public void addLayerBelow(@NonNull Layer layer, @NonNull String below) {
            map.addLayerBelow(layer, below);
        }

        @Override
        public void removeImage(@NonNull String name) {
            map.removeImage(name);
        }

        @Override
        public void addLayer(@NonNull Layer layer) {
            map.addLayer(layer);
        }

        @Override
        public MarkerView addMarker(@NonNull BaseMarkerViewOptions markerViewOptions) {
            return map.addMarker(markerViewOptions);
        }

        @Override
        public MarkerView addMarker(@NonNull BaseMarkerViewOptions markerViewOptions, @Nullable MarkerViewManager.OnMarkerViewAddedListener onMarkerViewAddedListener) {
            return map.addMarker(markerViewOptions, onMarkerViewAddedListener);
        }

        @Override
        public void deselectMarkers() {
            map.deselectMarkers();
        }

        @Override
        public void selectMarker(@NonNull Marker marker) {
            map.selectMarker(marker);
        }

        @Override
        public void removeMarker(@NonNull Marker marker) {
            map.removeMarker(marker);
        }

        @Override
        public void removeAnnotations(@NonNull List<? extends Annotation> annotationList) {
            map.removeAnnotations(annotationList);
        }

        @Override
        public Layer getLayerById(@NonNull String id) {
            return map.getLayer(id);
        }

        @Override
        public Source getSourceById(@NonNull String id) {
            return map.getSource(id);
        }

        @Override
        public List<MarkerView> addMarkerViews(@NonNull List<? extends BaseMarkerViewOptions> markerViewOptionsList) {
            return map.addMarkerViews(markerViewOptionsList);
        }

        @Override
        public MarkerViewManager getMarkerViewManager() {
            return map.getMarkerViewManager();
        }

        @Override
        public List<Marker> getSelectedMarkers() {
            return map.getSelectedMarkers();
        }

        @Override
        public Projection getProjection() {
            return map.getProjection();
        }

        /**
         * Exposes the underlying map for helpers that need more than CKMap offers, such as the
         * feature query in onMapClick.
         */
        @Override
        public MapboxMap getMapboxMap() {
            return map;
        }

        @Override
        public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates) {
            return map.queryRenderedFeatures(coordinates);
        }
    }
}
