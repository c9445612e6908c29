/*
 * Runs the main map screen in map mode. It binds the layout's views, attaches the shared top bar
 * and map container, and reacts to map taps, marker clicks, search and chat intents, and published
 * events. Map taps, long presses, chat POIs and search results can lead to showFocusMarker, which
 * places the single focus marker, opens the POI detail panel, hides the bottom bar and fetches the
 * POI's products in the background so the marker can switch to product mode. Search results live
 * in two parallel lists, mSearchFeatures and mSearchMarkers, whose indices must match. Three
 * static flags shared across instances control the startup camera: a one-time choice between the
 * device location and the saved position, and, when a city was chosen before, a 10-second window
 * in which a location outside China recenters the map.
 */
package com.garmetro.map.activity.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.EmptyActivity;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.activity.SearchboxActivity;
import com.garmetro.map.activity.image.DoubleRowImagesListAdapter;
import com.garmetro.map.activity.image.ImagesRelatedWallActivity;
import com.garmetro.map.activity.image.ImagesWallActivity;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.activity.video.VideoActivity;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.cache.TypedPoi;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.PoiEventRecordManager.PoiSource;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.mapbox.CKMap;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.ClusterFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.station.OsmPoiFeature;
import com.garmetro.map.mapbox.station.PnFeature;
import com.garmetro.map.mapbox.station.PoiFeature;
import com.garmetro.map.mapbox.marker.FocusMarker;
import com.garmetro.map.mapbox.marker.FocusMarker.FocusTopMarkMode;
import com.garmetro.map.mapbox.marker.FocusTopMarker;
import com.garmetro.map.mapbox.marker.SearchResultMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.SearchResultMarkerViewOptions;
import com.garmetro.map.mapbox.marker.poi.PoiMarkerView;
import com.garmetro.map.mapbox.marker.poi.PoiProductMarkerView;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.KeyboardUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.DirectionCardView;
import com.garmetro.map.view.LaunchMPTransitView;
import com.garmetro.map.view.PoiTypeButtonLayout;
import com.garmetro.map.view.main.MainBottomCenterView;
import com.garmetro.map.view.main.MainContentBaseView;
import com.garmetro.map.view.main.MainNormalContentView;
import com.garmetro.map.view.poidetailview.PoiDetailView;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

/**
 * Implements listener interfaces for the content list, image accounts, the focus and product
 * markers, the event bus, the direction card, the bottom center bar, content view events, the POI
 * detail panel and the video banner. onViewCreated registers this fragment with each of them, and
 * onDestroyView detaches several again.
 */
public class NormalModeFragment extends MainContainerBaseFragment
        implements BaseQuickAdapter.OnItemClickListener, DoubleRowImagesListAdapter.AccountClickListener,
        FocusTopMarker.NormalTopMarkerListener,
        PoiProductMarkerView.ProductMarkerAdapter.OnProductClickListener, EventObserver,
        DirectionCardView.CloseListener, MainBottomCenterView.MainBottomCenterListener,
        MainNormalContentView.ContentEventListener, PoiDetailView.PoiDetailDragListener, PoiDetailView.PoiDetailEventListener, VideoBannerPagerAdapter.OnItemClickListener {

    private static final String TAG = "NormalModeFragment";
    /**
     * 当次启动 app 仅有的才可相应一次的持续时长 10s
     */
    private static final int CITY_LOCK_TIMEOUT_MS = 10000;
    /**
     * 启动后 10s 内是否响应定位变化
     */
    private static boolean sCityLockActive = false;
    /**
     * 首次地图就绪时是否按当前定位移动地图
     */
    private static boolean sInitialCameraPending = true;

    /**
     * 定位在国外时，待将地图移动至当前位置
     */
    private static boolean sPendingLocationCenter = false;

    /**
     * Wall-clock time in milliseconds when the startup city lock began; the LocationChanged
     * handler measures its 10 s window from here. It stays 0 when no city was ever selected, so
     * that window then always counts as expired.
     */
    private long mSelectionStartTime;
    /**
     * Fires once, 10 s after view creation, to end the city lock. It is cancelled in onDestroyView
     * and when the map is centered on an overseas location.
     */
    private Timer mTimer;

    private ViewGroup mTitleContainer;
    private MainBottomCenterView mBottomCenterView;
    private MainNormalContentView mContentView;
    private DirectionCardView mDirectionCardView;
    private View mMapControlsView;

    /**
     * Markers for the current search results. showSearchResults builds them in the same order as
     * mSearchFeatures, so an index into one list is valid for the other; null when no result
     * markers are on the map.
     */
    private List<MarkerView> mSearchMarkers;
    @Nullable
    private ArrayList<FeatureEntity> mSearchFeatures;
    /**
     * Index of the result to focus, read from the intent with 0 as the default.
     */
    private int mSearchTargetIndex;
    /**
     * Source of the current search; it is passed to selectFeature when a search marker is tapped,
     * for the detail panel and analytics.
     */
    private PoiSource mSearchSource;

    private PoiDetailView mPoiDetailView;

    /**
     * The one focus marker on the map. showFocusMarker creates it lazily and reuses it for later
     * POIs, and clearFocusMarker removes it and sets it back to null.
     */
    @Nullable
    private FocusMarker mFocusMarker;
    /**
     * Source of the POI currently focused; the product click reports read it.
     */
    private PoiSource mFocusSource;
    /**
     * True once the focus marker has shown products and no product-marker click has been reported
     * yet. This limits that analytics event to one per focus.
     */
    private boolean mProductMarkerPending;
    /**
     * The POI whose product lookup is current; responses for any other POI are ignored.
     */
    @Nullable
    private PoiFeature mFocusRequestFeature;

    /**
     * Kept so handleBackPressed and the dialog's own buttons can dismiss the copy-address dialog.
     */
    AlertDialog mAddressDialog;

    /**
     * Starts the startup city lock only when a city was chosen before: a timer clears
     * sCityLockActive after 10 s, and the start time is recorded so the LocationChanged handler
     * can enforce the same limit itself. It then inflates the layout and binds the views;
     * attribution visibility follows the app config.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (MainMapStatusManager.hasEverSelectedCity()) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    sCityLockActive = false;
                }
            }, 10000L);
            mSelectionStartTime = System.currentTimeMillis();
            sCityLockActive = true;
        }
        View rootView = inflater.inflate(R.layout.fragment_main_normal_layout, container, false);

        mTitleContainer = rootView.findViewById(R.id.titleContainer);
        mPoiDetailView = rootView.findViewById(R.id.poiDetail);
        zoomButton = rootView.findViewById(R.id.mapZoomButton);
        myLocationButton = rootView.findViewById(R.id.myLocationButton);
        imageView = rootView.findViewById(R.id.attributionView);
        mMapControlsView = rootView.findViewById(R.id.relativeMapControlButtons);
        mContentView = rootView.findViewById(R.id.contentContainer);
        mDirectionCardView = rootView.findViewById(R.id.directionCardView);
        imageView.setVisibility(AppConfig.getShowAttribution() ? View.VISIBLE : View.GONE);
        mBottomCenterView = rootView.findViewById(R.id.mainBottomCenterView);

        resetToBottom();

        return rootView;
    }

    /**
     * Attaches the shared title bar and the map container into this layout before subscribing to
     * the three events and wiring this fragment as listener of each child view. onDestroyView
     * undoes the subscriptions.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachTitleView();
        attachMapContainer();
        EventPublisher.addObserver(this, "SelectedCityChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "LocationChanged");
        if (mPoiDetailView != null) {
            mPoiDetailView.setPoiDetailDragEventListener(this);
            mPoiDetailView.setPoiDetailEventListener(this);
        }
        mContentView.setEventListener(this);
        mContentView.setOnItemClickListener(this);
        mContentView.setOnVideoBannerItemClickListener(this);
        mContentView.setCellEventListener(this);
        mDirectionCardView.setEventListener(this);
        mBottomCenterView.setEventListener(this);
    }

    /**
     * topNavBar is one view moved between parents, so it is re-attached and its title refreshed
     * each time this fragment becomes active.
     */
    @Override
    public void onBecomeActive() {
        super.onBecomeActive();
        attachTitleView();
    }

    /**
     * Clears the focus marker and detail panel and stops content video before the base class
     * handles deactivation.
     */
    @Override
    public void onBecomeInactive() {
        clearFocusMarker();
        mContentView.stopVideoPlay();
        super.onBecomeInactive();
    }

    /**
     * Identifies this fragment as MAP mode; onObserverEvent compares this value with the mode
     * carried by SelectedCityChanged.
     */
    @Override
    public MainViewMode getMainViewMode() {
        return MainViewMode.MAP;
    }

    /**
     * After the base setup, sets the shared map container to page "main", with map mode on and
     * region markers shown.
     */
    @Override
    final protected void configureMapContainer() {
        super.configureMapContainer();
        mapContainer.setPage("main");
        mapContainer.setMapModeEnable(true);
        mapContainer.setShowRegionMarkers(true);
    }

    /**
     * Cancels the lock timer so it cannot fire after the view is gone. It then unsubscribes from
     * all events and detaches the detail panel, content and direction card listeners before the
     * base class tears down.
     */
    @Override
    public void onDestroyView() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        EventPublisher.removeObserver(this);
        if (mPoiDetailView != null) {
            mPoiDetailView.setPoiDetailDragEventListener(null);
            mPoiDetailView.setPoiDetailEventListener(null);
        }
        mBottomCenterView.setOnClickListener(null);
        mContentView.setEventListener(null);
        mDirectionCardView.setEventListener(null);
        super.onDestroyView();
    }

    /**
     * Looks up the same views as onCreateView from an already inflated root, applies the
     * attribution visibility and then calls resetToBottom.
     */
    private void bindViews(@NonNull View view) {
        mTitleContainer = view.findViewById(R.id.titleContainer);
        mPoiDetailView = view.findViewById(R.id.poiDetail);
        zoomButton = view.findViewById(R.id.mapZoomButton);
        myLocationButton = view.findViewById(R.id.myLocationButton);
        imageView = view.findViewById(R.id.attributionView);
        mMapControlsView = view.findViewById(R.id.relativeMapControlButtons);
        mContentView = view.findViewById(R.id.contentContainer);
        mDirectionCardView = view.findViewById(R.id.directionCardView);
        imageView.setVisibility(AppConfig.getShowAttribution() ? View.VISIBLE : View.GONE);
        mBottomCenterView = view.findViewById(R.id.mainBottomCenterView);

        resetToBottom();
    }

    // 根据当前定位或上次保存的位置设置地图视角
    private void saveMapPosition() {
        // Makes the same choice as onCKMapReady. While sInitialCameraPending is set, a known
        // device location outside China wins at zoom 14. Otherwise the saved map location is
        // restored, or the map-mode city view is shown when none is saved. The flag is cleared
        // afterwards in every case.
        if (cKMapController == null) {
            return;
        }
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        LatLng myLatlng = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());

        // 首次进入且定位在国外时，移动到定位位置
        if (sInitialCameraPending && myLatlng != null && !LocationToCityManager.getInstance().isInChina(myLatlng)) {
            cKMapController.setCameraPosition(buildCameraPosition(myLatlng, 14.0));

        } else {
            // A saved MapLocation carries lat, lng and zoom; without one the camera falls back to
            // the whole city view.
            MainMapStatus.MapLocation mapLocation = getModeStatus().getMapLocation();
            if (mapLocation == null) {
                MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeCityEntity(), mapContainer, true);
            } else {
                cKMapController.setCameraPosition(buildCameraPosition(new LatLng(mapLocation.getLat(), mapLocation.getLng()), mapLocation.getZoom()));
            }
        }

        sInitialCameraPending = false;
    }

    /**
     * Consumes the pending flag first, so a second call does nothing until the flag is set again.
     * Only a location outside China moves the camera, to zoom 15. That also ends the city lock and
     * cancels its timer, so later LocationChanged events stop at the lock check. If the map is not
     * ready, the flag stays set for onCKMapStyleLoaded.
     */
    private void centerOnPendingLocation() {
        if (!sPendingLocationCenter || cKMapController == null) {
            return;
        }
        sPendingLocationCenter = false;
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        if (location != null) {
            LatLng myLatlng = new LatLng(location.getLatitude(), location.getLongitude());
            if (!LocationToCityManager.getInstance().isInChina(myLatlng)) {
                sCityLockActive = false;
                if (mTimer != null) {
                    mTimer.cancel();
                }
                cKMapController.setCameraPosition(buildCameraPosition(myLatlng, 15.0));
            }
        }
    }

    /**
     * Restores the saved map position, or the map-mode city view when none is saved. The
     * saved-position branch dereferences cKMapController, so it needs a ready map.
     */
    private void restoreCityCamera() {
        MainMapStatus.MapLocation mapLocation = getModeStatus().getMapLocation();
        if (mapLocation == null) {
            MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeCityEntity(), mapContainer, true);
        } else {
            cKMapController.setCameraPosition(buildCameraPosition(new LatLng(mapLocation.getLat(), mapLocation.getLng()), mapLocation.getZoom()));
        }
    }

    /**
     * Builds a camera position with only target and zoom set; bearing and tilt keep the builder's
     * defaults.
     */
    private static CameraPosition buildCameraPosition(LatLng target, double zoom) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(target);
        builder.zoom(zoom);
        return builder.build();
    }

    /**
     * Android rejects adding a view that still has a parent, so the shared bar is first removed
     * from wherever it sits. Nothing happens until both the bar and the container exist.
     */
    private void attachTitleView() {
        if (topNavBar != null && mTitleContainer != null) {
            ViewGroup parentView = (ViewGroup) topNavBar.getParent();
            if (parentView != null) {
                parentView.removeView(topNavBar);
            }
            mTitleContainer.addView(topNavBar);

            // The title shows the name of the city held in this mode's status.
            topNavBar.setMainTitleText(getModeStatus().getCityEntity().city);
            topNavBar.refreshMainTitleBarVisible(true);
        }
    }

    /**
     * Performs the same subscriptions and listener wiring as onViewCreated; unregisterListeners
     * reverses it.
     */
    private void registerListeners() {
        EventPublisher.addObserver(this, "SelectedCityChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "LocationChanged");
        if (mPoiDetailView != null) {
            mPoiDetailView.setPoiDetailDragEventListener(this);
            mPoiDetailView.setPoiDetailEventListener(this);
        }
        mContentView.setEventListener(this);
        mContentView.setOnItemClickListener(this);
        mContentView.setOnVideoBannerItemClickListener(this);
        mContentView.setCellEventListener(this);
        mDirectionCardView.setEventListener(this);
        mBottomCenterView.setEventListener(this);
    }

    /**
     * Unsubscribes from EventPublisher and detaches the detail panel, content and direction card
     * listeners set by registerListeners.
     */
    private void unregisterListeners() {
        EventPublisher.removeObserver(this);
        if (mPoiDetailView != null) {
            mPoiDetailView.setPoiDetailDragEventListener(null);
            mPoiDetailView.setPoiDetailEventListener(null);
        }
        mBottomCenterView.setOnClickListener(null);
        mContentView.setEventListener(null);
        mDirectionCardView.setEventListener(null);
    }

    /**
     * The int goes straight to setVisibility on the bottom center bar, the map control group and
     * the location button, so it must be a View visibility constant. Views not yet bound are
     * skipped.
     */
    @Override
    final protected void setMapPadding(int padding) {
        if (mBottomCenterView != null) {
            mBottomCenterView.setVisibility(padding);
        }
        if (mMapControlsView != null) {
            mMapControlsView.setVisibility(padding);
        }
        if (myLocationButton != null) {
            myLocationButton.setVisibility(padding);
        }
    }

    @Override
    public void setContentViewStatus(MainContentViewStatus status, boolean needAnimate) {
        super.setContentViewStatus(status, needAnimate);
    }

    private void stopContentVideo() {
        mContentView.stopVideoPlay();
    }

    /**
     * Forwards the map panel visibility to the content view once it is bound.
     */
    @Override
    final protected void setMapPanelVisible(boolean visible) {
        if (mContentView != null) {
            mContentView.onContentViewVisibilityChanged(visible);
        }
    }

    /**
     * Tells the content view that the fragment's height changed; mContentView must already be
     * bound.
     */
    @Override
    final protected void onViewHeightChanged() {
        mContentView.onHeightChanged();
    }

    /**
     * Moves the camera to the city in this mode's status; forceMove is passed on to
     * MapboxUtils.setMapToCityView.
     */
    private void moveToCurrentCity(boolean forceMove) {
        MapboxUtils.setMapToCityView(getModeStatus().getCityEntity(), mapContainer, forceMove);
    }

    @Override
    final protected MainContentBaseView getContentView() {
        return mContentView;
    }

    /**
     * Applies the default style, then picks the camera. The static sInitialCameraPending lets only
     * the first ready map in the process use the device location: outside China it wins at zoom
     * 14. Otherwise the saved MapLocation is used, or the map-mode city view when none is saved.
     * Later readies, such as after the fragment is recreated, only restore the saved position or
     * city view.
     */
    @Override
    public void onCKMapReady(@NonNull CKMapContainer ckMapView, @NonNull CKMap ckMap) {
        super.onCKMapReady(ckMapView, ckMap);
        ckMapView.setMapStyleId("default");
        if (cKMapController == null) {
            return;
        }

        Location location = LocationMonitor.getInstance().getCurrentLocation();
        LatLng myLatlng = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());

        // 首次进入且定位在国外时，移动到定位位置
        if (sInitialCameraPending && myLatlng != null && !LocationToCityManager.getInstance().isInChina(myLatlng)) {
            cKMapController.setCameraPosition(buildCameraPosition(myLatlng, 14.0));

        } else {
            MainMapStatus.MapLocation mapLocation = getModeStatus().getMapLocation();
            if (mapLocation == null) {
                MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeCityEntity(), mapContainer, true);
            } else {
                cKMapController.setCameraPosition(buildCameraPosition(new LatLng(mapLocation.getLat(), mapLocation.getLng()), mapLocation.getZoom()));
            }
        }

        // Cleared after either branch, so a location found later cannot take this path. During the
        // city lock, the LocationChanged handler covers that case instead.
        sInitialCameraPending = false;
    }

    /**
     * Search markers are checked first, since their index maps into mSearchFeatures. Tapping the
     * result already in the detail panel only switches the focus marker to product mode when it
     * has products. Tapping another result focuses it with the search source. Region markers of
     * type area or city open that area or city. Once the map is ready, the click is consumed in
     * every case.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker,
                                 @NonNull View view,
                                 @NonNull MapboxMap.MarkerViewAdapter markerViewAdapter) {
        // 调试信息，构造后未输出
        new StringBuilder("onMarkerClick() called with: marker = [").append(marker).append("], view = [").append(view)
                .append("], markerViewAdapter = [").append(markerViewAdapter).append("]");
        if (cKMapController == null) {
            return false;
        }
        // The mSearchFeatures check guards the lookup; the two lists share order, so indexOf gives
        // the feature's index.
        if (mSearchMarkers != null && mSearchMarkers.contains(marker) && mSearchFeatures != null) {
            int targetIndex = mSearchMarkers.indexOf(marker);
            FeatureEntity featureEntity = mSearchFeatures.get(targetIndex);
            if (featureEntity.equals(mPoiDetailView.getFeatureEntity())) {
                if (mFocusMarker != null && mFocusMarker.hasProduct()) {
                    mFocusMarker.setMode(FocusTopMarkMode.Product);
                }
            } else {
                CkPoiFeature poiFeatureProperties =
                        MapFeature.createCKPoiFeatureProperties(featureEntity);
                if (poiFeatureProperties != null) {
                    selectFeature(poiFeatureProperties, marker, mSearchSource);
                }
            }
            return true;
        }

        // PoiMarkerView markers carry a PoiNode. Only TypedPoi data of type area or city is acted
        // on here; other markers are still reported as consumed.
        if (marker instanceof PoiMarkerView) {
            new StringBuilder("onMarkerClick: markView.isSelected()=").append(((PoiMarkerView) marker).isSelected());
            PoiNode node = ((PoiMarkerView) marker).getCKNodeData();
            if (node.data instanceof TypedPoi) {
                if (node.data.getType().equals("area")) {
                    openArea(AreasManager.getAreaEntity(node.data.poiId));
                } else if (node.data.getType().equals("city")) {
                    openCity(AreasManager.getCityEntity(node.data.poiId));
                }
            }
        }

        return true;
    }

    /**
     * Null input is ignored. An area with exactly one visible city opens that city directly.
     * Otherwise the camera shows the whole area and all marker selection is cleared, which needs a
     * ready map.
     */
    private void openArea(AreaEntity area) {
        if (area == null) {
            return;
        }
        if (area.hasOnlyOneVisibleCity()) {
            CityEntity cityEntity = area.getVisibleCities().iterator().next();
            openCity(cityEntity);
        } else if (cKMapController != null) {
            MapboxUtils.showAreaMap(area, mapContainer);
            cKMapController.deselectMarkers();
        }
    }

    /**
     * With no search results, tapping the current city recenters on it, and another city becomes
     * the map-mode city with change type click_flag. The SelectedCityChanged handler skips its
     * camera move only for drag_map. With results present, switching to another city asks first,
     * because confirming also clears the results and the focus through refreshAfterCityChange.
     */
    private void openCity(CityEntity cityEntity) {
        if (cityEntity == null) {
            return;
        }
        final String cityCode = cityEntity.citycode;

        // 如果没有 Search 结果列表，直接切换城市
        if (mSearchFeatures == null) {
            if (MainMapStatusManager.getMapModeCityCode().equals(cityCode)) {
                moveToCurrentCity(true);
            } else {
                MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "click_flag");
            }

            // 如果有 Search 结果列表，弹出提示框
        } else {

            if (MainMapStatusManager.getMapModeCityCode().equals(cityCode)) {
                moveToCurrentCity(true);
            } else {
                // The dialog text names the target city; cancelling leaves the city and the search
                // results unchanged.
                @SuppressLint("InflateParams")
                View view = View.inflate(getContext(), R.layout.dialog_text_message, null);
                TextView dialogContent = view.findViewById(R.id.textDialogMessage);
                dialogContent.setText(getString(R.string.poi_change_city, cityEntity.city));

                new android.app.AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setView(view)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "click_flag");
                                refreshAfterCityChange();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Restores the main title bar, removes the search markers and result list, then clears the
     * focus marker and detail panel.
     */
    private void refreshAfterCityChange() {
        topNavBar.refreshMainTitleBarVisible(true);
        clearSearchResults();
        clearFocusMarker();
    }

    /**
     * Leaves POI search: clears marker selection and focus, drops the result list and reopens the
     * search box without resetting its text.
     */
    private void exitPoiSearch() {
        if (cKMapController != null) {
            cKMapController.deselectMarkers();
        }
        clearFocusMarker();
        mSearchFeatures = null;
        openSearchBox(false, null, null, null);
    }

    /**
     * Closes the topmost layer first: the copy-address dialog, then the direction card, then an
     * expanded detail panel, which shrinks to OPEN, then an open panel, which is closed. Closing
     * an open panel while the main title bar is hidden also reopens the search box. Only when none
     * of these apply does the base class decide.
     */
    @Override
    public boolean handleBackPressed() {
        boolean isHandled = true;
        if (mAddressDialog != null && mAddressDialog.isShowing()) {
            mAddressDialog.dismiss();
        } else if (mDirectionCardView.getVisibility() == View.VISIBLE) {
            mDirectionCardView.setVisibility(View.GONE);
        } else if (mPoiDetailView != null && mPoiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.EXPANDED) {
            mPoiDetailView.setCurrentDragStatusToOpen();
        } else if (mPoiDetailView != null && mPoiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.OPEN) {
            clearFocusMarker();
            if (topNavBar != null && !topNavBar.isShowingMainTitleBar()) {
                openSearchBox(false, null, null, null);
            }
        } else {
            isHandled = super.handleBackPressed();
        }
        return isHandled;
    }

    /**
     * 处理搜索结果或聊天消息中的 POI
     *
     * @param intent Intent
     */
    public void refreshIntent(@NonNull Intent intent) {
        // 清除上次的搜索结果
        clearSearchResults();

        // Extras are read without checks: a missing array leaves mSearchFeatures null, and the
        // target index defaults to 0. The cast is unchecked, so the sender must put an ArrayList
        // of FeatureEntity.
        mSearchFeatures = (ArrayList<FeatureEntity>) intent.getSerializableExtra("search_result_feature_array");
        mSearchSource = (PoiSource) intent.getSerializableExtra("search_result_source");
        mSearchTargetIndex = intent.getIntExtra("search_result_target_index", 0);

        FeatureEntity featureEntity = null;

        // mSearchFeatures 可能不存在
        if (mSearchFeatures != null && !mSearchFeatures.isEmpty()) {
            // mSearchTargetIndex must lie inside the list; it picks the result to focus.
            featureEntity = mSearchFeatures.get(mSearchTargetIndex);
        }

        // No target, or a city target, ends search mode and drops the result list. The bottom bar
        // stays hidden only while a detail panel is still visible; otherwise the bar returns and
        // marker selection is cleared.
        if (featureEntity == null || featureEntity.isCityType()) {
            mSearchFeatures = null;
            // 详情展示
            if (mPoiDetailView.getVisibility() == View.VISIBLE) {
                setBottomBarVisibility(View.INVISIBLE);
                // 非详情显示
            } else {
                setBottomBarVisibility(View.VISIBLE);
                if (cKMapController != null) {
                    cKMapController.deselectMarkers();
                }
            }

            topNavBar.refreshMainTitleBarVisible(true);
        }

        // ignoreNextResume is set just before EmptyActivity starts, so the flag is already up when
        // this fragment next resumes.
        ignoreNextResume = true;
        EmptyActivity.startEmptyActivity(getContext());

        if (featureEntity == null) {
            // 聊天消息中的 POI
            FeatureEntity poiFeatureEntity =
                    (FeatureEntity) intent.getSerializableExtra("key_msg_poi");
            // With no chat POI either, the intent only resets state and changes nothing on the
            // map.
            if (poiFeatureEntity != null) {
                setContentViewStatus(MainContentViewStatus.BOTTOM, false);
                // A city POI flies the camera to that city's center at its maxzoom. Any other POI
                // flies to at least zoom 16 and is focused with source CHAT_MSG; for example, zoom
                // 12 becomes 16 and 18 stays 18.
                if (poiFeatureEntity.isCityType()) {
                    clearFocusMarker();
                    if (cKMapController != null) {
                        CityEntity cityEntity = AreasManager.getCityEntity(poiFeatureEntity.getCityCode());
                        if (cityEntity != null) {
                            CameraUpdate mapCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(cityEntity.lat, cityEntity.lng), cityEntity.maxzoom);
                            cKMapController.animateCamera(mapCameraUpdate);
                        }
                    }
                } else {
                    CkPoiFeature poiFeatureProperties =
                            MapFeature.createCKPoiFeatureProperties(poiFeatureEntity);
                    if (poiFeatureProperties != null) {
                        if (cKMapController != null) {
                            cKMapController.animateCamera(CameraUpdateFactory.newLatLngZoom(poiFeatureEntity.getLatLng(),
                                    Math.max(poiFeatureEntity.properties.zoom, 16)));
                        }
                        showFocusMarker(poiFeatureProperties, null, PoiSource.CHAT_MSG);
                    }
                }
            }
        } else {
            // A search target collapses the content view to BOTTOM without animation before the
            // camera moves.
            setContentViewStatus(MainContentViewStatus.BOTTOM, false);
            // For a city target mSearchFeatures is already null here, and the camera goes to the
            // current map-mode city rather than to a city looked up from the target.
            if (featureEntity.isCityType()) {
                clearFocusMarker();
                if (cKMapController != null) {
                    CityEntity cityEntity = MainMapStatusManager.getMapModeCityEntity();
                    CameraUpdate mapCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(cityEntity.lat, cityEntity.lng), cityEntity.maxzoom);
                    cKMapController.animateCamera(mapCameraUpdate);
                }
            } else {
                // Switches the top bar to POI mode, titled with the target's name.
                topNavBar.refreshMainTitleBarVisible(false);
                topNavBar.setPoiTitleText(featureEntity.properties.title);
                if (cKMapController != null) {
                    final ArrayList<FeatureEntity> searchFeatures = mSearchFeatures;
                    // With several results, the camera fits all of them with padding of 30, 70, 30
                    // and 150 dp for left, top, right and bottom. A single result is shown at zoom
                    // 16 or more.
                    if (searchFeatures.size() > 1) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (FeatureEntity f : searchFeatures) {
                            builder.include(f.getLatLng());
                        }
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                                CKUtil.dip2px(30), CKUtil.dip2px(70), CKUtil.dip2px(30), CKUtil.dip2px(150));
                        cKMapController.animateCamera(cameraUpdate);
                    } else {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(featureEntity.getLatLng(),
                                Math.max(featureEntity.properties.zoom, 16));
                        cKMapController.animateCamera(cameraUpdate);
                    }
                }
                // showSearchResults then sets the camera on the target itself, at no more than
                // zoom 16, right after these animations are started.
                showSearchResults(mSearchFeatures, mSearchTargetIndex, mSearchSource);
            }
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing SearchboxActivity to the front instead of stacking a new
     * one. The reset extra says whether to clear its text; from, type and featureEntity are added
     * only when non-null.
     */
    private void openSearchBox(boolean clearText,
                               @Nullable String from, @Nullable FeatureEntity featureEntity,
                               @Nullable String category) {
        Intent intent = new Intent(getContext(), SearchboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("reset", clearText);
        if (from != null) {
            intent.putExtra("from", from);
        }
        if (category != null) {
            intent.putExtra("type", category);

        }
        if (featureEntity != null) {
            intent.putExtra("featureEntity", featureEntity);
        }
        startActivity(intent);
    }

    /**
     * Acts by feature type. PN features and general or area_name POIs just pan. OSM POIs are
     * focused at once. Clusters zoom in by 3 levels around the tap, for example from 11 to 14.
     * jump_detail POIs open their web detail page once loaded. show_detail POIs pan first and are
     * focused only when the pan finishes, so a cancelled pan shows nothing. Other categories are
     * ignored.
     */
    private void selectFeature(@NonNull MapFeature2 feature,
                               @Nullable final Marker marker,
                               @NonNull final PoiSource source) {
        if (cKMapController == null) {
            return;
        }
        LatLng latLng = new LatLng(feature.getGeometry().latitude(), feature.getGeometry().longitude());
        if (feature instanceof PnFeature) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            cKMapController.animateCamera(cameraUpdate);

        } else if (feature instanceof OsmPoiFeature) {
            showFocusMarker((OsmPoiFeature) feature, marker, source);

        } else if (feature instanceof ClusterFeature) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, cKMapController.getCameraPosition().zoom + 3);
            cKMapController.animateCamera(cameraUpdate);

        } else if (feature instanceof CkPoiFeature) {
            final CkPoiFeature poiFeatureProperties = (CkPoiFeature) feature;
            switch (PoiTypesConfig.getInstance().getConfigForType(poiFeatureProperties.getType()).category) {
                case "general":
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                    cKMapController.animateCamera(cameraUpdate);
                    break;

                case "area_name":
                    CameraUpdate cameraAreaUpdate = CameraUpdateFactory.newLatLng(latLng);
                    cKMapController.animateCamera(cameraAreaUpdate);
                    break;

                // The web page opens only when the loaded entity has detail; a failed load does
                // nothing.
                case "jump_detail":
                    String cityCode = poiFeatureProperties.getAreaCode();
                    PoiManager.getInstance().getFeatureEntity(poiFeatureProperties.getPid(), cityCode, new ResultCallback<FeatureEntity>() {
                        @Override
                        public void onResponse(FeatureEntity response) {
                            if (response.hasDetail()) {
                                PoiWebActivity.startActivity(getActivity(), response, "poi_web_type_detail");
                            }
                        }

                        @Override
                        public void onError(Request request, Exception e) {
                            // no-op
                        }
                    });
                    break;

                case "show_detail":
                    CameraUpdate cameraDetailUpdate = CameraUpdateFactory.newLatLng(latLng);
                    cKMapController.animateCamera(cameraDetailUpdate, new MapboxMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            // ignore
                        }

                        @Override
                        public void onFinish() {
                            showFocusMarker(poiFeatureProperties, marker, source);
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Does nothing while the content view is at Top. Otherwise it records the source, creates or
     * reuses the focus marker, moves the map selection to the given marker, resets the product
     * state and starts a lookup that may switch the marker to product mode. The detail panel is
     * shown and the bottom bar hidden even when the map is not ready.
     */
    private void showFocusMarker(@NonNull PoiFeature poiFeatureSummary,
                                 @Nullable Marker marker,
                                 @NonNull final PoiSource source) {
        if (this.contentViewStatus == MainContentViewStatus.Top) {
            return;
        }

        mFocusSource = source;

        if (cKMapController != null) {
            // The first focus creates the marker and hooks product clicks; later focuses reuse it,
            // reset to normal mode, and update it to the new POI.
            if (mFocusMarker == null) {
                mFocusMarker = FocusMarker.addFocusMarker(mapContainer.getMarkerViewManager(), poiFeatureSummary);
                mFocusMarker.setOnPoiProductMarkerItemClickListener(this);

            } else {
                mFocusMarker.setMode(FocusTopMarkMode.Normal);
                mFocusMarker.update(poiFeatureSummary, true);
            }

            cKMapController.deselectMarkers();
            if (marker != null) {
                cKMapController.selectMarker(marker);
            }
            mFocusMarker.animateMarker();

            // Product state is reset before the lookup, so a previous POI's products are never
            // shown for this one.
            mProductMarkerPending = false;
            mFocusMarker.setHasProduct(false);
            mFocusMarker.setMarkerViewClickEventListener(this);
            // The requested POI is compared by identity. A callback arriving after the marker was
            // cleared, or for a POI that is no longer mFocusRequestFeature, is dropped. Example:
            // focus A, then B quickly; A's late response fails the check and leaves B's marker
            // untouched.
            final PoiFeature requestedFeature = poiFeatureSummary;
            mFocusRequestFeature = requestedFeature;

            PoiManager.getInstance().getFeatureEntity(
                    poiFeatureSummary.getPid(), poiFeatureSummary.getAreaCode(),
                    new ResultCallback<FeatureEntity>() {

                        @Override
                        public void onError(Request request, Exception e) {
                            if (mFocusMarker == null || mFocusRequestFeature != requestedFeature) {
                                return;
                            }
                            mFocusMarker.setMode(FocusTopMarkMode.Normal);
                        }

                        @Override
                        public void onResponse(FeatureEntity featureEntity) {
                            if (mFocusMarker == null || mFocusRequestFeature != requestedFeature) {
                                return;
                            }
                            // Products count only when the entity has detail, and a null or empty
                            // list keeps normal mode. With products, the marker shows them, the
                            // show event is sent and mProductMarkerPending allows one click
                            // report.
                            if (featureEntity.hasDetail()) {
                                List<ProductEntity> productEntityArray = featureEntity.getPoiBindingProducts();
                                if (productEntityArray == null || productEntityArray.isEmpty()) {
                                    mFocusMarker.setMode(FocusTopMarkMode.Normal);
                                    mFocusMarker.setHasProduct(false);
                                } else {
                                    mFocusMarker.setMode(FocusTopMarkMode.Product);
                                    Analytics.sendPoiProductEvent("funnel_show_product_marker", source.getUmengSourceName());
                                    mProductMarkerPending = true;
                                    mFocusMarker.setHasProduct(true);
                                }
                                // The product list is handed to the marker even when it is empty
                                // or null.
                                mFocusMarker.setPoiProductEntityList(productEntityArray);
                            } else {
                                mFocusMarker.setMode(FocusTopMarkMode.Normal);
                                mFocusMarker.setHasProduct(false);
                            }
                        }
                    });
        }

        // The panel gets the summary feature and source only; no loaded entity is passed here.
        mPoiDetailView.setVisibility(View.VISIBLE);
        mPoiDetailView.update(poiFeatureSummary, source, null);
        setBottomBarVisibility(View.INVISIBLE);

        // A show event is recorded only for CK POIs that are not custom locations and whose source
        // has a CK name.
        if (poiFeatureSummary instanceof CkPoiFeature) {
            CkPoiFeature featureProperties = (CkPoiFeature) poiFeatureSummary;
            String cityCode = featureProperties.getAreaCode();
            if (!featureProperties.isCustomLocationType() && source.getCKSourceName() != null) {
                PoiEventRecordManager.recordShowEvent(featureProperties.getPid(), cityCode, source.getCKSourceName());
            }
        }
    }

    /**
     * Adds one marker per result in list order, so mSearchMarkers lines up with searchFeatures,
     * and selects the target's marker. The camera jumps to the target at no more than zoom 16; for
     * example, 18 becomes 16 and 12 stays 12. Without a map, no markers are added and the focus
     * has no marker to select.
     */
    private void showSearchResults(@NonNull ArrayList<FeatureEntity> searchFeatures,
                                   int targetIndex,
                                   @NonNull PoiSource source) {
        FeatureEntity targetEntity = searchFeatures.get(targetIndex);
        MarkerView markerViewToSelect = null;

        if (cKMapController != null) {
            ArrayList<BaseMarkerViewOptions> markerViewOptions = new ArrayList<>(searchFeatures.size());
            for (FeatureEntity entity : searchFeatures) {
                markerViewOptions.add(new SearchResultMarkerViewOptions()
                        .position(entity.getLatLng()));
            }
            mSearchMarkers = cKMapController.addMarkerViews(markerViewOptions);
            markerViewToSelect = mSearchMarkers.get(targetIndex);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(targetEntity.getLatLng())
                    .zoom(Math.min(16, targetEntity.properties.zoom))
                    .build();
            cKMapController.setCameraPosition(cameraPosition);
        }

        CkPoiFeature poiFeatureProperties = MapFeature.createCKPoiFeatureProperties(targetEntity);
        if (poiFeatureProperties != null) {
            showFocusMarker(poiFeatureProperties, markerViewToSelect, source);
        }
    }

    /**
     * Markers are removed only when the map is ready. The result list is dropped in every case,
     * which ends search mode for onMapClick and openCity.
     */
    private void clearSearchResults() {
        if (cKMapController != null && mSearchMarkers != null) {
            cKMapController.removeAnnotations(mSearchMarkers);
            mSearchMarkers = null;
        }
        mSearchFeatures = null;
    }

    /**
     * The marker is removed only when both the map and the marker exist. The detail panel is
     * always hidden and cleared and the bottom bar shown, so this also resets the panel when no
     * marker was placed.
     */
    private void clearFocusMarker() {
        if (cKMapController != null && mFocusMarker != null) {
            cKMapController.deselectMarkers();
            mFocusMarker.removeFocusMarker(mapContainer.getMarkerViewManager());
            mFocusMarker = null;
        }
        mPoiDetailView.setVisibility(View.GONE);
        mPoiDetailView.clear();
        setBottomBarVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the bottom tab bar and the center bar together and moves the map controls.
     * While visible, they sit at the logo margin; otherwise above the open detail panel. Example:
     * open height 600, go-card offset 40, tab bar height 150 and zoom margin 20 give a bottom
     * margin of 600 - 40 - 150 + 20 = 430 px.
     */
    private void setBottomBarVisibility(int visibility) {
        bottomTabBars.setVisibility(visibility);
        mBottomCenterView.setVisibility(visibility);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMapControlsView.getLayoutParams();
        if (visibility == View.VISIBLE) {
            layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin,
                    getResources().getDimensionPixelSize(R.dimen.amap_logo_margin_bottom));
        } else {
            layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin,
                    mPoiDetailView.getOpenHeight() - mPoiDetailView.getGoCardOffset() -
                            getResources().getDimensionPixelSize(R.dimen.main_bottom_tab_bars_view_height) +
                            getResources().getDimensionPixelSize(R.dimen.zoom_button_margin));
        }
        mMapControlsView.setLayoutParams(layoutParams);
    }

    /**
     * Only the default style triggers work here. A pending overseas recenter runs now that the map
     * can move, and the adapter that draws search result markers is registered; this needs
     * cKMapController to be set.
     */
    @Override
    public void onCKMapStyleLoaded(Style mapboxStyle, String style, boolean success) {
        super.onCKMapStyleLoaded(mapboxStyle, style, success);
        if ("default".equals(style)) {
            if (sPendingLocationCenter) {
                centerOnPendingLocation();
            }
            cKMapController.getMarkerViewManager().addMarkerViewAdapter(new SearchResultMarkerViewAdapter(getContext()));
        }
    }

    @Override
    public void onMapChanged(int change) {
        // no-op
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // ignore
    }

    /**
     * Turns the pressed point into a custom location POI, passing its coordinates as floats. The
     * POI is cached in PoiManager before showFocusMarker looks it up through that same manager.
     * Returning false leaves the long press unconsumed.
     */
    @Override
    public boolean onMapLongClick(@NonNull LatLng point) {
        if (cKMapController == null) {
            return false;
        }
        FeatureEntity customFeatureEntity = FeatureEntity.CustomLocationPoiEntity((float) point.getLatitude(), (float) point.getLongitude(), null);
        PoiManager.getInstance().cacheFeatureEntity(customFeatureEntity);

        // A press in the bottom third pans the map to the press latitude while keeping the current
        // longitude. Example: a map height of 1200 px gives a threshold of 800; a press at y 900
        // pans, one at y 600 does not.
        float mapHeight = cKMapController.getHeight();
        PointF screen = cKMapController.getProjection().toScreenLocation(point);
        // 长按点位于地图下方三分之一时，按其纬度移动地图
        if (screen.y > mapHeight / 3f * 2) {
            CameraPosition cameraPosition = cKMapController.getCameraPosition();
            LatLng latLng = new LatLng(point.getLatitude(), cameraPosition.target.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            cKMapController.animateCamera(cameraUpdate);
        }

        CkPoiFeature poiFeatureProperties = MapFeature.createCKPoiFeatureProperties(customFeatureEntity);
        if (poiFeatureProperties != null) {
            showFocusMarker(poiFeatureProperties, null, PoiSource.CUSTOM);
        }
        return false;
    }

    /**
     * Order matters. A half-open content view collapses to BOTTOM and nothing else happens.
     * Otherwise a tapped feature is selected with source MAP. A tap on empty map clears the focus
     * unless search results exist; in that case the focus marker only returns to normal mode, so
     * the search session stays.
     */
    @Override
    public void onMapClick(@NonNull LatLng point, @Nullable MapFeature2 mapFeature) {
        if (cKMapController == null) {
            return;
        }

        if (getContentViewStatus() == MainContentViewStatus.HALF) {
            setContentViewStatus(MainContentViewStatus.BOTTOM, true);

        } else if (mapFeature != null) {
            selectFeature(mapFeature, null, PoiSource.MAP);

        } else if (mSearchFeatures == null || mSearchFeatures.size() == 0) {
            clearFocusMarker();
        } else {
            if (mFocusMarker != null) {
                mFocusMarker.setMode(FocusTopMarkMode.Normal);
                mFocusMarker.animateMarker();
            }
        }
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        switch (event) {
            // data carries a mode value, and only changes for MAP mode are handled. The title
            // always updates. With a ready map, the camera moves to the city and the focus is
            // cleared unless the change came from dragging the map, and the content list refreshes
            // unless it is collapsed to BOTTOM.
            case "SelectedCityChanged":
                if (data instanceof Integer &&
                        getMainViewMode().getValue() == (Integer) data) {
                    topNavBar.setMainTitleText(getModeStatus().getCityEntity().city);

                    if (cKMapController != null) {
                        if (!"drag_map".equals(getModeStatus().getChangeCityType())) {
                            clearFocusMarker();
                            moveToCurrentCity(false);
                        }
                        if (mContentView != null && contentViewStatus != MainContentViewStatus.BOTTOM) {
                            mContentView.refreshView();
                        }
                    }
                }

                break;
            // Attribution visibility follows the app config, as at view creation.
            case "AppConfigChanged":
                imageView.setVisibility(AppConfig.getShowAttribution() ? View.VISIBLE : View.GONE);
                break;
            case "LocationChanged":

                // 仅在启动后 10s 内响应定位变化
                long current = System.currentTimeMillis();
                // Example: with the lock started at t, an event at t + 12000 ms exceeds 10000 and
                // ends the lock for good. When no lock was started, mSelectionStartTime is 0, so
                // this check always ends it.
                if (current - mSelectionStartTime > CITY_LOCK_TIMEOUT_MS) {
                    sCityLockActive = false;
                    break;
                }
                // The timer can clear the flag before this time check notices, so the flag is
                // checked as well.
                if (!sCityLockActive) {
                    break;
                }

                // 定位在国内则不处理，在国外则移动地图至当前位置
                Location currentLocation = LocationMonitor.getInstance().getCurrentLocation();
                // Without a location there is nothing to recenter on, so any pending request is
                // dropped.
                if (currentLocation == null) {
                    sPendingLocationCenter = false;
                    break;
                }

                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // An overseas location marks a pending recenter and tries it at once. If the map
                // is not ready, onCKMapStyleLoaded performs it later.
                if (!LocationToCityManager.getInstance().isInChina(currentLatLng)) {
                    sPendingLocationCenter = true;
                    centerOnPendingLocation();
                } else {
                    sPendingLocationCenter = false;
                }
                break;
        }
    }

    /**
     * EXPANDED hides the map controls, ruler, logo and compass and offsets the camera on the POI
     * by half the gap between the panel's top offset and the map height. OPEN restores them and
     * recenters on the POI; CLOSE only restores them. Example offset: top offset 400 and height
     * 1600 give -(400 - 1600) / 2 = 600 px.
     */
    @Override
    public void onPoiDetailDragStatusChange(PoiDetailView poiDetailView) {
        PoiDetailView.DragStatus status = poiDetailView.getCurrentDragStatus();
        if (status == PoiDetailView.DragStatus.EXPANDED) {
            mMapControlsView.setVisibility(View.GONE);
            mapContainer.setRulerEnable(false);
            if (cKMapController != null) {
                cKMapController.getUiSettings().setLogoEnabled(false);
                cKMapController.getUiSettings().setCompassEnabled(false);
                if (mPoiDetailView.getFeatureEntity() != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(mPoiDetailView.getFeatureEntity().getLatLng()).build();
                    CameraUpdate cameraUpdate = MapboxUtils.newCameraPositionUpdateWithOffset(
                            cameraPosition,
                            0,
                            - (mPoiDetailView.getTopOffset() - cKMapController.getUiSettings().getHeight()) / 2f);
                    cKMapController.animateCamera(cameraUpdate);
                }
            }
        } else if (status == PoiDetailView.DragStatus.OPEN) {
            mMapControlsView.setVisibility(View.VISIBLE);
            mapContainer.setRulerEnable(true);
            if (cKMapController != null) {
                cKMapController.getUiSettings().setLogoEnabled(true);
                cKMapController.getUiSettings().setCompassEnabled(true);
                if (mPoiDetailView.getFeatureEntity() != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(mPoiDetailView.getFeatureEntity().getLatLng());
                    cKMapController.animateCamera(cameraUpdate);
                }
            }
        } else if (status == PoiDetailView.DragStatus.CLOSE) {
            mMapControlsView.setVisibility(View.VISIBLE);
            mapContainer.setRulerEnable(true);
            if (cKMapController != null) {
                cKMapController.getUiSettings().setLogoEnabled(true);
                cKMapController.getUiSettings().setCompassEnabled(true);
            }
        }
    }

    /**
     * While the panel is visible, re-hiding the bar recomputes the map control margin from the new
     * open height.
     */
    @Override
    public void onPoiDetailOpenHeightChange(int openHeight) {
        if (mPoiDetailView.getVisibility() == View.VISIBLE) {
            setBottomBarVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts route planning toward this POI; the analytics and action record are sent only when a
     * context exists.
     */
    @Override
    public void onRouteClicked(FeatureEntity featureEntity, int idx) {
        Context context = getContext();
        if (context != null) {
            RoutesActivity.startActivity(context, null, null, featureEntity, false);
            Analytics.sendPoiInfoActionEvent("route");
            if (featureEntity.isCustomLocation()) {
                Analytics.sendUseCustomPoiEvent("route");
            }
            CKUtil.recordActionEvent(featureEntity, "route");
        }
    }

    /**
     * Opens the search box with its text reset, in near mode around this POI.
     */
    @Override
    public void onNearClicked(FeatureEntity featureEntity, int idx) {
        openSearchBox(true, "near", featureEntity, null);
        Analytics.sendPoiInfoActionEvent("search_near");
        if (featureEntity.isCustomLocation()) {
            Analytics.sendUseCustomPoiEvent("near");
        }
        CKUtil.recordActionEvent(featureEntity, "search_near");
    }

    /**
     * A POI that is already a favorite asks before removal. A custom location asks for a name
     * first. Any other POI is added at once, with a toast.
     */
    @Override
    public void onFavoriteClicked(final FeatureEntity featureEntity, int idx) {
        if (FavoriteManager.getInstance().isFavorite(featureEntity)) {
            showUnfavoriteDialog(featureEntity);
        } else if (featureEntity.isCustomLocation()) {
            showCustomFavoriteDialog(featureEntity);
            if (featureEntity.isCustomLocation()) {
                Analytics.sendUseCustomPoiEvent("favorite");
            }

        } else {
            FavoriteManager.getInstance().add(featureEntity);
            Toast.makeText(getContext(), R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
            Analytics.sendPoiInfoActionEvent("favorite");
            CKUtil.recordActionEvent(featureEntity, "favorite");
        }
    }

    /**
     * Confirm stays disabled and gray until the name has non-blank text. On confirm, the trimmed
     * title and the map-mode city code are written into the entity before it is saved, refocused
     * and reported with the current zoom, or 0 without a camera.
     */
    private void showCustomFavoriteDialog(final FeatureEntity featureEntity) {
        Analytics.onEvent("funnel_create_favorite_custom_poi", null);
        @SuppressLint("InflateParams")
        View view = View.inflate(getContext(), R.layout.dialog_favorite_input, null);
        final EditText text = view.findViewById(R.id.edit_text);

        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = text.getText().toString().trim();
                        if (!TextUtils.isEmpty(title)) {
                            featureEntity.updateTitle(title);
                            featureEntity.updateCityCode(MainMapStatusManager.getMapModeCityCode());
                            FavoriteManager.getInstance().add(featureEntity);

                            CkPoiFeature poiFeatureProperties = MapFeature
                                    .createCKPoiFeatureProperties(featureEntity);
                            if (poiFeatureProperties != null) {
                                showFocusMarker(poiFeatureProperties, null, PoiSource.MAP);
                            }
                            KeyboardUtil.hideImmForced();
                            Toast.makeText(getContext(), R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                            Analytics.onEvent("funnel_confirm_favorite_custom_poi", null);
                            Analytics.sendPoiInfoActionEvent("favorite");
                            double zoom = cKMapController == null || cKMapController.getCameraPosition() == null ?
                                    0 : cKMapController.getCameraPosition().zoom;
                            ReportApi.reportFavoriteCustomPoi(
                                    featureEntity.properties.id, title, zoom,
                                    featureEntity.geometry.lat(), featureEntity.geometry.lng());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KeyboardUtil.hideImmForced();
                    }
                })
                .create();
        dialog.show();

        // The button is fetched after show(), since AlertDialog creates its buttons only then.
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_cancel_color));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // The text is centered once anything is typed. The button follows the trimmed
                // text, so spaces alone keep it disabled.
                text.setGravity(TextUtils.isEmpty(content) ? Gravity.START : Gravity.CENTER);
                button.setEnabled(!TextUtils.isEmpty(content.trim()));
                button.setTextColor(TextUtils.isEmpty(content.trim()) ?
                        ContextCompat.getColor(getContext(), R.color.dialog_cancel_color) :
                        ContextCompat.getColor(getContext(), R.color.dialog_confirm_color));
            }
        });

        // The window is checked before asking for a visible soft keyboard; the explicit
        // showKeyboard call runs only under a BaseStatelessActivity.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseStatelessActivity) {
                ((BaseStatelessActivity) activity).showKeyboard(text);
            }
        }
    }

    /**
     * Removal happens only on confirm, and only while the map is ready.
     */
    private void showUnfavoriteDialog(final FeatureEntity featureEntity) {
        @SuppressLint("InflateParams")
        View view = View.inflate(getContext(), R.layout.dialog_text_message, null);
        TextView dialogContent = view.findViewById(R.id.textDialogMessage);
        dialogContent.setText("您确定要取消收藏?");

        new android.app.AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cKMapController == null) {
                            return;
                        }
                        FavoriteManager.getInstance().remove(featureEntity);
                        Analytics.sendPoiInfoActionEvent("unfavorite");
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The chat is started for the detail panel's current entity rather than for the argument.
     */
    @Override
    public void onAssistantClicked(FeatureEntity featureEntity, int idx) {
        if (getContext() != null) {
            Analytics.sendPoiInfoActionEvent("service");
            ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.POI_INFO, mPoiDetailView.getFeatureEntity());
        }
    }

    /**
     * Does nothing for POIs without detail.
     */
    @Override
    public void onDetailClicked(FeatureEntity featureEntity, int idx) {
        if (featureEntity.hasDetail()) {
            PoiWebActivity.startActivity(getContext(), featureEntity, "poi_web_type_detail");
            Analytics.sendPoiInfoActionEvent("url");
            CKUtil.recordActionEvent(featureEntity, "url");
        }
    }

    /**
     * Opens the POI's Weibo page only when it has a URL and the fragment is attached.
     */
    @Override
    public void onWeiboClicked(FeatureEntity featureEntity, int idx) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String weiboUrl = featureEntity.getWeiboUrl();
        if (!TextUtils.isEmpty(weiboUrl)) {
            Analytics.sendPoiInfoActionEvent("weibo");
            CKWebActivity.startGeneralActivity(activity, weiboUrl, false, null);
            CKUtil.recordActionEvent(featureEntity, "weibo");
        }
    }

    /**
     * POIs without a preset id open a web image search, and stop silently when there is no URL or
     * activity. Others open the preset image wall. The flag names the path taken for analytics.
     */
    @Override
    public void onImageClicked(FeatureEntity featureEntity, int idx) {
        String flag = null;
        if (TextUtils.isEmpty(featureEntity.properties.xt_preset_id)) {
            String url = featureEntity.getBaiduImageUrl();
            FragmentActivity activity = getActivity();
            if (TextUtils.isEmpty(url) || activity == null) {
                return;
            }
            CKWebActivity.startGeneralActivity(activity, url, false, getString(R.string.poi_detail_imgs_search_title));
            flag = "baidu_image";
        } else {
            openImagesWall(featureEntity);
            flag = "xitu";
        }

        Analytics.sendPoiInfoActionEvent(flag);
        CKUtil.recordActionEvent(featureEntity, flag);
    }

    @Override
    public void onShoppingMallClicked() {
        LaunchMPTransitView.launchMiniProgram(
                AppConfig.getWx_mp_id(),
                WeChatManager.getMPHomePath(WeChatManager.LaunchMPFrom.POI_INFO),
                "index",
                WeChatManager.LaunchMPFrom.POI_INFO, false, null);
    }

    /**
     * Launches the product. The click report is sent at most once, guarded by the detail view's
     * flag.
     */
    @Override
    public void onProductItemClicked(ProductEntity productEntity) {
        LaunchMPTransitView.launchMiniProgram(
                productEntity,
                WeChatManager.LaunchMPFrom.POI_INFO);
        if (mPoiDetailView.isNeedToReportClickedProduct()) {
            Analytics.sendPoiProductEvent("funnel_click_product_in_poi_info", mFocusSource.getUmengSourceName());
            mPoiDetailView.setNeedToReportClickedProduct(false);
        }
    }

    /**
     * Launches a product from the marker; the report is gated by mProductMarkerPending and clears
     * it.
     */
    @Override
    public void onPoiProductMarkerItemClickListener(ProductEntity productEntity) {
        LaunchMPTransitView.launchMiniProgram(
                productEntity,
                WeChatManager.LaunchMPFrom.MAP_MARKER);
        if (mProductMarkerPending) {
            Analytics.sendPoiProductEvent("funnel_click_product_marker", mFocusSource.getUmengSourceName());
            mProductMarkerPending = false;
        }
    }

    @Override
    public void onAddressClicked(FeatureEntity featureEntity) {
        showCopyAddressDialog(featureEntity);
    }

    /**
     * Does nothing without an entity or context. The dialog is stored in mAddressDialog so back
     * press and each button can dismiss it, and its decor background is set transparent.
     */
    private void showCopyAddressDialog(final FeatureEntity featureEntity) {
        if (featureEntity == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_copy_address_handle_layout, null);
        builder.setView(contentView);
        mAddressDialog = builder.show();
        mAddressDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        View contentContainerView = contentView.findViewById(R.id.contentContainer);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) contentContainerView.getLayoutParams();
        // The content is 78% of the screen width and each button 40% of that. Example: a 1080 px
        // screen gives 842 px and 336 px buttons.
        containerParams.width = (int) (CKUtil.getScreenWidth(context) * 0.78);
        contentContainerView.setLayoutParams(containerParams);

        int btnWidth = (int) (containerParams.width * 0.4);
        TextView copyAddressTv = contentView.findViewById(R.id.tvCopyAddress);
        copyAddressTv.setWidth(btnWidth);
        TextView copyLatLngTv = contentView.findViewById(R.id.tvCopyLatLng);
        copyLatLngTv.setWidth(btnWidth);

        TextView addressTv = contentView.findViewById(R.id.tvText);
        addressTv.setText(featureEntity.properties.getAddress());

        // A tap on the root view dismisses without copying.
        contentView.findViewById(R.id.rootView).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mAddressDialog.dismiss();
            }
        });

        copyAddressTv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mAddressDialog.dismiss();
                CKUtil.copyText(featureEntity.properties.getAddress());
                Toast.makeText(getContext(), R.string.toast_copy_success, Toast.LENGTH_SHORT).show();
            }
        });

        copyLatLngTv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mAddressDialog.dismiss();
                // Coordinates are copied as "lat,lng" text built with CKUtil.coordToString.
                String lat = CKUtil.coordToString(featureEntity.geometry.lat());
                String lng = CKUtil.coordToString(featureEntity.geometry.lng());
                CKUtil.copyText(lat + "," + lng);
                Toast.makeText(getContext(), R.string.toast_copy_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the image wall in BRAND mode for the tapped account, with a slide-in transition.
     */
    @Override
    public void accountClicked(@NonNull AccountBriefEntity accountBriefEntity) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ImagesWallActivity.class);
        intent.putExtra("brand_id", accountBriefEntity.account_id);
        Bundle bundle = new Bundle();
        bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.BRAND);
        intent.putExtras(bundle);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
        }
    }

    /**
     * Without an address the card is hidden. Otherwise it is sized from the screen dimensions,
     * given the direction-guide name and address, and shown.
     */
    @Override
    public void onDirectionsCardsClicked(FeatureEntity featureEntity) {
        if (TextUtils.isEmpty(featureEntity.properties.getAddress())) {
            mDirectionCardView.setVisibility(View.GONE);
        } else {
            if (getContext() == null) {
                return;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mDirectionCardView.getLayoutParams();
            layoutParams.width = CKUtil.getScreenHeight(getContext());
            layoutParams.height = CKUtil.getScreenWidth(getContext());
            mDirectionCardView.setLayoutParams(layoutParams);
            mDirectionCardView.setAddress(featureEntity.getNameForDirectionGuide(), featureEntity.properties.getAddress());
            mDirectionCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the image wall in PRESET mode for the POI's preset id; it needs a ready map and a
     * context.
     */
    private void openImagesWall(FeatureEntity featureEntity) {
        if (featureEntity == null || cKMapController == null || getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), ImagesWallActivity.class);
        intent.putExtra("ps_id", featureEntity.properties.xt_preset_id);
        intent.putExtra("ps_from", "poi");
        intent.putExtra("show_look_more", true);
        Bundle bundle = new Bundle();
        bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.PRESET);
        intent.putExtras(bundle);

        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
        }
    }

    /**
     * After the base handling, leaves POI search.
     */
    @Override
    public void onPoiBackClicked(View v) {
        super.onPoiBackClicked(v);
        exitPoiSearch();
    }

    /**
     * The top bar's right button ends POI mode the same way a city change does.
     */
    @Override
    public void onPoiRightClicked(View v) {
        super.onPoiRightClicked(v);
        refreshAfterCityChange();
    }

    /**
     * Tapping the POI search box reopens search and keeps its text.
     */
    @Override
    public void onPoiSearchBoxClicked(View v) {
        super.onPoiSearchBoxClicked(v);
        exitPoiSearch();
    }

    /**
     * Opens the search box reset, tagged as coming from the navigation bar.
     */
    @Override
    public void onMainRightSearchClicked(View v) {
        super.onMainRightSearchClicked(v);
        Analytics.sendMainMenuClicked("search");
        openSearchBox(true, "navi", null, null);
    }

    @Override
    public void onContentTitleSearchClicked(View view) {
        openSearchBox(true, "content", null, null);
    }

    /**
     * The tapped view must be a PoiTypeButtonLayout; its type becomes the search category.
     */
    @Override
    public void onPoiTypesClicked(View view) {
        PoiTypeButtonLayout buttonLayout = (PoiTypeButtonLayout) view;
        openSearchBox(true, "content", null, buttonLayout.getType());
    }

    /**
     * Items are MediaEntity. Images open the related image wall from the city; videos open
     * VideoActivity tagged as city images. Nothing happens when the fragment is detached or the
     * item is null.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (getContext() == null || getActivity() == null) {
            return;
        }

        MediaEntity mediaEntity = (MediaEntity) adapter.getItem(position);
        if (mediaEntity == null) {
            return;
        }

        if (mediaEntity instanceof ImageEntity) {
            ImageEntity imageEntity = (ImageEntity) mediaEntity;
            Intent intent = new Intent(getContext(), ImagesRelatedWallActivity.class);
            intent.putExtra("from", "city");
            intent.putExtra("image_id", imageEntity.id);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (mediaEntity instanceof VideoIntroEntity) {
            VideoIntroEntity videoIntroEntity = (VideoIntroEntity) mediaEntity;
            VideoActivity.startActivity(
                    getActivity(), videoIntroEntity.id, VideoActivity.PlayInfoFrom.CITY_IMAGES.getFrom(),
                    VideoActivity.EnterFrom.CITY_IMAGES.getFrom(), null);
        }
    }

    /**
     * Opens the banner video, tagged as coming from the city banner.
     */
    @Override
    public void onItemClickListener(VideoIntroEntity videoIntroEntity) {
        if (getActivity() != null) {
            VideoActivity.startActivity(
                    getActivity(), videoIntroEntity.id, VideoActivity.PlayInfoFrom.CITY_BANNER.getFrom(),
                    VideoActivity.EnterFrom.CITY_BANNER.getFrom(), null);
        }
    }

    /**
     * When returning in MAP mode from a video opened from the city banner, the banner advances to
     * its next item before the base resume runs.
     */
    @Override
    public void onResume() {
        if (MainActivity.getCurrentMode() == MainViewMode.MAP &&
                getActivity() != null &&
                getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (mContentView != null &&
                    VideoActivity.EnterFrom.CITY_BANNER.getFrom().equals(baseActivity.getVideoActivityDismissedFor())) {
                mContentView.switchToNextItem();
            }
        }
        super.onResume();
    }

    @Override
    public void onDirectionCardViewCloseClicked() {
        mDirectionCardView.setVisibility(View.GONE);
    }

    /**
     * Acts only during a search session with a ready map: a focus marker with products switches to
     * product mode.
     */
    @Override
    public void onNormalTopMarkerClicked() {
        if (cKMapController != null && mSearchMarkers != null && mSearchFeatures != null) {
            if (mFocusMarker != null) {
                if (mFocusMarker.hasProduct()) {
                    mFocusMarker.setMode(FocusTopMarkMode.Product);
                }
            }
        }
    }

    /**
     * Opens route planning with no preset points.
     */
    @Override
    public void onRouteBntClicked() {
        Context context = getContext();
        if (context != null) {
            Analytics.sendMainMenuClicked("route");
            RoutesActivity.startActivity(context, null, null, null, false);
        }
    }

    /**
     * Launches the mini program home from the main view and reports the menu click.
     */
    public void onShoppingMallBntClicked() {
        Analytics.sendMainMenuClicked("wechat_mp");
        LaunchMPTransitView.launchMiniProgram(
                AppConfig.getWx_mp_id(),
                WeChatManager.getMPHomePath(WeChatManager.LaunchMPFrom.MAIN_VIEW),
                "index",
                WeChatManager.LaunchMPFrom.MAIN_VIEW, true, null);
    }

    /**
     * Starts an assistant chat from the main view's bottom bar.
     */
    @Override
    public void onAssistantBntClicked() {
        if (getContext() != null) {
            Analytics.sendMainMenuClicked("chat");
            ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.MAIN_VIEW);
        }
    }

    /**
     * Same chat, tagged as started from the main heads-up display.
     */
    public void onAssistantHudClicked() {
        if (getContext() != null) {
            Analytics.sendMainMenuClicked("chat");
            ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.CS_MAIN_HUD);
        }
    }

}
