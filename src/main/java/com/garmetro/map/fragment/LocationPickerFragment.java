/*
 * Lets the user choose a point by panning a map under a fixed pin. The center's coordinates show
 * at once, and its reverse-geocoded address shows once the camera rests. Confirm hands a
 * FeatureEntity to a PickLocationListener, and back reports a cancel. Each camera move runs
 * onCameraMove, which lifts the pin, resets the text and reschedules a delayed handler message;
 * handleMessage then calls refreshAddress, which drops the pin and starts an address lookup keyed
 * by the center. Taps on POIs and clusters move the camera and may preselect pickedFeature, which
 * confirm keeps only if the map is still centered on it.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.cache.TypedPoi;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.GeocodeAddressEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.GeocodeManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.station.ClusterFeature;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.station.PoiFeature;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.MapZoomButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class LocationPickerFragment extends BaseFragment implements Handler.Callback, View.OnClickListener, CKMapContainer.CKMapReadyListener, CKMapContainer.CKMapClickListener, MarkerManager.OnMarkerClickListener, MapboxMap.OnCameraMoveListener {
    private static final String TAG = "LocationPickerFragment";

    private static final int MSG_REFRESH_ADDRESS = 1;

    /**
     * Quiet period in milliseconds after the last camera move before the address lookup runs.
     */
    private static final long UPDATE_DELAY_MS = 1000;
    /**
     * Static, so it is shared by every instance and outlives this fragment: onCameraMove
     * overwrites it with the current zoom, and the next picker opened starts at that zoom rather
     * than 14.
     */
    private static double defaultZoom = 14;

    public interface PickLocationListener {
        void onPickLocation(FeatureEntity featureEntity);

        void onPickLocationCancel();
    }

    PickLocationListener pickListener;
    private Handler handler;
    /**
     * Center requested through setMapCenter while the map was not yet available; cleared once the
     * camera has been sent there.
     */
    private LatLng pendingCenter;
    private View rootView;

    /**
     * Center of the latest address lookup; the geocode callbacks compare their key against this
     * reference to drop replies for older centers, and onCameraMove skips its work while the
     * camera sits exactly on it.
     */
    LatLng pickedCenter;
    /**
     * True while the pin rests; onCameraMove lifts the pin once and clears this, and
     * refreshAddress drops the pin and sets it again.
     */
    private boolean shouldAnimatePin;
    /**
     * Feature handed to the listener on confirm; set from a tapped POI, or built from the map
     * center when it is absent or no longer at the center.
     */
    FeatureEntity pickedFeature;

    private ImageView pinView;
    private TextView locationText;
    TextView addressText;
    private CKMapContainer mapContainer;

    public LocationPickerFragment() {
        this.handler = new Handler(this);
        this.shouldAnimatePin = true;
        this.pendingCenter = null;
    }

    public void setOnPickLocationListener(PickLocationListener listener) {
        this.pickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.pinView = this.rootView.findViewById(R.id.imagePin);
        this.locationText = this.rootView.findViewById(R.id.textLocation);
        this.addressText = this.rootView.findViewById(R.id.textAddress);
        this.rootView.findViewById(R.id.textConfirm).setOnClickListener(this);
        this.rootView.findViewById(R.id.awesomeTitleBack).setOnClickListener(this);
        this.mapContainer = this.rootView.findViewById(R.id.mapContainer);
        this.mapContainer.setRulerEnable(true);
        this.mapContainer.setMapModeEnable(false);
        this.mapContainer.setCkMapReadyEventListener(this);
        this.mapContainer.setMarkerViewClickEventListener(this);

        MapZoomButton mapZoomButton = this.rootView.findViewById(R.id.mapZoomButton);
        this.mapContainer.setMapZoomButton(mapZoomButton);

        MyLocationButton myLocationButton = this.rootView.findViewById(R.id.myLocationButton);
        this.mapContainer.setMyLocationButton(myLocationButton);

        // The map container receives this fragment's view lifecycle events through the observer.
        getViewLifecycleOwner().getLifecycle().addObserver(this.mapContainer);
    }

    /**
     * The camera listener is added in onCKMapReady; removing it here stops onCameraMove from
     * touching views after the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if (this.mapContainer != null) {
            MapboxMap map = this.mapContainer.getMapboxMap();
            if (map != null) {
                map.removeOnCameraMoveListener(this);
            }
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending refresh so refreshAddress cannot run against a destroyed view, and
        // removes geocode callbacks registered with this fragment as owner so late replies do not
        // reach the old text views.
        this.handler.removeCallbacksAndMessages(null);
        GeocodeManager.getInstance().removeCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onCKMapReady(CKMapContainer mapContainer, MapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setLogoEnabled(true);
        mapboxMap.addOnCameraMoveListener(this);

        mapContainer.setOnCKMapClickListener(this);

        // A center requested before the map was ready wins over the saved main-map location.
        if (this.pendingCenter != null) {
            moveCameraToPendingCenter();
            return;
        }

        // Otherwise the map opens where the main map last was, at the shared zoom; with no saved
        // location only the zoom changes.
        MainMapStatus mapStatus = MainMapStatusManager.getMapModeStatus();
        MainMapStatus.MapLocation center = mapStatus.getMapLocation();

        CameraPosition.Builder position = new CameraPosition.Builder();
        if (center != null) {
            position.target(new LatLng(center.getLat(), center.getLng())).zoom(defaultZoom);
        } else {
            position.zoom(defaultZoom);
        }
        mapContainer.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()));
    }

    /**
     * May run before the map exists; the center is then kept and applied by onCKMapReady,
     * otherwise the camera moves now.
     */
    public void setMapCenter(LatLng center) {
        this.pendingCenter = center;
        if (this.mapContainer != null) {
            MapboxMap map = this.mapContainer.getMapboxMap();
            if (map != null) {
                moveCameraToPendingCenter();
            }
        }
    }

    /**
     * Clearing pendingCenter after animating makes the request one-shot, so a later onCKMapReady
     * does not jump back to it.
     */
    private void moveCameraToPendingCenter() {
        if (this.pendingCenter != null && this.mapContainer != null) {
            MapboxMap map = this.mapContainer.getMapboxMap();
            if (map != null) {
                this.mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(this.pendingCenter, defaultZoom));
                this.pendingCenter = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.awesomeTitleBack: {
                if (this.pickListener != null) {
                    this.pickListener.onPickLocationCancel();
                }
                break;
            }

            case R.id.textConfirm: {
                if (this.mapContainer == null) return;
                MapboxMap map = this.mapContainer.getMapboxMap();
                if (map == null) return;
                if (this.pickListener == null) return;

                LatLng mapCenter = map.getCameraPosition().target;
                // Keeps a tapped POI only if the map is still centered on it; otherwise builds a
                // custom location from the center, with the coordinates narrowed to float.
                if (this.pickedFeature == null || !MapboxUtils.equals(mapCenter, this.pickedFeature.getLatLng())) {
                    this.pickedFeature = FeatureEntity.CustomLocationPoiEntity((float) mapCenter.getLatitude(), (float) mapCenter.getLongitude(), null);
                }

                FragmentActivity activity = getActivity();
                // The listener is notified only when the host is a BaseActivity, because the
                // progress dialog and the area lookup run only in this branch.
                if (activity instanceof BaseActivity) {
                    final BaseActivity baseActivity = (BaseActivity) activity;

                    final String progressTag = "location_picker_reverse_geocode_area_dialog";
                    baseActivity.showProgressDialog(progressTag, null);
                    // The area lookup adds a city code before delivery; on failure the dialog is
                    // dismissed and the feature is still delivered, just without a city code.
                    GeocodeManager.getInstance().reverseGeocodeToArea(this, mapCenter, new GeocodeManager.GeocodeCallback<GeocodeAreaEntity>(mapCenter) {
                        @Override
                        public void onSuccess(GeocodeAreaEntity area) {
                            handleArea(area);
                        }

                        @Override
                        public void onFail() {
                            if (LocationPickerFragment.this.pickListener == null) return;
                            if (baseActivity == null) return;

                            baseActivity.dismissProgressDialog(progressTag);
                            LocationPickerFragment.this.pickListener.onPickLocation(LocationPickerFragment.this.pickedFeature);
                        }

                        private void handleArea(GeocodeAreaEntity area) {
                            if (LocationPickerFragment.this.pickListener == null) return;
                            if (baseActivity == null) return;

                            baseActivity.dismissProgressDialog(progressTag);
                            // Only the first city of the area is used; an empty or absent list
                            // leaves the city code unset.
                            if (area.cities != null && !area.cities.isEmpty()) {
                                LocationPickerFragment.this.pickedFeature.setCityCode(area.cities.get(0));
                            }

                            LocationPickerFragment.this.pickListener.onPickLocation(LocationPickerFragment.this.pickedFeature);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Performs the same steps as the confirm branch of onClick: resolve the feature at the center,
     * look up its area, then notify the listener.
     */
    private void confirmLocation() {
        if (this.mapContainer == null) return;
        MapboxMap map = this.mapContainer.getMapboxMap();
        if (map == null) return;
        if (this.pickListener == null) return;

        LatLng mapCenter = map.getCameraPosition().target;
        if (this.pickedFeature == null || !MapboxUtils.equals(mapCenter, this.pickedFeature.getLatLng())) {
            this.pickedFeature = FeatureEntity.CustomLocationPoiEntity((float) mapCenter.getLatitude(), (float) mapCenter.getLongitude(), null);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            final BaseActivity baseActivity = (BaseActivity) activity;

            final String progressTag = "location_picker_reverse_geocode_area_dialog";
            baseActivity.showProgressDialog(progressTag, null);
            GeocodeManager.getInstance().reverseGeocodeToArea(this, mapCenter, new GeocodeManager.GeocodeCallback<GeocodeAreaEntity>(mapCenter) {
                @Override
                public void onSuccess(GeocodeAreaEntity area) {
                    handleArea(area);
                }

                @Override
                public void onFail() {
                    if (LocationPickerFragment.this.pickListener == null) return;
                    if (baseActivity == null) return;

                    baseActivity.dismissProgressDialog(progressTag);
                    LocationPickerFragment.this.pickListener.onPickLocation(LocationPickerFragment.this.pickedFeature);
                }

                private void handleArea(GeocodeAreaEntity area) {
                    if (LocationPickerFragment.this.pickListener == null) return;
                    if (baseActivity == null) return;

                    baseActivity.dismissProgressDialog(progressTag);
                    if (area.cities != null && !area.cities.isEmpty()) {
                        LocationPickerFragment.this.pickedFeature.setCityCode(area.cities.get(0));
                    }

                    LocationPickerFragment.this.pickListener.onPickLocation(LocationPickerFragment.this.pickedFeature);
                }
            });
        }
    }

    private void refreshAddress() {
        if (this.mapContainer == null) return;
        MapboxMap map = this.mapContainer.getMapboxMap();
        if (map == null) return;
        // Plays the pin down from 15% of its own height above its spot to its resting place, which
        // replaces the raised state that the rise animation held with fill-after.
        TranslateAnimation hide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -0.15f,
                TranslateAnimation.RELATIVE_TO_SELF, 0
        );
        hide.setDuration(300);
        this.pinView.startAnimation(hide);
        this.shouldAnimatePin = true;

        // Assigning the new center before the request makes it the current key, so any reply still
        // in flight for an earlier center fails the identity check below.
        this.pickedCenter = map.getCameraPosition().target;
        GeocodeManager.getInstance().reverseGeocodeToAddress(this, this.pickedCenter, new GeocodeManager.GeocodeCallback<GeocodeAddressEntity>(this.pickedCenter) {
            @Override
            public void onSuccess(GeocodeAddressEntity address) {
                handleAddress(address);
            }

            @Override
            public void onFail() {
                // only show the result if the request is still for the current center
                if (key == LocationPickerFragment.this.pickedCenter) {
                    LocationPickerFragment.this.addressText.setText(R.string.activity_route_picker_location_address_fail);
                }
            }

            private void handleAddress(GeocodeAddressEntity address) {
                // Same identity check as in onFail: an address for a superseded center is
                // discarded rather than shown.
                if (key == LocationPickerFragment.this.pickedCenter) {
                    LocationPickerFragment.this.addressText.setText(address.full_address);
                }
            }
        });
    }

    @Override
    public void onCameraMove() {
        if (this.mapContainer == null) return;
        MapboxMap map = this.mapContainer.getMapboxMap();
        if (map == null) return;

        CameraPosition cameraPosition = map.getCameraPosition();
        // Records the zoom on every move, before the null-target check, so the shared zoom follows
        // the user even when there is no target.
        defaultZoom = cameraPosition.zoom;

        if (cameraPosition.target == null) return;

        LatLng location = cameraPosition.target;
        // Nothing changes while the camera is exactly on the last looked-up center, so the address
        // already shown stays.
        if (this.pickedCenter != null && MapboxUtils.equals(this.pickedCenter, location)) {
            return;
        }

        String latlng = CKUtil.latLngToDisplayFormatString(location.getLatitude(), location.getLongitude());
        this.locationText.setText(getString(R.string.activity_route_picker_location_lat_lng, latlng));
        // Replaces any old address with the hint until the delayed lookup returns.
        this.addressText.setText(R.string.activity_route_picker_location_address_tips);

        // Lifts the pin once per gesture; fill-after keeps it raised until refreshAddress drops
        // it.
        if (this.shouldAnimatePin) {
            TranslateAnimation rise = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, -0.15f
            );
            rise.setFillAfter(true);
            rise.setDuration(300);
            this.pinView.startAnimation(rise);
            this.shouldAnimatePin = false;
        }

        // look up the address once the camera has stopped moving for a moment
        this.handler.removeMessages(MSG_REFRESH_ADDRESS);
        // Example: moves at 0 ms, 400 ms and 900 ms each cancel the previous message, so the
        // lookup runs once, at 1900 ms.
        this.handler.sendEmptyMessageDelayed(MSG_REFRESH_ADDRESS, UPDATE_DELAY_MS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_ADDRESS: {
                refreshAddress();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCKMapClick(LatLng point, MapFeature2 mapFeature) {
        if (this.mapContainer == null) {
            return;
        }

        MapboxMap map = this.mapContainer.getMapboxMap();
        if (map == null) {
            return;
        }

        if (mapFeature == null) {
            return;
        }

        // Uses the position of the tapped feature's geometry, not the tap point.
        LatLng mapClickPoint = new LatLng(mapFeature.getGeometry().latitude(), mapFeature.getGeometry().longitude());
        if (mapFeature instanceof ClusterFeature) {
            // A cluster zooms in three levels around itself, for example from 12 to 15.
            this.mapContainer.animateCamera(CameraUpdateFactory.newLatLngZoom(mapClickPoint, map.getCameraPosition().zoom + 3));
        } else if (mapFeature instanceof PoiFeature) {
            PoiFeature poiFeature = (PoiFeature) mapFeature;
            // A POI becomes pickedFeature and the camera centers on its exact position, so confirm
            // keeps it instead of building a custom location.
            this.pickedFeature = FeatureEntity.createFeatureEntity(poiFeature);
            this.mapContainer.animateCamera(CameraUpdateFactory.newLatLng(this.pickedFeature.getLatLng()));
        } else {
            // Any other feature only recenters the map; pickedFeature is left as it was.
            this.mapContainer.animateCamera(CameraUpdateFactory.newLatLng(mapClickPoint));
        }
    }

    @Override
    public void onMarkerViewClicked(BaseMarker marker) {
        if (this.mapContainer == null) return;
        MapboxMap map = this.mapContainer.getMapboxMap();
        if (map == null) return;

        // The parameter type and the cast target are two different BaseMarker classes; only the
        // poi-package kind carries node data.
        if (marker instanceof com.garmetro.map.mapbox.marker.poi.BaseMarker) {
            com.garmetro.map.mapbox.marker.poi.BaseMarker ckMarker = (com.garmetro.map.mapbox.marker.poi.BaseMarker) marker;

            PoiNode ckNodeData = ckMarker.getCKNodeData();
            if (ckNodeData.data instanceof TypedPoi) {
                // Area and city markers change the map view; markers of other types are ignored
                // and pick nothing.
                if (ckNodeData.data.getType().equals("area")) {
                    MapboxUtils.showAreaMap(AreasManager.getAreaEntity(ckNodeData.data.poiId), this.mapContainer);
                } else if (ckNodeData.data.getType().equals("city")) {
                    MapboxUtils.setMapToCityView(AreasManager.getCityEntity(ckNodeData.data.poiId), this.mapContainer, true);
                }
            }
        }
    }
}
