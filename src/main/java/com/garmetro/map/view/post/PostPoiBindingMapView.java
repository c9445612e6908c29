/*
 * Shows a map on which the selected draft asset's point of interest is drawn as a highlighted
 * marker. When that asset is bound, the other bound assets are drawn as plain markers too. The
 * constructor inflates the layout and wires the camera, render and style listeners. The two
 * overlay managers exist only after a style has loaded; before that, refreshMarkerViews only
 * toggles the confirm bar. Camera movement is debounced through the Handler into
 * refreshMarkerViews, which reads the shared draft from PostDraftManager at selectedAssetPosition.
 * Confirm, back and marker-remove clicks are forwarded to the PostPoiBindingMapViewListener.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.post.PostPoiBindingActivity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.station.BriefPoiFeature;
import com.garmetro.map.mapbox.station.BriefPoiSelectedFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.mapbox.marker.BriefPoiSelectedOverlayManager;
import com.garmetro.map.mapbox.marker.PoiOverlayManager;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.utils.SingleClickListener;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class PostPoiBindingMapView extends FrameLayout implements Handler.Callback, CKMapContainer.CKMapReadyListener, MapStyle.StyleLoadListener, BriefPoiSelectedOverlayManager.RemoveBtnClickedListener {

    public interface PostPoiBindingMapViewListener {
        void onBindPoiConfirmViewClicked();

        void onBoundPoiRemoveViewClicked();

        void onBackPressedViewClicked();
    }

    /**
     * Each camera change removes any pending refresh and posts a new one REFRESH_DELAY_MS later. A
     * continuous drag therefore gives a single refresh, 200 ms after the last change.
     */
    private static final int MSG_REFRESH_MARKERS = 1;
    private static final long REFRESH_DELAY_MS = 200;

    private CKMapContainer mapContainer;
    private String styleId;

    private View confirmedContainer;
    private View confirmButton;
    private View backButton;

    private PostPoiBindingMapViewListener eventListener;

    /**
     * Index into the draft's assets, 0 until set. It is used without a bounds check by
     * refreshMarkerViews, refreshMarkerSelectedViews and getPoiProperties, so it must point at an
     * existing asset before any refresh runs.
     */
    private int selectedAssetPosition;

    /**
     * Last non-null POI given to setMapCenterPoi. It is kept so the camera can be reapplied once a
     * style loads, and it is drawn as the selected marker while the asset has no bound POI.
     */
    private BriefPoiEntity mapCenterPoi;

    private Handler handler = new Handler(this);

    private PoiOverlayManager briefPoiOverlays;
    private BriefPoiSelectedOverlayManager selectedOverlays;

    public PostPoiBindingMapView(Context context) {
        this(context, null);
    }

    public PostPoiBindingMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostPoiBindingMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_post_poi_binding_map_view, this);

        initView();
        setAction();
    }

    private void initView() {
        this.mapContainer = findViewById(R.id.mapContainer);
        this.mapContainer.setCanUseOfflineMap(false);
        this.mapContainer.setOnCKMapStyleLoadedListener(this);
        // refreshMarkerViews draws overlays only when the loaded style id equals "default", so
        // changing this id also turns the markers off.
        this.mapContainer.setMapStyleId("default");
        this.mapContainer.setShowRegionMarkers(false);
        this.mapContainer.addOnCameraIsChangingListener(PostPoiBindingMapView.this::triggerMarkerViewRefresh);
        // Refreshing after a fully rendered frame places the markers even when no camera change
        // triggered the debounced refresh.
        this.mapContainer.addOnDidFinishRenderingMapListener(renderFinished -> {
            if (renderFinished) {
                refreshMarkerViews();
            }
        });
        Context context = getContext();
        // The map container gets lifecycle events from here only when the host is a
        // PostPoiBindingActivity.
        if (context instanceof PostPoiBindingActivity) {
            ((PostPoiBindingActivity) context).getLifecycle().addObserver(this.mapContainer);
        }
        this.confirmedContainer = findViewById(R.id.poiBindConfirmedContainer);
        this.confirmButton = findViewById(R.id.tvBindPoiConfirmed);
        this.backButton = findViewById(R.id.tvBindPoiBack);
    }

    private void setAction() {
        this.confirmButton.setOnClickListener(this.clickListener);
        this.backButton.setOnClickListener(this.clickListener);
    }

    public void setEventListener(PostPoiBindingMapViewListener listener) {
        this.eventListener = listener;
    }

    public void onSelectedAssetPositionChanged(int position) {
        this.selectedAssetPosition = position;
    }

    /**
     * A null POI is ignored and the earlier one is kept. The camera animates to zoom 16 only once
     * the map exists. Otherwise onCKMapStyleLoaded calls this again with the stored POI to apply
     * it.
     */
    public void setMapCenterPoi(final BriefPoiEntity poi) {
        if (poi == null) {
            return;
        }
        this.mapCenterPoi = poi;

        if (this.mapContainer.getMapboxMap() != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(this.mapCenterPoi.lat, this.mapCenterPoi.lng))
                    .zoom(16)
                    .build();
            this.mapContainer.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        refreshMarkerViews();
    }

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.tvBindPoiConfirmed: {
                    if (eventListener != null) {
                        eventListener.onBindPoiConfirmViewClicked();
                    }

                    // The confirm bar is hidden at once after notifying the listener, without
                    // waiting for the next marker refresh.
                    confirmedContainer.setVisibility(GONE);
                    break;
                }
                case R.id.tvBindPoiBack: {
                    if (eventListener != null) {
                        eventListener.onBackPressedViewClicked();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_REFRESH_MARKERS) {
            refreshMarkerViews();
        }
        // Every message is reported as handled, whatever its what value.
        return true;
    }

    @Override
    public void onCKMapReady(CKMapContainer container, MapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setLogoEnabled(false);
    }

    @Override
    public void onWillLoadCKMapStyle(String styleId, boolean isOfflineStyle) {

    }

    @Override
    public void onCKMapStyleLoaded(Style mapboxMap, String styleId, boolean isOfflineStyle) {

        // styleId and the overlay managers are assigned after this call. On the first load, the
        // refresh it triggers therefore only updates the confirm bar, and a later camera or render
        // event draws the markers.
        if (this.mapCenterPoi != null) {
            setMapCenterPoi(this.mapCenterPoi);
        }

        this.styleId = styleId;

        //init poi overlay manager
        briefPoiOverlays = new PoiOverlayManager();

        //init poi selected overlay manager
        selectedOverlays = new BriefPoiSelectedOverlayManager();
        selectedOverlays.setEventListener(this);
    }

    /**
     * Returns early until the container has a marker view manager. Example: the selected asset is
     * bound and two others are bound, so two plain markers are drawn and the selected marker
     * follows via the callback. If the asset is unbound, plain markers are removed and the
     * selected marker shows mapCenterPoi.
     */
    public void refreshMarkerViews() {
        if (this.mapContainer.getMarkerViewManager() == null) {
            return;
        }

        final DraftAssetEntity asset = PostDraftManager.getInstance().getPostDraft().assets.get(selectedAssetPosition);

        confirmedContainer.setVisibility(asset.hasBoundPoi() ? GONE : VISIBLE);

        if ("default".equals(this.styleId) &&
                briefPoiOverlays != null) {
            // A bound asset with no other bound assets also takes the else branch, which clears
            // the plain markers before drawing the selected one.
            if (asset.hasBoundPoi() && !getPoiProperties().isEmpty()) {
                briefPoiOverlays.refreshBriefPoiOverlays(mapContainer.getMarkerViewManager(), getPoiProperties(), this::refreshMarkerSelectedViews);
            } else {
                briefPoiOverlays.removeAll(mapContainer);

                refreshMarkerSelectedViews();
            }
        }
    }

    private void refreshMarkerSelectedViews() {
        postDelayed(() -> {

            final DraftAssetEntity asset = PostDraftManager.getInstance().getPostDraft().assets.get(selectedAssetPosition);

            if (selectedOverlays != null &&
                    mapContainer.getMarkerViewManager() != null) {
                List<BriefPoiSelectedFeature> features = new ArrayList<>(1);
                features.add(MapFeature.createBriefPoiSelectedProperties(asset.hasBoundPoi() ? asset.bind_loc.brief_poi : mapCenterPoi,
                        "file://" + asset.asset_local_path));
                selectedOverlays.refreshBriefPoiSelectedOverlays(mapContainer.getMarkerViewManager(), features, asset.hasBoundPoi());
            }
        }, 100);
    }

    /**
     * Returns an empty list unless the current asset is bound. The current asset is skipped by
     * equals. For example, with assets [A bound, B bound, C unbound] and position 0, this yields
     * one feature, for B.
     */
    private List<BriefPoiFeature> getPoiProperties() {

        List<BriefPoiFeature> features = new ArrayList<>();

        final DraftAssetEntity currentAsset = PostDraftManager.getInstance().getPostDraft().assets.get(selectedAssetPosition);
        if (currentAsset.hasBoundPoi()) {
            for (final DraftAssetEntity asset : PostDraftManager.getInstance().getPostDraft().assets) {
                if (!asset.equals(currentAsset) && asset.hasBoundPoi()) {
                    features.add(MapFeature.createBriefPoiProperties(asset.bind_loc.brief_poi, "file://" + asset.asset_local_path));
                }
            }
        }
        return features;
    }

    private void triggerMarkerViewRefresh() {
        // Camera events that arrive before the map exists are dropped rather than queued.
        if (mapContainer == null ||
                mapContainer.getMapboxMap() == null) {
            return;
        }
        this.handler.removeMessages(MSG_REFRESH_MARKERS);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_REFRESH_MARKERS), REFRESH_DELAY_MS);
    }

    @Override
    public void onBriefPoiSelectedMarkerRemoveBtnClicked() {
        if (eventListener != null) {
            eventListener.onBoundPoiRemoveViewClicked();
        }

        confirmedContainer.setVisibility(VISIBLE);
    }
}
