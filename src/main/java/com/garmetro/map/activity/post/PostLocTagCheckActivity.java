/*
 * Shows one point of interest passed in by the caller on a map page, with its title, type, grade
 * and distance from the user, and lets the user open route planning to it. Creation reads the
 * entity from the intent, fills the info panel and calls showFocusMarker, which centres the map on
 * the point and places the focus marker; the map-ready callback runs showFocusMarker again. After
 * the marker is placed, a request for the full entity decides whether the marker shows bound
 * products, and a product tap launches a mini program. While the page is alive, location change
 * events re-run the distance and divider layout. Destruction detaches the observer, the click
 * listeners and the marker.
 */
package com.garmetro.map.activity.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiPropertiesEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.marker.FocusMarker;
import com.garmetro.map.mapbox.marker.poi.PoiProductMarkerView;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.LaunchMPTransitView;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.poidetailview.PoiDetailGradeView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.util.List;

import okhttp3.Request;

public class PostLocTagCheckActivity extends BaseStatelessActivity implements View.OnClickListener, CKMapContainer.CKMapReadyListener, PoiProductMarkerView.ProductMarkerAdapter.OnProductClickListener, EventObserver {
    /**
     * Intent key shared by startActivity and onInternalCreate; the entity travels as a
     * Serializable.
     */
    private static String POI_ENTITY_EXTRA = "poi_entity";
    /**
     * Camera zoom used when showFocusMarker centres the map on the point.
     */
    private static final int ZOOM_LEVEL = 17;

    /**
     * Point shown on the page; when the intent carries no entity this is null and the info and
     * marker steps return early.
     */
    private FeatureEntity feature;
    private TextAwesome backButton;
    private TextView poiName;
    private TextView poiSubName;
    private TextView confirmButton;
    private View dividerTopAndGrade;
    private View dividerGradeAndDistance;
    private PoiDetailGradeView gradeView;
    private TextView poiTypeText;
    private View poiTypeContainer;
    private TextView distanceText;
    private CKMapContainer mapContainer;
    /**
     * Set only once showFocusMarker gets past its checks; onInternalDestroy removes it through the
     * container's marker view manager.
     */
    private FocusMarker focusMarker;

    public static void startActivity(Context context, FeatureEntity featureEntity) {
        Intent intent = new Intent(context, PostLocTagCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(POI_ENTITY_EXTRA, featureEntity);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_post_loc_tag_check);
        feature = (FeatureEntity) getIntent().getSerializableExtra(POI_ENTITY_EXTRA);

        // Views, including the map container, must be bound before showPoiInfo and
        // showFocusMarker, because both return early while mapContainer is null.
        bindViews();
        registerListeners();
        showPoiInfo();
        showFocusMarker();
    }

    @Override
    public final void onInternalDestroy() {
        // Stops LocationChanged events from reaching the finished page.
        EventPublisher.removeObserver(this);

        confirmButton.setOnClickListener(null);
        backButton.setOnClickListener(null);

        // The marker exists only if showFocusMarker got that far, and it is removed through the
        // same marker view manager it was added to.
        if (focusMarker != null && mapContainer != null && mapContainer.getMarkerViewManager() != null) {
            focusMarker.removeFocusMarker(mapContainer.getMarkerViewManager());
        }
    }

    private void bindViews() {
        backButton = findViewById(R.id.taBack);
        poiName = findViewById(R.id.tvPoiName);
        poiSubName = findViewById(R.id.tvPoiSubName);
        confirmButton = findViewById(R.id.textConfirm);
        gradeView = findViewById(R.id.poiDetailGradeView);
        poiTypeText = findViewById(R.id.tvPoiType);
        distanceText = findViewById(R.id.tvDistance);
        dividerGradeAndDistance = findViewById(R.id.dividerGradeAndDistance);
        dividerTopAndGrade = findViewById(R.id.dividerTopAndGrade);
        poiTypeContainer = findViewById(R.id.linearPoiType);
        // Binding the map container here lets showPoiInfo on the next line pass its mapContainer
        // check.
        initMapContainer();
        showPoiInfo();
    }

    private void initMapContainer() {
        mapContainer = findViewById(R.id.mapContainer);
        // The ruler stays off until onCKMapReady has shifted its margins and turns it back on.
        mapContainer.setRulerEnable(false);
        mapContainer.setMapModeEnable(false);
        mapContainer.setShowOfflineTips(false);
        mapContainer.setCanUseOfflineMap(false);
        mapContainer.setCkMapReadyEventListener(this);

        MyLocationButton myLocationButton = findViewById(R.id.myLocationButton);
        MapZoomButton mapZoomButton = findViewById(R.id.mapZoomButton);
        mapContainer.setMapZoomButton(mapZoomButton);
        mapContainer.setMyLocationButton(myLocationButton);

        // The container observes the activity lifecycle, so it receives lifecycle callbacks
        // without manual forwarding.
        getLifecycle().addObserver(mapContainer);
    }

    private void registerListeners() {
        // Only LocationChanged is subscribed; onObserverEvent filters on the same name.
        EventPublisher.addObserver(this, "LocationChanged");
        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void showPoiInfo() {
        if (feature == null) {
            return;
        }
        // A null mapContainer means the views are not bound yet, and the text views below would
        // still be null.
        if (mapContainer == null) {
            return;
        }

        PoiPropertiesEntity poiEntityProperties = feature.properties;

        String tagName = feature.getNameForLocal();
        // With no local name, the subtitle is hidden and the title may wrap to two lines; with
        // one, the subtitle takes the second line and the title is cut to one.
        if (TextUtils.isEmpty(tagName)) {
            poiSubName.setVisibility(View.GONE);
            poiName.setMaxLines(2);
        } else {
            poiSubName.setVisibility(View.VISIBLE);
            poiSubName.setText(tagName);
            poiName.setMaxLines(1);
        }
        poiName.setText(poiEntityProperties.title);
        showPoiType(feature);
        // Type and grade visibility must be set first, because updateDistanceVisibility derives
        // the row and divider visibility from them.
        showGrade(feature);
        updateDistanceVisibility();
    }

    private void updateDistanceVisibility() {
        if (feature == null) {
            return;
        }
        // Returns while the views are not bound yet.
        if (poiTypeContainer == null) {
            return;
        }
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        boolean isLocationOK = latLng != null;
        distanceText.setVisibility(isLocationOK ? View.VISIBLE : View.GONE);
        if (isLocationOK) {
            // Distance in whole metres between the user and the point, then formatted for display.
            int distance = CKUtil.getDistanceInMeter(latLng, feature.getLatLng());
            distanceText.setText("距我 " + CKUtil.getFormattedDistance(distance));
        }

        boolean isPoiTypeVisible = poiTypeText.getVisibility() == View.VISIBLE;
        boolean isGradeVisible = gradeView.getVisibility() == View.VISIBLE;
        boolean isDistanceVisible = distanceText.getVisibility() == View.VISIBLE;
        // The row shows if any of type, grade or distance is visible; for example, with type
        // visible, grade gone and distance visible, the row shows, the top divider hides and the
        // divider before the distance shows.
        poiTypeContainer.setVisibility(isPoiTypeVisible || isGradeVisible || isDistanceVisible ? View.VISIBLE : View.GONE);
        dividerTopAndGrade.setVisibility(isPoiTypeVisible && isGradeVisible ? View.VISIBLE : View.GONE);
        // This divider shows only when the distance and at least one of type or grade are visible,
        // so it never sits at either end of the row.
        dividerGradeAndDistance.setVisibility(!(isPoiTypeVisible || isGradeVisible) || !isDistanceVisible ? View.GONE : View.VISIBLE);
    }

    private void showPoiType(FeatureEntity featureEntity) {
        // The type text is always made visible, so after this runs the row is never hidden.
        poiTypeText.setVisibility(View.VISIBLE);
        poiTypeText.setText(featureEntity.getPoiTypesEntity().getName());
    }

    private void showGrade(FeatureEntity featureEntity) {
        // The grade is hidden when properties are missing or the grade string is empty.
        if (featureEntity.properties == null || TextUtils.isEmpty(featureEntity.properties.grade)) {
            gradeView.setVisibility(View.GONE);
        } else {
            gradeView.setVisibility(View.VISIBLE);
            gradeView.setGrade(featureEntity.properties.grade);
        }
    }

    private void showFocusMarker() {
        if (feature == null) {
            return;
        }
        // Without a marker view manager nothing is placed here, and the call from onCKMapReady is
        // the next chance.
        if (mapContainer == null || mapContainer.getMarkerViewManager() == null) {
            return;
        }

        CameraPosition.Builder builder = new CameraPosition.Builder().target(feature.getLatLng()).zoom(ZOOM_LEVEL);
        CameraPosition position = builder.build();
        mapContainer.setCameraPosition(position);
        CkPoiFeature ckPoiFeature = MapFeature.createCKPoiFeatureProperties(feature);
        // By now the camera has already moved; only the marker and the product lookup are skipped.
        if (ckPoiFeature == null) {
            return;
        }
        focusMarker = FocusMarker.addFocusMarker(mapContainer.getMarkerViewManager(), ckPoiFeature);
        focusMarker.setOnPoiProductMarkerItemClickListener(this);
        // Starts without products until the detail request below reports otherwise.
        focusMarker.setHasProduct(false);

        String pid = ckPoiFeature.getPid();
        String areaCode = ckPoiFeature.getAreaCode();
        // The full entity is fetched by pid and area code to learn whether products are bound to
        // this point.
        PoiManager.getInstance().getFeatureEntity(pid, areaCode, new ResultCallback<FeatureEntity>() {
            @Override
            public void onError(Request request, Exception e) {
                // A failed lookup leaves the marker in plain mode, with hasProduct still false.
                focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
            }

            @Override
            public void onResponse(FeatureEntity response) {
                if (!response.hasDetail()) {
                    focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
                    focusMarker.setHasProduct(false);
                    return;
                }
                List<ProductEntity> poiBindingProducts = response.getPoiBindingProducts();
                // Product mode is used only for a non-empty list; the list, even null or empty, is
                // then handed to the marker.
                if (poiBindingProducts == null || poiBindingProducts.isEmpty()) {
                    focusMarker.setMode(FocusMarker.FocusTopMarkMode.Normal);
                    focusMarker.setHasProduct(false);
                } else {
                    focusMarker.setMode(FocusMarker.FocusTopMarkMode.Product);
                    focusMarker.setHasProduct(true);
                }
                focusMarker.setPoiProductEntityList(poiBindingProducts);
            }
        });
    }

    @Override
    public void onCKMapReady(CKMapContainer mapView, MapboxMap ckMapboxMap) {
        // 59 dp in pixels, added to the top margins of both the logo and the ruler.
        int markerOffsetY = CKUtil.dip2px(59.0F);
        UiSettings uiSettings = ckMapboxMap.getUiSettings();
        uiSettings.setLogoMargins(uiSettings.getLogoMarginLeft(), uiSettings.getLogoMarginTop() + markerOffsetY,
                uiSettings.getLogoMarginRight(), uiSettings.getLogoMarginBottom());
        uiSettings.setLogoEnabled(true);
        mapView.setRulerMargins(mapView.getRulerMarginLeft(), mapView.getRulerMarginTop() + markerOffsetY,
                mapView.getRulerMarginRight(), mapView.getRulerMarginBottom());
        mapView.setRulerEnable(true);
        if (feature == null) {
            return;
        }

        // Second attempt at placing the marker, now that the map is ready.
        showFocusMarker();
    }

    @Override
    public void onPoiProductMarkerItemClickListener(ProductEntity entity) {
        // A product tap on the focus marker opens its mini program, tagged as launched from a map
        // marker.
        LaunchMPTransitView.launchMiniProgram(entity, WeChatManager.LaunchMPFrom.MAP_MARKER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textConfirm:
                // Route planning receives this point as its end under the endEntity extra.
                Intent intent = new Intent(this, RoutesActivity.class);
                intent.putExtra("endEntity", feature);
                startActivity(intent);
                Analytics.sendPoiInfoActionEvent("route");
                // Custom locations also send their own analytics event on top of the generic route
                // action.
                if (feature.isCustomLocation()) {
                    Analytics.sendUseCustomPoiEvent("route");
                }
                CKUtil.recordActionEvent(feature, "route");
                break;
            // The back icon and the title both close the page.
            case R.id.taBack:
            case R.id.tvTitle:
                finish();
                break;
        }
    }

    @Override
    public void onObserverEvent(String eventName, Object s) {
        // Other event names are ignored; a location change recomputes the distance and re-lays out
        // the row.
        if (eventName.equals("LocationChanged")) {
            updateDistanceVisibility();
        }
    }
}
