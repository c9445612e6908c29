/*
 * Shows a list of nearby points of interest both as markers on a map and as cards in a horizontal
 * carousel, and keeps the selection of the two in step. The caller passes the entities, an
 * optional reference point and two sets of ids; the sets grow as the user opens a detail page or
 * starts a route, and they go back to the caller on back. The map arrives asynchronously, so a
 * carousel selection made before onMapReady waits in pendingSelection and is applied once the
 * markers exist. Carousel positions, adapter positions and the marker creation order all use the
 * index into featureEntities, and markers are matched to entities with equals.
 */
package com.garmetro.map.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.mapbox.CKMapboxMap;
import com.garmetro.map.mapbox.CKSupportMapFragment;
import com.garmetro.map.mapbox.MapReadyCallback;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarker;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.NearPoiTypeMarkerViewOptions;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.PoiItemView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.picker.CarouselPickerFragment;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as its own listener for the back button, the map-ready callback, marker taps and carousel
 * selection, so all four event sources meet in this one instance.
 */
public class NearbyPoiDetailActivity extends BaseStatelessActivity implements View.OnClickListener, MapReadyCallback, CKBaseMarkerViewAdapter.OnMarkerViewAdapterItemClickListener, CarouselPickerFragment.OnItemSelectedListener {
    /**
     * The order of this list fixes the positions used by the carousel, the adapter and the marker
     * loop in onMapReady.
     */
    public static final String EXTRA_FEATURE_ENTITY_ARRAY = "feature_entity_array";
    public static final String EXTRA_GEO_POINT = "geo_point";
    /**
     * Both id sets are read in initData, grow in the adapter's click handlers, and are handed back
     * under these same keys in onBackPressed.
     */
    public static final String EXTRA_DETAIL_SET = "detail_set";
    public static final String EXTRA_ROUTE_SET = "route_set";
    private static final String TAG = NearbyPoiDetailActivity.class.getSimpleName();
    private static final String TAG_FRAGMENT_MAP = "tag_fragment_map";
    private static final String TAG_CAROUSEL_FRAGMENT = "CarouselPickerFragment";
    /**
     * Sentinel for no pending carousel selection and for an entity that the marker-tap search did
     * not find; selectMarkerAt rejects it through its negative-index check.
     */
    private static final int NO_SELECTION = -1;
    private TextAwesome backButton;
    private ArrayList<FeatureEntity> featureEntities;
    private CarouselPickerFragment carouselPicker;
    private HashSet<String> detailSet;
    private HashSet<String> routeSet;

    /**
     * Null until onMapReady runs, so every use outside that callback checks it first.
     */
    @Nullable
    private CKMapboxMap mapboxMap;
    /**
     * May be null; then it is left out of the camera bounds and no card shows a distance.
     */
    private LatLng geoPoint;
    // Selection made before the map was ready
    private int pendingSelection = NO_SELECTION;

    /**
     * Both sets must be non-null because initData reads their sizes; the updated sets come back to
     * the caller's result handler with the given request code.
     */
    public static void startActivityForResult(Activity activity, ArrayList<FeatureEntity> featureEntities, LatLng geoPoint, HashSet<String> detailSet, HashSet<String> routeSet, int requestCode) {
        Intent intent = new Intent(activity, NearbyPoiDetailActivity.class);
        intent.putExtra(EXTRA_FEATURE_ENTITY_ARRAY, featureEntities);
        intent.putExtra(EXTRA_GEO_POINT, geoPoint);
        intent.putExtra(EXTRA_DETAIL_SET, detailSet);
        intent.putExtra(EXTRA_ROUTE_SET, routeSet);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Views come first because bindListeners needs backButton and carouselPicker, and initData
     * comes last because it gives an adapter to the carousel fetched in initViews.
     */
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        prepareWindow();
        setContentView(R.layout.activity_nearby_poi_detail);
        initViews();
        bindListeners();
        initData();
    }

    /**
     * Clears the listeners that bindListeners set, so the back button and the carousel fragment no
     * longer point at this activity once it is destroyed.
     */
    @Override
    protected final void onInternalDestroy() {
        unbindListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.awesomeTitleBack:
                onBackPressed();
            default:
                break;
        }
    }

    /**
     * Every back press returns RESULT_OK with both sets, even when nothing was added, and then
     * finishes without the default back handling.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DETAIL_SET, detailSet);
        intent.putExtra(EXTRA_ROUTE_SET, routeSet);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Each fragment is first looked up by its tag, so after the activity is recreated the restored
     * instance is reused and not added a second time; the settings below are applied in both
     * cases.
     */
    private void initViews() {
        backButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);

        CKSupportMapFragment mapFragment = (CKSupportMapFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_MAP);
        if (mapFragment == null) {
            mapFragment = CKSupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.mapboxMapViewContainer, mapFragment, TAG_FRAGMENT_MAP).commit();
        }
        mapFragment.setNetworkHintEnable(true);
        mapFragment.setRulerEnable(true);
        // The top margin is the title height plus the status bar height, which keeps the ruler
        // below the title bar; onMapReady uses the same sum for the logo.
        mapFragment.setRulerMargins(0, getResources().getDimensionPixelSize(R.dimen.title_height) + getResources().getDimensionPixelSize(R.dimen.status_bar_height), 0, 0);
        mapFragment.setShowInternalPoi(false);
        mapFragment.getMapAsync(this);
        mapFragment.setMapZoomButton((MapZoomButton) findViewById(R.id.mapZoomButton));
        mapFragment.setMyLocationButton((MyLocationButton) findViewById(R.id.myLocationButton));

        carouselPicker = (CarouselPickerFragment) getSupportFragmentManager().findFragmentByTag(TAG_CAROUSEL_FRAGMENT);
        if (carouselPicker == null) {
            carouselPicker = new CarouselPickerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frameContainer, carouselPicker, TAG_CAROUSEL_FRAGMENT).commitAllowingStateLoss();
        }
        carouselPicker.setItemSpacing(CKUtil.dip2px(10.0F));
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        carouselPicker.setOnItemSelectedListener(this);
    }

    private void unbindListeners() {
        backButton.setOnClickListener(null);
        carouselPicker.setOnItemSelectedListener(null);
    }

    /**
     * The casts are unchecked; featureEntities must be set before the adapter is attached, because
     * the adapter reads that field for its count and items.
     */
    private void initData() {
        detailSet = (HashSet<String>) getIntent().getSerializableExtra(EXTRA_DETAIL_SET);
        routeSet = (HashSet<String>) getIntent().getSerializableExtra(EXTRA_ROUTE_SET);
        new StringBuilder("initData: detailSet=").append(detailSet.size()).append("; routeSet=").append(routeSet.size());
        featureEntities = (ArrayList<FeatureEntity>) getIntent().getSerializableExtra(EXTRA_FEATURE_ENTITY_ARRAY);
        geoPoint = getIntent().getParcelableExtra(EXTRA_GEO_POINT);
        carouselPicker.setAdapter(new PoiAdapter(geoPoint));
    }

    /**
     * The marker adapter is registered before any markers are added, so their views come from
     * NearPoiTypeMarkerViewAdapter, and taps on them reach onMarkerViewAdapterItemClick.
     */
    @Override
    public void onMapReady(CKMapboxMap ckMapboxMap) {
        mapboxMap = ckMapboxMap;
        mapboxMap.getUiSettings().setLogoEnabled(true);
        int logoPaddingTop = getResources().getDimensionPixelSize(R.dimen.title_height) + getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        mapboxMap.getUiSettings().setLogoMargins(0, logoPaddingTop, 0, 0);
        mapboxMap.getUiSettings().setAttributionMargins(mapboxMap.getUiSettings().getAttributionMarginLeft(), logoPaddingTop + mapboxMap.getUiSettings().getAttributionMarginTop(), mapboxMap.getUiSettings().getAttributionMarginRight(), mapboxMap.getUiSettings().getAttributionMarginBottom());

        NearPoiTypeMarkerViewAdapter markerViewAdapter = new NearPoiTypeMarkerViewAdapter(this);
        markerViewAdapter.setOnMarkerViewAdapterItemClickListener(this);
        mapboxMap.getMarkerViewManager().addMarkerViewAdapter(markerViewAdapter);

        ArrayList<FeatureEntity> originEntities = this.featureEntities;
        // One extra slot leaves room for geoPoint, which is appended after the loop.
        ArrayList<LatLng> mapBoundsLatLngs = new ArrayList<>(originEntities.size() + 1);
        List<BaseMarkerViewOptions> markerViewOptions = new ArrayList<>(originEntities.size());
        FeatureEntity originEntity;
        for (int i = 0; i < originEntities.size(); i++) {
            originEntity = originEntities.get(i);
            LatLng latLng = new LatLng(originEntity.geometry.lat(), originEntity.geometry.lng());
            mapBoundsLatLngs.add(latLng);
            markerViewOptions.add(new NearPoiTypeMarkerViewOptions().position(latLng));
        }
        // The second loop relies on the returned views being in the same order as the options, so
        // view i gets entity i; the cast expects each option to have produced a NearPoiTypeMarker.
        List<MarkerView> markerViews = mapboxMap.addMarkerViews(markerViewOptions);
        for (int i = 0; i < originEntities.size(); i++) {
            originEntity = originEntities.get(i);
            NearPoiTypeMarker NearPoiTypeMarker = (NearPoiTypeMarker) markerViews.get(i);
            NearPoiTypeMarker.setFeatureEntity(originEntity);
        }

        if (geoPoint != null) {
            mapBoundsLatLngs.add(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
        }
        // With three entities and a reference point there are four coordinates, so the camera fits
        // their bounds with 30dp padding on three sides and 126dp at the bottom. With only one
        // coordinate it centres there at zoom 12. With none the camera is left as it is.
        if (mapBoundsLatLngs.size() > 1) {
            CameraPosition cameraPosition = mapboxMap.getCameraPosition(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().includes(mapBoundsLatLngs).build(), CKUtil.dip2px(30.0F), CKUtil.dip2px(30.0F), CKUtil.dip2px(30.0F), CKUtil.dip2px(126.0F)));
            mapboxMap.setCameraPosition(cameraPosition);
        } else if (mapBoundsLatLngs.size() == 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(mapBoundsLatLngs.get(0)).zoom(12.0).build();
            mapboxMap.setCameraPosition(cameraPosition);
        }
        // Applied only after the markers exist, because selectMarkerAt searches the map's markers.
        if (pendingSelection != NO_SELECTION) {
            selectMarkerAt(mapboxMap, pendingSelection);
        }
    }

    @Override
    public void onItemPreSelected(int currentPosition) {

    }

    /**
     * Before the map is ready the position is only stored; onMapReady applies it later.
     */
    @Override
    public void onItemSelected(int newPosition) {
        if (mapboxMap == null) {
            pendingSelection = newPosition;
        } else {
            selectMarkerAt(mapboxMap, newPosition);
        }
    }

    /**
     * Out-of-range positions are ignored. The scan covers every map marker and keeps only
     * NearPoiTypeMarker instances, then selects and centres on the first one whose entity equals
     * the chosen entity. If entities repeat, the first equal marker in iteration order wins, and
     * if nothing matches nothing happens.
     */
    private void selectMarkerAt(@NonNull CKMapboxMap map, int position) {
        if (position < 0 || position >= featureEntities.size()) {
            return;
        }
        FeatureEntity entity = featureEntities.get(position);
        for (Marker marker : map.getMarkers()) {
            if (marker instanceof NearPoiTypeMarker) {
                NearPoiTypeMarker poiMarker = (NearPoiTypeMarker) marker;
                if (poiMarker.getFeatureEntity().equals(entity)) {
                    map.selectMarker(poiMarker);
                    map.animateCamera(CameraUpdateFactory.newLatLng(entity.getLatLng()));
                    break;
                }
            }
        }
    }

    /**
     * The reverse of selectMarkerAt. It finds the first index in featureEntities that equals the
     * tapped marker's entity, selects and centres that marker, and then moves the carousel to the
     * same index. A marker whose entity is not in the list changes nothing.
     */
    @Override
    public void onMarkerViewAdapterItemClick(@NonNull MarkerView markerView, @NonNull View markerPortraitView, @NonNull MapboxMap.MarkerViewAdapter adapter) {
        if (markerView instanceof NearPoiTypeMarker) {
            NearPoiTypeMarker nearPoiTypeMarker = ((NearPoiTypeMarker) markerView);
            FeatureEntity featureEntity = nearPoiTypeMarker.getFeatureEntity();
            int position = NO_SELECTION;
            for (int i = 0; i < featureEntities.size(); i++) {
                if (featureEntities.get(i).equals(featureEntity)) {
                    position = i;
                    break;
                }
            }
            new StringBuilder("onMarkerClick: ").append(position).append("; ").append(featureEntity);
            if (position != NO_SELECTION) {
                if (mapboxMap != null) {
                    mapboxMap.selectMarker(nearPoiTypeMarker);
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(featureEntity.getLatLng()));
                }
                carouselPicker.setTargetSelectedPosition(position);
            }
        }
    }

    /**
     * Builds one card per entity, reading featureEntities directly, so the card at position i
     * describes entity i, which also owns marker i.
     */
    private final class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.PoiViewHolder> {
        private LatLng location;

        private PoiAdapter(LatLng location) {
            this.location = location;
        }

        final class PoiViewHolder extends RecyclerView.ViewHolder {
            private PoiItemView poiItemView;
            private TextAwesome goThereButton;

            public PoiViewHolder(View itemView) {
                super(itemView);
                poiItemView = (PoiItemView) itemView.findViewById(R.id.poiItemView);
                goThereButton = (TextAwesome) itemView.findViewById(R.id.awesomeGoThere);
            }
        }

        @Override
        public final PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(NearbyPoiDetailActivity.this, R.layout.adapter_nearby_poi_detail, null);
            return new PoiViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(PoiViewHolder holder, int position) {
            // Description, top line and distance are set on every bind, null included, so a
            // recycled card never shows the previous item's values.
            final FeatureEntity entity = featureEntities.get(position);
            holder.poiItemView.setPoiDescription(null);
            holder.poiItemView.setPoiImage(entity.properties.image);
            holder.poiItemView.setPoiImage(entity.properties.image);
            holder.poiItemView.setPoiName(entity.properties.title);
            holder.poiItemView.setPoiLocalName(entity.properties.title_local);
            holder.poiItemView.setPoiPrice(entity.properties.getPrice());
            holder.poiItemView.setPoiGrade(entity.properties.grade);
            // The distance in meters from geoPoint to the entity is shown only when a reference
            // point exists and the entity is not an info category.
            boolean showDistance = location != null && !PoiTypesConfig.isInfoCategory(entity);
            if (showDistance) {
                String formattedDistance = CKUtil.getFormattedDistance(
                        CKUtil.getDistanceInMeter(location.getLatitude(), location.getLongitude(), entity.geometry.lat(), entity.geometry.lng()));
                holder.poiItemView.setDistance(formattedDistance);
            } else {
                holder.poiItemView.setDistance(null);
            }
            holder.poiItemView.setPoiTop(null, null);
            // A new listener is set on each bind and captures the final entity, replacing the one
            // left by a recycled holder so the button acts on the item now shown.
            holder.goThereButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(NearbyPoiDetailActivity.this, RoutesActivity.class);
                    intent.putExtra("endEntity", entity);
                    startActivity(intent);
                    // The id is recorded once the route screen starts, and onBackPressed returns
                    // it to the caller.
                    routeSet.add(entity.properties.id);
                }
            });
            holder.poiItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Only entities that have details open the web page and get added to
                    // detailSet; tapping any other card does nothing.
                    if (entity.hasDetail()) {
                        PoiWebActivity.startActivity(NearbyPoiDetailActivity.this, entity, "poi_web_type_detail");
                        detailSet.add(entity.properties.id);
                    }
                }
            });
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getItemCount() {
            return featureEntities.size();
        }
    }
}
