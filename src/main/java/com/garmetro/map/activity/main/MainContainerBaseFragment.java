/*
 * Abstract base for one main-screen mode that borrows a shared map container, top navigation bar
 * and bottom tab bar from its host, registers itself as their listener, and lets go of them in
 * onBecomeInactive. setMapContainer moves the container into this fragment's R.id.mapContainer
 * view and configures it, and onCKMapReady hooks map clicks on the controller. The camera position
 * is written to the mode status from MainMapStatusManager on pause and on deactivation. The
 * content view status, BOTTOM or Top, decides map panel visibility, which subclasses implement,
 * and each change is reported to an optional listener. Map and navigation callbacks default to
 * doing nothing, so subclasses override only what they need.
 */
package com.garmetro.map.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.UserHomeActivity;
import com.garmetro.map.activity.area.AreaActivity;
import com.garmetro.map.activity.qrcode.QRCodeScanActivity;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.mapbox.CKMap;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.main.MainBottomTabBars;
import com.garmetro.map.view.main.MainContentBaseView;
import com.garmetro.map.view.main.MainTopNavBar;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public abstract class MainContainerBaseFragment extends BaseFragment
        implements CKMap.OnMapClickListener, MapStyle.StyleLoadListener, MainTopNavBar.NavBarEventListener, MapView.OnMapChangedListener, MapboxMap.OnCameraChangeListener, MapboxMap.OnMapLongClickListener, MapboxMap.OnMarkerViewClickListener {

    protected CKMapContainer mapContainer;
    protected CKMap cKMapController;
    protected MainTopNavBar topNavBar;
    protected MainBottomTabBars bottomTabBars;

    protected MapZoomButton zoomButton;
    protected MyLocationButton myLocationButton;
    protected ImageView imageView;
    /**
     * Null until setContentViewStatus runs. A null status counts as not BOTTOM in the visibility
     * checks, and toggleContentViewStatusChange ignores it.
     */
    protected MainContentViewStatus contentViewStatus;
    private ContentViewStatusListener contentViewStatusListener;
    /**
     * When true, the next onPause leaves the map panel as it is and the next onResume skips
     * recomputing it, then clears the flag. Nothing in this class sets it to true.
     */
    protected boolean ignoreNextResume;
    /**
     * Last root view height seen by the layout listener; 0 means no height has been recorded yet.
     */
    private int lastViewHeight;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after every global layout pass, so it compares heights itself and reacts only to
        // real changes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (MainContainerBaseFragment.this.lastViewHeight != view.getHeight()) {
                    // The first measurement is only recorded. For example, 0 to 1200 just stores
                    // 1200, while a later change from 1200 to 900 calls onViewHeightChanged and
                    // then stores 900.
                    if (MainContainerBaseFragment.this.lastViewHeight != 0) {
                        onViewHeightChanged();
                    }
                    MainContainerBaseFragment.this.lastViewHeight = view.getHeight();
                }
            }
        });

        // Clear the old arrow reminder flags
        SharedPreferences _sharedPreferences = CKMapApplication.getContext().getSharedPreferences("sp_main_fragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.remove("arrow_up_reminder_confirmed_prefix_3_9_0_image");
        _editor.remove("arrow_up_reminder_confirmed_prefix_3_9_0_normal");
        _editor.remove("arrow_down_reminder_confirmed_prefix_3_9_0_image");
        _editor.remove("arrow_down_reminder_confirmed_prefix_3_9_0_normal");
        // apply writes asynchronously; this runs on every view creation, and removing keys that
        // are already absent has no effect.
        _editor.apply();
    }

    public abstract MainViewMode getMainViewMode();

    /**
     * Looked up through MainMapStatusManager on each call; saved camera positions and city codes
     * go through this object.
     */
    protected final MainMapStatus getModeStatus() {
        return MainMapStatusManager.getMapModeStatus();
    }

    protected abstract void onViewHeightChanged();

    /**
     * Marks this mode as displayed, then shows the map panel only when the content view is not at
     * BOTTOM and the activity's current mode is this fragment's mode.
     */
    public void onBecomeActive() {
        this.getClass().getSimpleName();
        MainMapStatusManager.getInstance().setModeHasBeenDisplayed(this.getMainViewMode());

        setMapPanelVisible(getContentViewStatus() != MainContentViewStatus.BOTTOM
                && MainActivity.getCurrentMode() == this.getMainViewMode());

    }

    /**
     * The camera is saved first because cKMapController is cleared below, and saveMapPosition does
     * nothing without it.
     */
    public void onBecomeInactive() {
        this.getClass().getSimpleName();
        saveMapPosition();

        // Clears every listener this fragment set on the shared container so it stops calling back
        // here; the container itself stays in its parent view.
        if (mapContainer != null) {
            mapContainer.setMapCityCodeChangeListener(null);
            mapContainer.setOnCKMapStyleLoadedListener(null);
            mapContainer.setOnMapChangeListener(null);
            mapContainer.setOnMarkerViewAdapterItemClickListener(null);
            mapContainer = null;
        }

        if (cKMapController != null) {
            cKMapController.setOnMapClickListener(null);
            cKMapController.setOnMapLongClickListener(null);
            cKMapController = null;
        }
        if (topNavBar != null) {
            topNavBar.setEventListener(null);
            // The navigation bar is also detached from its parent view group before the reference
            // is dropped.
            ViewGroup _view = (ViewGroup) topNavBar.getParent();
            if (_view != null) {
                _view.removeView(topNavBar);
            }
            topNavBar = null;
        }
        // Only the reference is dropped; the tab bar's visibility is left unchanged.
        if (bottomTabBars != null) {
            bottomTabBars = null;
        }

        setMapPanelVisible(false);
    }

    @Override
    public void onPause() {
        // Saves the camera on every pause, whether or not the map panel is hidden.
        saveMapPosition();

        if (!ignoreNextResume) {
            setMapPanelVisible(false);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // The flag is consumed by exactly one resume.
        if (ignoreNextResume) {
            ignoreNextResume = false;
        } else {
            setMapPanelVisible(getContentViewStatus() != MainContentViewStatus.BOTTOM
                    && MainActivity.getCurrentMode() == this.getMainViewMode());
        }

        super.onResume();
    }

    /**
     * Returns null before the fragment's view exists or when the layout has no R.id.mapContainer.
     */
    private ViewGroup getMapContainerParent() {
        View view = getView();
        return view == null ? null : (ViewGroup) view.findViewById(R.id.mapContainer);
    }

    ///--- mode managers

    protected void resetToBottom() {
        // Passes false because this change does not come from a user drag.
        this.setContentViewStatus(MainContentViewStatus.BOTTOM, false);
    }

    /**
     * Takes the controller that onBecomeInactive later releases, and routes its click and
     * long-click events to this fragment.
     */
    public void onCKMapReady(@NonNull CKMapContainer container, @NonNull CKMap mapController) {
        this.cKMapController = mapController;
        this.cKMapController.setOnMapClickListener(this);
        this.cKMapController.setOnMapLongClickListener(this);
    }

    ///--- Bottom content views

    public MainContentViewStatus getContentViewStatus() {
        return contentViewStatus;
    }

    /**
     * The status is stored first, so the view and the listener already see the new value through
     * getContentViewStatus. Unlike onResume, panel visibility here depends only on the status and
     * not on the activity's current mode.
     */
    public void setContentViewStatus(MainContentViewStatus status, boolean isFromUserDrag) {
        this.contentViewStatus = status;

        MainContentBaseView contentView = getContentView();
        if (contentView != null) {
            contentView.setViewStatus(status);
        }
        if (contentViewStatusListener != null) {
            contentViewStatusListener.onContentViewStatusChanged(this, isFromUserDrag);
        }

        setMapPanelVisible(status != MainContentViewStatus.BOTTOM);
    }

    /**
     * Skips silently when there is no controller, no camera position or no camera target.
     */
    private void saveMapPosition() {
        if (cKMapController != null) {
            CameraPosition cameraPosition = cKMapController.getCameraPosition();
            if (cameraPosition != null && cameraPosition.target != null) {
                getModeStatus().setMapLocation(cameraPosition.zoom, cameraPosition.target.getLatitude(),
                        cameraPosition.target.getLongitude());
            }
        }
    }

    protected abstract void setMapPanelVisible(boolean visible);

    protected abstract void setMapPadding(int sourceBottomPadding);

    @Nullable
    protected abstract MainContentBaseView getContentView();

    public void setContentViewStatusChangedListener(ContentViewStatusListener contentViewStatusChangedListener) {
        this.contentViewStatusListener = contentViewStatusChangedListener;
    }

    /**
     * Swaps only BOTTOM and Top; any other or null status is left unchanged.
     */
    public void toggleContentViewStatusChange(boolean isFromUserDrag) {
        if (getContentViewStatus() == MainContentViewStatus.BOTTOM) {
            setContentViewStatus(MainContentViewStatus.Top, isFromUserDrag);
        } else if (getContentViewStatus() == MainContentViewStatus.Top) {
            setContentViewStatus(MainContentViewStatus.BOTTOM, isFromUserDrag);
        }
    }

    ///--- Map

    public void setMapContainer(@NonNull CKMapContainer mapContainer) {
        // Each call replaces the listeners on the given container with this fragment.
        this.mapContainer = mapContainer;
        mapContainer.setOnCKMapStyleLoadedListener(this);
        mapContainer.setOnMapChangeListener(this);
        mapContainer.setOnMarkerViewAdapterItemClickListener(this);

        mapContainer.setMapCityCodeChangeListener(new CKMapContainer.CityCodeChangeListener() {
            @NonNull
            @Override
            public String getReferredCityCode() {
                // The city the map should refer to comes from the mode status.
                return getModeStatus().getCityCode();
            }

            @Override
            public void onBrowsingCityCodeChanged(String cityCode) {
                CityEntity _city = AreasManager.getCityEntity(cityCode);
                // Only a city known to AreasManager and not hidden updates the mode's city, tagged
                // with the source "drag_map"; unknown or hidden codes are ignored.
                if (_city != null && _city.status != CityEntity.STATUS_HIDDEN) {
                    getModeStatus().setCityCode(cityCode, "drag_map");
                }
            }
        });

        // Runs after the listeners are set, so the container is fully wired before it is moved and
        // configured.
        attachMapContainer();
    }

    /**
     * Moves the container only when its parent differs from this fragment's R.id.mapContainer
     * view, and configures it only after such a move. If the fragment has no view yet, the
     * container is taken out of its old parent, added nowhere, and still configured.
     */
    protected final void attachMapContainer() {
        if (mapContainer != null) {
            // 将View添加到MapView容器中
            ViewGroup _oldParent = (ViewGroup) mapContainer.getParent();
            View _view = this.getView();
            ViewGroup _newParent = _view == null ? null : (ViewGroup) _view.findViewById(R.id.mapContainer);
            if (_oldParent != _newParent) {
                if (_oldParent != null) _oldParent.removeView(mapContainer);
                if (_newParent != null) _newParent.addView(mapContainer);
                configureMapContainer();
            }
        }
    }

    /**
     * Switches map mode and region markers off, and hands over the zoom and location buttons only
     * when a subclass has assigned them.
     */
    protected void configureMapContainer() {
        mapContainer.setMapModeEnable(false);
        mapContainer.setShowRegionMarkers(false);

        if (zoomButton != null) {
            mapContainer.setMapZoomButton(zoomButton);
        }
        if (myLocationButton != null) {
            mapContainer.setMyLocationButton(myLocationButton);
        }
    }

    @Override
    public void onMapClick(@NonNull LatLng position, @Nullable MapFeature2 features) {
        // empty to be overrided
    }

    @Override
    public void onWillLoadCKMapStyle(String mapStyle, boolean fetchIfNeeded) {
        // empty to be overrided
    }

    @Override
    public void onCKMapStyleLoaded(Style mapboxStyle, String mapStyle, boolean success) {
        // empty to be overrided
    }

    @Override
    public void onMapChanged(int change) {

    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Returning false leaves the long click unconsumed.
     */
    @Override
    public boolean onMapLongClick(@NonNull LatLng point) {
        return false;
    }

    ///--- Top Navigation Bar

    public void setTitleView(@NonNull MainTopNavBar topView) {
        // Does not add the bar to any view; onBecomeInactive later removes it from whatever parent
        // it has.
        this.topNavBar = topView;
        topView.setEventListener(this);
    }

    public void onMainUserPhotoClicked(View v) {
        Analytics.sendMainMenuClicked("user_home");

        // Opens the user home screen after logging the menu click.
        startActivity(new Intent(this.getContext(), UserHomeActivity.class));
    }

    @Override
    public void onMainTitleClicked(View v) {
        Analytics.sendMainMenuClicked("change_city");

        startActivity(new Intent(this.getContext(), AreaActivity.class));
    }

    @Override
    public void onMainRightSearchClicked(View v) {
        // empty to be overrided
    }

    @Override
    public void onPoiBackClicked(View v) {
        // empty to be overrided
    }

    @Override
    public void onPoiSearchBoxClicked(View v) {
        // empty to be overrided
    }

    @Override
    public void onPoiRightClicked(View v) {
        // empty to be overrided
    }

    ///--- Bottom Tab bar

    public void setBottomTabBars(@NonNull MainBottomTabBars bottomTabBars) {
        this.bottomTabBars = bottomTabBars;
        // Made visible here; onBecomeInactive only drops the reference and does not hide it.
        this.bottomTabBars.setVisibility(View.VISIBLE);
    }

    public void onScanViewClicked() {
        Analytics.sendMainMenuClicked("scan");

        startActivity(new Intent(this.getContext(), QRCodeScanActivity.class));
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker, @NonNull View adapterView, @NonNull MapboxMap.MarkerViewAdapter adapter) {
        // Returning false leaves the marker click unconsumed.
        return false;
    }

    /**
     * False tells the caller the back press was not handled here.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Receives the fragment whose status changed, so the new value can be read from it.
     */
    public interface ContentViewStatusListener {
        void onContentViewStatusChanged(MainContainerBaseFragment fragment, boolean fromUserDrag);
    }

}
