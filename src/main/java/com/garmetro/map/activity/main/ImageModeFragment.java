/*
 * Runs the SURF main view mode: a map paired with a panel of images and videos, where map taps and
 * panel items open image walls or the video player. When the map style "xitu" loads, a
 * PresetOverlayManager is created, and certain map change events schedule a debounced refresh that
 * queries rendered preset features, removes duplicate preset ids and hands the list to that
 * manager. A map tap first looks for a preset feature under the finger, then for an image point,
 * and opens the matching ImagesWallActivity request mode. Published events keep the location
 * button, attribution view, title and camera in step with app state. Becoming inactive cancels the
 * pending refresh, removes the overlays and stops the banner video.
 */
package com.garmetro.map.activity.main;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.image.DoubleRowImagesListAdapter;
import com.garmetro.map.activity.image.ImagesRelatedWallActivity;
import com.garmetro.map.activity.image.ImagesWallActivity;
import com.garmetro.map.activity.video.VideoActivity;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.CKMap;
import com.garmetro.map.mapbox.PresetOverlayManager;
import com.garmetro.map.mapbox.feature.FeatureProperties;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.feature.PresetMarkerProperties;
import com.garmetro.map.mapbox.marker.PresetMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.poi.PoiMarker;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.main.MainContentBaseView;
import com.garmetro.map.view.main.MainImageContentView;
import com.garmetro.map.view.main.SurfImagesListView;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImageModeFragment extends MainContainerBaseFragment implements Handler.Callback, BaseQuickAdapter.OnItemClickListener,
        DoubleRowImagesListAdapter.AccountClickListener, EventObserver, SurfImagesListView.PageEventListener,
        VideoBannerPagerAdapter.OnItemClickListener {
    private static final String TAG = ImageModeFragment.class.getSimpleName();

    /**
     * Zoom used when the camera is centred on a city, either because no map location was saved or
     * because the selected city changed.
     */
    private static final double DEFAULT_ZOOM = 10.0;

    public static final String PRESET_TYPE = "xt_preset";
    /**
     * Value the "type" property of an image-layer feature must equal for openImagesAtPoint to open
     * a location wall.
     */
    private static final String IMAGE_TYPE = "xt_image";

    /**
     * Message code for the debounced preset refresh; scheduleRefresh posts it and handleMessage
     * consumes it.
     */
    private static final int MSG_REFRESH = 1;
    private static final long REFRESH_DELAY_MS = 200;

    private ViewGroup titleContainer;
    /**
     * Set only when the "xitu" style finishes loading and cleared when the fragment becomes
     * inactive; refreshPresetOverlays does nothing unless it equals "xitu".
     */
    private String currentStyleId;

    /**
     * Created on each "xitu" style load and set to null after its overlays are removed in
     * onBecomeInactive, so no refresh can run against a removed overlay set.
     */
    private PresetOverlayManager presetOverlayManager;

    private MainImageContentView contentView;

    private Handler messageHandler = new Handler(this);

    /**
     * Scratch set reused by collectPresets to drop repeated preset ids; it is cleared at the start
     * of each call.
     */
    private HashSet<String> seenPresetIds = new HashSet<>();
    /**
     * Shared hit-test rectangle, overwritten by both tapPresetAt and openImagesAtPoint before each
     * query.
     */
    private RectF tapRect = new RectF();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // bindViews must run here, before onViewCreated, because saveMapPosition and
        // findMapContainer read contentView and titleContainer.
        View view = inflater.inflate(R.layout.fragment_main_image_layout, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Steps run in order: move the nav bar into this layout, register observers and panel
        // listeners, then attach the map container.
        findMapContainer();
        saveMapPosition();
        attachMapContainer();
    }

    @Override
    public void onResume() {
        // A banner video opened from this screen sets EnterFrom.SURF_BANNER; when that player was
        // the one just dismissed, the banner advances to its next item before the rest of resume
        // runs.
        if (MainActivity.getCurrentMode() == MainViewMode.SURF
                && getActivity() != null
                && getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (contentView != null && VideoActivity.EnterFrom.SURF_BANNER.getFrom().equals(activity.getVideoActivityDismissedFor())) {
                contentView.switchToNextItem();
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the three EventPublisher registrations made in saveMapPosition.
        unregisterObservers();
    }

    @Override
    public void onBecomeActive() {
        super.onBecomeActive();
        // The nav bar is shared, so each activation pulls it back into this fragment's title
        // container.
        findMapContainer();
    }

    @Override
    public void onBecomeInactive() {
        if (messageHandler != null) {
            // Drops any refresh still pending so it cannot fire after the overlays below are
            // removed.
            messageHandler.removeMessages(MSG_REFRESH);
        }
        currentStyleId = null;
        if (presetOverlayManager != null) {
            presetOverlayManager.removeAll(cKMapController);
            presetOverlayManager = null;
        }
        stopVideoBanner();
        super.onBecomeInactive();
    }

    @Override
    protected final void resetToBottom() {
        // Puts the content panel in the Top status without animation; bindViews calls this for the
        // initial layout.
        setContentViewStatus(MainContentViewStatus.Top, false);
    }

    @Override
    protected final void configureMapContainer() {
        super.configureMapContainer();
        mapContainer.setPage("xitu_map");
    }

    @Override
    protected final void setMapPanelVisible(boolean show) {
        if (contentView != null) {
            contentView.onContentViewVisibilityChanged(show);
        }
    }

    @Override
    protected final MainContentBaseView getContentView() {
        return contentView;
    }

    @Override
    protected final void onViewHeightChanged() {
        contentView.onHeightChanged();
    }

    @Override
    protected final void setMapPadding(final int visible) {
        if (zoomButton != null) {
            zoomButton.setVisibility(visible);
        }
        if (myLocationButton != null) {
            myLocationButton.setVisibility(visible);
        }
    }

    @Override
    public void setContentViewStatus(MainContentViewStatus newStatus, boolean animated) {
        super.setContentViewStatus(newStatus, animated);
    }

    @Override
    public void onCKMapReady(@NonNull CKMapContainer mapContainer, @NonNull CKMap mapController) {
        super.onCKMapReady(mapContainer, mapController);
        // onCKMapStyleLoaded only sets up preset overlays for this same style id.
        mapContainer.setMapStyleId("xitu");
        applyCameraPosition();
    }

    @Override
    public void onCKMapStyleLoaded(Style mapboxStyle, String styleId, boolean force) {
        super.onCKMapStyleLoaded(mapboxStyle, styleId, force);
        // Any other style leaves currentStyleId and presetOverlayManager unchanged, so preset
        // refreshes stay off.
        if ("xitu".equals(styleId)) {
            currentStyleId = styleId;
            presetOverlayManager = new PresetOverlayManager();
            cKMapController.getMarkerViewManager().addMarkerViewAdapter(new PresetMarkerViewAdapter(getContext()));
        }
    }

    @Override
    public void onMapChanged(int event) {
        if (cKMapController == null) {
            return;
        }
        // Mapbox map change event codes
        switch (event) {
            case 3:
            case 4:
                // These two events go through the 200 ms debounce, while the next case refreshes
                // at once.
                scheduleRefresh();
                break;
            case 13:
                refreshPresetOverlays();
                break;
            default:
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
        // A tap while the panel is half open only collapses it to BOTTOM; the marker is not
        // handled. The method returns true only when a preset wall was opened.
        if (getContentViewStatus() == MainContentViewStatus.HALF) {
            setContentViewStatus(MainContentViewStatus.BOTTOM, true);
            return false;
        }
        if (cKMapController == null) {
            return false;
        }
        if (marker instanceof PoiMarker) {
            PoiMarker poiMarker = (PoiMarker) marker;
            return handlePresetMarker(poiMarker);
        }
        return false;
    }

    @Override
    public void onMapClick(@NonNull final LatLng latLng, @Nullable MapFeature2 mapFeature) {
        if (cKMapController == null) {
            return;
        }

        if (getContentViewStatus() == MainContentViewStatus.HALF) {
            setContentViewStatus(MainContentViewStatus.BOTTOM, true);
            return;
        }

        // A preset under the tap takes priority; the image layers are checked only when no preset
        // feature was found there.
        if (!tapPresetAt(latLng)) {
            openImagesAtPoint(latLng);
        }
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        switch (event) {
            case "LocationChanged":
                // The button is shown only while LocationMonitor reports a current location.
                myLocationButton.setVisibility(LocationMonitor.getInstance().getCurrentLocation() == null ? View.GONE : View.VISIBLE);
                break;
            case "AppConfigChanged":
                imageView.setVisibility(AppConfig.getShowAttribution() ? View.VISIBLE : View.GONE);
                break;
            case "SelectedCityChanged":
                // data carries the mode whose city changed; only a match with SURF's value updates
                // this fragment.
                if (data instanceof Integer && (getMainViewMode().getValue() == (int) data)) {
                    CityEntity cityEntity = MainMapStatusManager.getMapModeStatus().getCityEntity();
                    topNavBar.setMainTitleText(cityEntity.city);
                    // When the change type is "drag_map" only the title changes and the camera
                    // stays put; otherwise it animates to the city centre at DEFAULT_ZOOM.
                    if (cKMapController != null && !"drag_map".equals(
                            getModeStatus().getChangeCityType())) {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(new LatLng(cityEntity.lat, cityEntity.lng));
                        builder.zoom(DEFAULT_ZOOM);
                        cKMapController.getMapboxMap().animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message is reported as handled; only MSG_REFRESH does any work.
        switch (msg.what) {
            case MSG_REFRESH:
                refreshPresetOverlays();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (getContext() == null || getActivity() == null) return;
        MediaEntity media = (MediaEntity) adapter.getItem(position);
        if (media == null) return;

        // Images open their related wall and videos open the player; any other MediaEntity subtype
        // is ignored.
        if (media instanceof ImageEntity) {
            ImageEntity imageEntity = (ImageEntity) media;
            Intent intent = new Intent(getContext(), ImagesRelatedWallActivity.class);
            intent.putExtra("from", "surf");
            intent.putExtra("image_id", imageEntity.id);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (media instanceof VideoIntroEntity) {
            VideoIntroEntity videoIntro = (VideoIntroEntity) media;
            // Here SURF_IMAGES is passed as the entry point, so onResume will not advance the
            // banner when this player is dismissed.
            VideoActivity.startActivity(getActivity(), videoIntro.id, VideoActivity.PlayInfoFrom.SURF_IMAGES.getFrom(), VideoActivity.EnterFrom.SURF_IMAGES.getFrom(), null);
        }
    }

    @Override
    public void accountClicked(@NonNull AccountBriefEntity accountEntity) {
        if (getContext() == null) return;

        Intent intent = new Intent(getContext(), ImagesWallActivity.class);
        // The account id is sent as "brand_id" together with request mode BRAND.
        intent.putExtra("brand_id", accountEntity.account_id);

        Bundle bundle = new Bundle();
        bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.BRAND);
        intent.putExtras(bundle);

        getContext().startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
        }
    }

    @Override
    public void onItemClickListener(VideoIntroEntity videoIntroEntity) {
        if (getActivity() != null) {
            // Passing SURF_BANNER here is what onResume later compares against to advance the
            // banner.
            VideoActivity.startActivity(getActivity(), videoIntroEntity.id, VideoActivity.PlayInfoFrom.SURF_BANNER.getFrom(), VideoActivity.EnterFrom.SURF_BANNER.getFrom(), null);
        }
    }

    /**
     * The paging and pull-to-refresh callbacks from the list view are accepted but take no action
     * here.
     */
    @Override
    public void onRequestPageChanged(int nextPage) {

    }

    @Override
    public void onPageRequestSuccess(int nowPage) {

    }

    @Override
    public void onDropDownRefresh() {

    }

    @Override
    public MainViewMode getMainViewMode() {
        // Compared with the Integer carried by "SelectedCityChanged" in onObserverEvent.
        return MainViewMode.SURF;
    }

    /**
     * Requires a map controller, the "xitu" style and a live overlay manager; without any one of
     * these the call returns silently.
     */
    private void refreshPresetOverlays() {
        if (cKMapController == null) {
            return;
        }
        if (!"xitu".equals(currentStyleId)) {
            return;
        }
        if (presetOverlayManager == null) {
            return;
        }
        presetOverlayManager.refreshPresetOverlays(cKMapController, collectPresets(cKMapController.getMapboxMap()));
    }

    private void scheduleRefresh() {
        if (cKMapController == null || cKMapController.getMapboxMap() == null) {
            return;
        }
        // Removing the pending message before posting restarts the delay, so a burst of events
        // yields one refresh. Events at 0, 100 and 150 ms give a single refresh at about 350 ms.
        messageHandler.removeMessages(MSG_REFRESH);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_REFRESH), REFRESH_DELAY_MS);
    }

    private List<PresetMarkerProperties> collectPresets(@NonNull MapboxMap mapboxMap) {
        // Queries the preset layers over the rectangle CKUtil returns for the whole map, so only
        // rendered features are found.
        List<Feature> features = mapboxMap.queryRenderedFeatures(CKUtil.getRectForAllMap(cKMapController), AppConfig.getXiTuPresetLayers());
        List<PresetMarkerProperties> presets = new ArrayList<>(features.size());
        seenPresetIds.clear();

        for (Feature feature : features) {
            FeatureProperties featureProperties = FeatureProperties.createFeatureProperties(feature);
            if (featureProperties == null || !(featureProperties instanceof PresetMarkerProperties)) {
                continue;
            }
            PresetMarkerProperties presetProperties = (PresetMarkerProperties) featureProperties;
            // The first feature for each preset id wins. Features A, B, A give the list [A, B].
            if (seenPresetIds.contains(presetProperties.presetId)) {
                continue;
            }
            presets.add(presetProperties);
            seenPresetIds.add(presetProperties.presetId);
        }
        return presets;
    }

    private boolean handlePresetMarker(@NonNull PoiMarker poiMarker) {
        PresetMarkerProperties presetProperties = poiMarker.getProperties();
        // Returns false with no navigation when the marker carries no preset properties.
        if (presetProperties == null) {
            return false;
        }

        openPresetWall(presetProperties.presetId);
        return true;
    }

    private boolean tapPresetAt(LatLng latLng) {
        if (cKMapController == null || latLng == null) {
            return false;
        }
        PointF point = cKMapController.getProjection().toScreenLocation(latLng);
        // Half the preset icon size, with integer division. For a 48 px icon and a tap at (100,
        // 200) the rectangle is (76, 176) to (124, 224).
        int margin = getResources().getDimensionPixelSize(R.dimen.preset_marker_icon_size) / 2;
        tapRect.set(point.x - margin, point.y - margin, point.x + margin, point.y + margin);

        MapboxMap mapboxMap = cKMapController.getMapboxMap();
        List<Feature> features = mapboxMap.queryRenderedFeatures(tapRect, AppConfig.getXiTuPresetLayers());

        if (features.size() > 0) {
            // Opens the first feature that parses as PresetMarkerProperties; returning true keeps
            // onMapClick from also checking the image layers.
            for (Feature feature : features) {
                FeatureProperties featureProperties = FeatureProperties.createFeatureProperties(feature);
                if (featureProperties == null || !(featureProperties instanceof PresetMarkerProperties)) {
                    continue;
                }
                openPresetWall(((PresetMarkerProperties) featureProperties).presetId);
                return true;
            }
        }
        return false;
    }

    private void openImagesAtPoint(LatLng latLng) {
        if (cKMapController == null || latLng == null) {
            return;
        }

        PointF point = cKMapController.getProjection().toScreenLocation(latLng);
        // Uses the same preset icon size for the hit box, so image points are hit-tested over the
        // same area as presets.
        int margin = getResources().getDimensionPixelSize(R.dimen.preset_marker_icon_size) / 2;
        tapRect.set(point.x - margin, point.y - margin, point.x + margin, point.y + margin);

        MapboxMap mapboxMap = cKMapController.getMapboxMap();
        List<Feature> features = mapboxMap.queryRenderedFeatures(tapRect, AppConfig.getXiTuImagesLayers());

        if (features.size() > 0) {
            for (Feature feature : features) {
                Geometry geometry = feature.geometry();
                // Only point features can supply coordinates for the wall, so lines and polygons
                // are skipped.
                if (!(geometry instanceof Point)) {
                    continue;
                }
                JsonObject props = feature.properties();
                if (!props.has("type")) {
                    continue;
                }
                String type = props.get("type").getAsString();
                if (TextUtils.isEmpty(type) || !type.equals(IMAGE_TYPE)) {
                    continue;
                }
                // The wall is centred on the matched feature's own coordinates, not on the tapped
                // position.
                Point point2 = (Point) geometry;
                double lat = point2.latitude();
                double lng = point2.longitude();

                showLocationWall(lat, lng);
                return;
            }
        }
    }

    // 图片框
    private void showLocationWall(double latitude, double longitude) {
        if (cKMapController == null) return;
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), ImagesWallActivity.class);
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        // The current camera zoom is passed along with the point's coordinates under request mode
        // LOCATION.
        intent.putExtra("zoom", cKMapController.getCameraPosition().zoom);

        Bundle bundle = new Bundle();

        bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.LOCATION);
        intent.putExtras(bundle);

        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
        }
    }

    // 点位页
    private void openPresetWall(String presetId) {
        if (cKMapController == null) return;
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), ImagesWallActivity.class);
        // Sends the preset id as "ps_id", marks the source as "map" and uses request mode PRESET.
        intent.putExtra("ps_id", presetId);

        intent.putExtra("ps_from", "map");
        Bundle bundle = new Bundle();

        bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.PRESET);
        intent.putExtras(bundle);

        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
        }
    }

    private void stopVideoBanner() {
        contentView.stopVideoPlay();
    }

    private void saveMapPosition() {
        // Registers the fragment for the three events handled in onObserverEvent and wires it as
        // the panel's listener for banner, list, account and paging events; onDestroyView removes
        // the event registrations.
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "LocationChanged");
        EventPublisher.addObserver(this, "SelectedCityChanged");
        contentView.setOnVideoBannerItemClickListener(this);
        contentView.setOnItemClickListener(this);
        contentView.setCellEventListener(this);
        contentView.setEventListener(this);
    }

    private void unregisterObservers() {
        EventPublisher.removeObserver(this);
    }

    private void applyCameraPosition() {
        if (cKMapController == null) {
            return;
        }
        MainMapStatus modeStatus = getModeStatus();
        MainMapStatus.MapLocation mapLocation = modeStatus.getMapLocation();
        // With no saved map location the camera jumps to the mode's city centre at DEFAULT_ZOOM;
        // otherwise it restores the saved target and zoom. Neither path animates.
        if (mapLocation == null) {
            CityEntity cityEntity = modeStatus.getCityEntity();
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(cityEntity.lat, cityEntity.lng));
            builder.zoom(DEFAULT_ZOOM);
            cKMapController.setCameraPosition(builder.build());
        } else {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(mapLocation.getLat(), mapLocation.getLng()));
            builder.zoom(mapLocation.getZoom());
            cKMapController.setCameraPosition(builder.build());
        }
    }

    private void bindViews(@NonNull View parent) {
        titleContainer = (ViewGroup) parent.findViewById(R.id.titleContainer);
        zoomButton = (MapZoomButton) parent.findViewById(R.id.mapZoomButton);
        myLocationButton = (MyLocationButton) parent.findViewById(R.id.myLocationButton);
        imageView = (ImageView) parent.findViewById(R.id.attributionView);
        contentView = (MainImageContentView) parent.findViewById(R.id.contentContainer);

        // Gives the attribution view its first visibility; the "AppConfigChanged" handler keeps it
        // current afterwards.
        imageView.setVisibility(AppConfig.getShowAttribution() ? View.VISIBLE : View.GONE);

        resetToBottom();
    }

    private void findMapContainer() {
        if (topNavBar == null || titleContainer == null) {
            return;
        }
        // An Android view can have only one parent, so the nav bar is detached from its current
        // parent before it is added here.
        ViewGroup parent = (ViewGroup) topNavBar.getParent();
        if (parent != null) {
            parent.removeView(topNavBar);
        }

        titleContainer.addView(topNavBar);
        // The title is reset to the mode's current city each time the bar moves in.
        topNavBar.setMainTitleText(MainMapStatusManager.getMapModeStatus().getCityEntity().city);
        topNavBar.refreshMainTitleBarVisible(true);
    }
}
