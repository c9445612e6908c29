/*
 * Drives the main map screen. Views are bound in onCreateView and wired in onViewCreated, but most
 * map work waits for onCKMapReady, which stores mapboxMap and places the first camera; many
 * methods return early until then. Map taps, long presses, marker clicks and the search or
 * chat-message extras of refreshIntent lead to focusOnPoi or showPoiDetail. These share
 * focusMarker, the POI detail card, and the parallel searchResultFeatures and markerViews lists.
 * The camera is saved to MainMapStatusManager on pause and reused later, while EventPublisher
 * events handle city changes, attribution, delayed location moves and traffic-card visibility.
 */
package com.garmetro.map.activity.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.activity.SearchboxActivity;
import com.garmetro.map.activity.area.AreaActivity;
import com.garmetro.map.activity.image.DoubleRowImagesListAdapter;
import com.garmetro.map.activity.image.ImagesRelatedWallActivity;
import com.garmetro.map.activity.image.ImagesWallActivity;
import com.garmetro.map.activity.qrcode.QRCodeScanActivity;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.activity.video.VideoActivity;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.cache.TypedPoi;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.entity.three_words.ThreeWordsEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.marker.FocusMarker;
import com.garmetro.map.mapbox.marker.FocusTopMarker;
import com.garmetro.map.mapbox.marker.SearchResultMarker;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.marker.poi.PoiProductMarkerView;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.ClusterFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.mapbox.station.OsmPoiFeature;
import com.garmetro.map.mapbox.station.PnFeature;
import com.garmetro.map.mapbox.station.PoiFeature;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.DirectionCardView;
import com.garmetro.map.view.LaunchMPTransitView;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.main.MainBottomCenterView;
import com.garmetro.map.view.main.MainTopNavBar;
import com.garmetro.map.view.nfc.KoreanTrafficCardMapEntranceView;
import com.garmetro.map.view.poidetailview.PoiDetailView;
import com.garmetro.map.view.tips.ShowTipsView;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class MapModeFragment extends BaseMainFragment implements BaseQuickAdapter.OnItemClickListener, DoubleRowImagesListAdapter.AccountClickListener, CKMapContainer.CKMapReadyListener, CKMapContainer.CKMapClickListener, MapStyle.StyleLoadListener, MarkerManager.OnMarkerClickListener, FocusTopMarker.NormalTopMarkerListener, PoiProductMarkerView.ProductMarkerAdapter.OnProductClickListener, EventObserver, DirectionCardView.CloseListener, MainBottomCenterView.MainBottomCenterListener, MainTopNavBar.NavBarEventListener, PoiDetailView.PoiDetailDragListener, PoiDetailView.PoiDetailEventListener, VideoBannerPagerAdapter.OnItemClickListener, MapboxMap.OnMapLongClickListener {
    private static final String TAG = "MapModeFragment";
    /**
     * Window in milliseconds after a previously chosen city is loaded. During it, a location
     * update may still pull the camera to a fix that isInChina rejects. The timer and the
     * elapsed-time check in the LocationChanged handler both use it.
     */
    private static final int LOCATION_TIMEOUT = 15000;

    /**
     * Static, so a pending move request is shared by every instance. The LocationChanged handler
     * sets it, and moveCameraToLocationIfNeeded clears it once the map exists.
     */
    private static boolean shouldMoveToLocation;

    /**
     * Static, so the location-based first camera can win only once for all instances;
     * moveCameraToInitialPosition clears it after its first full run.
     */
    private static boolean initialCameraPending = true;

    /**
     * True while the LOCATION_TIMEOUT window is open. It opens in onCreateView and closes through
     * the timer task, the elapsed-time check in onObserverEvent, or a completed location move.
     */
    private static boolean locationTimerActive;
    /**
     * Attribution logo, shown or hidden by AppConfig.getShowAttribution().
     */
    private View amapLogoView;
    private View mapControlButtons;
    /**
     * Created only when a city was chosen before; cancelled in onDestroyView and after a location
     * move.
     */
    private Timer locationTimer;
    private ShowTipsView switchCityBubble;
    /**
     * Records a bubble request made before bindViews, while topNavBar was still null; bindViews
     * replays it.
     */
    private boolean showBubbleWhenReady;
    private PoiDetailView poiDetailView;
    private DirectionCardView directionCardView;
    private MainBottomCenterView bottomCenterView;
    private MainTopNavBar topNavBar;
    private KoreanTrafficCardMapEntranceView trafficCardEntrance;
    /**
     * Source of the current search results; passed on when a result marker is focused.
     */
    private PoiEventRecordManager.PoiSource searchSource;
    /**
     * Index into searchResultFeatures of the result to focus; taken from the intent and defaults
     * to 0.
     */
    private int searchTargetIndex;
    /**
     * Results from the last search intent. markerViews holds one marker per entry in the same
     * order, and onMarkerViewClicked maps a tapped marker back to its feature by that index.
     */
    private ArrayList<FeatureEntity> searchResultFeatures;
    /**
     * Optional extra for the next showPoiDetail call, which passes it to the detail card and then
     * clears it, so it applies to one card only.
     */
    private ThreeWordsEntity threeWordsEntity;
    /**
     * Search-result markers currently on the map, in searchResultFeatures order.
     */
    private List<BaseMarker> markerViews = new ArrayList<BaseMarker>();
    /**
     * Marker drawn on the focused POI. showPoiDetail creates it when missing and reuses it
     * afterwards; hidePoiDetail removes it and sets it to null.
     */
    private FocusMarker focusMarker;
    private MyLocationButton myLocationButton;
    private MapZoomButton mapZoomButton;

    /**
     * Set only in onCKMapReady. Package-private so FavoriteNameConfirmListener and
     * RemoveFavoriteListener can check it; many methods here return early while it is null.
     */
    MapboxMap mapboxMap;
    CKMapContainer mapContainer;

    /**
     * Package-private so the copy and dismiss click listeners can close it; each
     * showCopyAddressDialog call replaces it.
     */
    AlertDialog copyAddressDialog;

    /**
     * Time the location window opened. If no city was chosen before, it stays 0, so the first
     * LocationChanged event finds far more than 15000 ms elapsed and closes the window.
     */
    private long selectedCityTimestamp;

    /**
     * Source of the latest showPoiDetail call; it labels the product-click analytics events.
     */
    private PoiEventRecordManager.PoiSource lastPoiSource;

    /**
     * Set when the product lookup for the focused POI finds products. The first marker product
     * click after that sends one funnel event and clears it.
     */
    private boolean productMarkerPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only a user who chose a city before gets the location window. First-time users instead
        // get the switch-city bubble, which showBubbleMainSwitchCity skips for returning users.
        if (MainMapStatusManager.hasEverSelectedCity()) {
            locationTimer = new Timer();
            // The task runs on the Timer's own thread after LOCATION_TIMEOUT and only closes the
            // window.
            locationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    locationTimerActive = false;
                }
            }, LOCATION_TIMEOUT);
            selectedCityTimestamp = System.currentTimeMillis();
            locationTimerActive = true;
        }

        View rootView = inflater.inflate(R.layout.fragment_main_map_layout, container, false);

        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View rootView) {
        mapContainer = rootView.findViewById(R.id.mapContainer);
        topNavBar = rootView.findViewById(R.id.topNavBar);
        // The title shows the saved city's name, or the default name string when no city has ever
        // been chosen.
        topNavBar.setMainTitleText(
                MainMapStatusManager.hasEverSelectedCity() ? MainMapStatusManager.getMapModeCityEntity().city : getResources().getString(R.string.main_default_name)
        );
        poiDetailView = rootView.findViewById(R.id.poiDetail);
        mapZoomButton = rootView.findViewById(R.id.mapZoomButton);
        myLocationButton = rootView.findViewById(R.id.myLocationButton);
        mapControlButtons = rootView.findViewById(R.id.relativeMapControlButtons);
        directionCardView = rootView.findViewById(R.id.directionCardView);
        // Replays a bubble request made earlier, now that topNavBar is bound.
        if (showBubbleWhenReady) {
            showBubbleMainSwitchCity();
        }
        if (mapZoomButton != null) {
            mapContainer.setMapZoomButton(mapZoomButton);
        }
        if (myLocationButton != null) {
            mapContainer.setMyLocationButton(myLocationButton);
        }

        amapLogoView = rootView.findViewById(R.id.amapLogoView);
        updateAttributionVisibility();

        bottomCenterView = rootView.findViewById(R.id.mainBottomCenterView);

        trafficCardEntrance = rootView.findViewById(R.id.trafficCardMapEntranceView);
        // Runs after poiDetailView is bound, because isTrafficCardEntranceVisible reads the card's
        // drag status.
        updateTrafficCardVisibility();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both steps use views bound in onCreateView; no map exists yet, so map-dependent setup
        // waits for onCKMapReady.
        setupMapContainer();

        bindListeners();
    }

    private void setupMapContainer() {
        // The container follows the fragment view lifecycle as an observer.
        getViewLifecycleOwner().getLifecycle().addObserver(mapContainer);

        // Moves the scale ruler down by the title height. For example, margins (l, t, r, b) become
        // (l, t + title_height_new, r, b), so the ruler sits below the top nav bar.
        int titleBarFullHeight = getResources().getDimensionPixelSize(R.dimen.title_height_new);
        mapContainer.setRulerMargins(
                mapContainer.getRulerMarginLeft(),
                mapContainer.getRulerMarginTop() + titleBarFullHeight,
                mapContainer.getRulerMarginRight(),
                mapContainer.getRulerMarginBottom()
        );
        mapContainer.setShowOfflineTips(true);
        mapContainer.setRulerEnable(true);
        mapContainer.setMapModeEnable(true);
        mapContainer.setPage("main");
        mapContainer.setCkMapReadyEventListener(this);
        mapContainer.setOnCKMapStyleLoadedListener(this);
        mapContainer.setMarkerViewClickEventListener(this);
        // Changes made by dragging the map reach MainMapStatusManager through this listener,
        // tagged "drag_map".
        mapContainer.setMapCityCodeChangeListener(new BrowsingCityCodeListener(this));
    }

    @Override
    public void onBecomeActive() {
        super.onBecomeActive();

        if (getActivity() != null) {
            CKUtil.setStatusBarColor(getActivity().getWindow(), getResources().getColor(R.color.primary_color), true);
        }

        // Stores the current camera in the map-mode status; nothing happens before the map is
        // ready.
        saveMapStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Chooses the first camera. On the first run across all instances, with a known fix that
     * isInChina rejects, it centres on the device at zoom 14 and bearing 0. Otherwise it uses the
     * saved camera, or the animated city view when nothing was saved. Because initialCameraPending
     * is cleared at the end, later calls always take the restore branch; both guards return before
     * that, so the first real run happens once the map exists.
     */
    private void moveCameraToInitialPosition() {
        if (mapContainer == null || mapboxMap == null) return;
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        LatLng myLocation = (location == null) ? null : new LatLng(location.getLatitude(), location.getLongitude());
        if (initialCameraPending && myLocation != null &&
                !LocationToCityManager.getInstance().isInChina(myLocation)) {
            // if overseas, move camera to my location
            CameraPosition cp = new CameraPosition.Builder()
                    .target(myLocation)
                    .zoom(14)
                    .bearing(0)
                    .build();
            mapContainer.setCameraPosition(cp);
        } else {
            MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
            if (mapLocation == null) {
                MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeCityEntity(), mapContainer, true);
            } else {
                mapContainer.setCameraPosition(new LatLng(mapLocation.getLat(), mapLocation.getLng()), mapLocation.getZoom());
            }
        }
        initialCameraPending = false;
    }

    private void updateAttributionVisibility() {
        // Re-run on AppConfigChanged, so the logo follows config updates while the screen is open.
        amapLogoView.setVisibility(AppConfig.getShowAttribution() ? View.VISIBLE : View.GONE);
    }


    /**
     * Carries out a pending location move. The flag is cleared before the location checks, so a
     * null fix or one accepted by isInChina drops the request instead of retrying. A fix that
     * isInChina rejects closes the location window, cancels the timer and centres the camera there
     * at zoom 15.
     */
    private void moveCameraToLocationIfNeeded() {
        if (!shouldMoveToLocation) return;
        // This returns before the flag is cleared, so a request made before the map exists
        // survives until onCKMapStyleLoaded calls again.
        if (mapContainer == null || mapboxMap == null) return;
        shouldMoveToLocation = false;
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        if (location == null) return;
        LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (LocationToCityManager.getInstance().isInChina(myLocation)) return;
        locationTimerActive = false;
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        mapContainer.setCameraPosition(myLocation, 15);
    }

    /**
     * Shows at most one switch-city bubble, anchored to the main title, and only for users who
     * never chose a city. A call made before bindViews is deferred through showBubbleWhenReady.
     */
    public void showBubbleMainSwitchCity() {
        if (MainMapStatusManager.hasEverSelectedCity()) return;
        if (switchCityBubble != null) return;
        if (topNavBar == null) {
            showBubbleWhenReady = true;
            return;
        }
        showBubbleWhenReady = false;
        topNavBar.setPoiTitleText(getResources().getString(R.string.activity_main_title));
        topNavBar.setMainTitleText(getResources().getString(R.string.main_default_name));
        // Dark grey at alpha 128 of 255, so the bubble is half transparent.
        int bgColor = Color.argb(128, 32, 32, 32);
        int bgCorner = CKUtil.dip2px(28);
        int bgMargin = -getResources().getDimensionPixelSize(R.dimen.main_title_space);
        switchCityBubble = ShowTipsView.create(getContext(), topNavBar.getMainTitle(), bgColor, R.layout.bubble_main_switch_city, bgMargin, bgCorner);
        switchCityBubble.show(getActivity());
        // Tapping the bubble opens AreaActivity and then dismisses the bubble;
        // dismissSwitchCityBubble nulls the field, so a later call may create a new one.
        switchCityBubble.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(getContext(), AreaActivity.class));
                dismissSwitchCityBubble();
            }
        });
    }

    private void dismissSwitchCityBubble() {
        if (switchCityBubble != null) {
            switchCityBubble.dismiss(getActivity());
            switchCityBubble = null;
        }
    }

    /**
     * Restores the saved camera, or the animated city view when nothing was saved; this matches
     * the fallback branch of moveCameraToInitialPosition.
     */
    private void restoreMapLocation() {
        MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
        if (mapLocation == null) {
            MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeCityEntity(), mapContainer, true);
        } else {
            mapContainer.setCameraPosition(new LatLng(mapLocation.getLat(), mapLocation.getLng()), mapLocation.getZoom());
        }
    }

    private void bindListeners() {
        // Subscribes to the four event names handled in onObserverEvent; unbindListeners removes
        // every registration of this observer in onDestroyView.
        EventPublisher.addObserver(this, "SelectedCityChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "LocationChanged");
        EventPublisher.addObserver(this, "NfcCardInfoChanged");
        if (poiDetailView != null) {
            poiDetailView.setPoiDetailDragEventListener(this);
            poiDetailView.setPoiDetailEventListener(this);
        }
        directionCardView.setEventListener(this);
        bottomCenterView.setEventListener(this);
        topNavBar.setEventListener(this);
        bottomCenterView.setEventListener(this);
        // The entrance opens the traffic-card activity through KoreanTrafficClickListener.
        trafficCardEntrance.setOnClickListener(new KoreanTrafficClickListener(this));
    }

    private void unbindListeners() {
        if (mapboxMap != null) {
            // The long-click listener is added in onCKMapReady, so it is removed only when the map
            // got that far.
            mapboxMap.removeOnMapLongClickListener(this);
        }
        EventPublisher.removeObserver(this);
        if (poiDetailView != null) {
            poiDetailView.setPoiDetailDragEventListener(null);
            poiDetailView.setPoiDetailEventListener(null);
        }
        bottomCenterView.setOnClickListener(null);
        directionCardView.setEventListener(null);
    }

    private void moveMapToCity(boolean needAnimation) {
        // Jumps to the city entity now stored in the map-mode status, with or without animation.
        MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeStatus().getCityEntity(), mapContainer, needAnimation);
    }

    /**
     * Writes the camera's zoom, latitude and longitude into the map-mode status, which
     * moveCameraToInitialPosition and restoreMapLocation read back. Nothing is written while the
     * map is missing or the camera has no target.
     */
    private void saveMapStatus() {
        if (mapContainer != null && mapboxMap != null) {
            CameraPosition position = mapboxMap.getCameraPosition();
            LatLng target = position.target;
            if (target != null) {
                MainMapStatusManager.getMapModeStatus().setMapLocation(position.zoom, target.getLatitude(), target.getLongitude());
            }
        }
    }

    // implements CKMapContainer.CKMapReadyListener
    @Override
    public void onCKMapReady(CKMapContainer mapContainer, MapboxMap mapboxMap) {
        // Runs once the map exists. It wires map taps, moves the logo below the title bar, stores
        // mapboxMap, adds the long-press listener, selects the "default" style and places the
        // first camera. mapboxMap must be assigned before moveCameraToInitialPosition, which
        // returns early while it is null.
        mapContainer.setOnCKMapClickListener(this);


        int topMapPadding = getResources().getDimensionPixelSize(R.dimen.title_height_new);
        UiSettings uiSettings = mapboxMap.getUiSettings();
        int originalMarginLeft = uiSettings.getLogoMarginLeft();
        int originalMarginTop = uiSettings.getLogoMarginTop();
        int originalMarginRight = uiSettings.getLogoMarginRight();
        int originalMarginBottom = uiSettings.getLogoMarginBottom();
        // The logo is pushed down by the title height, like the ruler in setupMapContainer.
        uiSettings.setLogoMargins(originalMarginLeft, originalMarginTop + topMapPadding, originalMarginRight, originalMarginBottom);
        uiSettings.setLogoEnabled(true);

        this.mapboxMap = mapboxMap;
        mapboxMap.addOnMapLongClickListener(this);
        // onCKMapStyleLoaded acts only on this style id.
        mapContainer.setMapStyleId("default");
        moveCameraToInitialPosition();
    }

    private void updateTrafficCardVisibility() {
        // Called on bind, city change, NFC card change, drag-status change and bottom-panel
        // change, since each changes an input of isTrafficCardEntranceVisible.
        trafficCardEntrance.setVisibility(isTrafficCardEntranceVisible() ? View.VISIBLE : View.GONE);
    }

    private boolean isTrafficCardEntranceVisible() {
        // A stored card from TCOManager always shows the entrance. Otherwise all three must hold:
        // an NFC reader, a map-mode city with area code "kr", and a closed detail card. For
        // example, with a reader in a "kr" city and the card OPEN, the entrance is hidden.
        if (TCOManager.getCard() != null) {
            return true;
        }

        if (NfcUtil.hasNFCReader() && "kr".equals(MainMapStatusManager.getMapModeCityEntity().areacode) && poiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.CLOSE) {
            return true;
        }

        return false;
    }

    /**
     * Applies a search-result or chat-message intent, clearing old search markers first. The
     * target is the result at search_result_target_index. With no target, it looks for a
     * key_msg_poi feature. A city target flies to the map-mode city. A POI target sets the POI
     * title, fits or centres the camera, then shows the markers and the detail card.
     */
    public void refreshIntent(Intent intent) {
        clearSearchMarkers();
        // A missing extra gives null, which the empty check below treats as no target.
        searchResultFeatures = (ArrayList<FeatureEntity>) intent.getSerializableExtra("search_result_feature_array");
        searchSource = (PoiEventRecordManager.PoiSource) intent.getSerializableExtra("search_result_source");
        // Defaults to 0, the first result; it must be below the list size for the get call below.
        searchTargetIndex = intent.getIntExtra("search_result_target_index", 0);
        threeWordsEntity = (ThreeWordsEntity) intent.getSerializableExtra("search_result_w_3");
        String threeWordsInput = intent.getStringExtra("search_result_w_3_input");

        FeatureEntity targetFeature = (searchResultFeatures == null || searchResultFeatures.isEmpty())
                ? null
                : searchResultFeatures.get(searchTargetIndex);

        // No target or a city target leaves search mode. The results are dropped, the bottom panel
        // stays hidden only while a detail card is visible, and otherwise the panel returns and
        // map markers are deselected.
        if (targetFeature == null || targetFeature.isCityType()) {
            searchResultFeatures = null;
            if (poiDetailView != null && poiDetailView.getVisibility() == View.VISIBLE) {
                setBottomPanelVisibility(View.GONE);
            } else {
                setBottomPanelVisibility(View.VISIBLE);
                if (mapContainer != null && mapContainer.getMapboxMap() != null) {
                    mapContainer.getMapboxMap().deselectMarkers();
                }
            }
            if (topNavBar != null) {
                topNavBar.refreshMainTitleBarVisible(true);
            }
        }

        if (targetFeature == null) {
            // Chat-message path: the feature comes from key_msg_poi, and a missing extra ends the
            // method.
            FeatureEntity msgFeature = (FeatureEntity) intent.getSerializableExtra("key_msg_poi");
            if (msgFeature == null) {
                return;
            }
            if (!msgFeature.isCityType()) {
                CkPoiFeature feature = MapFeature.createCKPoiFeatureProperties(msgFeature);
                if (feature == null) {
                    return;
                }
                if (mapContainer == null) {
                    return;
                }
                // The zoom is at least 16. For example, a feature zoom of 12 animates to 16, while
                // 18 keeps 18.
                mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(msgFeature.getLatLng(), Math.max(msgFeature.properties.zoom, 16)));
                showPoiDetail(feature, PoiEventRecordManager.PoiSource.CHAT_MSG);
            } else {
                hidePoiDetail();
                if (mapContainer == null) {
                    return;
                }
                // 如果是城市，地图平移到城市中心
                CityEntity cityEntity = AreasManager.getCityEntity(msgFeature.getCityCode());
                // An unknown city code in the message stops here without moving the camera.
                if (cityEntity == null) {
                    return;
                }
                mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(cityEntity.lat, cityEntity.lng), cityEntity.maxzoom
                ));
            }
        }else {
            if(targetFeature.isCityType()) {
                // 搜索结果是为城市，地图平移到城市中心
                hidePoiDetail();
                if (mapContainer == null) {
                    return;
                }
                CityEntity cityEntity = MainMapStatusManager.getMapModeCityEntity();
                mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(cityEntity.lat, cityEntity.lng), cityEntity.maxzoom
                ));
            }else {
                // The POI title shows the raw three-words input when one was typed, and otherwise
                // the target's own title.
                if (topNavBar != null) {
                    topNavBar.refreshMainTitleBarVisible(false);
                    topNavBar.setPoiTitleText(TextUtils.isEmpty(threeWordsInput) ? targetFeature.properties.title : threeWordsInput);
                }
                hidePoiDetail();
                if (mapContainer != null) {
                    if (searchResultFeatures.size() > 1) {
                        // 如果多个 poi 以 padding 来平移/缩放并顯示到屏幕上
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        for (FeatureEntity f : searchResultFeatures) {
                            boundsBuilder.include(f.getLatLng());
                        }
                        // Padding in dp converted to pixels is left 30, top 70, right 30 and
                        // bottom 150, so the bottom edge gets the largest margin.
                        mapContainer.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), CKUtil.dip2px(30), CKUtil.dip2px(70), CKUtil.dip2px(30), CKUtil.dip2px(150)));
                    } else {
                        // 单个 poi 平移到屏幕中心
                        mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(targetFeature.getLatLng(), Math.max(targetFeature.properties.zoom, 16)));
                    }
                }
                // Adds one marker per result and opens the target's detail with the search source.
                showSearchResults(searchResultFeatures, searchTargetIndex, searchSource);
            }
        }


    }

    /**
     * An area with a single visible city is treated as a tap on that city. Otherwise the map shows
     * the whole area and markers are deselected. onMarkerViewClicked repeats this logic inline.
     */
    private void showArea(AreaEntity area) {
        if (area == null) return;
        if (area.hasOnlyOneVisibleCity()) {
            onCitySelected(area.getVisibleCities().iterator().next());
            return;
        }
        if (mapContainer == null || mapboxMap == null) return;
        MapboxUtils.showAreaMap(area, mapContainer);
        mapContainer.getMapboxMap().deselectMarkers();
    }

    /**
     * Tapping the current city flies to it. A different city outside search mode changes the city
     * code at once. During a search, a confirm dialog comes first, and confirming changes the city
     * and drops the search state.
     */
    private void onCitySelected(CityEntity cityEntity) {
        if (cityEntity == null) return;
        final String cityCode = cityEntity.citycode;
        if (searchResultFeatures == null) {
            // The map-mode city code must be non-null here, since equals is called on it.
            if (MainMapStatusManager.getMapModeCityCode().equals(cityCode)) {
                moveMapToCity(true);
            } else {
                MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "click_flag");
            }
        } else {
            if (MainMapStatusManager.getMapModeCityCode().equals(cityCode)) {
                moveMapToCity(true);
            } else {
                View titleView = View.inflate(getContext(), R.layout.dialog_text_message, null);
                ((TextView) titleView.findViewById(R.id.textDialogMessage)).setText(getString(R.string.poi_change_city, cityEntity.city));
                AlertDialog dlg = new AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setView(titleView)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The change type "click_flag", unlike "drag_map", lets the
                                // SelectedCityChanged handler hide the detail and jump to the new
                                // city.
                                MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "click_flag");
                                resetSearchState();
                            }
                        })
                        .create();
                dlg.show();
            }
        }


    }


    /**
     * Brings back the main title and removes the search markers, the stored results and the detail
     * card.
     */
    private void resetSearchState() {
        topNavBar.refreshMainTitleBarVisible(true);
        clearSearchMarkers();
        hidePoiDetail();
    }

    /**
     * Leaves the result view and returns to the search box with reset false.
     */
    private void exitPoiSearch() {
        if (mapboxMap != null) {
            mapboxMap.deselectMarkers();
        }
        hidePoiDetail();
        searchResultFeatures = null;
        openSearchBox(false, null, null);
    }

    /**
     * REORDER_TO_FRONT brings an existing SearchboxActivity forward rather than starting another.
     * "from" and "featureEntity" are added only when given.
     */
    private void openSearchBox(boolean reset, String from, FeatureEntity featureEntity) {
        Intent intent = new Intent(getContext(), SearchboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("reset", reset);
        if (from != null) {
            intent.putExtra("from", from);
        }
        if (featureEntity != null) {
            intent.putExtra("featureEntity", featureEntity);
        }
        startActivity(intent);
    }


    /**
     * Acts according to the kind of feature. A PN feature only pans. An OSM POI shows its detail,
     * then pans. A cluster zooms in by 3 around its point. An own POI acts by the category from
     * its type config, preferring the category of a stored favourite. Other kinds, or a missing
     * map, do nothing.
     */
    private void focusOnPoi(final MapFeature2 feature, final PoiEventRecordManager.PoiSource source) {
        if (mapContainer != null && mapboxMap != null) {
            final LatLng latLng = new LatLng(feature.getGeometry().latitude(), feature.getGeometry().longitude());
            if (feature instanceof PnFeature) {
                mapContainer.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            } else if (feature instanceof OsmPoiFeature) {
                OsmPoiFeature osmPoiFeature = (OsmPoiFeature) feature;
                showPoiDetail(osmPoiFeature, source);
                mapContainer.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            } else if (feature instanceof ClusterFeature) {
                mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                        mapContainer.getMapboxMap().getCameraPosition().zoom + 3));
            } else if (feature instanceof CkPoiFeature) {
                final CkPoiFeature ckPoiFeature = (CkPoiFeature) feature;
                FeatureEntity fav = FavoriteManager.getInstance().getFavoriteEntity(ckPoiFeature.getPid());
                String category = PoiTypesConfig.getInstance().getConfigForType(ckPoiFeature.getType()).category;
                // Case 1. if favorite entity is available, use the category config based on the latest data.
                if (fav != null) {
                    category = fav.getPoiTypesEntity().category;
                }
                // The category must not be null, since a switch on a null String throws
                // NullPointerException.
                switch (category) {
                    case "general":
                        mapContainer.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        break;
                    // Fetches the full entity and opens its web detail page only when hasDetail is
                    // true; errors are ignored, and the camera does not move.
                    case "jump_detail":
                        final String areaCode = ckPoiFeature.getAreaCode();
                        PoiManager.getInstance().getFeatureEntity(ckPoiFeature.getPid(), areaCode, new ResultCallback<FeatureEntity>() {
                            @Override
                            public void onResponse(FeatureEntity featureEntity) {
                                if (featureEntity.hasDetail()) {
                                    PoiWebActivity.startActivity(MapModeFragment.this.getActivity(), featureEntity, "poi_web_type_detail");
                                }
                            }

                            @Override
                            public void onError(Request request, Exception e) {
                            }
                        });
                        break;
                    case "show_detail":
                        // The detail appears only after the pan finishes; a cancelled pan shows
                        // nothing.
                        mapContainer.animateCamera(CameraUpdateFactory.newLatLng(latLng), new MapboxMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                showPoiDetail(ckPoiFeature, source);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        break;
                    case "area_name":
                        mapContainer.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 查询显示 poi 详情
     */
    void showPoiDetail(final PoiFeature poiFeature, final PoiEventRecordManager.PoiSource source) {
        // Records the source and fills the detail card. For own POIs that are not custom locations
        // and have a source name, it logs a show event. It then places or updates the focus marker
        // and asks PoiManager for the POI's bound products, which may switch the marker to product
        // mode.
        lastPoiSource = source;
        if (poiDetailView != null) {
            poiDetailView.setVisibility(View.VISIBLE);
            poiDetailView.update(poiFeature, source, threeWordsEntity);
        }
        // The three-words extra is cleared after one use, even when no card view exists.
        threeWordsEntity = null;

        if (poiFeature instanceof CkPoiFeature) {
            CkPoiFeature ckPoiFeature = (CkPoiFeature) poiFeature;
            String areaCode = ckPoiFeature.getAreaCode();
            if (!ckPoiFeature.isCustomLocationType() && source.getCKSourceName() != null) {
                PoiEventRecordManager.recordShowEvent(ckPoiFeature.getPid(), areaCode, source.getCKSourceName());
            }
        }

        // Without the map or a marker manager the card still shows, but there is no marker and no
        // product lookup.
        if (mapboxMap == null || mapContainer.getMarkerViewManager() == null) return;
        if (focusMarker == null) {
            focusMarker = FocusMarker.addFocusMarker(mapContainer.getMarkerViewManager(), poiFeature);
            focusMarker.setOnPoiProductMarkerItemClickListener(this);
        } else {
            focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
            focusMarker.update(poiFeature, true);
        }

        // Product state is reset before the async lookup, so products from an earlier POI do not
        // carry over.
        productMarkerPending = false;

        focusMarker.setHasProduct(false);
        focusMarker.setMarkerViewClickEventListener(this);
        PoiManager.getInstance().getFeatureEntity(poiFeature.getPid(), poiFeature.getAreaCode(), new ResultCallback<FeatureEntity>(poiFeature.getPid()) {
            @Override
            public void onError(Request request, Exception e) {
                // Late answers are ignored unless the card is still OPEN on the same pid. For
                // example, a response that arrives after the user expands the card or moves to
                // another POI changes nothing.
                if (!isPoiStillShown()) return;
                if (focusMarker == null) return;
                focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
            }

            @Override
            public void onResponse(final FeatureEntity featureEntity) {
                if (!isPoiStillShown()) return;
                List<ProductEntity> productEntityList = featureEntity.getPoiBindingProducts();
                boolean hasProduct = productEntityList != null && !productEntityList.isEmpty();
                if (hasProduct) {
                    Analytics.sendPoiProductEvent("funnel_show_product_marker", source.getUmengSourceName());
                    // The flag is set even if focusMarker has since become null, so the next
                    // marker product click can still be reported.
                    productMarkerPending = true;
                }
                if (focusMarker == null) return;
                focusMarker.setHasProduct(hasProduct);
                if (hasProduct) {
                    focusMarker.setMode(FocusMarker.FocusTopMarkMode.Product);
                    focusMarker.setPoiProductEntityList(productEntityList);
                } else {
                    focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
                }
            }

            private boolean isPoiStillShown() {
                PoiFeature pf = poiDetailView.getProperties();
                if (pf == null) return false;
                return poiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.OPEN && poiFeature.getPid().equals(pf.getPid());
            }
        });
    }

    /**
     * Rebuilds markerViews with one SearchResultMarker per feature, in list order, and adds them
     * to the map. It then sets the camera on the target at zoom min(16, feature zoom), so 18
     * becomes 16 and 12 stays 12, and opens the target's detail.
     */
    private void showSearchResults(ArrayList<FeatureEntity> features, int targetIndex, PoiEventRecordManager.PoiSource poiSource) {
        FeatureEntity feature = features.get(targetIndex);
        if (mapContainer != null && mapContainer.getMarkerViewManager() != null) {
            markerViews.clear();
            for (FeatureEntity f : features) {
                SearchResultMarker markerView = new SearchResultMarker(CKMapApplication.getContext(), f.getLatLng());
                markerViews.add(markerView);
            }
            mapContainer.getMarkerViewManager().addMarkers(markerViews);
            CameraPosition position = new CameraPosition.Builder()
                    .target(feature.getLatLng())
                    .zoom(Math.min(16, feature.properties.zoom))
                    .build();
            mapContainer.setCameraPosition(position);
        }

        final CkPoiFeature ckPoiFeature = MapFeature.createCKPoiFeatureProperties(feature);
        if (ckPoiFeature != null) {
            showPoiDetail(ckPoiFeature, poiSource);
        }

    }

    /**
     * Removes this fragment's result markers from the map and forgets the results; without a
     * container, only the results are cleared.
     */
    private void clearSearchMarkers() {
        if (mapContainer != null) {
            mapContainer.removeMarkers(markerViews);
            markerViews.clear();
        }
        searchResultFeatures = null;
    }

    /**
     * Removes and nulls the focus marker, hides and clears the card, and brings back the bottom
     * panel.
     */
    private void hidePoiDetail() {
        if (mapContainer != null && mapContainer.getMarkerViewManager() != null && focusMarker != null) {
            focusMarker.removeFocusMarker(mapContainer.getMarkerViewManager());
            focusMarker = null;
        }
        if (poiDetailView != null) {
            poiDetailView.setVisibility(View.GONE);
            poiDetailView.clear();
        }
        setBottomPanelVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the tab bars and the bottom centre view together, and moves the map control
     * buttons. VISIBLE gives a bottom margin of amap_logo_margin_bottom. GONE lifts the buttons by
     * openHeight minus goCardOffset plus that margin; for example, 600, 100 and 20 give 520 px.
     * The top margin is always reset to 0.
     */
    private void setBottomPanelVisibility(final int visibility) {
        setTabBarsVisibility(visibility);
        bottomCenterView.setVisibility(visibility);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mapControlButtons.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin,
                0,
                layoutParams.rightMargin,
                visibility == View.VISIBLE ? getResources().getDimensionPixelSize(R.dimen.amap_logo_margin_bottom) : (poiDetailView.getOpenHeight() - poiDetailView.getGoCardOffset())
                        + getResources().getDimensionPixelSize(R.dimen.amap_logo_margin_bottom));
        mapControlButtons.setLayoutParams(layoutParams);
        updateTrafficCardVisibility();
    }

    @Override
    public void onCKMapStyleLoaded(Style style, String styleId, boolean isSameStyleId) {
        // Only the "default" style counts; it retries a location move that was requested before
        // the map was ready.
        if (!"default".equals(styleId)) return;
        if (shouldMoveToLocation) {
            moveCameraToLocationIfNeeded();
        }
    }

    @Override
    public boolean onMapLongClick(LatLng point) {
        if (mapContainer != null && mapboxMap != null) {
            FeatureEntity customLocationPoiEntity = FeatureEntity.CustomLocationPoiEntity((float) point.getLatitude(), (float) point.getLongitude(), null);
            PoiManager.getInstance().cacheFeatureEntity(customLocationPoiEntity);
            // The threshold is two thirds of the height despite the variable name; for example, a
            // height of 900 gives 600, so presses below y = 600 trigger the pan.
            float halfScreenHeight = mapboxMap.getHeight() / 3f * 2f;
            if (mapboxMap.getProjection().toScreenLocation(point).y > halfScreenHeight) {
                final CameraPosition cameranow = mapboxMap.getCameraPosition();
                point = new LatLng(point.getLatitude(), cameranow.target.getLongitude());
                mapContainer.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
            CkPoiFeature ckPoiFeature = MapFeature.createCKPoiFeatureProperties(customLocationPoiEntity);
            if (ckPoiFeature != null) {
                showPoiDetail(ckPoiFeature, PoiEventRecordManager.PoiSource.CUSTOM);
            }
        }
        return false;
    }

    @Override
    public void onMarkerViewClicked(BaseMarker baseMarker) {
        if (mapContainer != null && mapboxMap != null) {
            // Relies on markerViews and searchResultFeatures having the same order and length.
            if (markerViews.contains(baseMarker) && searchResultFeatures != null) {
                int searchBatchIndex = markerViews.indexOf(baseMarker);
                FeatureEntity entity = searchResultFeatures.get(searchBatchIndex);
                final FeatureEntity currentEntity = poiDetailView.getFeatureEntity();
                if (entity.equals(currentEntity)) {
                    if (focusMarker != null && focusMarker.hasProduct()) {
                        focusMarker.setMode(FocusMarker.FocusTopMarkMode.Product);
                        return;
                    }
                } else {
                    CkPoiFeature ckPoiFeatureProperties = MapFeature.createCKPoiFeatureProperties(entity);
                    if (ckPoiFeatureProperties != null) {
                        focusOnPoi(ckPoiFeatureProperties, searchSource);
                    }
                }
            } else if (baseMarker instanceof com.garmetro.map.mapbox.marker.poi.BaseMarker) {
                PoiNode nodeData = ((com.garmetro.map.mapbox.marker.poi.BaseMarker) baseMarker).getCKNodeData();
                if (nodeData.data instanceof TypedPoi) {
                    if (nodeData.data.getType().equals("area")) {
                        AreaEntity area = AreasManager.getAreaEntity(nodeData.data.poiId);
                        if (area == null) return;
                        if (area.hasOnlyOneVisibleCity()) {
                            onCitySelected(area.getVisibleCities().iterator().next());
                            return;
                        }
                        if (mapContainer == null || mapboxMap == null) return;
                        MapboxUtils.showAreaMap(area, mapContainer);
                        mapContainer.getMapboxMap().deselectMarkers();
                    } else if (nodeData.data.getType().equals("city")) {
                        CityEntity city = AreasManager.getCityEntity(nodeData.data.poiId);
                        onCitySelected(city);
                    }
                }

            }
        }
    }

    @Override
    public void onWillLoadCKMapStyle(String styleId, boolean sameStyleId) {
    }

    @Override
    public void onCKMapClick(LatLng point, MapFeature2 ckPoiFeature) {
        if (mapContainer == null || mapboxMap == null) return;
        if (ckPoiFeature != null) {
            focusOnPoi(ckPoiFeature, PoiEventRecordManager.PoiSource.MAP);
        } else {
            if (searchResultFeatures == null || searchResultFeatures.size() == 0) {
                hidePoiDetail();
            } else {
                if (focusMarker != null) {
                    focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
                    focusMarker.animateMarker();
                }
            }
        }
    }

    @Override
    public void onObserverEvent(String eventName, Object eventData) {
        switch (eventName) {
            case "SelectedCityChanged":
                // Refreshes the title and the traffic-card entrance for every city change, before
                // the change-type check below.
                topNavBar.setMainTitleText(MainMapStatusManager.getMapModeStatus().getCityEntity().city);
                updateTrafficCardVisibility();
                // Changes tagged "drag_map" leave the camera where the user dragged it; any other
                // change hides the detail and jumps to the new city without animation.
                if (mapContainer != null && mapboxMap != null && !"drag_map".equals(MainMapStatusManager.getMapModeStatus().getChangeCityType())) {
                    hidePoiDetail();
                    moveMapToCity(false);
                }
                // City changed
                break;
            case "AppConfigChanged":
                updateAttributionVisibility();
                break;
            case "LocationChanged": {
                // For example, 20000 ms after onCreateView the elapsed time exceeds 15000, so the
                // window closes and the event is ignored.
                long duration = System.currentTimeMillis() - selectedCityTimestamp;
                if (duration > LOCATION_TIMEOUT) {
                    locationTimerActive = false;
                }
                if (!locationTimerActive) return;
                Location location = LocationMonitor.getInstance().getCurrentLocation();
                if (location == null) {
                    shouldMoveToLocation = false;
                    return;
                }
                LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                if (LocationToCityManager.getInstance().isInChina(myLocation)) {
                    shouldMoveToLocation = false;
                    return;
                }
                // The flag is set first so that moveCameraToLocationIfNeeded consumes it now, or
                // retries after the style loads if the map is not ready yet.
                shouldMoveToLocation = true;
                moveCameraToLocationIfNeeded();
                break ;
            }
            case "NfcCardInfoChanged":
                updateTrafficCardVisibility();
                break ;
        }
    }

    @Override
    public void onPoiDetailDragStatusChange(PoiDetailView view) {
        PoiDetailView.DragStatus newStatus = view.getCurrentDragStatus();
        if (newStatus == PoiDetailView.DragStatus.EXPANDED) {
            mapControlButtons.setVisibility(View.GONE);
            mapContainer.setRulerEnable(false);
            if (mapContainer != null && mapboxMap != null) {
                mapContainer.setMapMode(0, true);
                mapboxMap.getUiSettings().setLogoEnabled(false);
                mapboxMap.getUiSettings().setCompassEnabled(false);

                if (poiDetailView.getFeatureEntity() != null) {
                    CameraPosition cp = new CameraPosition.Builder()
                            .target(poiDetailView.getFeatureEntity().getLatLng())
                            .build();
                    // The y offset is -(topOffset - height) / 2; for example, topOffset 400 with
                    // height 1600 gives +600.
                    mapboxMap.animateCamera(MapboxUtils.newCameraPositionUpdateWithOffset(cp, 0, -(poiDetailView.getTopOffset() - mapboxMap.getUiSettings().getHeight()) / 2.0F));
                }
            }
        } else if (newStatus == PoiDetailView.DragStatus.OPEN) {
            mapControlButtons.setVisibility(View.VISIBLE);
            mapContainer.setRulerEnable(true);
            if (mapContainer != null && mapboxMap != null) {
                mapboxMap.getUiSettings().setLogoEnabled(true);
                mapboxMap.getUiSettings().setCompassEnabled(true);

                if (poiDetailView.getFeatureEntity() != null) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(poiDetailView.getFeatureEntity().getLatLng()));
                }
            }
        } else if (newStatus == PoiDetailView.DragStatus.CLOSE) {
            mapControlButtons.setVisibility(View.VISIBLE);
            mapContainer.setRulerEnable(true);
            if (mapContainer != null && mapboxMap != null) {
                mapboxMap.getUiSettings().setLogoEnabled(true);
                mapboxMap.getUiSettings().setCompassEnabled(true);
            }
        }
        updateTrafficCardVisibility();
    }

    @Override
    public void onPoiDetailOpenHeightChange(int openHeight) {
        // Re-applies the GONE layout so the control buttons follow the card's new open height.
        if (poiDetailView.getVisibility() == View.VISIBLE) {
            setBottomPanelVisibility(View.GONE);
        }
    }

    @Override
    public void onRouteClicked(FeatureEntity poiData, int position) {
        if (getContext() == null) return;
        RoutesActivity.startActivity(getContext(), null, null, poiData, false);
        Analytics.sendPoiInfoActionEvent("route");
        if (poiData.isCustomLocation()) {
            Analytics.sendUseCustomPoiEvent("route");
        }
        CKUtil.recordActionEvent(poiData, "route");
    }

    @Override
    public void onNearClicked(FeatureEntity poiData, int position) {
        // Opens the search box reset, with "near" as the source and this feature attached.
        openSearchBox(true, "near", poiData);
        Analytics.sendPoiInfoActionEvent("search_near");
        if (poiData.isCustomLocation()) {
            Analytics.sendUseCustomPoiEvent("near");
        }
        CKUtil.recordActionEvent(poiData, "search_near");
    }

    @Override
    public void onFavoriteClicked(FeatureEntity poiData, int position) {
        if (FavoriteManager.getInstance().isFavorite(poiData)) {
            showRemoveFavoriteDialog(poiData);
        } else {
            if (poiData.isCustomLocation()) {
                showAddFavoriteNameDialog(poiData);
                if(poiData.isCustomLocation() ) Analytics.sendUseCustomPoiEvent("favorite");
            } else {
                FavoriteManager.getInstance().add(poiData);
                Toast.makeText(getContext(), R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                Analytics.sendPoiInfoActionEvent("favorite");
                CKUtil.recordActionEvent(poiData, "favorite");
            }
        }
    }

    /**
     * Opens the naming dialog with the keyboard up. The confirm button starts disabled in the
     * cancel colour until FavoriteNameTextWatcher sees non-blank text. getButton is called after
     * show(), because AlertDialog creates its buttons when it is first shown.
     */
    private void showAddFavoriteNameDialog(final FeatureEntity poiData) {
        Analytics.onEvent("funnel_create_favorite_custom_poi", null);
        View titleView = View.inflate(getContext(), R.layout.dialog_favorite_input, null);
        final EditText editText = titleView.findViewById(R.id.edit_text);
        AlertDialog dlg = new AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(titleView)
                .setPositiveButton(R.string.confirm, new FavoriteNameConfirmListener(MapModeFragment.this, editText, poiData))
                .setNegativeButton(R.string.cancel, new HideKeyboardClickListener(MapModeFragment.this))
                .create();
        dlg.show();
        final Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setEnabled(false);
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_cancel_color));
        editText.addTextChangedListener(new FavoriteNameTextWatcher(MapModeFragment.this, editText, btn));
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseStatelessActivity) {
                ((BaseStatelessActivity) activity).showKeyboard(editText);
            }
        }
    }

    /**
     * Confirming runs RemoveFavoriteListener; cancelling just closes the dialog.
     */
    private void showRemoveFavoriteDialog(final FeatureEntity poiData) {
        View titleView = View.inflate(getContext(), R.layout.dialog_text_message, null);
        ((TextView) titleView.findViewById(R.id.textDialogMessage)).setText("您确定要取消收藏?");

        AlertDialog dlg = new AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(titleView)
                .setPositiveButton(R.string.confirm, new RemoveFavoriteListener(this, poiData))
                .setNegativeButton(R.string.cancel, null)
                .create();
        dlg.show();
    }


    @Override
    public void onAssistantClicked(FeatureEntity poiData, int position) {
        if (getContext() == null) return;
        Analytics.sendPoiInfoActionEvent("service");
        ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.POI_INFO, poiDetailView.getFeatureEntity());
    }

    @Override
    public void onDetailClicked(FeatureEntity poiData, int position) {
        // Only features with a detail page open it and send analytics.
        if (poiData.hasDetail()) {
            PoiWebActivity.startActivity(getContext(), poiData, "poi_web_type_detail");
            Analytics.sendPoiInfoActionEvent("url");
            CKUtil.recordActionEvent(poiData, "url");
        }
    }

    @Override
    public void onWeiboClicked(FeatureEntity poiData, int position) {
        // An empty link does nothing; otherwise it opens in CKWebActivity and both analytics calls
        // run.
        if (getActivity() == null) return;
        String weiboUrl = poiData.getWeiboUrl();
        if (!TextUtils.isEmpty(weiboUrl)) {
            Analytics.sendPoiInfoActionEvent("weibo");
            CKWebActivity.startGeneralActivity(getActivity(), weiboUrl, false, null);
            CKUtil.recordActionEvent(poiData, "weibo");
        }
    }

    @Override
    public void onImageClicked(FeatureEntity poiData, int position) {
        String trackingName;
        if (TextUtils.isEmpty(poiData.properties.xt_preset_id)) {
            String baiduImageUrl = poiData.getBaiduImageUrl();
            if (TextUtils.isEmpty(baiduImageUrl)) return;
            // These returns also skip the analytics below, so nothing is tracked when no URL or
            // activity is available.
            if (getActivity() == null) return;
            CKWebActivity.startGeneralActivity(getActivity(), baiduImageUrl, false,
                    getString(R.string.poi_detail_imgs_search_title));
            trackingName = "baidu_image";
        } else {
            openImagesWall(poiData);
            trackingName = "xitu";
        }
        Analytics.sendPoiInfoActionEvent(trackingName);
        CKUtil.recordActionEvent(poiData, trackingName);
    }

    @Override
    public void onShoppingMallClicked() {
        LaunchMPTransitView.launchMiniProgram(AppConfig.getWx_mp_id(),
                WeChatManager.getMPHomePath(WeChatManager.LaunchMPFrom.POI_INFO),
                "index",
                WeChatManager.LaunchMPFrom.POI_INFO,
                false,
                null);
    }

    @Override
    public void onProductItemClicked(ProductEntity productEntity) {
        LaunchMPTransitView.launchMiniProgram(productEntity, WeChatManager.LaunchMPFrom.POI_INFO);
        if (poiDetailView.isNeedToReportClickedProduct()) {
            Analytics.sendPoiProductEvent("funnel_click_product_in_poi_info",
                    lastPoiSource.getUmengSourceName());
            poiDetailView.setNeedToReportClickedProduct(false);
        }
    }

    @Override
    public void onPoiProductMarkerItemClickListener(ProductEntity productEntity) {
        LaunchMPTransitView.launchMiniProgram(productEntity, WeChatManager.LaunchMPFrom.MAP_MARKER);
        if (productMarkerPending) {
            Analytics.sendPoiProductEvent("funnel_click_product_marker",
                    lastPoiSource.getUmengSourceName());
            productMarkerPending = false;
        }
    }

    /**
     * The container is 78% of the screen width, and each of the two buttons is 40% of that. For
     * example, a 1080 px screen gives 842 px and two 336 px buttons. Tapping the root view
     * dismisses the dialog, and the buttons copy the address or the coordinates.
     */
    private void showCopyAddressDialog(FeatureEntity item) {
        if (item == null) return;
        Context context = getContext();
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_copy_address_handle_layout, null);
        builder.setView(view);
        copyAddressDialog = builder.show();
        // Makes the window's decor background transparent, leaving only the inflated layout
        // visible.
        copyAddressDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        View contentContainer = view.findViewById(R.id.contentContainer);
        final RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
        rllp.width = (int) (CKUtil.getScreenWidth(context) * 0.78);
        contentContainer.setLayoutParams(rllp);
        int textWidth = (int) ((rllp.width) * 0.4);
        TextView distanceView = view.findViewById(R.id.tvCopyAddress);
        distanceView.setWidth(textWidth);
        TextView timeView = view.findViewById(R.id.tvCopyLatLng);
        timeView.setWidth(textWidth);
        TextView textView = view.findViewById(R.id.tvText);
        textView.setText(item.properties.getAddress());

        view.findViewById(R.id.rootView).setOnClickListener(new DismissDialogClickListener(MapModeFragment.this));

        distanceView.setOnClickListener(new CopyAddressClickListener(MapModeFragment.this, item));

        timeView.setOnClickListener(new CopyCoordinateClickListener(MapModeFragment.this, item));
    }

    @Override
    public void onDirectionsCardsClicked(FeatureEntity feature) {
        if (TextUtils.isEmpty(feature.properties.getAddress())) {
            setDirectionCardVisibility(View.GONE);
            return;
        }
        if (getContext() == null) return;

        directionCardView.setAddress(feature.getNameForDirectionGuide(), feature.properties.getAddress());
        setDirectionCardVisibility(View.VISIBLE);
    }

    /**
     * Showing the card switches the nav bar colour and requests landscape; hiding it resets the
     * colour and requests portrait. Orientation is changed only when the host is a
     * BaseStatelessActivity.
     */
    private void setDirectionCardVisibility(int visibility) {
        directionCardView.setVisibility(visibility);

        FragmentActivity act = getActivity();
        BaseStatelessActivity activity = act instanceof BaseStatelessActivity ? (BaseStatelessActivity) act : null;
        if (visibility == View.VISIBLE) {
            setNavBarColor(R.color.moonstone_blue);
            if (activity != null) {
                activity.setOrientationChangedByUser(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            resetNavBarColor();
            if (activity != null) {
                activity.setOrientationChangedByUser(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    private void openImagesWall(FeatureEntity item) {
        if (item == null) return;
        if (mapContainer == null || mapboxMap == null) return;
        if (getContext() == null) return;
        // Opens the preset image wall for this feature with "look more" enabled, then slides it in
        // from the right.
        Intent intent = new Intent(getContext(), ImagesWallActivity.class);
        intent.putExtra("ps_id", item.properties.xt_preset_id);
        intent.putExtra("ps_from", "poi");
        intent.putExtra("show_look_more", true);

        Bundle extras = new Bundle();
        extras.putSerializable("request_mode", ImagesWallActivity.RequestMode.PRESET);
        intent.putExtras(extras);
        startActivity(intent);
        if (getActivity() == null) return;
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
    }

    // implements  poi back click
    @Override
    public void onPoiBackClicked(View view) {
        // The back button on the POI bar leaves the results and returns to the search box.
        exitPoiSearch();
    }

    // implements poi right click
    @Override
    public void onPoiRightClicked(View view) {
        // The right button on the POI bar drops the search state and stays on the map.
        resetSearchState();
    }

    // implements the event when click poi search box
    @Override
    public void onPoiSearchBoxClicked(View view) {
        exitPoiSearch();
    }

    // implements  search tag click
    @Override
    public void onMainRightSearchClicked(View view) {
        // Opens the search box reset, with "navi" as the source.
        Analytics.sendMainMenuClicked("search");
        openSearchBox(true, "navi", null);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (getContext() == null) return;
        if (getActivity() == null) return;

        MediaEntity item = (MediaEntity) adapter.getItem(position);
        if (item == null) return;

        if (item instanceof ImageEntity) {
            ImageEntity imageEntity = (ImageEntity) item;
            Intent intent = new Intent(getContext(), ImagesRelatedWallActivity.class);
            intent.putExtra("from", "city");
            intent.putExtra("image_id", imageEntity.id);

            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (item instanceof VideoIntroEntity) {
            VideoIntroEntity videoIntroEntity = (VideoIntroEntity) item;
            VideoActivity.startActivity(getActivity(), videoIntroEntity.id, VideoActivity.PlayInfoFrom.CITY_IMAGES.getFrom(),
                    VideoActivity.EnterFrom.CITY_IMAGES.getFrom(), null);
        }
    }


    @Override
    public void accountClicked(AccountBriefEntity account) {
        if (getContext() == null) return;
        // Opens the image wall in brand mode for the tapped account.
        Intent intent = new Intent(getContext(), ImagesWallActivity.class);
        intent.putExtra("brand_id", account.account_id);

        Bundle extras = new Bundle();
        extras.putSerializable("request_mode", ImagesWallActivity.RequestMode.BRAND);
        intent.putExtras(extras);
        startActivity(intent);
        if (getActivity() == null) return;
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
    }

    @Override
    public void onItemClickListener(VideoIntroEntity dataBean) {
        // Plays the tapped banner video, tagged with the city-banner source.
        if(getActivity() == null) return;

        VideoActivity.startActivity(getActivity(), dataBean.id, VideoActivity.PlayInfoFrom.CITY_BANNER.getFrom(),
                VideoActivity.EnterFrom.CITY_BANNER.getFrom(), null);
    }

    @Override
    public void onDirectionCardViewCloseClicked() {
        // Closing the direction card also restores the nav bar colour and portrait orientation.
        setDirectionCardVisibility(View.GONE);
    }

    @Override
    public void onMainTitleClicked(View navBar) {
        Analytics.sendMainMenuClicked("change_city");
        startActivity(new Intent(getContext(), AreaActivity.class));
    }

    @Override
    public MainViewMode getMainViewMode() {
        return MainViewMode.MAP;
    }

    @Override
    public void onPause() {
        // Saves the camera before super.onPause, while the map is still available.
        saveMapStatus();
        super.onPause();
    }

    @Override
    public void onBecomeInactive() {
        // The card and focus marker are dropped whenever this tab stops being active.
        hidePoiDetail();
        super.onBecomeInactive();
    }

    @Override
    public boolean handleBackPressed() {
        if(copyAddressDialog != null && copyAddressDialog.isShowing()){
            copyAddressDialog.dismiss();
            return true;
        }

        if (directionCardView.getVisibility() == View.VISIBLE) {
            setDirectionCardVisibility(View.GONE);
            return true;
        }
        if (poiDetailView != null && poiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.EXPANDED) {
            poiDetailView.setCurrentDragStatusToOpen();
            return true;
        }
        if (poiDetailView != null && poiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.OPEN) {
            hidePoiDetail();
            if (topNavBar != null && !topNavBar.isShowingMainTitleBar()) {
                openSearchBox(false, null, null);
            }
            return true;
        }
        return super.handleBackPressed();
    }


    @Override
    public void onDestroyView() {
        // Stops the location timer before the views go away.
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        unbindListeners();
        super.onDestroyView();
    }

    // implements mark view clicked
    @Override
    public void onNormalTopMarkerClicked() {
        // Switches the focus marker to product mode only during a search, and only when it has
        // products.
        if (mapContainer == null || mapboxMap == null) return;
        if (markerViews.isEmpty() || searchResultFeatures == null) return;
        if (focusMarker == null || !focusMarker.hasProduct()) return;
        focusMarker.setMode(FocusMarker.FocusTopMarkMode.Product);
    }

    // implements the event of clicked route in main view
    @Override
    public void onRouteBntClicked() {
        if (getContext() == null) return;
        Analytics.sendMainMenuClicked("route");
        // Starts route planning with no preset points.
        RoutesActivity.startActivity(getContext(), null, null, null, false);
    }

    @Override
    public void onScanViewClicked() {
        // Opens the QR-code scanner.
        Analytics.sendMainMenuClicked("scan");
        startActivity(new Intent(getContext(), QRCodeScanActivity.class));
    }


    // implements the event of clicked assistant in main view
    @Override
    public void onAssistantBntClicked() {
        if (getContext() == null) return;
        Analytics.sendMainMenuClicked("chat");
        // Starts the assistant chat from the main view, without a POI.
        ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.MAIN_VIEW);
    }

    @Override
    public void onAddressClicked(FeatureEntity item) {
        // A null item is ignored; showCopyAddressDialog also checks for null.
        if(item != null){
            showCopyAddressDialog(item);
        }
    }
}
