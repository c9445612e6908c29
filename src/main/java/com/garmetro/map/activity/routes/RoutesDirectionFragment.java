/*
 * Shows route search results on a map and, for transit routes, in a scrollable list with time and
 * preference headers. The host hands in a start request through setStartRouteCache, and
 * refreshRouteView turns it into a call to requestDirection. That call clears the map, draws start
 * and end markers, and asks RouteCacheManager for directions. The callback ignores stale answers,
 * stores the result per route type, builds one line and one point overlay per route, and fills
 * either the transit list or the route detail panel. When a route is chosen in the detail panel,
 * onSelectedRouteChange redraws that route's layers and station markers and fits the camera to it.
 * Map style changes, back presses and panel height changes all feed back into the same overlay
 * lists and camera-fitting code.
 */
package com.garmetro.map.activity.routes;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.directions.DirectionPreferenceEntity;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionTimeModeEntity;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.marker.RouteEndMarkerView;
import com.garmetro.map.mapbox.marker.StationMarker;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.overlay.RouteLineManager;
import com.garmetro.map.mapbox.overlay.RoutePointOverlay;
import com.garmetro.map.mapbox.overlay.StationOverlay;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.mapbox.station.StationFeature;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.RouteMapStationNameSwitchBtn;
import com.garmetro.map.view.route.RouteDetailView;
import com.garmetro.map.view.route.RouteLoadingView;
import com.garmetro.map.view.route.RouteTransitSchemeView;
import com.garmetro.map.view.route.StepTransitIconView;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the listener for its own map container, marker clicks, style loads, the detail panel's
 * drag, height and route-change events, and clicks on transit list cells. Because of this, most
 * map work below first checks that the container and its MapboxMap exist, and returns without
 * doing anything when they are missing.
 */
public class RoutesDirectionFragment extends BaseRouteMapFragment implements View.OnClickListener, CKMapContainer.CKMapReadyListener,
        CKMapContainer.CKMapClickListener, MapStyle.StyleLoadListener, MarkerManager.OnMarkerClickListener, RouteDetailView.DragStatusListener, RouteDetailView.HeaderPageHeightListener, RouteDetailView.RouteChangeListener, SimpleCell.OnCellClickListener<DirectionRouteEntity> {
    private static final String TAG = "RoutesDirectionFragment";
    private SimpleRecyclerView transitList;
    private ProgressBar progressBar;

    private ViewGroup bottomMapWidgetContainer;

    /**
     * The request currently being shown. Nearly every map or list action returns early while it is
     * null, so nothing is drawn until setStartRouteCache has been called.
     */
    private RouteCacheManager.DirectionRequest startRouteCache;
    /**
     * Along with walkingRoute and drivingRoute below, holds the request from the last result
     * received for that route type. setDirectionResult fills these, routeOf reads them, and
     * onDestroyView clears them.
     */
    private RouteCacheManager.DirectionRequest transitRoute;
    private RouteCacheManager.DirectionRequest walkingRoute;
    private RouteCacheManager.DirectionRequest drivingRoute;
    /**
     * Index into directionResult's routes, and also into routeLines and routePoints, which
     * showRouteResult builds in the same order. It stays null until the detail panel reports a
     * selection, and while it is null resetMap and findStationAt fall back to other behaviour.
     */
    private Integer selectedRouteIndex;
    private DirectionResultEntity directionResult;
    private TextView transitTimeText;
    private TextView transitPrefText;
    private RouteLoadingView routeLoadingView;
    private RouteMapStationNameSwitchBtn stationNameSwitchBtn;

    private View transitContainer;
    private View transitTimeAndPrefContainer;
    private View transitTimeContainer;
    private View transitTimeIcon;
    private View travelTimeSign;
    private View transitPrefContainer;
    private View transitPrefIcon;
    private View transitPrefSign;
    private View transitPrefIconUpdate;
    /**
     * One line manager and one point overlay per route of the current result, kept index-aligned
     * with the result's routes. They are used both to clear the map and to redraw only the
     * selected route.
     */
    private List<RouteLineManager> routeLines = new ArrayList<>();
    private List<RoutePointOverlay> routePoints = new ArrayList<>();
    /**
     * Whether station markers show their names. New StationMarkers read it when they are created,
     * and toggleStationNames pushes a changed value to markers already on the map.
     */
    private boolean nameVisible = true;
    /**
     * The last list of points given to fitBounds. It is kept so that OnHeaderViewPageHeightChanged
     * can fit the same area again after the bottom padding changes.
     */
    private List<LatLng> currentLatLngs;

    RouteDetailView routeDetailView;
    RouteDetailView.RoutePreviewListener previewListener;
    OptionClickListener optionListener;
    RouteDetailView.DragStatusListener dragStatusListener;
    /**
     * Elapsed-realtime nanoseconds of the most recent direction request. Each callback carries the
     * timestamp it was made with, so only the newest request updates the UI.
     */
    private long requestTimestamp;
    private View lineBetweenView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes_director, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires up the map container, buttons and panels, then starts a request if a start request
        // was already set before the view existed.
        super.onViewCreated(view, savedInstanceState);

        this.mapContainer = view.findViewById(R.id.mapContainer);
        this.mapContainer.setPage("routes_overview");
        this.mapContainer.setShowRegionMarkers(false);
        this.mapContainer.setCkMapReadyEventListener(this);
        this.mapContainer.setMarkerViewClickEventListener(this);
        this.mapContainer.setOnCKMapStyleLoadedListener(this);
        this.mapContainer.setMapZoomButton((MapZoomButton) view.findViewById(R.id.mapZoomButton));
        this.mapContainer.setMyLocationButton((MyLocationButton) view.findViewById(R.id.myLocationButton));
        this.mapContainer.setMapStyleId("route");
        // The map container is added as a lifecycle observer, so it follows this fragment's
        // lifecycle events.
        getLifecycle().addObserver(this.mapContainer);

        this.bottomMapWidgetContainer = view.findViewById(R.id.bottomMapWidgetContainer);

        view.findViewById(R.id.mapResetButton).setOnClickListener(this);
        lineBetweenView = view.findViewById(R.id.lineBetweenNameSwitchBtnAndMapResetButton);

        this.stationNameSwitchBtn = view.findViewById(R.id.routeMapStationNameSwitchBtn);
        this.stationNameSwitchBtn.highlightName(this.nameVisible);
        this.stationNameSwitchBtn.setOnClickListener(this);

        this.transitContainer = view.findViewById(R.id.llTransitContainer);
        this.transitTimeAndPrefContainer = view.findViewById(R.id.transitTimeAndPrefContainer);
        this.transitTimeContainer = view.findViewById(R.id.rlTransitTimeContainer);
        this.transitTimeIcon = view.findViewById(R.id.taTransitTimeIcon);
        this.travelTimeSign = view.findViewById(R.id.travelTimeSign);
        view.findViewById(R.id.transitUpdateTime).setOnClickListener(this);
        this.transitTimeText = view.findViewById(R.id.tvTransitTime);
        this.transitPrefContainer = view.findViewById(R.id.rlTransitPrefContainer);
        view.findViewById(R.id.transitUpdatePref).setOnClickListener(this);
        this.transitPrefIcon = view.findViewById(R.id.transitPrefIcon);
        this.transitPrefSign = view.findViewById(R.id.transitPrefSign);
        this.transitPrefIconUpdate = view.findViewById(R.id.transitPrefIconUpdate);
        this.transitPrefText = view.findViewById(R.id.transitPref);
        this.progressBar = view.findViewById(R.id.progressbar);

        this.transitList = view.findViewById(R.id.recyclerViewTransit);

        this.routeDetailView = view.findViewById(R.id.routeDetailView);
        // previewListener may have been set before the view existed. Passing it on here, together
        // with the same handoff in setPreviewListener, means the panel gets it whichever comes
        // first.
        this.routeDetailView.setOnRoutePreviewListener(this.previewListener);
        this.routeDetailView.setOnDragStatusChangeListener(this);
        this.routeDetailView.setOnRouteLoadingViewClickListener(this);
        this.routeDetailView.setOnHeaderViewPageHeightChangedListener(this);
        this.routeDetailView.setOnRouteChangeListener(this);
        this.refreshTrafficCard();

        // The loading layout fills the whole list area and serves as the list's empty-state view.
        // As a result, loading and error statuses appear in place of the list until cells are
        // added.
        View loadingContainer = View.inflate(this.getContext(), R.layout.loading_route, null);
        this.routeLoadingView = loadingContainer.findViewById(R.id.routeLoadingView);
        loadingContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.routeLoadingView.setOnClickListener(this);
        this.transitList.setEmptyStateView(loadingContainer);
        this.transitList.showEmptyStateView();

        // If the map is not ready yet, requestDirection returns without doing anything. The later
        // onCKMapStyleLoaded call runs refreshRouteView again, which then performs the request.
        this.refreshRouteView();
    }

    private void initMapViews(View view) {
        this.mapContainer = view.findViewById(R.id.mapContainer);
        this.mapContainer.setPage("routes_overview");
        this.mapContainer.setShowRegionMarkers(false);
        this.mapContainer.setCkMapReadyEventListener(this);
        this.mapContainer.setMarkerViewClickEventListener(this);
        this.mapContainer.setOnCKMapStyleLoadedListener(this);
        this.mapContainer.setMapZoomButton((MapZoomButton) view.findViewById(R.id.mapZoomButton));
        this.mapContainer.setMyLocationButton((MyLocationButton) view.findViewById(R.id.myLocationButton));
        this.mapContainer.setMapStyleId("route");
        getLifecycle().addObserver(this.mapContainer);

        this.bottomMapWidgetContainer = view.findViewById(R.id.bottomMapWidgetContainer);

        view.findViewById(R.id.mapResetButton).setOnClickListener(this);
        lineBetweenView = view.findViewById(R.id.lineBetweenNameSwitchBtnAndMapResetButton);

        this.stationNameSwitchBtn = view.findViewById(R.id.routeMapStationNameSwitchBtn);
        this.stationNameSwitchBtn.highlightName(this.nameVisible);
        this.stationNameSwitchBtn.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Drops the cached per-type requests and unregisters this fragment from RouteCacheManager.
        // This matches the fragment being passed as the owner in getDirection, so no callback
        // touches the destroyed views afterwards.
        this.transitRoute = null;
        this.walkingRoute = null;
        this.drivingRoute = null;

        CKUtil.hideProgressBar(progressBar);

        RouteCacheManager.getInstance().removeCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onCKMapReady(CKMapContainer mapContainer, MapboxMap mapboxMap) {
        // Pushes the map logo and the ruler down by the title bar height and then enables both.
        // The top margin grows by title_height_new, and the other margins stay as they were.
        int titleHeight = this.getResources().getDimensionPixelSize(R.dimen.title_height_new);
        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setLogoMargins(uiSettings.getLogoMarginLeft(), uiSettings.getLogoMarginTop() + titleHeight,
                uiSettings.getLogoMarginRight(), uiSettings.getLogoMarginBottom());
        uiSettings.setLogoEnabled(true);
        mapContainer.setRulerMargins(mapContainer.getRulerMarginLeft(),
                mapContainer.getRulerMarginTop() + titleHeight,
                mapContainer.getRulerMarginRight(), mapContainer.getRulerMarginBottom());
        mapContainer.setRulerEnable(true);
        // Map click handling is only registered once the map is ready, so onCKMapClick can assume
        // the container already has a map.
        mapContainer.setOnCKMapClickListener(this);
    }

    @Override
    public void onCKMapStyleLoaded(Style style, String styleId, boolean lightTheme) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            MapboxUtils.addRouteLineSpriteImageToMap(style);
            MapboxUtils.addRouteStationSpriteImageToMap(style);
            this.refreshRouteView();
        }
    }

    @Override
    public void onWillLoadCKMapStyle(String previousStyleId, boolean lightTheme) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            this.clearMapOverlays(this.routeLines, this.routePoints);
        }
    }

    @Override
    public void onClick(View v) {
        // The click came from the list's loading view or the detail panel's loading view. Only an
        // ERROR or ERROR_NO_NETWORK status triggers a retry, and any other status is ignored. The
        // cast to RouteLoadingView assumes that every view matched here is that type.
        if (this.routeLoadingView == v || this.routeDetailView.isRouteLoadingView(v)) {
            RouteCacheManager.Status status = ((RouteLoadingView) v).getStatus();
            if (this.startRouteCache != null && (status == RouteCacheManager.Status.ERROR || status == RouteCacheManager.Status.ERROR_NO_NETWORK)) {
                this.refreshRouteView();
                return;
            }
        } else {
            switch (v.getId()) {
                case R.id.mapResetButton:
                    this.resetMap();
                    break;
                case R.id.routeMapStationNameSwitchBtn:
                    this.toggleStationNames();
                    break;
                // Both option rows pass the current result's data to the host and do nothing until
                // a result and a listener exist.
                case R.id.transitUpdatePref:
                    if (this.optionListener == null) {
                        return;
                    }

                    if (this.directionResult == null) {
                        return;
                    }

                    this.optionListener.onClickPref(this.directionResult.getPrefs());
                    break;
                case R.id.transitUpdateTime:
                    if (this.optionListener == null) {
                        return;
                    }

                    if (this.directionResult == null) {
                        return;
                    }

                    this.optionListener.onClickTimeMode(this.directionResult.getResultTimeEntity());
            }
        }

    }

    private void toggleStationNames() {
        // Flips the flag, updates the switch highlight, and then applies the new setting to every
        // StationMarker already on the map.
        this.nameVisible = !this.nameVisible;
        this.stationNameSwitchBtn.highlightName(this.nameVisible);
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
            Iterator iterator = this.mapContainer.getMarkerViewManager().getMarkers(StationMarker.class).iterator();

            while (iterator.hasNext()) {
                BaseMarker marker = (BaseMarker) iterator.next();
                ((StationMarker) marker).setNameVisible(this.nameVisible);
            }

        }
    }

    @Override
    public void resetMap() {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {

            if (this.startRouteCache == null) return;
            // The size check guards against a stale index. For example, with selectedRouteIndex 2
            // and only 2 routes in a new result, the code falls through to fitStartEndBounds.
            if (this.selectedRouteIndex != null && this.directionResult != null && this.directionResult.getRoutes().size() > this.selectedRouteIndex) {
                DirectionRouteEntity selectedRouteEntity = this.directionResult.getRoutes().get(this.selectedRouteIndex);
                List<LatLng> latLngList = new ArrayList<>(2);
                LatLng northEast = selectedRouteEntity.getNortheastLatLng();
                LatLng southWest = selectedRouteEntity.getSouthwestLatLng();
                if (northEast == null || southWest == null) {
                    northEast = this.startRouteCache.getStartPoi().getLatLng();
                    southWest = this.startRouteCache.getEndPoi().getLatLng();
                }

                latLngList.add(northEast);
                latLngList.add(southWest);
                this.fitBounds(latLngList);
            } else {
                this.fitStartEndBounds();
            }
        }
    }

    private void onRouteStatus(RouteCacheManager.Status status) {
        if (this.startRouteCache != null && (status == RouteCacheManager.Status.ERROR || status == RouteCacheManager.Status.ERROR_NO_NETWORK)) {
            this.refreshRouteView();
        }

    }

    /**
     * Animates the camera to centre on the given point at an absolute zoom. Callers pass the
     * current zoom plus an offset. Nothing happens without a map.
     */
    final void moveCamera(double latitude, double longitude, double zoom) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
            positionBuilder.zoom(zoom);
            LatLng targetLatLng = new LatLng(latitude, longitude);
            positionBuilder.target(targetLatLng);
            this.mapContainer.animateCamera(CameraUpdateFactory.newCameraPosition(positionBuilder.build()));
        }

    }

    /**
     * Folds the detail panel if it is open, and does nothing before the view exists.
     */
    final void foldRouteDetail() {
        if (this.routeDetailView == null) return;
        if (!this.routeDetailView.isFolded()) this.routeDetailView.setToFolded();
    }

    /**
     * Returns true when the back press was consumed. An expanded detail panel is folded first. For
     * a transit route whose list was hidden by a cell click, the list is shown again and the
     * compass is clicked. In every other case the result is cleared, the header is hidden, and
     * false lets the host handle the back press.
     */
    public boolean onBackPressed() {
        if (this.getView() == null) {
            CKUtil.hideProgressBar(progressBar);
            this.directionResult = null;
            this.updateTransitHeader(directionResult);
            return false;
        } else if (!this.routeDetailView.isFolded()) {
            this.routeDetailView.setToFolded();
            return true;
        } else if (this.startRouteCache == null || this.startRouteCache.getRouteType() != RouteCacheManager.RouteType.Transit || this.transitContainer.getVisibility() == View.VISIBLE) {
            CKUtil.hideProgressBar(progressBar);
            this.directionResult = null;
            this.updateTransitHeader(directionResult);
            return false;
        } else {
            this.transitContainer.setVisibility(View.VISIBLE);
            if (mapContainer != null) this.mapContainer.clickCompass();
            return true;
        }
    }

    /**
     * Stores the listener, and passes it on right away only when the view, and so routeDetailView,
     * exists. Otherwise onViewCreated passes it on later.
     */
    final void setPreviewListener(RouteDetailView.RoutePreviewListener previewListener) {
        this.previewListener = previewListener;
        if (this.getView() != null) {
            this.routeDetailView.setOnRoutePreviewListener(previewListener);
        }

    }

    /**
     * Receives clicks on the transit time and preference rows. Without it those rows do nothing.
     */
    final void setOptionListener(OptionClickListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Receives the detail panel's fold state, forwarded from onDragStatusChanged.
     */
    final void setDragListener(RouteDetailView.DragStatusListener dragStatusListener) {
        this.dragStatusListener = dragStatusListener;
    }

    /**
     * Sets the active request, then refreshes the route display and the traffic-card button, since
     * both depend on the start and end points.
     */
    final void setStartRouteCache(RouteCacheManager.DirectionRequest routeParam) {
        this.startRouteCache = routeParam;
        this.refreshRouteView();
        this.refreshTrafficCard();
    }

    /**
     * Returns the request of the last result received for the given type, or null if none has
     * arrived since the view was created.
     */
    final RouteCacheManager.DirectionRequest routeOf(RouteCacheManager.RouteType type) {
        switch (type) {
            case Driving:
                return this.drivingRoute;
            case Walking:
                return this.walkingRoute;
            case Transit:
                return this.transitRoute;
            default:
                return null;
        }
    }

    /**
     * The button is offered only when no card is stored and the device has an NFC reader. Once a
     * route is set, at least one of its start or end points must also have area code "kr". For
     * example, a route between two points outside "kr" hides the button even on an NFC device.
     */
    private void refreshTrafficCard() {
        if (this.routeDetailView == null) return;

        boolean isShowTrafficCardBtn = TCOManager.getCard() == null && NfcUtil.hasNFCReader();
        if (isShowTrafficCardBtn && this.startRouteCache != null) {
            FeatureEntity[] features = new FeatureEntity[]{this.startRouteCache.getStartPoi(), this.startRouteCache.getEndPoi()};
            isShowTrafficCardBtn = false;
            for (FeatureEntity f : features) {
                if (f != null && "kr".equals(f.getAreaCode())) {
                    isShowTrafficCardBtn = true;
                    break;
                }
            }
        }
        this.routeDetailView.refreshTrafficCardBntVisibility(isShowTrafficCardBtn);
    }

    /**
     * Only applies to a transit route that already has a result with a time entity. The new entity
     * keeps the previous result's time zone offset, replaces the mode and timestamp, and is stored
     * on the active request before a new request with a visible progress bar.
     */
    final void updateTimeMode(RouteCacheManager.TimeMode mode, long timestamp) {
        if (this.getView() != null && this.startRouteCache != null) {
            if (this.directionResult != null && this.directionResult.getResultTimeEntity() != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null
                    && this.startRouteCache.getRouteType() == RouteCacheManager.RouteType.Transit) {
                DirectionTimeModeEntity timeEntity = new DirectionTimeModeEntity();
                timeEntity.timestamp = timestamp;
                timeEntity.time_mode = mode.getString();
                timeEntity.time_zone_offset = this.directionResult.getResultTimeEntity().time_zone_offset;
                this.startRouteCache.setTimeEntity(timeEntity);
                this.requestDirection(true);
            }
        }
    }

    /**
     * Stores the chosen preference id on the active transit request and requests again. A null
     * preference, a non-transit route, or a missing map makes this do nothing.
     */
    final void updatePreference(DirectionPreferenceEntity pref) {
        if (this.getView() != null && this.startRouteCache != null && pref != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null
                && this.startRouteCache.getRouteType() == RouteCacheManager.RouteType.Transit) {
            this.startRouteCache.setPrefId(pref.id);
            this.requestDirection(true);
        }
    }

    /**
     * Resets the UI for the active route type and then starts a request without the progress bar.
     * Transit shows the list area with a LOADING status and the station-name switch. Other types
     * hide the list and the switch and tell the detail panel a request has started.
     */
    private void refreshRouteView() {
        if (this.getView() != null && this.startRouteCache != null) {
            CKUtil.hideProgressBar(progressBar);

            if (this.startRouteCache.getRouteType() == RouteCacheManager.RouteType.Transit) {
                this.transitContainer.setVisibility(View.VISIBLE);
                // Clearing the cells makes the list show its empty-state loading view, which now
                // reflects the LOADING status.
                this.routeLoadingView.refreshStatus(this.startRouteCache.getRouteType(), RouteCacheManager.Status.LOADING, this.startRouteCache.getStartPoi().getLatLng(), this.startRouteCache.getEndPoi().getLatLng());
                this.clearTransitCells();
                this.lineBetweenView.setVisibility(View.VISIBLE);
                this.stationNameSwitchBtn.setVisibility(View.VISIBLE);
            } else {
                this.transitContainer.setVisibility(View.GONE);
                this.routeDetailView.setStartRequestRouteResult(this.startRouteCache.getRouteType());
                this.lineBetweenView.setVisibility(View.GONE);
                this.stationNameSwitchBtn.setVisibility(View.GONE);
            }

            this.requestDirection(false);
        }
    }

    /**
     * Removes the transit cells only when there are some, which brings back the loading
     * empty-state view.
     */
    private void clearTransitCells() {
        if (!this.transitList.isEmpty()) {
            this.transitList.removeAllCells();
        }
    }

    /**
     * resetTransitToolbar only decides whether the progress bar is shown. It is true for time or
     * preference changes and false for a fresh route. Before calling RouteCacheManager, the method
     * clears old overlays and draws the start and end markers, which also fits the camera to them.
     * So the camera always shows both endpoints while the request is pending.
     */
    private void requestDirection(boolean resetTransitToolbar) {
        if (this.getView() != null && this.startRouteCache != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            if (resetTransitToolbar) {
                CKUtil.showProgressBar(progressBar);
            }

            this.clearMapOverlays(this.routeLines, this.routePoints);
            this.addStartEndMarkers();
            // Stamped before the request and captured by the callback. If the user changes time or
            // preference before an answer arrives, requestTimestamp moves on and the earlier
            // callback's isLatestRequest returns false.
            this.requestTimestamp = SystemClock.elapsedRealtimeNanos();

            RouteCacheManager.getInstance().getDirection(this, this.startRouteCache, new RouteCacheManager.DirectionCallback(this.requestTimestamp) {
                @Override
                public final void onSuccess(DirectionResultEntity result) {
                    // Stale answers are dropped entirely, including the progress bar. The newer
                    // request that overwrote requestTimestamp is responsible for hiding it.
                    if (this.isLatestRequest()) {
                        CKUtil.hideProgressBar(progressBar);
                        setDirectionResult(result);
                        showRouteResult(startRouteCache, result);
                    }

                }

                @Override
                public final void onFail(RouteCacheManager.Status status, DirectionResultEntity result) {
                    // On failure the loading views show the status first. With no result, a toast
                    // says whether the network is down or the request failed, and the header is
                    // updated only if the list is empty. A partial result is stored and shown in
                    // the header, with a line built from only the start and end coordinates.
                    if (this.isLatestRequest()) {
                        CKUtil.hideProgressBar(progressBar);

                        if (startRouteCache != null) {
                            routeLoadingView.refreshStatus(startRouteCache.getRouteType(), status, startRouteCache.getStartPoi().getLatLng(), startRouteCache.getEndPoi().getLatLng());
                            routeDetailView.setRouteResultFail(result, status);
                        }

                        if (result == null) {
                            Context context = CKMapApplication.getContext();
                            CKUtil.showCenterShortToast(context, context.getResources().getString(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.no_network_error_msg));
                            if (transitList.isEmpty()) {
                                updateTransitHeader(result);
                            }

                            return;
                        }

                        setDirectionResult(result);
                        if (startRouteCache != null && startRouteCache.getRouteType() == RouteCacheManager.RouteType.Transit) {
                            clearTransitCells();
                        }

                        updateTransitHeader(result);
                        addRouteOverlays(startRouteCache);
                    }

                }

                private boolean isLatestRequest() {
                    // True only when the value this callback holds equals requestTimestamp,
                    // meaning no newer request has been made since this one.
                    return requestTimestamp == (Long) this.context;
                }
            });
        }
    }

    /**
     * Keeps the result as the current one and also files its request under its route type for
     * routeOf. The result must be non-null, since its request parameters are read directly.
     */
    private void setDirectionResult(DirectionResultEntity result) {
        this.directionResult = result;
        switch (result.getRequestParam().getRouteType()) {
            case Driving:
                this.drivingRoute = result.getRequestParam();
                break;
            case Walking:
                this.walkingRoute = result.getRequestParam();
                break;
            case Transit:
                this.transitRoute = result.getRequestParam();
                break;
            default:
        }

    }

    /**
     * Builds the transit header from a result, or hides its parts when the result is null. The
     * time row needs a time entity with at least one valid mode. The preference row needs a
     * non-empty preference list. The icons and the list's top margin follow from which rows are
     * visible.
     */
    private void updateTransitHeader(DirectionResultEntity result) {
        DirectionTimeModeEntity selectedTimeEntity = result == null ? null : result.getResultTimeEntity();
        if (result == null || selectedTimeEntity == null || selectedTimeEntity.valid_modes == null || selectedTimeEntity.valid_modes.isEmpty()) {
            this.transitTimeContainer.setVisibility(View.GONE);
        } else {
            Calendar calendar = TimeUtil.getCalendar(selectedTimeEntity.timestamp, selectedTimeEntity.time_zone_offset);
            calendar.set(13, 0);
            SimpleDateFormat timeFormat;
            // First and Last modes show only month and day. Other modes also show hours and
            // minutes. In every mode the localized mode name is appended after the formatted time.
            switch (RouteCacheManager.TimeMode.getValueByString(selectedTimeEntity.time_mode)) {
                case First:
                case Last:
                    timeFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                    break;
                default:
                    timeFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
            }
            timeFormat.setTimeZone(calendar.getTimeZone());

            StringBuilder builder = new StringBuilder();
            // time_zone_offset is compared in seconds, so the device's raw offset is divided by
            // 1000. For example, a result offset of 32400 against a device offset of 28800000 ms
            // (28800 s) adds the time zone hint in front of the time.
            if (selectedTimeEntity.time_zone_offset != TimeZone.getDefault().getRawOffset() / 1000) {
                builder.append(this.getResources().getString(R.string.transit_time_zone_hint));
            }

            this.setTransitTimeText(builder.append(timeFormat.format(calendar.getTime())).append(RouteCacheManager.TimeMode.getValueByString(selectedTimeEntity.time_mode).getLocalizedName()).toString());
            this.transitTimeContainer.setVisibility(View.VISIBLE);
        }

        if (result != null && result.getPrefs() != null && !result.getPrefs().isEmpty()) {
            this.transitPrefContainer.setVisibility(View.VISIBLE);
            List<DirectionPreferenceEntity> prefs = result.getPrefs();
            DirectionPreferenceEntity selectedPref = null;
            for (int i = 0; i < prefs.size(); ++i) {
                DirectionPreferenceEntity pref = prefs.get(i);
                if (pref.selected) {
                    selectedPref = pref;
                    break;
                }
            }

            // When no preference is flagged as selected, the first one is shown as a default. An
            // empty list never reaches here because of the isEmpty check above.
            if (selectedPref == null) {
                selectedPref = prefs.get(0);
            }

            this.setTransitPrefText(selectedPref.name);
        } else {
            this.transitPrefContainer.setVisibility(View.GONE);
        }

        // 显示切换图标
        if (transitPrefContainer.getVisibility() == View.GONE && transitTimeContainer.getVisibility() == View.GONE) {
            this.transitTimeAndPrefContainer.setVisibility(View.GONE);
        } else if (transitPrefContainer.getVisibility() == View.VISIBLE && transitTimeContainer.getVisibility() == View.VISIBLE) {
            this.transitTimeAndPrefContainer.setVisibility(View.VISIBLE);
            this.transitTimeIcon.setVisibility(View.GONE);
            this.travelTimeSign.setVisibility(View.GONE);
            this.transitPrefIcon.setVisibility(View.GONE);
            this.transitPrefSign.setVisibility(View.GONE);
            this.transitPrefIconUpdate.setVisibility(View.VISIBLE);
        } else if (transitPrefContainer.getVisibility() == View.VISIBLE) {
            this.transitTimeAndPrefContainer.setVisibility(View.VISIBLE);
            this.transitPrefIcon.setVisibility(View.VISIBLE);
            this.transitPrefSign.setVisibility(View.VISIBLE);
            this.transitPrefIconUpdate.setVisibility(View.GONE);

        } else {
            this.transitTimeAndPrefContainer.setVisibility(View.VISIBLE);
            this.transitTimeIcon.setVisibility(View.VISIBLE);
            this.travelTimeSign.setVisibility(View.VISIBLE);
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.transitList.getLayoutParams();
        // The list is pushed down by 52dp whenever the header container is visible, and back to
        // the top when it is gone, so the header never covers the first cell.
        layoutParams.topMargin = this.transitTimeAndPrefContainer.getVisibility() == View.VISIBLE ? CKUtil.dip2px(52.0F) : 0;
        this.transitList.setLayoutParams(layoutParams);
    }

    private void setTransitPrefText(String prefText) {
        // The size is reset to 14dp on every update so an
        // earlier shrink does not stick to a shorter text.
        this.transitPrefText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
        this.transitPrefText.setText(prefText);
        // After layout, the text is measured against the view's width. If it overflows, it drops
        // to 10dp and the listener removes itself. If it fits, the listener stays attached and
        // checks again on later layouts.
        this.transitPrefText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (CKUtil.getTextWidth(RoutesDirectionFragment.this.transitPrefText) > RoutesDirectionFragment.this.transitPrefText.getWidth()) {
                    RoutesDirectionFragment.this.transitPrefText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
                    RoutesDirectionFragment.this.transitPrefText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
        this.transitPrefText.requestLayout();
        this.transitPrefContainer.requestLayout();
    }

    /**
     * Sets the time text using the same 14dp reset and 10dp overflow shrink as setTransitPrefText.
     */
    private void setTransitTimeText(String timeText) {
        this.transitTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
        this.transitTimeText.setText(timeText);
        this.transitTimeText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (CKUtil.getTextWidth(RoutesDirectionFragment.this.transitTimeText) > RoutesDirectionFragment.this.transitTimeText.getWidth()) {
                    RoutesDirectionFragment.this.transitTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
                    RoutesDirectionFragment.this.transitTimeText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
        this.transitTimeText.requestLayout();
        this.transitTimeContainer.requestLayout();
    }

    /**
     * Draws a fallback line and point overlay from only the start and end coordinates of the
     * request, after emptying the overlay lists. It is used when a failed request still returned a
     * result.
     */
    private void addRouteOverlays(RouteCacheManager.DirectionRequest routeParam) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            this.routeLines.clear();
            this.routePoints.clear();

            RouteLineManager routeLineManager = RouteLineManager.createRouteLine(routeParam.getStartPoi().getLatLng(), routeParam.getEndPoi().getLatLng());
            this.routeLines.add(routeLineManager);
            // Sources are added before the line layers, which are then added for each line.
            this.addRouteSources(this.routeLines);

            for (RouteLineManager l : this.routeLines) {
                l.addLineLayer(this.mapContainer.getMapboxMap());
            }

            RoutePointOverlay overlay = RoutePointOverlay.createRoutePoint(routeParam.getStartPoi().getLatLng(), routeParam.getEndPoi().getLatLng(), null, true);
            this.routePoints.add(overlay);
            for (RoutePointOverlay p : this.routePoints) {
                p.add(this.mapContainer.getMapboxMap());
            }
        }
    }

    /**
     * Builds one line and one point overlay per route in route order, so index i in routeLines and
     * routePoints matches route i. Only sources are added here. Line layers and points are drawn
     * when a route is selected in onSelectedRouteChange.
     */
    private void showRouteResult(RouteCacheManager.DirectionRequest routeParam, DirectionResultEntity result) {
        this.routeLines.clear();
        this.routePoints.clear();
        List<DirectionRouteEntity> routeList = result.getRoutes();

        for (int i = 0; i < routeList.size(); ++i) {
            DirectionRouteEntity route = routeList.get(i);

            RouteLineManager routeLineManager = RouteLineManager.createRouteLine(route, routeParam, false);
            this.routeLines.add(routeLineManager);

            RoutePointOverlay overlay = RoutePointOverlay.createRoutePoint(route, true);
            this.routePoints.add(overlay);
        }

        this.addRouteSources(this.routeLines);

        routeList = result.getRoutes();
        // For transit, the list gets one expandable cell per route, each reporting clicks to
        // onCellClicked. An empty route list instead shows FAIL_UNKNOWN_ERROR in the loading view.
        // Other types pass the whole result to the detail panel.
        if (routeParam.getRouteType() == RouteCacheManager.RouteType.Transit) {
            this.clearTransitCells();

            if (routeList.isEmpty()) {
                this.routeLoadingView.refreshStatus(result.getRequestParam().getRouteType(), RouteCacheManager.Status.FAIL_UNKNOWN_ERROR, routeParam.getStartPoi().getLatLng(), routeParam.getEndPoi().getLatLng());
            } else {
                this.transitContainer.setVisibility(View.VISIBLE);
                List<SimpleCell> transitAdapters = new ArrayList<>(routeList.size());
                Iterator iterator = routeList.iterator();

                while (iterator.hasNext()) {
                    DirectionRouteEntity routeEntity = (DirectionRouteEntity) iterator.next();
                    RoutesDirectionFragment.RouteSchemeAdapter adapter = new RoutesDirectionFragment.RouteSchemeAdapter(routeEntity);
                    transitAdapters.add(adapter);
                    adapter.setOnCellClickListener(this);
                }

                this.routeLoadingView.refreshStatus(result.getRequestParam().getRouteType(), RouteCacheManager.Status.SUCCESS, routeParam.getStartPoi().getLatLng(), routeParam.getEndPoi().getLatLng());
                this.transitList.addCells(transitAdapters);
            }

            this.updateTransitHeader(result);
        } else {
            this.routeDetailView.setRouteResult(result);
        }

    }

    private void showTransitResult(DirectionResultEntity result, RouteCacheManager.DirectionRequest routeParam) {
        List<DirectionRouteEntity> routeList = result.getRoutes();
        if (routeParam.getRouteType() == RouteCacheManager.RouteType.Transit) {
            this.clearTransitCells();

            if (routeList.isEmpty()) {
                this.routeLoadingView.refreshStatus(result.getRequestParam().getRouteType(), RouteCacheManager.Status.FAIL_UNKNOWN_ERROR, routeParam.getStartPoi().getLatLng(), routeParam.getEndPoi().getLatLng());
            } else {
                this.transitContainer.setVisibility(View.VISIBLE);
                List<SimpleCell> transitAdapters = new ArrayList<>(routeList.size());
                for (DirectionRouteEntity routeEntity : routeList) {
                    RoutesDirectionFragment.RouteSchemeAdapter adapter = new RoutesDirectionFragment.RouteSchemeAdapter(routeEntity);
                    transitAdapters.add(adapter);
                    adapter.setOnCellClickListener(this);
                }

                this.routeLoadingView.refreshStatus(result.getRequestParam().getRouteType(), RouteCacheManager.Status.SUCCESS, routeParam.getStartPoi().getLatLng(), routeParam.getEndPoi().getLatLng());
                this.transitList.addCells(transitAdapters);
            }

            this.updateTransitHeader(result);
        } else {
            this.routeDetailView.setRouteResult(result);
        }
    }

    /**
     * Fits the camera to the active request's start and end points, and does nothing without a
     * request.
     */
    private void fitStartEndBounds() {
        if (this.startRouteCache == null) return;
        List<LatLng> latLngList = new ArrayList<>(2);
        latLngList.add(this.startRouteCache.getStartPoi().getLatLng());
        latLngList.add(this.startRouteCache.getEndPoi().getLatLng());
        this.fitBounds(latLngList);
    }

    /**
     * Remembers the points for later refits. Two or more points are fitted as bounds with padding,
     * and a single point is only centred. For example, with map_padding_offset 30px, title height
     * 150px and a bottom widget margin of 600px, the padding is 30 left and right, 180 top and 630
     * bottom, so the bounds stay clear of the title bar and the bottom panel.
     */
    private void fitBounds(List<LatLng> latLngList) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            this.currentLatLngs = latLngList;
            if (latLngList.size() > 1) {
                LatLngBounds.Builder latlngBoundsBuilder = new LatLngBounds.Builder();
                latlngBoundsBuilder.includes(latLngList);
                int dp10 = this.getResources().getDimensionPixelSize(R.dimen.map_padding_offset);
                int padding_top = dp10 + this.getResources().getDimensionPixelSize(R.dimen.title_height_new);
                ViewGroup.LayoutParams layoutParams = this.bottomMapWidgetContainer.getLayoutParams();
                int padding_bottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin + dp10;
                this.mapContainer.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBoundsBuilder.build(), dp10, padding_top, dp10, padding_bottom));
            } else if (latLngList.size() == 1) {
                this.mapContainer.animateCamera(CameraUpdateFactory.newLatLng(latLngList.get(0)));
            }

        }
    }

    /**
     * Removes endpoint and station markers and takes every line and point overlay off the map. The
     * lists themselves are not emptied here. The next showRouteResult or addRouteOverlays call
     * clears and rebuilds them.
     */
    private void clearMapOverlays(List<RouteLineManager> routeLines, List<RoutePointOverlay> routePoints) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
            this.mapContainer.getMarkerViewManager().removeMarkers(RouteEndMarkerView.class);
            this.mapContainer.getMarkerViewManager().removeMarkers(StationMarker.class);

            for (RouteLineManager line : routeLines) {
                line.clear(this.mapContainer.getMapboxMap());
            }

            for (RoutePointOverlay p : routePoints) {
                p.remove(this.mapContainer.getMapboxMap());
            }

        }
    }

    /**
     * Adds each line's source to the map. A null list is ignored.
     */
    private void addRouteSources(List<RouteLineManager> routeLines) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            if (routeLines == null) return;

            for (RouteLineManager line : routeLines) {
                line.addSource(this.mapContainer.getMapboxMap());
            }

        }
    }

    /**
     * Adds a start marker and an end marker at the active request's endpoints, then fits the
     * camera to them. These markers are removed again by clearMapOverlays at the start of the next
     * request.
     */
    private void addStartEndMarkers() {
        if (this.startRouteCache != null && this.mapContainer != null && this.mapContainer.getMarkerViewManager() != null) {
            LatLng startLatLng = this.startRouteCache.getStartPoi().getLatLng();
            LatLng endLatLng = this.startRouteCache.getEndPoi().getLatLng();

            RouteEndMarkerView routeEndMarkerView = new RouteEndMarkerView(CKMapApplication.getContext(), startLatLng);
            routeEndMarkerView.setStartPoint(true);
            this.mapContainer.getMarkerViewManager().addMarker(routeEndMarkerView);

            routeEndMarkerView = new RouteEndMarkerView(CKMapApplication.getContext(), endLatLng);
            routeEndMarkerView.setStartPoint(false);
            this.mapContainer.getMarkerViewManager().addMarker(routeEndMarkerView);

            this.fitStartEndBounds();
        }
    }

    private void addTransitMarkers() {
        if (this.startRouteCache == null) return;
        if (this.directionResult == null) return;
        if (this.selectedRouteIndex == null) return;
        if (this.directionResult.getRoutes().size() <= this.selectedRouteIndex) return;
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
            this.mapContainer.getMarkerViewManager().removeMarkers(StationMarker.class);

            for (RouteLineManager line : this.routeLines) {
                line.removeLineLayer(this.mapContainer.getMapboxMap());
            }

            for (RoutePointOverlay p : this.routePoints) {
                p.remove(this.mapContainer.getMapboxMap());
            }

            DirectionRouteEntity selectedRoute = this.directionResult.getRoutes().get(this.selectedRouteIndex);
            List<DirectionStep> stepList = selectedRoute.getSteps();
            Context ctx = CKMapApplication.getContext();

            boolean lastStepTransit;
            DirectionStep prevStep;
            for (int i = 0; i < stepList.size(); ++i) {
                DirectionStep step = stepList.get(i);
                if ("TRANSIT".equals(step.getTravelMode())) {
                    StationMarker marker = new StationMarker(ctx, step.startLocation);
                    this.mapContainer.getMarkerViewManager().addMarker(marker);
                    prevStep = i == 0 ? null : stepList.get(i - 1);
                    lastStepTransit = prevStep != null && "TRANSIT".equals(prevStep.getTravelMode());
                    DirectionStep nextStep;
                    if (lastStepTransit) {
                        boolean isTransfer = prevStep.endLocation.equals(step.startLocation);
                        marker.setStep(step, isTransfer ? StepTransitIconView.Type.Transfer : StepTransitIconView.Type.Start, this.nameVisible);
                        if (!isTransfer) {
                            StationMarker prevEndMarker = new StationMarker(ctx, prevStep.endLocation);
                            prevEndMarker.setStep(prevStep, StepTransitIconView.Type.End, this.nameVisible);
                            this.mapContainer.getMarkerViewManager().addMarker(prevEndMarker);
                        }
                    } else {
                        marker.setStep(step, StepTransitIconView.Type.Start, this.nameVisible);
                    }

                    if (i + 1 != stepList.size()) {
                        nextStep = stepList.get(i + 1);
                    } else {
                        nextStep = null;
                    }

                    if (nextStep == null || !"TRANSIT".equals(nextStep.getTravelMode())) {
                        StationMarker endMarker = new StationMarker(ctx, step.endLocation);
                        endMarker.setStep(step, StepTransitIconView.Type.End, this.nameVisible);
                        this.mapContainer.getMarkerViewManager().addMarker(endMarker);
                    }
                }
            }

            List<LatLng> bounds = new ArrayList<>(2);
            if (this.startRouteCache.getRouteType() != RouteCacheManager.RouteType.Transit) {
                for (int i = 0; i < this.routeLines.size(); ++i) {
                    if (i != this.selectedRouteIndex) {
                        this.routeLines.get(i).addLineLayer(this.mapContainer.getMapboxMap(), true);
                    }
                }
            }

            this.routeLines.get(this.selectedRouteIndex).addLineLayer(this.mapContainer.getMapboxMap());
            this.routePoints.get(this.selectedRouteIndex).add(this.mapContainer.getMapboxMap());

            LatLng northEast = selectedRoute.getNortheastLatLng();
            LatLng southWest = selectedRoute.getSouthwestLatLng();
            if (northEast == null || southWest == null) {
                northEast = this.startRouteCache.getStartPoi().getLatLng();
                southWest = this.startRouteCache.getEndPoi().getLatLng();
            }

            bounds.add(northEast);
            bounds.add(southWest);
            this.fitBounds(bounds);
        }
    }

    @Override
    public void onCellClicked(DirectionRouteEntity route) {
        if (this.directionResult != null) {
            this.transitContainer.setVisibility(View.GONE);
            this.routeDetailView.setRouteResult(directionResult, route);
        }
    }

    @Override
    public void onSelectedRouteChange(DirectionResultEntity results, int index) {
        this.selectedRouteIndex = index;
        if (this.startRouteCache != null && this.directionResult != null && this.selectedRouteIndex != null && this.directionResult.getRoutes().size() > this.selectedRouteIndex) {
            if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
                this.mapContainer.getMarkerViewManager().removeMarkers(StationMarker.class);

                for (RouteLineManager line : this.routeLines) {
                    line.removeLineLayer(this.mapContainer.getMapboxMap());
                }

                for (RoutePointOverlay p : this.routePoints) {
                    p.remove(this.mapContainer.getMapboxMap());
                }

                DirectionRouteEntity selectedRoute = this.directionResult.getRoutes().get(this.selectedRouteIndex);
                List<DirectionStep> stepList = selectedRoute.getSteps();
                Context ctx = CKMapApplication.getContext();

                boolean lastStepTransit;
                DirectionStep prevStep;
                // Each TRANSIT step gets a marker at its start. If the previous step was also
                // TRANSIT and ended at this start, the marker is a Transfer, otherwise a Start,
                // plus an End marker at the previous step's end. A step followed by a non-TRANSIT
                // step, or no step at all, gets an End marker. Example: WALK, T1 ending at X, T2
                // starting at X, WALK gives Start at T1's start, Transfer at X and End at T2's
                // end.
                for (int i = 0; i < stepList.size(); ++i) {
                    DirectionStep step = stepList.get(i);
                    if ("TRANSIT".equals(step.getTravelMode())) {
                        StationMarker marker = new StationMarker(ctx, step.startLocation);
                        this.mapContainer.getMarkerViewManager().addMarker(marker);
                        prevStep = i == 0 ? null : stepList.get(i - 1);
                        lastStepTransit = prevStep != null && "TRANSIT".equals(prevStep.getTravelMode());
                        DirectionStep nextStep;
                        if (lastStepTransit) {
                            boolean isTransfer = prevStep.endLocation.equals(step.startLocation);
                            marker.setStep(step, isTransfer ? StepTransitIconView.Type.Transfer : StepTransitIconView.Type.Start, this.nameVisible);
                            if (!isTransfer) {
                                StationMarker prevEndMarker = new StationMarker(ctx, prevStep.endLocation);
                                prevEndMarker.setStep(prevStep, StepTransitIconView.Type.End, this.nameVisible);
                                this.mapContainer.getMarkerViewManager().addMarker(prevEndMarker);
                            }
                        } else {
                            marker.setStep(step, StepTransitIconView.Type.Start, this.nameVisible);
                        }

                        if (i + 1 != stepList.size()) {
                            nextStep = stepList.get(i + 1);
                        } else {
                            nextStep = null;
                        }

                        if (nextStep == null || !"TRANSIT".equals(nextStep.getTravelMode())) {
                            StationMarker endMarker = new StationMarker(ctx, step.endLocation);
                            endMarker.setStep(step, StepTransitIconView.Type.End, this.nameVisible);
                            this.mapContainer.getMarkerViewManager().addMarker(endMarker);
                        }
                    }
                }

                List<LatLng> bounds = new ArrayList<>(2);
                // For non-transit routes, the unselected routes are drawn with the extra true
                // argument first. The selected route's layer and points are added last in every
                // case.
                if (this.startRouteCache.getRouteType() != RouteCacheManager.RouteType.Transit) {
                    for (int i = 0; i < this.routeLines.size(); ++i) {
                        if (i != this.selectedRouteIndex) {
                            this.routeLines.get(i).addLineLayer(this.mapContainer.getMapboxMap(), true);
                        }
                    }
                }

                this.routeLines.get(this.selectedRouteIndex).addLineLayer(this.mapContainer.getMapboxMap());
                this.routePoints.get(this.selectedRouteIndex).add(this.mapContainer.getMapboxMap());

                // Falls back to the request's start and end coordinates when the route has no
                // bounding box, the same way resetMap does.
                LatLng northEast = selectedRoute.getNortheastLatLng();
                LatLng southWest = selectedRoute.getSouthwestLatLng();
                if (northEast == null || southWest == null) {
                    northEast = this.startRouteCache.getStartPoi().getLatLng();
                    southWest = this.startRouteCache.getEndPoi().getLatLng();
                }

                bounds.add(northEast);
                bounds.add(southWest);
                this.fitBounds(bounds);
            }
        }

    }

    @Override
    public void onDragStatusChanged(DirectionResultEntity result, boolean fold) {
        if (this.dragStatusListener != null) {
            this.dragStatusListener.onDragStatusChanged(result, fold);
        }

    }

    @Override
    public void OnHeaderViewPageHeightChanged(int totalHeight) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomMapWidgetContainer.getLayoutParams();
        layoutParams.bottomMargin = totalHeight;
        this.bottomMapWidgetContainer.setLayoutParams(layoutParams);
        if (this.currentLatLngs == null) return;
        this.fitBounds(this.currentLatLngs);
    }

    @Override
    public void onCKMapClick(LatLng latlng, MapFeature2 feature) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            StationFeature station = feature instanceof StationFeature ?
                    (StationFeature) feature : null;
            if (station == null) {
                station = this.findStationAt(latlng);
            }

            if (station != null) {
                double latitude = station.latitude;
                double longitude = station.longitude;
                double zoom = this.mapContainer.getMapboxMap().getCameraPosition().zoom + 2.0D;
                this.moveCamera(latitude, longitude, zoom);
            }

        }
    }

    /**
     * Returns null when no route is selected, the index is beyond routeLines, or the selected line
     * has no station layer. Otherwise it converts the tap to a screen point, queries only that
     * layer, and returns the first StationFeature found scanning from the end of the feature list.
     */
    private StationFeature findStationAt(LatLng position) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            if (this.selectedRouteIndex == null) return null;
            if (this.routeLines.size() <= this.selectedRouteIndex) return null;
            StationOverlay stationLayer = this.routeLines.get(this.selectedRouteIndex).getStationLayer();
            if (stationLayer == null) return null;
            PointF pointF = this.mapContainer.getMapboxMap().getProjection().toScreenLocation(position);
            List<Feature> features = this.mapContainer.getMapboxMap().queryRenderedFeatures(pointF, stationLayer.getLayerId());

            for (int i = features.size() - 1; i >= 0; --i) {
                Feature feature = features.get(i);
                MapFeature mapFeature = MapFeature.createFeatureProperties(feature);
                if (mapFeature instanceof StationFeature) {
                    StationFeature station = (StationFeature) mapFeature;
                    return station;
                }
            }
        }

        return null;
    }

    @Override
    public void onMarkerViewClicked(BaseMarker marker) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            double latitude = 0;
            double longitude = 0;
            LatLng latLng = null;
            if (marker instanceof StationMarker) {
                StationMarker stationMarker = (StationMarker) marker;
                latLng = stationMarker.getLatLng();
            } else if (marker instanceof RouteEndMarkerView) {
                RouteEndMarkerView routeEndMarkerView = (RouteEndMarkerView) marker;
                latLng = routeEndMarkerView.getLatLng();
            }

            if (latLng != null) {
                latitude = latLng.getLatitude();
                longitude = latLng.getLongitude();
                double zoom = this.mapContainer.getMapboxMap().getCameraPosition().zoom + 3.0D;
                this.moveCamera(latitude, longitude, zoom);
            }

        }
    }

    /**
     * Clicks on the time and preference rows are forwarded here with the current result's data.
     * updateTimeMode and updatePreference take a chosen value back into the fragment.
     */
    public interface OptionClickListener {
        void onClickPref(List<DirectionPreferenceEntity> prefs);

        void onClickTimeMode(DirectionTimeModeEntity timeEntity);
    }

    static final class RouteSchemeViewHolder extends SimpleViewHolder {
        private RouteSchemeViewHolder(View itemView) {
            super(itemView);
        }

    }

    public static final class RouteSchemeAdapter extends SimpleCell {
        /**
         * Records that this cell was expanded in its view, so that rebinding the cell restores the
         * expanded layout instead of collapsing it.
         */
        boolean expanded;

        private RouteSchemeAdapter(DirectionRouteEntity item) {
            super(item);
        }

        @Override
        public final void onBindViewHolder(SimpleViewHolder holder, int position, Context context, Object payload) {
            bindViewHolder((RoutesDirectionFragment.RouteSchemeViewHolder) holder, position);
        }

        private static RoutesDirectionFragment.RouteSchemeViewHolder createViewHolder(View view) {
            return new RoutesDirectionFragment.RouteSchemeViewHolder(view);
        }

        private void bindViewHolder(RoutesDirectionFragment.RouteSchemeViewHolder holder, final int position) {
            // The holder is marked as not recyclable, so each bind works on a view for this cell.
            // The expand listener is set again on every bind before the route is applied.
            holder.setIsRecyclable(false);
            RouteTransitSchemeView routeTransitSchemeView = (RouteTransitSchemeView) holder.itemView;
            routeTransitSchemeView.setSchemeCellExpandListener(new RouteTransitSchemeView.SchemeCellExpandListener() {
                @Override
                public final void onSchemeCellExpandListener() {
                    expanded = true;
                }
            });
            if (this.expanded) {
                routeTransitSchemeView.setRoute((DirectionRouteEntity) this.getItem(), position, true);
            } else {
                routeTransitSchemeView.setRoute((DirectionRouteEntity) this.getItem(), position, false);
            }

        }

        @Override
        public final SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            // Wraps the inflated cell_route_scheme view, which bindViewHolder then casts to
            // RouteTransitSchemeView.
            return new RoutesDirectionFragment.RouteSchemeViewHolder(cellView);
        }

        @Override
        public final long getItemId() {
            return -1L;
        }

        @Override
        public final int getLayoutRes() {
            return R.layout.cell_route_scheme;
        }

    }
}
