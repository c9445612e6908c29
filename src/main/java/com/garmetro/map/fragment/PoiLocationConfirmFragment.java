/*
 * Shows one point of interest on a map, with a card below giving its name, local name, type,
 * grade, distance and image, and lets the user confirm it or back out through PickerListener.
 * setData may run before or after the view and the map exist, so refreshViews and
 * moveCameraToFeature each return early until the feature and the views they need are present.
 * onViewCreated and onCKMapReady call them again to catch up. While the view exists, each
 * "LocationChanged" event recomputes the distance row from LocationMonitor, and onDestroyView
 * removes the focus marker that moveCameraToFeature placed.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiPropertiesEntity;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.marker.FocusMarker;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.poidetailview.PoiDetailGradeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class PoiLocationConfirmFragment extends BaseFragment implements View.OnClickListener, CKMapContainer.CKMapReadyListener, EventObserver {
    /**
     * Zoom level the camera is set to when it is centred on the feature.
     */
    private static final int DEFAULT_ZOOM = 17;

    /**
     * Gets cancel and confirm clicks; while it is null those clicks do nothing.
     */
    private PickerListener listener;

    private FeatureEntity feature;
    private String title;
    /**
     * Mode 0 gives the confirm button the start-point label; any other value gives it the
     * end-point label.
     */
    private int mode;

    private View rootView;
    private CKMapContainer mapContainer;
    /**
     * Kept so onDestroyView can remove it; it is set only when moveCameraToFeature gets past all
     * of its checks.
     */
    private FocusMarker focusMarker;

    private TextView confirmView;
    private TextView titleView;
    private TextView poiNameView;
    private TextView poiSubNameView;
    private SimpleDraweeView imageView;
    private PoiDetailGradeView gradeView;
    private TextView typeView;
    private TextView distanceView;
    private View dividerTopAndGrade;
    private View dividerGradeAndDistance;
    private View typeLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept in a field because onViewCreated and the refresh methods look up child views
        // through it.
        this.rootView = inflater.inflate(R.layout.fragment_poi_location_confirm_picker, container, false);
        return this.rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.titleView = this.rootView.findViewById(R.id.tvTitle);
        this.poiNameView = this.rootView.findViewById(R.id.tvPoiName);
        this.poiSubNameView = this.rootView.findViewById(R.id.tvPoiSubName);
        this.imageView = this.rootView.findViewById(R.id.ivPoiImage);
        this.confirmView = this.rootView.findViewById(R.id.textConfirm);
        this.gradeView = this.rootView.findViewById(R.id.poiDetailGradeView);
        this.typeView = this.rootView.findViewById(R.id.tvPoiType);
        this.distanceView = this.rootView.findViewById(R.id.tvDistance);
        this.dividerGradeAndDistance = this.rootView.findViewById(R.id.dividerGradeAndDistance);
        this.dividerTopAndGrade = this.rootView.findViewById(R.id.dividerTopAndGrade);
        this.typeLayout = this.rootView.findViewById(R.id.linearPoiType);

        this.confirmView.setOnClickListener(this);
        this.titleView.setOnClickListener(this);
        this.rootView.findViewById(R.id.awesomeTitleBack).setOnClickListener(this);

        // Registering as ready listener makes onCKMapReady run once the map exists, which is when
        // the camera and marker can first be placed.
        this.mapContainer = this.rootView.findViewById(R.id.mapContainer);
        this.mapContainer.setRulerEnable(true);
        this.mapContainer.setMapModeEnable(false);
        this.mapContainer.setCkMapReadyEventListener(this);
        this.mapContainer.setMapZoomButton(this.rootView.findViewById(R.id.mapZoomButton));
        this.mapContainer.setMyLocationButton(this.rootView.findViewById(R.id.myLocationButton));

        // The map container follows this fragment's view lifecycle, so its start, stop and destroy
        // track the view.
        this.getViewLifecycleOwner().getLifecycle().addObserver(this.mapContainer);

        // Paired with removeObserver in onDestroyView, so distance updates arrive only while the
        // view is alive.
        EventPublisher.addObserver(this, "LocationChanged");

        // Covers a setData call that came before the view existed.
        this.refreshViews();
    }

    /**
     * Fills the card from the stored feature; does nothing until setData has supplied a feature
     * and onViewCreated has set mapContainer and the views.
     */
    private void refreshViews() {
        if (this.feature == null) {
            return;
        }
        if (this.mapContainer == null) {
            return;
        }

        this.titleView.setText(this.title);
        this.confirmView.setText(this.mode == 0 ? "设为起点" : "设为终点");

        PoiPropertiesEntity propertiesEntity = this.feature.properties;
        String nameForLocal = this.feature.getNameForLocal();
        // With no local name the subtitle is hidden and the main name may use two lines; otherwise
        // each gets one line.
        if (TextUtils.isEmpty(nameForLocal)) {
            this.poiSubNameView.setVisibility(View.GONE);
            this.poiNameView.setMaxLines(2);
        } else {
            this.poiSubNameView.setVisibility(View.VISIBLE);
            this.poiSubNameView.setText(nameForLocal);
            this.poiNameView.setMaxLines(1);
        }
        this.poiNameView.setText(propertiesEntity.title);
        // Order matters: showPoiType and showGrade set the visibilities that
        // updateDistanceAndDividers reads to choose the dividers.
        this.showPoiType(this.feature);
        this.showGrade(this.feature);
        this.updateDistanceAndDividers();
        // Requests the image at 70 x 50 dp, converted to pixels.
        FrescoManager.setImageUri(this.imageView, propertiesEntity.image, CKUtil.dip2px(70.0F), CKUtil.dip2px(50.0F), null);
    }

    /**
     * Runs from refreshViews and on each location event; the typeLayout check stops it before the
     * views are bound.
     */
    private void updateDistanceAndDividers() {
        if (this.feature == null) {
            return;
        }
        if (this.typeLayout == null) {
            return;
        }

        LatLng currentLocation = LocationMonitor.getInstance().getLatLng();
        boolean hasLocation = currentLocation != null;
        this.distanceView.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
        // With no known location the distance text is hidden; otherwise it shows the straight-line
        // metres from the user to the feature, formatted by CKUtil.
        if (hasLocation) {
            int distanceMeter = CKUtil.getDistanceInMeter(currentLocation, this.feature.getLatLng());
            this.distanceView.setText("距我 " + CKUtil.getFormattedDistance(distanceMeter));
        }

        boolean hasPoiType = this.typeView.getVisibility() == View.VISIBLE;
        boolean hasGrade = this.gradeView.getVisibility() == View.VISIBLE;
        boolean hasDistance = this.distanceView.getVisibility() == View.VISIBLE;
        // The whole row is hidden only when type, grade and distance are all hidden.
        this.typeLayout.setVisibility(hasPoiType || hasGrade || hasDistance ? View.VISIBLE : View.GONE);
        // Example: type and grade shown, distance hidden gives the first divider visible and the
        // second gone.
        this.dividerTopAndGrade.setVisibility(hasPoiType && hasGrade ? View.VISIBLE : View.GONE);
        // Example: type hidden, grade and distance shown gives the first divider gone and this one
        // visible; distance alone shows neither divider.
        this.dividerGradeAndDistance.setVisibility(hasPoiType || hasGrade ? hasDistance ? View.VISIBLE : View.GONE : View.GONE);
    }

    /**
     * The type is always shown, so the type-based divider checks see it as visible after a
     * refresh.
     */
    private void showPoiType(FeatureEntity featureEntity) {
        this.typeView.setVisibility(View.VISIBLE);
        this.typeView.setText(featureEntity.getPoiTypesEntity().getName());
    }

    private void showGrade(FeatureEntity featureEntity) {
        // The grade is shown only when properties exist and the grade string is non-empty.
        boolean hasGrade = featureEntity.properties != null && !TextUtils.isEmpty(featureEntity.properties.grade);
        if (hasGrade) {
            this.gradeView.setVisibility(View.VISIBLE);
            this.gradeView.setGrade(featureEntity.properties.grade);
        } else {
            this.gradeView.setVisibility(View.GONE);
        }
    }

    public final void setEventListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Safe to call at any point of the lifecycle: both follow-up calls return early while views or
     * map are missing and are redone later.
     */
    public final void setData(FeatureEntity featureEntity, int mode, String title) {
        this.feature = featureEntity;
        this.mode = mode;
        this.title = title;
        this.refreshViews();
        this.moveCameraToFeature();
    }

    private void moveCameraToFeature() {
        if (this.feature == null) {
            return;
        }
        // A null marker view manager means the map is not ready yet; onCKMapReady retries.
        if (this.mapContainer == null || this.mapContainer.getMarkerViewManager() == null) {
            return;
        }

        final double zoom = DEFAULT_ZOOM;
        CameraPosition cameraPosition = new CameraPosition.Builder().target(this.feature.getLatLng()).zoom(zoom).build();
        this.mapContainer.setCameraPosition(cameraPosition);

        CkPoiFeature ckPoiFeature = MapFeature.createCKPoiFeatureProperties(this.feature);
        // When the feature cannot be converted, the camera still moves but no marker is drawn.
        if (ckPoiFeature == null) {
            return;
        }
        this.focusMarker = FocusMarker.addFocusMarker(this.mapContainer.getMarkerViewManager(), ckPoiFeature);
    }

    @Override
    public final void onCKMapReady(CKMapContainer mapContainer, MapboxMap mapboxMap) {
        // Turns on the map logo, then places camera and marker for a feature that setData may
        // already have supplied.
        mapboxMap.getUiSettings().setLogoEnabled(true);
        this.moveCameraToFeature();
    }

    @Override
    public final void onDestroyView() {
        // The marker is only created once both the map and the feature are available
        if (this.mapContainer != null && this.mapContainer.getMarkerViewManager() != null && this.focusMarker != null) {
            this.focusMarker.removeFocusMarker(this.mapContainer.getMarkerViewManager());
        }
        // Unsubscribed before super so no location event reaches views that are being torn down.
        EventPublisher.removeObserver(this, "LocationChanged");
        super.onDestroyView();
    }

    @Override
    public final void onClick(View v) {
        // The title and back arrow both cancel; confirm passes the current feature, which is null
        // if setData was never called.
        switch (v.getId()) {
            case R.id.tvTitle:
            case R.id.awesomeTitleBack:
                if (this.listener == null) {
                    return;
                }
                this.listener.onCancel();
                break;
            case R.id.textConfirm:
                if (this.listener == null) {
                    return;
                }
                this.listener.onConfirmed(this.feature);
                break;
        }
    }

    @Override
    public final void onObserverEvent(String event, Object object) {
        // Events other than "LocationChanged" are ignored.
        if (event.equals("LocationChanged")) {
            this.updateDistanceAndDividers();
        }
    }

    /**
     * Callbacks for the two ways the user leaves the picker.
     */
    public interface PickerListener {
        void onCancel();

        void onConfirmed(FeatureEntity feature);
    }
}
