package com.garmetro.map.mapbox;

import android.animation.Animator;
import android.animation.ValueAnimator;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.cache.BoundingBox;
import com.garmetro.map.entity.offline.OfflineTileEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.ShareAvailability;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.PoiOverlayManager;
import com.garmetro.map.mapbox.marker.FocusBottomMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.FocusTopMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.SearchResultMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.poi.AreaMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.poi.CityMarkerViewAdapter;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.mapbox.style.MapStyleManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.view.MapDebugView;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.NetworkHintView;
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
import com.mapbox.geojson.Feature;

import java.util.List;

public class CKSupportMapFragment extends BaseFragment implements
        Handler.Callback,
        View.OnClickListener,
        CKBaseMarkerViewAdapter.OnMarkerViewAdapterItemClickListener,
        EventObserver,
        MapZoomButton.ZoomButtonListener,
        MapView.OnMapChangedListener,
        OnMapReadyCallback {
    private static final String TAG = "CKSupportMapFragment";
    /**
     * Identifies the Handler message for the debounced POI refresh; handleMessage acts only on
     * this value.
     */
    private static final int MSG_REFRESH_CAMERA = 0X1;
    /**
     * Quiet period after the last camera change before POIs are refreshed; each new change
     * restarts it.
     */
    private static final long CAMERA_UPDATE_DELAY_MS = 200L;
    /**
     * Length of each camera ease and of the network hint slide; easeToPosition also uses it to set
     * the throttle window.
     */
    private static final int ANIMATION_DURATION_MS = 500;
    /**
     * Minimum gap between compass bearing pushes to the location view in onMapChanged.
     */
    private static final int COMPASS_UPDATE_INTERVAL_MS = 20;

    /**
     * When true, switching to an offline style shows a long toast; set by setShowOfflineTips.
     */
    private boolean offlineTipsEnabled;
    /**
     * Gates the basic POI overlay refresh after camera moves.
     */
    private boolean showInternalPoi;
    /**
     * Value passed to setMyLocationEnabled when the map becomes ready.
     */
    private boolean locationEnabled;
    private boolean rulerEnabled;
    /**
     * While false, NetworkStatusChanged events and onMapReady leave the hint alone.
     */
    private boolean networkHintEnabled;

    /**
     * Elapsed-realtime end of the last camera ease; until then non-forced eases and sensor
     * readings are ignored. Example: an ease started at 10000 ms sets it to 10500.
     */
    private long lastCameraAnimationTime = 0L;
    /**
     * Elapsed-realtime before which compass bearing updates are skipped.
     */
    private long lastCompassUpdateTime = 0L;

    /**
     * Extra top margin added to the network hint's layout margin; setNetworkHintTopOffset swaps
     * the old value for the new one, and the hint animation subtracts it to get the slide
     * distance.
     */
    private int networkHintTopOffset;
    /**
     * Ruler margins in left, top, right, bottom order; kept even before the ruler view exists and
     * reapplied by applyRulerSettings.
     */
    private int[] rulerMargins;
    /**
     * RelativeLayout rules applied to the ruler; the default puts it in the top end corner.
     */
    private int[] rulerGravity;
    /**
     * Screen label passed to Analytics.sendMapMode when the tracking mode changes.
     */
    private String page = "others";
    // 0: none, 1: follow location, 2: follow location with compass
    private int trackingMode = 0;

    /**
     * Every gesture except a plain click drops tracking to mode 0 and clears the saved revert
     * position, since the user has taken the camera away from the followed location.
     */
    private MapboxMap.OnMapGestureListener mapGestureListener = new MapboxMap.OnMapGestureListener() {
        @Override
        public void onClick() {
        }

        @Override
        public void onLongPress() {
            updateTrackingMode(0, false);
            setRevertCamera(false);
        }

        @Override
        public void onTilt() {
            updateTrackingMode(0, false);
            setRevertCamera(false);
        }

        @Override
        public void onRotate() {
            updateTrackingMode(0, false);
            setRevertCamera(false);
        }

        @Override
        public void onRotateEnd() {
            updateTrackingMode(0, false);
            setRevertCamera(false);
            // If the user rotated back to within one degree of north, rotation gestures are turned
            // off again; isNearNorth accepts a bearing of 0.5 or 359.5 but not 2.
            if (mapWrapper != null && isNearNorth(mapWrapper.getCameraPosition().bearing)) {
                mapWrapper.getUiSettings().setRotateGesturesEnabled(false);
            }
        }

        @Override
        public void onZoom() {
            updateTrackingMode(0, false);
            setRevertCamera(false);
        }

        @Override
        public void onMove() {
            updateTrackingMode(0, false);
            setRevertCamera(false);
        }

        @Override
        public void onCompassClick() {
            // A compass tap leaves compass mode for plain follow mode; from any other mode it goes
            // to mode 0 and disables rotation, keeping the map north-up.
            if (trackingMode == 2) {
                updateTrackingMode(1, false);
            } else {
                updateTrackingMode(0, false);
                if (mapWrapper != null) {
                    mapWrapper.getUiSettings().setRotateGesturesEnabled(false);
                }
            }
            setRevertCamera(false);
            // The compass tip is shown only until the first compass tap.
            if (AppPreferences.isMapCompassTipsEnabled()) {
                AppPreferences.disableMapCompassTips();
            }
        }
    };

    /**
     * Location button handler. A tap cycles the mode 0 to 1, 1 to 2, 2 to 1; with no known
     * location it drops to mode 0 and shows the no-location message instead.
     */
    private MyLocationButton.OnMyLocationClickListener myLocationButtonListener = new MyLocationButton.OnMyLocationClickListener() {
        @Override
        public void onMyLocationClick() {
            if (mapWrapper != null) {
                final Location currentLocation = LocationMonitor.getInstance()
                        .getCurrentLocation();
                if (currentLocation == null) {
                    updateTrackingMode(0, false);

                    CKUtil.showNoCurrentLocation();
                    return;
                }

                if (trackingMode == 0) {
                    updateTrackingMode(1, false);
                } else if (trackingMode == 2) {
                    updateTrackingMode(1, false);
                } else {
                    updateTrackingMode(2, false);
                }
            }
        }

        // Returns the camera to the position saved before a jump to the user's location, then
        // clears it. Mode is set to 0 first, since location events keep easing the camera while
        // the mode is not 0.
        public void onRevertClick() {
            updateTrackingMode(0, false);
            if (mapWrapper != null) {
                if (revertCameraPosition != null) {
                    Analytics.onEvent("funnel_click_revert_loc_button");
                    // The saved position is captured into the update here, before
                    // setRevertCamera(false) nulls it; the wrapper's animateCamera may already
                    // clear it when the target differs.
                    mapWrapper.animateCamera(CameraUpdateFactory.newCameraPosition(revertCameraPosition));
                }
                setRevertCamera(false);
            }
        }
    };

    private RelativeLayout rootLayout;

    /**
     * Created in onCreateView and placed under the layout's other views; the lifecycle callbacks
     * forward to it.
     */
    private CKMapView mapView;
    /**
     * Location marker view found inside the map view; it receives the compass drawable and bearing
     * in mode 2.
     */
    private MyLocationView userLocationView;

    private TextAwesome debugButton;
    private RulerView rulerView;
    @Nullable
    private NetworkHintView networkHintView;
    /**
     * Created in onMapReady and redrawn on FavoritePoisChanged.
     */
    private FavoritePoiOverlay favoritePoiOverlay;

    /**
     * Created in onMapReady before the map-change listener is added, so debounced refreshes find
     * it set.
     */
    private PoiOverlayManager poiOverlayManager;
    private Polyline polyline;

    /**
     * Runs handleMessage on the looper of the thread that constructed the fragment; it carries
     * only the debounced POI refresh.
     */
    private Handler handler;

    /**
     * Camera to return to from the location button's revert action; non-null only while a revert
     * is offered.
     */
    @Nullable
    private CameraPosition revertCameraPosition;
    /**
     * Camera at the last POI refresh; an equal position skips the next refresh.
     */
    @Nullable
    private CameraPosition lastCameraPosition;
    @Nullable
    private MapZoomButton mapZoomButton;

    @Nullable
    private MapReadyCallback mapReadyCallback;
    @Nullable
    private View.OnClickListener mapLogoClickListener;
    @Nullable
    private CKBaseMarkerViewAdapter.OnMarkerViewAdapterItemClickListener markerViewAdapterItemClickListener;
    @Nullable
    private Drawable compassDrawable;

    /**
     * Set once the map is ready; most methods return early while it is null.
     */
    @Nullable
    MapboxMapWrapper mapWrapper;

    /**
     * Told the new mode after each actual mode change.
     */
    @Nullable
    TrackingModeListener trackingModeListener;
    /**
     * Told whether a revert position is now held each time setRevertCamera runs with a ready map.
     */
    @Nullable
    RevertCameraListener revertListener;
    @Nullable
    AnimateToUserLocationListener animateToUserLocationListener;

    /**
     * Both are created in onAttach because onStart, onStop and updateTrackingMode use them.
     */
    private CompassListener compassListener;
    private LocationObserver locationObserver;

    /**
     * Defaults: internal POIs and the location layer on; ruler, network hint and offline toast
     * off; ruler in the top end corner with zero margins.
     */
    public CKSupportMapFragment() {
        offlineTipsEnabled = false;
        showInternalPoi = true;
        locationEnabled = true;

        rulerEnabled = false;
        networkHintEnabled = false;
        rulerMargins = new int[]{0, 0, 0, 0};
        rulerGravity = new int[]{RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_TOP};

        handler = new Handler(this);
    }

    public static CKSupportMapFragment newInstance() {
        return new CKSupportMapFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        compassListener = new CompassListener(getContext());
        locationObserver = new LocationObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the map view is later inserted at index 0 so the layout's
        // own views (ruler, hint, debug button) draw above it.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_ck_support_map, container, false);

        initViews();

        // Both location icons use the same bearing drawable, so the marker looks the same with or
        // without a bearing.
        final Drawable iconNotBearing = ContextCompat.getDrawable(getContext(),
                R.drawable.mylocation_icon_bearing);
        final Drawable iconBearing = ContextCompat.getDrawable(getContext(),
                R.drawable.mylocation_icon_bearing);
        // Rotation is allowed in the options but onMapReady turns rotate gestures off; the SDK
        // logo and attribution are disabled while their margins are still set, and the location
        // layer starts off until onMapReady applies locationEnabled.
        final MapboxMapOptions mapOptions = MapboxMapOptions.createFromAttributes(getContext(), null)
                .debugActive(false)
                .styleUrl(MapStyleManager.getInstance().getDefaultStyle().styleUrl)
                .maxZoomPreference(ShareAvailability.getMapMaxZoom())
                .minZoomPreference(ShareAvailability.getMapMinZoom())

                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .textureMode(true)
                .debugActive(false)

                .logoEnabled(false)
                .logoMargins(new int[]{0, 0, 0, 0})
                .logoGravity(Gravity.START | Gravity.TOP)

                .attributionEnabled(false)
                .attributionGravity(Gravity.START | Gravity.TOP)
                .attributionMargins(new int[]{CKUtil.dip2px(80), CKUtil.dip2px(-7), 0, 0})
                .attributionTintColor(ContextCompat.getColor(getContext(),
                        R.color.colorPrimary))

                .locationEnabled(false)
                .myLocationForegroundDrawables(iconBearing, iconNotBearing);

        new StringBuilder("onCreateView: styleUrl=").append(mapOptions.getStyle());

        mapView = new CKMapView(rootLayout.getContext(), mapOptions);

        // The location view is looked up inside the map view, so it exists only once the map view
        // is built.
        userLocationView = (MyLocationView) mapView.findViewById(R.id.userLocationView);

        // The online logo is set now; offline styles swap it for the offline mark.
        setLogoIcon(R.drawable.logo_mark);
        // Logo taps reach onClick, which forwards them to mapLogoClickListener.
        mapView.logoView.setOnClickListener(this);

        rootLayout.addView(mapView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return rootLayout;
    }

    /**
     * Sets the logo image with 5 dp padding on every side; does nothing before the map view
     * exists.
     */
    private void setLogoIcon(int resId) {
        if (mapView != null) {
            mapView.logoView.setImageResource(resId);
            int padding = CKUtil.dip2px(5);
            mapView.logoView.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Looks up the ruler, network hint and debug button; must run before the map is created
     * because onMapReady and applyRulerSettings use the ruler.
     */
    private void initViews() {
        rulerView = (RulerView) rootLayout.findViewById(R.id.rulerView);
        networkHintView = (NetworkHintView) rootLayout.findViewById(R.id.networkHintView);

        // Keep the compass below the ruler
        rulerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The compass top margin becomes the ruler's bottom edge; before the map is ready
                // this does nothing, so onMapReady applies it once itself.
                setCompassTopMargin(bottom);
            }
        });
        // Adds the current networkHintTopOffset to the hint's top margin; with the default offset
        // of 0 the margin is unchanged.
        applyHintMargins(networkHintView);

        debugButton = (TextAwesome) rootLayout.findViewById(R.id.awesomeDebugButton);
        // The debug button stays hidden, though bindListeners still attaches its click handler.
        debugButton.setVisibility(View.GONE);
    }

    /**
     * Only the top margin takes the new value; the bottom margin is reset to 0 and left and right
     * keep theirs.
     */
    private void setCompassTopMargin(int topMargin) {
        if (mapWrapper != null) {
            UiSettings uiSettings = mapWrapper.map.getUiSettings();
            uiSettings.setCompassMargins(uiSettings.getCompassMarginLeft(), topMargin,
                    uiSettings.getCompassMarginRight(), 0);
        }
    }

    private void applyHintMargins(NetworkHintView hintView) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hintView.getLayoutParams();
        lp.setMargins(lp.leftMargin, lp.topMargin + networkHintTopOffset,
                lp.rightMargin, lp.bottomMargin);
        hintView.setLayoutParams(lp);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map view must get onCreate before getMapAsync; onMapReady follows asynchronously.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Registers click handlers and EventPublisher observers; unbindListeners in onDestroyView
        // undoes them.
        bindListeners();
    }


    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();

        // Resumes the sensor and location subscription that onStop paused when a tracking mode is
        // still set; mode 2 needs the sensor and both tracking modes need location.
        if (trackingMode == 2 && compassListener.isSensorAvailable()) {
            compassListener.startSensor();
        }
        if (trackingMode == 2
                || trackingMode == 1) {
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

    @Override
    public void onStop() {
        super.onStop();

        // Pauses sensing and location observing without changing trackingMode, so onStart can
        // resume them.
        compassListener.stopSensor();
        locationObserver.stopObserving();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();

        // unbindListeners also drops pending debounced refreshes, so handleMessage does not run
        // after the map view is destroyed.
        unbindListeners();
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // The wrapper is created first because everything below, updateTrackingMode included,
        // returns early without it.
        mapWrapper = new MapboxMapWrapper(mapboxMap);
        mapWrapper.map.addOnMapGestureListener(mapGestureListener);
        // Forced so the mode-0 branch runs even though trackingMode already starts at 0, turning
        // keep-screen-on, the sensor and the location observer off and setting compass bearing
        // tracking.
        updateTrackingMode(0, true);
        // Gestures do not end bearing tracking inside the SDK; the gesture listener above drops
        // tracking itself.
        mapWrapper.map.getTrackingSettings().setDismissBearingTrackingOnGesture(false);
        // Rotation starts disabled whatever the forced mode-0 pass set.
        mapWrapper.map.getUiSettings().setRotateGesturesEnabled(false);
        updateZoomButton();

        // The ruler's layout listener skipped this while the map was not ready.
        setCompassTopMargin(rulerView.getBottom());

        // 默认显示用户当前位置
        mapWrapper.map.setMyLocationEnabled(locationEnabled);

        // 地图图层Overlay管理器
        poiOverlayManager = new PoiOverlayManager();

        // In offline mode the style comes from the current downloaded tile; if that tile is not
        // downloaded or has no style, the style from the options stays. Otherwise the default
        // online style is applied only when the map loaded a different URL.
        if (OfflineManager.isOfflineModeEnabled()) {
            OfflineManager offlineTileManager = OfflineManager.getInstance();
            if (OfflineManager.isOfflineModeEnabled()) {
                String offlineTileId = OfflineManager.getCurrentOfflineTileId();
                OfflineManager.DownloadTileInfo downloadedTile = offlineTileManager.getDownloadedTile(offlineTileId);
                if (downloadedTile == null) {
                    new StringBuilder("load offline mode filed, the tile id [").append(offlineTileId)
                            .append("] is not downloaded! ");
                } else {
                    String mapStyle = offlineTileManager.getOfflineStyle(downloadedTile.getTileId());
                    if (mapStyle != null) {
                        showOfflineToast();

                        setLogoIcon(R.drawable.logo_mark_offline);
                        mapView.setStyleJSON(mapStyle);
                    }
                }
            }
        } else {
            String defaultStyleUrl = MapStyleManager.getInstance().getDefaultStyle().styleUrl;
            String mapStyleUrl = mapboxMap.getStyleUrl();

            new StringBuilder("onMapReady: defaultStyleUrl=").append(defaultStyleUrl).append(", mapStyleUrl=")
                    .append(mapStyleUrl);

            if (!defaultStyleUrl.equals(mapStyleUrl)) {
                MapStyle defaultStyle = MapStyleManager.getInstance().getDefaultStyle();
                if (defaultStyle != null) {
                    mapView.setStyle(defaultStyle);
                }
            }
        }

        // 重新设置MaxZoom/MinZoom
        double maxZoomLevel = mapboxMap.getMaxZoomLevel();
        double minZoomLevel = mapboxMap.getMinZoomLevel();
        new StringBuilder("onMapReady: maxZoomLevel=").append(maxZoomLevel).append("; minZoomLevel=")
                .append(minZoomLevel);

        // The zoom limits are set again on the live map, on top of the options given at creation.
        mapWrapper.map.setMaxZoomPreference(ShareAvailability.getMapMaxZoom());
        mapWrapper.map.setMinZoomPreference(ShareAvailability.getMapMinZoom());

        maxZoomLevel = mapWrapper.map.getMaxZoomLevel();
        minZoomLevel = mapWrapper.map.getMinZoomLevel();
        new StringBuilder("onMapReady: maxZoomLevel=").append(maxZoomLevel).append("; minZoomLevel=")
                .append(minZoomLevel);

        // 增加附近Poi的MarkerView Adapter
        MarkerViewManager markerViewManager = mapWrapper.map.getMarkerViewManager();

        // Five adapters are registered; only the search, area and city ones forward item clicks to
        // this fragment.
        markerViewManager.addMarkerViewAdapter(new FocusBottomMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new FocusTopMarkerViewAdapter(getContext()));

        final SearchResultMarkerViewAdapter searchResultMarkerViewAdapter = new SearchResultMarkerViewAdapter(getContext());
        final AreaMarkerViewAdapter areaMarkerViewAdapter = new AreaMarkerViewAdapter(getContext());
        final CityMarkerViewAdapter cityMarkerViewAdapter = new CityMarkerViewAdapter(getContext());

        markerViewManager.addMarkerViewAdapter(searchResultMarkerViewAdapter);
        markerViewManager.addMarkerViewAdapter(areaMarkerViewAdapter);
        markerViewManager.addMarkerViewAdapter(cityMarkerViewAdapter);

        searchResultMarkerViewAdapter.setOnMarkerViewAdapterItemClickListener(this);
        areaMarkerViewAdapter.setOnMarkerViewAdapterItemClickListener(this);
        cityMarkerViewAdapter.setOnMarkerViewAdapterItemClickListener(this);
        // A marker view's tap goes to the item-click listener of the adapter that made the view.
        markerViewManager.setOnMarkerViewClickListener(new MapboxMap.OnMarkerViewClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
                // Each registered adapter is cast to CKBaseMarkerViewAdapter; returning false when
                // it has no listener leaves the tap unconsumed for the SDK.
                CKBaseMarkerViewAdapter.OnMarkerViewAdapterItemClickListener listener = ((CKBaseMarkerViewAdapter) adapter).getOnMarkerViewAdapterItemClickListener();
                if (listener == null) {
                    return false;
                }
                listener.onMarkerViewAdapterItemClick((MarkerView) marker, view, adapter);
                return true;
            }
        });

        // 初始化收藏的点
        favoritePoiOverlay = new FavoritePoiOverlay(mapWrapper.map, getContext());
        // Draws stored favorites immediately; later changes arrive as FavoritePoisChanged.
        favoritePoiOverlay.refreshOverlay(mapWrapper.map);

        if (networkHintEnabled) {
            refreshNetworkHint();
        }

        // 配置尺规
        applyRulerSettings(mapWrapper);

        // Map-change events start only now, after the POI manager and ruler are set up.
        mapView.addOnMapChangedListener(this);

        // A callback set earlier through getMapAsync is served here; one set later is served at
        // once by getMapAsync.
        if (mapReadyCallback != null) {
            mapReadyCallback.onMapReady(mapWrapper);
        }

        // 地图点击回调
        mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(@NonNull LatLng point) {
                // Taps go to the listener stored on the wrapper; a tap on a queried feature also
                // stops tracking and clears the revert position, while an empty tap leaves
                // tracking alone. The click is consumed even when no listener is set.
                if (mapWrapper.mapClickListener != null) {
                    final MapFeature2 feature = MapboxUtils.queryFeatureByLatLng(mapboxMap, point);
                    if (feature == null) {
                        mapWrapper.mapClickListener.onMapClick();
                    } else {
                        mapWrapper.mapClickListener.onMapClick(feature);
                        updateTrackingMode(0, false);
                        setRevertCamera(false);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Only the two region-did-change events refresh the ruler, zoom buttons and POIs; every event,
     * of any type, then runs the compass sync and the compass-tip update below.
     */
    @Override
    public void onMapChanged(int change) {
        if (mapWrapper == null) {
            return;
        }
        final MapboxMap map = mapWrapper.map;
        switch (change) {
            case MapView.REGION_WILL_CHANGE:
                new StringBuilder("onMapChanged() REGION_WILL_CHANGE lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.REGION_WILL_CHANGE_ANIMATED:
                new StringBuilder("onMapChanged() REGION_WILL_CHANGE_ANIMATED lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.REGION_IS_CHANGING:
                new StringBuilder("onMapChanged() REGION_IS_CHANGING lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.REGION_DID_CHANGE:
                new StringBuilder("onMapChanged() REGION_DID_CHANGE lastUpdateCameraPosition=").append(map.getCameraPosition());
                updateOnCameraChanged(mapWrapper);
                break;
            case MapView.REGION_DID_CHANGE_ANIMATED:
                new StringBuilder("onMapChanged() REGION_DID_CHANGE_ANIMATED lastUpdateCameraPosition=").append(map.getCameraPosition());
                updateOnCameraChanged(mapWrapper);
                break;
            case MapView.WILL_START_LOADING_MAP:
                new StringBuilder("onMapChanged() WILL_START_LOADING_MAP lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FINISH_LOADING_MAP:
                new StringBuilder("onMapChanged() DID_FINISH_LOADING_MAP lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FAIL_LOADING_MAP:
                new StringBuilder("onMapChanged() DID_FAIL_LOADING_MAP lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.WILL_START_RENDERING_FRAME:
                new StringBuilder("onMapChanged() WILL_START_RENDERING_FRAME lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FINISH_RENDERING_FRAME:
                new StringBuilder("onMapChanged() DID_FINISH_RENDERING_FRAME lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FINISH_RENDERING_FRAME_FULLY_RENDERED:
                new StringBuilder("onMapChanged() DID_FINISH_RENDERING_FRAME_FULLY_RENDERED lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.WILL_START_RENDERING_MAP:
                new StringBuilder("onMapChanged() WILL_START_RENDERING_MAP lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FINISH_RENDERING_MAP:
                new StringBuilder("onMapChanged() DID_FINISH_RENDERING_MAP lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FINISH_RENDERING_MAP_FULLY_RENDERED:
                new StringBuilder("onMapChanged() DID_FINISH_RENDERING_MAP_FULLY_RENDERED lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.DID_FINISH_LOADING_STYLE:
                new StringBuilder("onMapChanged() DID_FINISH_LOADING_STYLE lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            case MapView.SOURCE_DID_CHANGE:
                new StringBuilder("onMapChanged() SOURCE_DID_CHANGE lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
            default:
                new StringBuilder("onMapChanged() default lastUpdateCameraPosition=").append(map.getCameraPosition());
                break;
        }

        // In mode 2 the location view's compass follows the camera bearing at most once per 20 ms:
        // an update at 1000 ms sets the gate to 1020, so the next needs a time above 1020.
        if (trackingMode == 2) {
            final long now = SystemClock.elapsedRealtime();
            if (now > lastCompassUpdateTime) {
                lastCompassUpdateTime = now + COMPASS_UPDATE_INTERVAL_MS;
                // Synchronize camera bearing with compass
                userLocationView.setCompassBearing(map.getCameraPosition().bearing);
            }
        }


        // The compass tip bubble shows only while nothing is tracked and the map is more than a
        // degree off north.
        mapView.updateBubbleMapCompassTipsView(trackingMode == 0
                && !isNearNorth(map.getCameraPosition().bearing));
    }

    /**
     * Updates the ruler and zoom buttons immediately, then restarts a 200 ms timer for the POI
     * refresh; removing the pending message first means a burst of camera changes yields one
     * refresh, 200 ms after the last.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void updateOnCameraChanged(@NonNull CKMapboxMap mapboxMap) {
        if (rulerEnabled) {
            rulerView.updateRulerView(mapWrapper.map);
        }
        updateZoomButton();
        handler.removeMessages(MSG_REFRESH_CAMERA);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_CAMERA), CAMERA_UPDATE_DELAY_MS);
    }

    /**
     * Refreshes the basic POI overlays only when the camera differs from the one at the last
     * refresh. The position is recorded even while internal POIs are hidden.
     */
    private void refreshPoisOnCameraChange(@NonNull MapboxMap mapboxMap) {
        final CameraPosition position = mapboxMap.getCameraPosition();
        if (!position.equals(lastCameraPosition)) {
            lastCameraPosition = position;

            if (showInternalPoi) {
                poiOverlayManager.refreshBasicPoiOverlays(mapboxMap, null);
            }
        }
    }

    /**
     * Handles the four events bindListeners subscribes to; any other name passes through the
     * switch with no effect.
     */
    @Override
    public void onObserverEvent(String eventName, Object arg) {
        switch (eventName) {
            case "NetworkStatusChanged":
                if (networkHintEnabled) {
                    refreshNetworkHint();
                }
                break;
            case "SwitchCurrentOfflineTile":
                new StringBuilder("onObserverEvent: ").append(eventName).append(", ").append(arg);

                // The event argument must be the tile id string. A known tile with a style
                // switches to its offline style, shows the offline logo and flies to its center;
                // otherwise the default online style and logo return.
                final String tileId = (String) arg;
                final OfflineManager offlineTileManager = OfflineManager.getInstance();
                final OfflineTileEntity tileEntity = offlineTileManager.getTileEntity(tileId);
                if (tileEntity != null) {
                    final String mapStyle = offlineTileManager.getOfflineStyle(tileId);
                    if (mapStyle != null) {
                        showOfflineToast();

                        setLogoIcon(R.drawable.logo_mark_offline);
                        mapView.setStyleJSON(mapStyle);

                        if (mapWrapper != null) {
                            new StringBuilder("onObserverEvent: ").append(tileEntity);
                            // center holds longitude at index 0 and latitude at 1, so the indices
                            // are swapped for LatLng; the wrapper's animateCamera also drops
                            // tracking because the target moves.
                            mapWrapper.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(tileEntity.center[1],
                                    tileEntity.center[0]), tileEntity.target_zoom));
                        }
                    }
                } else {
                    final MapStyle mapStyle = MapStyleManager.getInstance().getDefaultStyle();
                    if (mapStyle != null) {
                        setLogoIcon(R.drawable.logo_mark);
                        mapView.setStyle(mapStyle);
                    }
                }
                break;
            case "CurrentCityChanged":
                if (mapWrapper != null) {
                    // A city change turns rotation gestures off.
                    mapWrapper.map.getUiSettings().setRotateGesturesEnabled(false);
                }
                break;
            case "FavoritePoisChanged":
                if (mapWrapper != null && favoritePoiOverlay != null) {
                    favoritePoiOverlay.refreshOverlay(mapWrapper.map);
                }
                break;
        }
    }


    private void showOfflineToast() {
        // The toast appears only after setShowOfflineTips(true).
        if (offlineTipsEnabled) {
            Toast.makeText(getContext(), R.string.offline_map_toast_offline_enable,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logoView:
                if (mapLogoClickListener != null) {
                    mapLogoClickListener.onClick(v);
                }
                break;
            case R.id.awesomeDebugButton:
                if (mapWrapper != null) {
                    // The button's center in parent pixels, by integer division: left 100 and
                    // right 161 give x 130; it is then projected to a map coordinate for the debug
                    // view.
                    PointF pointf = new PointF((v.getLeft() + v.getRight()) / 2,
                            (v.getTop() + v.getBottom()) / 2);
                    LatLng latLng = mapWrapper.getProjection().fromScreenLocation(pointf);
                    MapDebugView.showDebugView(mapView, mapWrapper.map, latLng);
                }
                break;
            case R.id.networkHintView:
                // Tapping the hint hides it; it comes back on the next refresh that finds the
                // network down.
                animateNetworkHint(false);
                break;
        }
    }

    /**
     * Slides the network hint in or out over 500 ms while moving the ruler, logo and attribution
     * down or up by the hint's height so they stay clear of it. Nothing happens before the map is
     * ready.
     */
    private void animateNetworkHint(final boolean actionShow) {
        if (mapWrapper == null) {
            return;
        }
        if (networkHintView != null) {
            AnimatorUtil.cancelAnimator(networkHintView);
            // Showing a visible hint or hiding a gone one returns without animating.
            if ((networkHintView.getVisibility() == View.VISIBLE && actionShow)
                    || (networkHintView.getVisibility() == View.GONE && !actionShow)) {
                return;
            }

            // Disabled during the slide so a tap cannot start a hide mid-animation; both end and
            // cancel enable it again.
            networkHintView.setEnabled(false);

            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) networkHintView.getLayoutParams();
            // Slide distance is the hint's height plus its margins without the top offset: top
            // margin 28 with offset 20, bottom margin 0 and height 40 give 48.
            final int height = lp.topMargin - networkHintTopOffset + 0 + lp.bottomMargin + lp.height;
            ValueAnimator animator;
            if (actionShow) {
                animator = ValueAnimator.ofInt(0, height);
            } else {
                animator = ValueAnimator.ofInt(height, 0);
            }

            // Baselines are taken so that value 0 means hidden: when hiding, the current margins
            // already include the height, so it is subtracted. Example: hiding with height 48 and
            // logo top margin 60 gives a base of 12; the animator runs 48 to 0 and the margin goes
            // 60 to 12.
            final int offset = actionShow ? 0 : height;
            final UiSettings uiSettings = mapWrapper.map.getUiSettings();
            final int logoMarginLeft = uiSettings.getLogoMarginLeft();
            final int logoMarginTop = uiSettings.getLogoMarginTop() - offset;
            final int logoMarginRight = uiSettings.getLogoMarginRight();
            final int logoMarginBottom = uiSettings.getLogoMarginBottom();
            final int attributionMarginLeft = uiSettings.getAttributionMarginLeft();
            final int attributionMarginTop = uiSettings.getAttributionMarginTop() - offset;
            final int attributionMarginRight = uiSettings.getAttributionMarginRight();
            final int attributionMarginBottom = uiSettings.getAttributionMarginBottom();
            final int rulerMarginLeft = rulerMargins[0];
            final int rulerMarginTop = rulerMargins[1] - offset;
            final int rulerMarginRight = rulerMargins[2];
            final int rulerMarginBottom = rulerMargins[3];
            animator.setDuration(ANIMATION_DURATION_MS);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // value - height moves the hint from fully above (-48) to its place (0) when
                    // showing, and the reverse when hiding.
                    networkHintView.setTranslationY(value - height);
                    // setRulerMargins also stores the margins, so the ruler's remembered top
                    // margin follows the animation.
                    setRulerMargins(rulerMarginLeft, rulerMarginTop + value,
                            rulerMarginRight, rulerMarginBottom);
                    uiSettings.setLogoMargins(logoMarginLeft,
                            logoMarginTop + value,
                            logoMarginRight, logoMarginBottom);
                    uiSettings.setAttributionMargins(attributionMarginLeft,
                            attributionMarginTop + value,
                            attributionMarginRight, attributionMarginBottom);
                    mapView.resetPC2018EntranceMargins((FrameLayout.LayoutParams) mapView.logoView.getLayoutParams());
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at start so the slide-in is seen; for a hide it is already
                    // visible.
                    networkHintView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Snaps to the final layout: translation 0, final visibility, and margins at
                    // base plus the full height when shown or at base alone when hidden.
                    networkHintView.setTranslationY(0);
                    networkHintView.setVisibility(actionShow ? View.VISIBLE : View.GONE);
                    networkHintView.setEnabled(true);

                    final int offset = actionShow ? height : 0;
                    setRulerMargins(rulerMarginLeft, rulerMarginTop + offset,
                            rulerMarginRight, rulerMarginBottom);
                    uiSettings.setLogoMargins(logoMarginLeft,
                            logoMarginTop + offset,
                            logoMarginRight, logoMarginBottom);
                    uiSettings.setAttributionMargins(attributionMarginLeft,
                            attributionMarginTop + offset,
                            attributionMarginRight, attributionMarginBottom);
                    mapView.resetPC2018EntranceMargins((FrameLayout.LayoutParams) mapView.logoView.getLayoutParams());
                }

                // Same final state as a normal end, so a cancelled slide never leaves the margins
                // halfway.
                @Override
                public void onAnimationCancel(Animator animation) {
                    networkHintView.setTranslationY(0);
                    networkHintView.setVisibility(actionShow ? View.VISIBLE : View.GONE);
                    networkHintView.setEnabled(true);

                    final int offset = actionShow ? height : 0;
                    setRulerMargins(rulerMarginLeft, rulerMarginTop + offset,
                            rulerMarginRight, rulerMarginBottom);
                    uiSettings.setLogoMargins(logoMarginLeft,
                            logoMarginTop + offset,
                            logoMarginRight, logoMarginBottom);
                    uiSettings.setAttributionMargins(attributionMarginLeft,
                            attributionMarginTop + offset,
                            attributionMarginRight, attributionMarginBottom);
                    mapView.resetPC2018EntranceMargins((FrameLayout.LayoutParams) mapView.logoView.getLayoutParams());
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            AnimatorUtil.startAnimator(networkHintView, animator);
        }
    }

    /**
     * The fragment observes four global events; LocationChanged is observed separately by
     * LocationObserver, only while tracking.
     */
    private void bindListeners() {
        debugButton.setOnClickListener(this);
        if (networkHintView != null) {
            networkHintView.setOnClickListener(this);
        }
        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");
        EventPublisher.addObserver(this, "FavoritePoisChanged");
        EventPublisher.addObserver(this, "NetworkStatusChanged");
        EventPublisher.addObserver(this, "CurrentCityChanged");
    }

    private void unbindListeners() {
        // Pending debounced POI refreshes are dropped.
        handler.removeCallbacksAndMessages(null);
        debugButton.setOnClickListener(null);
        if (networkHintView != null) {
            networkHintView.setOnClickListener(null);
        }
        if (mapZoomButton != null) {
            mapZoomButton.setMapButtonEventListener(null);
        }

        EventPublisher.removeObserver(this);
    }

    /**
     * Applies the stored visibility, margins and gravity to the ruler and draws it for the current
     * camera; onMapReady calls it once.
     */
    private void applyRulerSettings(@NonNull CKMapboxMap mapboxMap) {
        rulerView.setVisibility(rulerEnabled ? View.VISIBLE : View.GONE);
        setRulerMargins(rulerMargins[0], rulerMargins[1], rulerMargins[2], rulerMargins[3]);
        setRulerGravity(rulerGravity);
        rulerView.updateRulerView(mapWrapper.map);
    }

    public void setPage(String page) {
        this.page = page;
    }

    /**
     * Stores the flag for onMapReady and, when the map is ready, toggles the location view
     * settings now.
     */
    public void setLocationEnable(boolean enable) {
        this.locationEnabled = enable;
        if (mapWrapper != null) {
            mapWrapper.map.getMyLocationViewSettings().setEnabled(enable);
        }
    }

    /**
     * Keeps one callback, replacing any earlier one; if the map is already ready it is called at
     * once, otherwise onMapReady calls it. Passing null clears it.
     */
    public void getMapAsync(@Nullable MapReadyCallback callback) {
        this.mapReadyCallback = callback;
        if (callback != null && mapWrapper != null) {
            callback.onMapReady(mapWrapper);
        }
    }

    /**
     * Takes effect on the next debounced POI refresh; overlays already drawn are not removed here.
     */
    public void setShowInternalPoi(boolean showInternalPoi) {
        this.showInternalPoi = showInternalPoi;
    }

    /**
     * Before the map is ready only the flag changes; applyRulerSettings applies it later.
     */
    public void setRulerEnable(boolean rulerEnable) {
        this.rulerEnabled = rulerEnable;
        if (mapWrapper != null) {
            rulerView.setVisibility(rulerEnabled ? View.VISIBLE : View.GONE);
            rulerView.updateRulerView(mapWrapper.map);
        }
    }

    /**
     * 设置网络状态提示UI
     */
    public void setNetworkHintEnable(boolean enable) {
        // Enabling checks the network and shows the hint when it is down; disabling hides it. Both
        // go through animateNetworkHint, which does nothing before the map is ready.
        this.networkHintEnabled = enable;
        if (enable) {
            refreshNetworkHint();
        } else {
            animateNetworkHint(false);
        }
    }

    /**
     * Shows the hint when NetworkMonitor reports the network is not OK, hides it otherwise.
     */
    private void refreshNetworkHint() {
        animateNetworkHint(!NetworkMonitor.getInstance().isNetworkOK());
    }

    /**
     * Stores the margins first so they last until the ruler view exists or applyRulerSettings
     * reapplies them.
     */
    public void setRulerMargins(int left, int top, int right, int bottom) {
        rulerMargins[0] = left;
        rulerMargins[1] = top;
        rulerMargins[2] = right;
        rulerMargins[3] = bottom;

        if (rulerView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rulerView.getLayoutParams();
            lp.setMargins(left, top, right, bottom);
            rulerView.setLayoutParams(lp);
        }
    }

    /**
     * Clears the nine parent-alignment and centering rules, then adds the given ones, so each call
     * replaces earlier gravity rather than adding to it. The array is kept for applyRulerSettings.
     */
    public void setRulerGravity(@NonNull int... layoutAlignRelativeRules) {
        rulerGravity = layoutAlignRelativeRules;
        if (rulerView != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) rulerView.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
            lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            for (int rule : layoutAlignRelativeRules) {
                lp.addRule(rule);
            }
            rulerView.setLayoutParams(lp);
        }
    }

    public int getRulerMarginLeft() {
        return rulerMargins[0];
    }

    public int getRulerMarginTop() {
        return rulerMargins[1];
    }

    public int getRulerMarginRight() {
        return rulerMargins[2];
    }

    public int getRulerMarginBottom() {
        return rulerMargins[3];
    }

    /**
     * Replaces the previous offset instead of adding to it: top margin 8 with offset 0 becomes 32
     * for offset 24, then 18 for offset 10. Before the hint view exists only the stored offset
     * changes, which applyHintMargins adds when the views are set up.
     */
    public void setNetworkHintTopOffset(int topOffset) {
        if (networkHintView != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) networkHintView.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin - networkHintTopOffset + topOffset,
                    lp.rightMargin, lp.bottomMargin);
            networkHintView.setLayoutParams(lp);
        }
        networkHintTopOffset = topOffset;
    }

    /**
     * Runs the debounced POI refresh once the map is ready; every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_CAMERA:
                if (mapWrapper != null) {
                    refreshPoisOnCameraChange(mapWrapper.map);
                }
                break;
        }
        return true;
    }

    public void setOnMarkerViewAdapterItemClickListener(@Nullable CKBaseMarkerViewAdapter.OnMarkerViewAdapterItemClickListener listener) {
        this.markerViewAdapterItemClickListener = listener;
    }

    /**
     * Marker taps from the three forwarding adapters stop tracking before the outside listener, if
     * any, is told.
     */
    @Override
    public void onMarkerViewAdapterItemClick(@NonNull MarkerView marker,
                                             @NonNull View view,
                                             @NonNull MapboxMap.MarkerViewAdapter adapter) {
        updateTrackingMode(0, false);
        if (markerViewAdapterItemClickListener != null) {
            markerViewAdapterItemClickListener.onMarkerViewAdapterItemClick(marker, view, adapter);
        }
    }

    public void setShowOfflineTips(boolean showOfflineTips) {
        this.offlineTipsEnabled = showOfflineTips;
    }

    public void setOnMapLogoClickListener(@Nullable View.OnClickListener listener) {
        this.mapLogoClickListener = listener;
    }

    /**
     * Detaches the old button first so it no longer drives the camera, then syncs the new one with
     * the current zoom.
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
     * Needs both the map and a button; onMapReady and each settled camera change call it again.
     */
    private void updateZoomButton() {
        if (mapWrapper != null && mapZoomButton != null) {
            mapZoomButton.updateMapZoomButtonStatus(mapWrapper.map);
        }
    }

    /**
     * Goes through the wrapper, whose change check ignores zoom, so zooming keeps the current
     * tracking mode.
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
     * The button's taps go to myLocationButtonListener, and it receives this fragment through
     * setMap.
     */
    public void setMyLocationButton(@NonNull MyLocationButton myLocationButton) {
        myLocationButton.setOnMyLocationButtonClickListener(myLocationButtonListener);
        myLocationButton.setMap(this);
    }

    /**
     * Update the tracking mode for this map interactions.
     *
     * @param mode 0: none, 1: follow location, 2: follow location with compass.
     */
    private void setTrackingMode(int mode) {
        updateTrackingMode(mode, false);
    }

    /**
     * Central mode switch. Without a known location any requested mode becomes 0. Work runs only
     * when the mode changes or force is set, so a repeated request for the same mode does nothing,
     * listener callback included.
     */
    private void updateTrackingMode(int mode, boolean force) {
        if (mapWrapper == null) {
            return;
        }

        final Location currentLocation = LocationMonitor.getInstance()
                .getCurrentLocation();
        LatLng currentLatLng = null;
        if (currentLocation == null) {
            mode = 0;
        } else {
            currentLatLng = new LatLng(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude()
            );
        }

        if (this.trackingMode != mode || force) {
            this.trackingMode = mode;

            final CameraPosition currentPosition = mapWrapper.getCameraPosition();
            final TrackingSettings trackingSettings = mapWrapper.map.getTrackingSettings();
            final UiSettings uiSettings = mapWrapper.getUiSettings();

            // In modes 1 and 2 currentLatLng is never null, since a missing location forced mode 0
            // above.
            switch (this.trackingMode) {
                case 1:
                    if (!mapView.getKeepScreenOn()) {
                        mapView.setKeepScreenOn(true);
                    }
                    userLocationView.setCompassDrawable(null);
                    compassListener.stopSensor();
                    // startObserving eases to the location at once when it was not already
                    // observing.
                    locationObserver.startObserving();
                    updateRevertState(mapWrapper, currentLatLng);
                    // When isInChina is true the camera is forced to zoom 2.0; otherwise a map
                    // below zoom 9 is forced to 15, and a closer map keeps its zoom through a
                    // non-forced ease that the throttle may skip.
                    if (LocationToCityManager.getInstance().isInChina(currentLatLng)) {
                        easeToPosition(new CameraPosition.Builder().zoom(2.0), true);
                    } else if (currentPosition.zoom < 9.0) {
                        easeToPosition(new CameraPosition.Builder().zoom(15.0), true);
                    } else {
                        easeToPosition(null, false);
                    }
                    // The location view shows compass heading while the camera stays north-up, and
                    // rotation is off.
                    trackingSettings.setMyBearingTrackingMode(MyBearingTracking.COMPASS);
                    uiSettings.setRotateGesturesEnabled(false);
                    Analytics.sendMapMode(page, "my_location");
                    break;
                case 2:
                    if (!mapView.getKeepScreenOn()) {
                        mapView.setKeepScreenOn(true);
                    }
                    // The compass background is loaded once and reused on later switches to mode
                    // 2.
                    if (compassDrawable == null) {
                        compassDrawable = ContextCompat.getDrawable(getContext(),
                                R.drawable.view_compass_bg);
                    }
                    userLocationView.setCompassDrawable(compassDrawable);
                    // Bearing tracking is off because easeToPosition turns the camera to the
                    // sensor azimuth instead; rotation gestures are allowed in this mode.
                    trackingSettings.setMyBearingTrackingMode(MyBearingTracking.NONE);
                    if (compassListener.isSensorAvailable()) {
                        compassListener.startSensor();
                    }
                    locationObserver.startObserving();
                    updateRevertState(mapWrapper, currentLatLng);
                    // Same zoom rule as mode 1 with other levels: 3.0 when isInChina is true, 16
                    // when zoomed out below 15, otherwise unchanged.
                    if (LocationToCityManager.getInstance().isInChina(currentLatLng)) {
                        easeToPosition(new CameraPosition.Builder().zoom(3.0), true);
                    } else if (currentPosition.zoom < 15.0) {
                        easeToPosition(new CameraPosition.Builder().zoom(16.0), true);
                    } else {
                        easeToPosition(null, false);
                    }
                    uiSettings.setRotateGesturesEnabled(true);
                    Analytics.sendMapMode(page, "follow_mode");
                    break;
                default:
                    if (mapView.getKeepScreenOn()) {
                        mapView.setKeepScreenOn(false);
                    }
                    userLocationView.setCompassDrawable(null);
                    trackingSettings.setMyBearingTrackingMode(MyBearingTracking.COMPASS);
                    compassListener.stopSensor();
                    locationObserver.stopObserving();
                    // Rotation is allowed only when the map is already turned off north; a
                    // north-up map keeps rotation off.
                    uiSettings.setRotateGesturesEnabled(!isNearNorth(currentPosition.bearing));
                    break;
            }

            if (trackingModeListener != null) {
                trackingModeListener.onTrackingModeChanged(this.trackingMode);
            }
        }
    }

    /**
     * True within one degree of north, judged by magnitude: 0.5, -0.8 and 359.2 pass, while 2 and
     * 358 do not.
     */
    private static boolean isNearNorth(double bearing) {
        return Math.abs(bearing) >= 359 || Math.abs(bearing) <= 1;
    }

    /**
     * Saves the current camera as a revert target only when none is held and the user's location
     * lies outside every box from splitAsValidBoxes of the visible region, so the following camera
     * jump can be undone. A target already held is cleared instead. The user-location animation
     * listener is told in every case.
     */
    private void updateRevertState(@NonNull MapboxMapWrapper mapWrapper,
                                   @NonNull LatLng currentLocation) {
        if (revertCameraPosition == null) {
            boolean outMainLand = false;
            for (BoundingBox box : MapboxUtils
                    .getVisibleBox(mapWrapper.map)
                    .splitAsValidBoxes()) {
                // The flag turns true as soon as a box contains the location, ending the loop.
                outMainLand = box.containsPoint(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude()
                );
                if (outMainLand) {
                    break;
                }
            }
            setRevertCamera(!outMainLand);
        } else {
            setRevertCamera(false);
        }

        if (animateToUserLocationListener != null) {
            animateToUserLocationListener.onStartAnimateToUserLocation();
        }
    }

    private void resetCamera() {
        easeToPosition(null, false);
    }

    /**
     * Eases the camera for 500 ms toward the builder's settings plus a mode-specific target, tilt
     * and bearing. Non-forced calls inside the previous ease's window are dropped: after an ease
     * at 10000 ms, a non-forced call at 10300 returns and one at 10600 runs. Forced calls always
     * run and restart the window.
     */
    private void easeToPosition(@Nullable CameraPosition.Builder builder, boolean force) {
        if (mapWrapper == null) {
            return;
        }

        if (builder == null) {
            builder = new CameraPosition.Builder();
        }

        final long now = SystemClock.elapsedRealtime();
        if (now < lastCameraAnimationTime && !force) {
            return;
        }

        // Mode 2 centers on the current location and turns the map to the sensor azimuth; mode 1
        // centers and keeps north up; mode 0 only flattens the tilt.
        if (trackingMode == 2) {
            final Location location = LocationMonitor.getInstance().getCurrentLocation();
            builder.target(new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            ));
            builder.tilt(0.0);
            builder.bearing(compassListener.azimuthDegrees);
        } else if (trackingMode == 1) {
            final Location location = LocationMonitor.getInstance().getCurrentLocation();
            builder.target(new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            ));
            builder.tilt(0.0);
            builder.bearing(0);
        } else {
            builder.tilt(0.0);
        }

        // Both callbacks are empty; the window set below, not completion, decides when the next
        // ease may run.
        mapWrapper.map.easeCamera(
                CameraUpdateFactory.newCameraPosition(builder.build()),
                ANIMATION_DURATION_MS,
                false,
                new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        );
        lastCameraAnimationTime = now + ANIMATION_DURATION_MS;
    }

    /**
     * Holds the current camera when shouldRevert is true, otherwise clears it; the listener hears
     * the flag either way. Before the map is ready nothing happens.
     */
    private void setRevertCamera(boolean shouldRevert) {
        if (mapWrapper != null) {
            this.revertCameraPosition = shouldRevert ? mapWrapper.getCameraPosition() : null;
            if (this.revertListener != null) {
                this.revertListener.onCameraPositionForRevertChanged(shouldRevert);
            }
        }
    }

    /**
     * Each call shows or hides the entrance and installs a fresh single-click listener that opens
     * the page built from AppConstants.PC2018_ENTRANCE_PATH in CKWebActivity.
     */
    public void refreshPC2018Entrance(boolean showEntrance) {
        if (mapView != null) {
            mapView.updatePC2018EntranceView(showEntrance);
            mapView.setPC2018EntranceViewClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    CKWebActivity.startGeneralActivity(getActivity(),
                            BaseRequest.getRequestUrl(AppConstants.PC2018_ENTRANCE_PATH, null), true, null);
                }
            });
        }
    }

    private void setTrackingModeListener(@Nullable TrackingModeListener listener) {
        this.trackingModeListener = listener;
    }

    private void setRevertListener(@Nullable RevertCameraListener listener) {
        this.revertListener = listener;
    }

    /**
     * Set a callback for when the camera starts animating to the user location.
     *
     * @param listener The callback that happens.
     */
    public void setOnAnimateToUserLocationListener(@Nullable AnimateToUserLocationListener listener) {
        this.animateToUserLocationListener = listener;
    }

    /**
     * Callback invoked when the camera starts animating to the user location.
     */
    public interface AnimateToUserLocationListener {

        /**
         * Triggered when the camera starts animating to the user location.
         */
        void onStartAnimateToUserLocation();
    }

    /**
     * Receives the flag that setRevertCamera was given.
     */
    interface RevertCameraListener {
        void onCameraPositionForRevertChanged(boolean show);
    }

    /**
     * Receives trackingMode after updateTrackingMode changes it.
     */
    interface TrackingModeListener {
        void onTrackingModeChanged(int mode);
    }

    /**
     * CKMapboxMap view of the MapboxMap handed to callers. Most calls pass straight through;
     * camera moves go through notifyCameraChanged so scripted moves end tracking as gestures do,
     * and the map click listener is kept here for the fragment's own click dispatcher.
     */
    private final class MapboxMapWrapper implements CKMapboxMap {

        @NonNull
        MapboxMap map;
        @Nullable
        CKMapboxMap.OnMapClickListener mapClickListener;

        private MapboxMapWrapper(@NonNull MapboxMap map) {
            this.map = map;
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

        @Override
        public void setOnMapClickListener(@Nullable CKMapboxMap.OnMapClickListener listener) {
            // Stored only; the map click listener set in onMapReady reads it after checking for a
            // tapped feature.
            this.mapClickListener = listener;
        }

        @Override
        public void setOnMapLongClickListener(@Nullable MapboxMap.OnMapLongClickListener listener) {
            map.setOnMapLongClickListener(listener);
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
         * Resolves the update against the current map into an absolute position, checks it against
         * the camera, then animates to that position.
         */
        @Override
        public void animateCamera(@NonNull CameraUpdate update, MapboxMap.CancelableCallback cancelableCallback) {
            final CameraPosition position = update.getCameraPosition(map);
            notifyCameraChanged(position);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), cancelableCallback);
        }

        /**
         * Tracking stops and the revert position clears when the target, tilt or bearing would
         * change; zoom alone does not count, and a null target counts as no change.
         */
        private void notifyCameraChanged(CameraPosition position) {
            final CameraPosition currentPosition = map.getCameraPosition();
            if ((position.target != null && !position.target.equals(currentPosition.target))
                    || position.tilt != currentPosition.tilt
                    || position.bearing != currentPosition.bearing) {
                updateTrackingMode(0, false);
                setRevertCamera(false);
            }
        }

        @Override
        public void setCameraPosition(@NonNull CameraPosition pos) {
            notifyCameraChanged(pos);
            map.setCameraPosition(pos);
        }

        @Override
        public CameraPosition getCameraPosition(@NonNull CameraUpdate update) {
            return update.getCameraPosition(map);
        }

        @Override
        public void addImage(@NonNull String name, @NonNull Bitmap bitmap) {
            map.addImage(name, bitmap);
        }

        @Override
        public void removeLayer(@NonNull Layer layer) {
            map.removeLayer(layer);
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
        public void addLayerBelow(@NonNull Layer layer, @NonNull String belowLayer) {
            map.addLayerBelow(layer, belowLayer);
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
        public MarkerView addMarker(@NonNull BaseMarkerViewOptions markerViewOptions,
                                    @Nullable MarkerViewManager.OnMarkerViewAddedListener
                                            markerViewAddedListener) {
            return map.addMarker(markerViewOptions, markerViewAddedListener);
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
        public List<MarkerView> addMarkerViews(@NonNull List<? extends BaseMarkerViewOptions> markerViewOptions) {
            return map.addMarkerViews(markerViewOptions);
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

        @Override
        public List<Feature> queryRenderedFeatures(@NonNull RectF rect) {
            return map.queryRenderedFeatures(rect);
        }

    }

    /**
     * Turns rotation-vector readings into an azimuth in degrees and eases the camera to it;
     * updateTrackingMode, onStart and onStop register and unregister it.
     */
    private final class CompassListener implements SensorEventListener {
        private final SensorManager sensorManager;
        private Sensor compassSensor;
        /**
         * 3x3 rotation matrix and the azimuth, pitch and roll angles, reused on every event.
         */
        float[] rotationMatrix = new float[9];
        float[] orientationAngles = new float[3];
        /**
         * Azimuth from SensorManager.getOrientation converted to degrees, between -180 and 180;
         * easeToPosition reads it as the camera bearing in mode 2.
         */
        private double azimuthDegrees;

        CompassListener(Context context) {
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Null when the device has no rotation-vector sensor or no sensor service;
            // isSensorAvailable reports this.
            this.compassSensor = sensorManager == null ? null
                    : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        final void startSensor() {
            // Normal delivery rate; each event may trigger a camera ease, limited by the ease
            // window.
            sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        final void stopSensor() {
            sensorManager.unregisterListener(this, compassSensor);
        }

        final boolean isSensorAvailable() {
            return compassSensor != null;
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // Readings during a running ease are dropped whole, so the azimuth keeps its last
            // value until the window ends.
            if (SystemClock.elapsedRealtime() < lastCameraAnimationTime) {
                return;
            }
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    // Index 0 of the orientation result is the azimuth in radians.
                    azimuthDegrees = Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientationAngles)[0]);
                    new StringBuilder("onSensorChanged: ").append(azimuthDegrees);
                    break;
                default:
                    return;
            }
            // Non-forced, so the ease shares the 500 ms window with every other non-forced ease.
            easeToPosition(null, false);
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Subscribes to LocationChanged while tracking is on; each update recenters the camera, and
     * losing the location drops tracking to 0.
     */
    private final class LocationObserver implements EventObserver {
        private boolean observing;

        @Override
        public void onObserverEvent(String eventName, Object arg) {
            if ("LocationChanged".equals(eventName)) {
                // Events that arrive after the mode went to 0 are ignored.
                if (trackingMode != 0) {
                    updateForLocation();
                }
            }
        }

        private void updateForLocation() {
            if (LocationMonitor.getInstance().getCurrentLocation() == null) {
                // updateTrackingMode turns a missing location into mode 0, which also stops this
                // observer.
                updateTrackingMode(0, false);
            } else {
                easeToPosition(null, false);
            }
        }

        final void startObserving() {
            // The flag keeps repeated starts from registering twice; a real start also eases to
            // the location at once.
            if (!observing) {
                EventPublisher.addObserver(this,
                        "LocationChanged");
                observing = true;

                updateForLocation();
            }
        }

        final void stopObserving() {
            if (observing) {
                EventPublisher.removeObserver(this);
                observing = false;
            }
        }
    }

}
