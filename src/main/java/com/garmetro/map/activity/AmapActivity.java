/*
 * Shows an AMap map centred on a three-words result passed in the intent, with a custom marker
 * showing its words and near label. A long press moves the camera to the pressed point, puts a
 * loading marker there and asks the server to convert the coordinate. A reply replaces the marker
 * only if coordinateText still holds the string sent with that request, so a later press makes
 * earlier replies stale. threeWordsEntity and coordinateText together decide the marker text.
 * Tapping the marker copies the words, the zoom and my-location buttons drive the camera, and the
 * lifecycle callbacks are forwarded to the MapView.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.garmetro.map.R;
import com.garmetro.map.entity.three_words.ThreeWordsEntity;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.SuggestApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.AmapThreeWordsMarkerView;
import com.garmetro.map.view.MapZoomButton;

import okhttp3.Request;

public class AmapActivity extends BaseStatelessActivity implements AMap.OnCameraChangeListener,
        AMap.OnMapLoadedListener,
        AMap.OnMapLongClickListener,
        AMap.OnMarkerClickListener,
        MapZoomButton.ZoomButtonListener {

    private MapView mapView;
    /**
     * Obtained from mapView in onInternalCreate; the zoom handlers still check it for null before
     * use.
     */
    AMap aMap;
    private MapZoomButton mapZoomButton;
    /**
     * default map center3WordMarker
     */
    private Marker marker;
    /**
     * default three words info (show for amap)
     */
    ThreeWordsEntity threeWordsEntity;
    /**
     * coordinate , latitude + longitude
     */
    String coordinateText;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_amap);

        Intent intent = this.getIntent();
        // Null when the extra is absent, in which case onMapLoaded only sets zoom 15 and draws no
        // marker.
        threeWordsEntity = (ThreeWordsEntity) intent.getSerializableExtra("search_result_w_3");

        mapZoomButton = (MapZoomButton) findViewById(R.id.mapZoomButton);
        mapView = (MapView) findViewById(R.id.amapView);
        // MapView needs the saved state passed to onCreate before getMap and the later lifecycle
        // forwards are used.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        aMap.setOnMapLoadedListener(this);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        //默认缩放级别控件
        uiSettings.setZoomControlsEnabled(false);
        //比例尺控件
        uiSettings.setScaleControlsEnabled(true);
        // The built-in zoom controls and location button are turned off; MapZoomButton and
        // MyLocationButton provide these actions instead.
        uiSettings.setMyLocationButtonEnabled(false);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(5);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation_icon_bearing));
        myLocationStyle.strokeColor(this.getResources().getColor(R.color.dodger_blue_26));
        // A stroke width of 0 leaves only the filled accuracy circle in dodger_blue_26 around the
        // bearing icon.
        myLocationStyle.strokeWidth(0);
        myLocationStyle.radiusFillColor(this.getResources().getColor(R.color.dodger_blue_26));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
        myLocationStyle.showMyLocation(true);

        // Sets the zoom buttons from the map's initial camera; onCameraChangeFinish refreshes them
        // after later camera moves.
        mapZoomButton.updateMapZoomButtonStatus(aMap);

        this.bindListeners();
    }

    private void bindListeners() {
        aMap.setOnMapLongClickListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnCameraChangeListener(this);
        mapZoomButton.setMapButtonEventListener(this);

        findViewById(R.id.awesomeTitleBack).setOnClickListener(backClickListener);

        MyLocationButton myLocationButton = (MyLocationButton) findViewById(R.id.myLocationButton);
        myLocationButton.setOnMyLocationButtonClickListener(new MyLocationButton.OnMyLocationClickListener() {
            @Override
            public void onMyLocationClick() {
                // The LocationMonitor is checked first so the user gets a notice. If it has a fix
                // but the map's own location is still null, the tap silently does nothing.
                if (LocationMonitor.getInstance().getCurrentLocation() == null) {
                    CKUtil.showNoCurrentLocation(AmapActivity.this);
                    return;
                }
                Location myLocation = aMap.getMyLocation();
                if (myLocation == null) {
                    return;
                }
                // fix zoom, tilt, bearing, stick to my location.
                CameraPosition cp = aMap.getCameraPosition();
                // Only the target changes; zoom, tilt and bearing are copied from the current
                // camera.
                CameraPosition updatedCp = new CameraPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), cp.zoom, cp.tilt, cp.bearing);
                moveCamera(CameraUpdateFactory.newCameraPosition(updatedCp), true);
            }
        });
    }

    private SingleClickListener backClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The switch handles only the back icon id; any other view passed in is ignored.
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    AmapActivity.this.onBackPressed();
                    break;
            }
        }
    };

    /**
     * Picks the marker text from state. A present threeWordsEntity gives its words and near label.
     * Otherwise a pending request (coordinateText set) shows the loading text, and with neither
     * the text is the request-failed message when the network is up or the no-network message when
     * it is down, with a dash placeholder as the near text. The old marker is removed first, so
     * this method leaves at most one marker.
     */
    private void showThreeWordsMarker(LatLng latLng) {
        String textWord;
        String textNear;

        if (this.threeWordsEntity != null) {
            textWord = this.threeWordsEntity.words;
            textNear = this.threeWordsEntity.near;
        } else {
            if (this.coordinateText != null) {
                textWord = getResources().getString(R.string.loading);
            } else {
                textWord = NetworkMonitor.getInstance().isNetworkOK() ? getResources().getString(R.string.poi_three_words_request_fail_text) : getResources().getString(R.string.no_network_error_msg);
            }

            textNear = "——";
        }

        if (this.marker != null) {
            this.marker.remove();
            this.marker = null;
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false);

        AmapThreeWordsMarkerView markerView = new AmapThreeWordsMarkerView(this.getBaseContext());
        // Anchor (0.5, 0.9444) places the map point at the icon's horizontal centre, close to its
        // bottom edge.
        markerOptions.anchor(0.5f, 0.9444f);
        markerView.refreshView(textWord, textNear);

        markerOptions.position(latLng);
        // The view is rendered into a bitmap icon, so new text needs a new marker, which is why
        // the marker is rebuilt on each call.
        markerOptions.icon(BitmapDescriptorFactory.fromView(markerView));
        this.marker = aMap.addMarker(markerOptions);
        this.marker.showInfoWindow();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// AMap.OnCameraChangeListener ///////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Runs after each finished camera move, including the zoom-button and my-location
        // animations, keeping the zoom buttons in step with aMap.
        if (mapZoomButton != null) {
            mapZoomButton.updateMapZoomButtonStatus(aMap);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// MapZoomButton.ZoomButtonListener //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onZoomInClicked() {
        if (this.aMap == null) {
            return;
        }

        moveCamera(CameraUpdateFactory.zoomIn(), true);
    }

    @Override
    public void onZoomOutClicked() {
        if (this.aMap == null) {
            return;
        }

        moveCamera(CameraUpdateFactory.zoomOut(), true);
    }

    /**
     * isAnimating true animates over 200 ms with no callback; false jumps at once, which
     * onMapLoaded uses for the initial view.
     */
    final void moveCamera(CameraUpdate cameraUpdate, boolean isAnimating) {
        if (isAnimating) {
            this.aMap.animateCamera(cameraUpdate, 200L, null);
        } else {
            this.aMap.moveCamera(cameraUpdate);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// AMap.OnMapLoadedListener///////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onMapLoaded() {
        // With a result, the camera is placed at its point with zoom 15, tilt 0 and bearing 0, and
        // the marker is drawn. Without a result, only the zoom becomes 15 and the centre is
        // unchanged.
        LatLng target = this.threeWordsEntity != null ? new LatLng(this.threeWordsEntity.lat, this.threeWordsEntity.lng) : null;

        if (target == null) {
            this.moveCamera(CameraUpdateFactory.zoomTo(15), false);
        } else {
            CameraPosition position = new CameraPosition(target, 15, 0, 0);
            this.moveCamera(CameraUpdateFactory.newCameraPosition(position), false);
            this.showThreeWordsMarker(target);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// AMap.OnMarkerClickListener ///////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Copies "///" followed by the words and returns true to consume the tap. When no words
        // are known (loading or failed), it returns false and leaves the tap to AMap's default
        // marker handling.
        if (this.threeWordsEntity != null) {
            String text = "///" + this.threeWordsEntity.words;
            CKUtil.copyText(text, text);
            return true;
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// AMap.OnMapLongClickListener ///////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onMapLongClick(LatLng latLng) {
        // The order matters: coordinateText is set and threeWordsEntity cleared before
        // showThreeWordsMarker, so the marker shows the loading text. The same string then becomes
        // the request's flag.
        CameraPosition cp = aMap.getCameraPosition();
        CameraPosition updatedCp = new CameraPosition(latLng, cp.zoom, cp.tilt, cp.bearing);
        moveCamera(CameraUpdateFactory.newCameraPosition(updatedCp), true);
        this.coordinateText = CKUtil.latLngToFormatString(latLng.latitude, latLng.longitude);
        this.threeWordsEntity = null;

        this.showThreeWordsMarker(latLng);

        // request three words from server.
        SuggestApi.convertCoordinateToWord(this, "amap",
                latLng.longitude,
                latLng.latitude,
                this.newConvertCallback(this.coordinateText));
    }

    /**
     * coordinateFlag is the coordinateText string at request time. The callbacks compare it with
     * the current field to discard replies for superseded presses, and clearing coordinateText
     * after a reply also makes any duplicate reply stale.
     */
    private ResultCallback<CKHTTPJsonResponse> newConvertCallback(final Object coordinateFlag) {
        return new ResultCallback<CKHTTPJsonResponse>(coordinateFlag) {
            @Override
            public void onError(Request request, Exception e) {
                // A stale reply is ignored, leaving the marker of the newer press in place.
                if (!showNoNetworkToast()) {
                    return;
                }

                CKUtil.logExceptionStacktrace("ResultCallback", e);
                // set three words model to NULL
                AmapActivity.this.threeWordsEntity = null;
                // coordinateText is cleared before redrawing, so the marker shows the failure or
                // no-network text instead of loading. The point is recovered by parsing the flag
                // back into a coordinate.
                AmapActivity.this.coordinateText = null;
                // The parser returns a mapbox LatLng, whose latitude and longitude are copied into
                // an AMap LatLng.
                com.mapbox.mapboxsdk.geometry.LatLng target = CKUtil.formatStringToLatLng((String) coordinateFlag);
                showThreeWordsMarker(target != null ? new com.amap.api.maps.model.LatLng(target.getLatitude(), target.getLongitude()) : null);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (!showNoNetworkToast()) {
                    return;
                }

                AmapActivity.this.coordinateText = null;

                if (response.isRespOK()) {
                    // get three words model from response
                    AmapActivity.this.threeWordsEntity = response.data.toJavaObject(ThreeWordsEntity.class);

                    // On success the marker is redrawn at the lat/lng returned by the server, not
                    // at the pressed point.
                    showThreeWordsMarker(new com.amap.api.maps.model.LatLng(threeWordsEntity.lat, threeWordsEntity.lng));
                } else {
                    // set three words model to NULL
                    AmapActivity.this.threeWordsEntity = null;
                    // A response that is not OK is handled like an error: the failure marker is
                    // drawn at the parsed pressed point.
                    com.mapbox.mapboxsdk.geometry.LatLng target = CKUtil.formatStringToLatLng((String) coordinateFlag);
                    showThreeWordsMarker(target != null ? new com.amap.api.maps.model.LatLng(target.getLatitude(), target.getLongitude()) : null);
                }
            }

            private boolean showNoNetworkToast() {
                // True only when the flag is non-null and equals the current coordinateText. For
                // example, press A sends flag A, then press B sets coordinateText to B, so A's
                // reply gets false.
                if (coordinateFlag == null || !coordinateFlag.equals(AmapActivity.this.coordinateText)) {
                    return false;
                } else {
                    return true;
                }
            }
        };
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////// Activity Life Control///////////////////////////////////////
    //////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
        // Each activity lifecycle step is mirrored to the MapView after the super call.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Lets the MapView store its state in the same bundle that onCreate later passes back.
        mapView.onSaveInstanceState(bundle);
    }

    @Override
    protected final void onInternalDestroy() {
        // Destroys the map view together with the activity.
        mapView.onDestroy();
    }
}
