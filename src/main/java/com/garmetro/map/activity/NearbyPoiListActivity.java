/*
 * Shows the POIs found by a shake as a list fragment above a map fragment. startActivity passes
 * the list and the shake point as extras, and onInternalCreate reads them. onMapReady then draws
 * one circle marker per POI and fits the camera. Tapping the map or the count card opens
 * NearbyPoiDetailActivity with the features and two string sets, and a RESULT_OK reply replaces
 * those sets. On destroy the shake point is kept in a static field, so a later instance opened
 * within 30 m shows a tip for 5 seconds, and the viewed-detail and route counts are sent to
 * Analytics.
 */
package com.garmetro.map.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.cardview.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.NearPoiEntity;
import com.garmetro.map.fragment.NearbyPoiListFragment;
import com.garmetro.map.mapbox.CKMapboxMap;
import com.garmetro.map.mapbox.CKSupportMapFragment;
import com.garmetro.map.mapbox.MapReadyCallback;
import com.garmetro.map.mapbox.marker.NearPoiCircleMarker;
import com.garmetro.map.mapbox.marker.NearPoiCircleMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.NearPoiCircleMarkerViewOptions;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NearbyPoiListActivity extends BaseStatelessActivity implements View.OnClickListener, MapReadyCallback {

    private static final String TAG = "NearbyPoiListActivity";
    
    public static final String EXTRA_NEAR_POI_ARRAY = "near_poi_entity_array";
    public static final String EXTRA_GEO_POINT = "geo_point";

    private static final String NEARBY_POI_LIST_FRAGMENT_TAG = "NearbyPoiListFragment";
    private static final String MAP_FRAGMENT_TAG = "tag_fragment_map";
    private static final int detailRequestCode = 10;

    /**
     * Static, so it outlives each instance within the process. It stays null until the first
     * instance is destroyed, which stores its shake point here.
     */
    private static LatLng lastShakeLatLng;

    private TextAwesome titleBackButton;
    private FrameLayout mapContainer;
    private CardView poiCountCard;
    private TextView poiCountText;
    private TextView shakeTipsText;

    private LatLng geoPoint;
    private ArrayList<NearPoiEntity> nearPoiEntities;

    private NearbyPoiListFragment nearbyPoiListFragment;
    /**
     * Both sets are handed to the detail screen and swapped for the ones it returns. Their sizes
     * feed reportAnalytics, and detailSet is first merged with the list fragment's own set.
     */
    private HashSet<String> detailSet = new HashSet<>();
    private HashSet<String> routeSet = new HashSet<>();

    /**
     * Posted with a 5000 ms delay when the tip is shown, and removed in onInternalDestroy so it
     * cannot run once the activity is torn down.
     */
    private Runnable hideShakeTipsTask = new Runnable() {
        @Override
        public void run() {
            shakeTipsText.setVisibility(View.GONE);
        }
    };

    /**
     * The extra keys here must match the ones read back in onInternalCreate. The list is stored as
     * a Serializable and the point as a Parcelable.
     */
    public static void startActivity(Activity fromActivity, ArrayList<NearPoiEntity> nearPoiEntities, LatLng geoPoint) {
        Intent intent = new Intent(fromActivity, NearbyPoiListActivity.class);
        intent.putExtra(EXTRA_NEAR_POI_ARRAY, nearPoiEntities);
        intent.putExtra(EXTRA_GEO_POINT, geoPoint);
        fromActivity.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {

        prepareWindow();

        setContentView(R.layout.activity_nearby_poi_list);

        titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        mapContainer = (FrameLayout) findViewById(R.id.frameMapLayoutContainer);
        poiCountCard = (CardView) findViewById(R.id.cardPoiCount);
        poiCountText = (TextView) findViewById(R.id.textPoiCount);
        shakeTipsText = (TextView) findViewById(R.id.textShakeTips);

        // The fragment is looked up by tag first, so a restored instance reuses the existing
        // fragment instead of stacking a second one into frameContainer.
        nearbyPoiListFragment = (NearbyPoiListFragment) getSupportFragmentManager().findFragmentByTag(NEARBY_POI_LIST_FRAGMENT_TAG);
        if (nearbyPoiListFragment == null) {
            nearbyPoiListFragment = new NearbyPoiListFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameContainer, nearbyPoiListFragment, NEARBY_POI_LIST_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }

        // Same reuse-by-tag rule for the map fragment. The map settings and the async callback
        // below are applied in both cases.
        CKSupportMapFragment mapFragment = (CKSupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment == null) {
            mapFragment = CKSupportMapFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mapboxMapViewContainer, mapFragment, MAP_FRAGMENT_TAG)
                    .commit();
        }

        mapFragment.setShowInternalPoi(false);
        mapFragment.setRulerEnable(false);
        mapFragment.getMapAsync(this);

        titleBackButton.setOnClickListener(this);
        poiCountCard.setOnClickListener(this);
        mapContainer.setOnClickListener(this);

        // No null check follows: size() is called on the list at once. geoPoint is only
        // dereferenced below when lastShakeLatLng is set, but onMapReady tolerates a null point.
        nearPoiEntities = (ArrayList) getIntent().getSerializableExtra(EXTRA_NEAR_POI_ARRAY);
        geoPoint = getIntent().getParcelableExtra(EXTRA_GEO_POINT);

        // The count is the number followed by one suffix character, and the span given covers only
        // that last character. For example, 12 POIs gives "12个", with the span running from 2 to
        // 3.
        String pointCountString = nearPoiEntities.size() + "个";
        poiCountText.setText(CKUtil.getSpecialString(pointCountString, pointCountString.length() - 1, pointCountString.length(), Color.WHITE, 12f));

        // Show the shake tip again when the user shook at (almost) the same place as last time
        if (lastShakeLatLng != null && CKUtil.getDistanceInMeter(lastShakeLatLng.getLatitude(), lastShakeLatLng.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude()) <= 30) {
            shakeTipsText.setVisibility(View.VISIBLE);
            // The same Runnable is removed in onInternalDestroy, which keeps the pending hide from
            // outliving the view.
            shakeTipsText.postDelayed(hideShakeTipsTask, 5000);
        }
    }

    @Override
    protected final void onInternalDestroy() {
        // Saving the point here is what lets the next instance compare its own point against it in
        // onInternalCreate.
        lastShakeLatLng = geoPoint;

        shakeTipsText.removeCallbacks(hideShakeTipsTask);

        // Runs before the listeners are cleared. It also reads nearbyPoiListFragment, which is
        // assigned in onInternalCreate.
        reportAnalytics();

        titleBackButton.setOnClickListener(null);
        poiCountCard.setOnClickListener(null);
        mapContainer.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cardPoiCount:
            case R.id.frameMapLayoutContainer:
                // The card and the map container both open the detail screen. A fresh feature list
                // is built on each click, and the current sets go along with detailRequestCode so
                // onActivityResult can match the reply.
                NearbyPoiDetailActivity.startActivityForResult(this, collectNearPoiFeatures(), geoPoint, detailSet, routeSet, detailRequestCode);
                break;
            case R.id.awesomeTitleBack:
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply replaces the sets; any other result keeps the previous ones. With
        // RESULT_OK, data is dereferenced without a check.
        if (requestCode == detailRequestCode) {
            if (resultCode == RESULT_OK) {
                detailSet = (HashSet) data.getSerializableExtra("detail_set");
                routeSet = (HashSet) data.getSerializableExtra("route_set");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Repeats the view lookup and fragment setup steps of onInternalCreate.
     */
    private void initViews() {
        titleBackButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        mapContainer = (FrameLayout) findViewById(R.id.frameMapLayoutContainer);
        poiCountCard = (CardView) findViewById(R.id.cardPoiCount);
        poiCountText = (TextView) findViewById(R.id.textPoiCount);
        shakeTipsText = (TextView) findViewById(R.id.textShakeTips);

        nearbyPoiListFragment = (NearbyPoiListFragment) getSupportFragmentManager().findFragmentByTag(NEARBY_POI_LIST_FRAGMENT_TAG);
        if (nearbyPoiListFragment == null) {
            nearbyPoiListFragment = new NearbyPoiListFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameContainer, nearbyPoiListFragment, NEARBY_POI_LIST_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        CKSupportMapFragment mapFragment = (CKSupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment == null) {
            mapFragment = CKSupportMapFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mapboxMapViewContainer, mapFragment, MAP_FRAGMENT_TAG)
                    .commit();
        }

        mapFragment.setShowInternalPoi(false);
        mapFragment.setRulerEnable(false);
        mapFragment.getMapAsync(this);
    }

    private void bindClickListeners() {
        titleBackButton.setOnClickListener(this);
        poiCountCard.setOnClickListener(this);
        mapContainer.setOnClickListener(this);
    }

    private void unbindClickListeners() {
        titleBackButton.setOnClickListener(null);
        poiCountCard.setOnClickListener(null);
        mapContainer.setOnClickListener(null);
    }

    /**
     * Repeats the extra reading, count label and shake-tip steps of onInternalCreate.
     */
    private void loadIntentExtras() {
        nearPoiEntities = (ArrayList) getIntent().getSerializableExtra(EXTRA_NEAR_POI_ARRAY);
        geoPoint = getIntent().getParcelableExtra(EXTRA_GEO_POINT);

        String pointCountString = nearPoiEntities.size() + "个";
        poiCountText.setText(CKUtil.getSpecialString(pointCountString, pointCountString.length() - 1, pointCountString.length(), Color.WHITE, 12f));

        if (lastShakeLatLng != null && CKUtil.getDistanceInMeter(lastShakeLatLng.getLatitude(), lastShakeLatLng.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude()) <= 30) {
            shakeTipsText.setVisibility(View.VISIBLE);
            shakeTipsText.postDelayed(hideShakeTipsTask, 5000);
        }
    }

    /**
     * The detail count is the size of the union of the two sets, so an entry seen in both counts
     * once. For example, {a,b} and {b,c} report 3.
     */
    private void reportAnalytics() {
        HashSet<String> totalLookingNearPoiDetailSet = new HashSet<>(detailSet);
        totalLookingNearPoiDetailSet.addAll(nearbyPoiListFragment.getLookingNearPoiDetailSet());
        HashMap<String, String> map = new HashMap<>(1);
        map.put("count", String.valueOf(totalLookingNearPoiDetailSet.size()));
        Analytics.onEvent("check_poi_shake_result_detail", map);

        HashMap<String, String> routeParams = new HashMap<>(1);
        routeParams.put("count", String.valueOf(routeSet.size()));
        Analytics.onEvent("check_poi_shake_result_route", routeParams);
    }

    /**
     * One feature per entity, in the same order. onMapReady relies on this order to pair each
     * feature with its marker by index.
     */
    private ArrayList<FeatureEntity> collectNearPoiFeatures() {
        ArrayList<FeatureEntity> poiFeatures = new ArrayList<>(nearPoiEntities.size());
        for (NearPoiEntity nearPoiEntity : nearPoiEntities) {
            poiFeatures.add(nearPoiEntity.poi);
        }
        return poiFeatures;
    }

    @Override
    public void onMapReady(CKMapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setLogoEnabled(false);
        mapboxMap.getMarkerViewManager().addMarkerViewAdapter(new NearPoiCircleMarkerViewAdapter(this));

        ArrayList<FeatureEntity> poiFeatures = collectNearPoiFeatures();
        // The capacity has room for the features plus the optional shake point.
        ArrayList<LatLng> points = new ArrayList<>(poiFeatures.size() + 1);
        ArrayList<NearPoiCircleMarkerViewOptions> circleMarkerViewOptionsList = new ArrayList<>(poiFeatures.size());
        for (FeatureEntity feature : poiFeatures) {
            LatLng latLng = new LatLng(feature.geometry.lat(), feature.geometry.lng());
            points.add(latLng);
            circleMarkerViewOptionsList.add(new NearPoiCircleMarkerViewOptions().position(latLng));
        }

        // Markers are paired with features by index, which assumes the returned list keeps the
        // order of the options. The cast expects the registered NearPoiCircleMarkerViewAdapter
        // setup to yield NearPoiCircleMarker instances.
        List<MarkerView> markerViews = mapboxMap.addMarkerViews(circleMarkerViewOptionsList);
        for (int i = 0; i < poiFeatures.size(); i++) {
            FeatureEntity feature = poiFeatures.get(i);
            NearPoiCircleMarker circleMarker = (NearPoiCircleMarker) markerViews.get(i);
            circleMarker.setFeatureEntity(feature);
        }

        // The shake point is included in the camera target so the user's position stays on screen
        // next to the POIs.
        if (geoPoint != null) {
            points.add(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
        }

        // Bounds are only built with two or more points, padded 30 dp on every side. A single
        // point just centers the camera, and with no points the camera is not moved.
        if (points.size() > 1) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().includes(points).build()
                    , CKUtil.dip2px(30), CKUtil.dip2px(30), CKUtil.dip2px(30), CKUtil.dip2px(30)));
        } else if (points.size() == 1) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
        }
    }
}
