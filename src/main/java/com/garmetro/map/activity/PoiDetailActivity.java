/*
 * Shows one point of interest passed in by the launching intent: its title in two text views, a
 * map fragment built from its properties and geometry, and clickable views wired to separate
 * listener classes that are each given this activity. onCreate reads the extras first, then finds
 * the views, attaches listeners, adds the map and starts continuous location updates. That order
 * matters because each later step uses fields the earlier ones fill. The location client lives
 * from onCreate until onDestroy, where it is stopped and released. poiFeature and
 * showCorrectionDialog are non-private so that code in the same package can call them.
 */
package com.garmetro.map.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garmetro.map.R;
import com.garmetro.map.common.ActivityCallback;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.GeometryEntity;
import com.garmetro.map.entity.PoiPropertiesEntity;
import com.garmetro.map.fragment.MapFragment;

public class PoiDetailActivity extends BaseActivity implements ActivityCallback {

    /**
     * Looks up an existing map fragment, so a recreated activity reuses the one the fragment
     * manager restored instead of adding a second.
     */
    private static final String MAP_FRAGMENT_TAG = "org.osmdroid.MAP_FRAGMENT_TAG";

    /**
     * Only assigned when addMapFragment creates the fragment; if a fragment with the tag already
     * exists, this stays null.
     */
    MapFragment mapFragment;
    SharedPreferences preferences;

    /**
     * Filled from the poi_properties extra and must be present, because initLocation reads
     * poiProperties.title during onCreate.
     */
    PoiPropertiesEntity poiProperties;
    GeometryEntity geometry;
    String areaCity;

    private ImageButton zoomInButton, zoomOutButton;
    private ImageView locationIcon, backButton;
    private TextView titleSearchBox;
    private View searchAroundLayout, routesLayout;
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;

    /**
     * Static, and replaced each time showCorrectionDialog runs, so it always points at the input
     * box of the newest dialog.
     */
    public static EditText correctionEditText;

    private TextView poiText;

    /**
     * Built by the field initialiser, so it already exists when initLocation hands it to the
     * location client.
     */
    public AMapLocationListener locationListener = new PoiLocationListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_detail);

        // CustomWebviewActivity reads its area, city and coordinate keys from this same preference
        // file.
        preferences = getSharedPreferences("org.andnav.osm.prefs", MODE_PRIVATE);

        poiProperties = (PoiPropertiesEntity) getIntent().getSerializableExtra("poi_properties");
        geometry = (GeometryEntity) getIntent().getSerializableExtra("geometry");
        areaCity = getIntent().getStringExtra("area_city");

        // findViews must come before setListeners, which attaches handlers to the views it
        // fetched; initLocation runs last because it writes to those views.
        findViews();
        setListeners();
        addMapFragment();
        initLocation();
    }

    private void initLocation() {
        // The title bar and the body text both show the POI title.
        titleSearchBox.setText(poiProperties.title);
        poiText.setText(poiProperties.title);
        // Created with the application context rather than the activity; it is stopped and
        // released in onDestroy.
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        locationClient.setLocationListener(locationListener);
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位返回的信息
        locationOption.setNeedAddress(true);
        // 设置为连续定位
        locationOption.setOnceLocation(false);
        // 主动扫描WiFi，不允许模拟位置
        locationOption.setWifiActiveScan(true);
        locationOption.setMockEnable(false);
        // Because setOnceLocation is false, the client keeps reporting and requests a fix every
        // 2000 ms until it is stopped.
        locationOption.setInterval(2000);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 请求位置和地址信息
        locationClient.startLocation();
    }

    @Override
    public void onDestroy() {
        // Stops the client before destroying it, then clears the field so a second call does
        // nothing; super.onDestroy runs last.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        super.onDestroy();
    }

    private void findViews() {
        zoomInButton = (ImageButton) findViewById(R.id.zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.zoom_out);
        locationIcon = (ImageView) findViewById(R.id.location_icon);
        backButton = (ImageView) findViewById(R.id.poi_title_back);
        titleSearchBox = (TextView)findViewById(R.id.poi_title_searchbox);
        poiText = (TextView)findViewById(R.id.poi_text);
        searchAroundLayout = findViewById(R.id.search_around_layout);
        routesLayout = findViewById(R.id.routes_layout);
    }

    /**
     * Each handler is its own class constructed with this activity; the zoom, location, back,
     * search-around and routes views must already be set by findViews.
     */
    private void setListeners() {
        findViewById(R.id.touch).setOnClickListener(new TouchClickListener(this));

        findViewById(R.id.rl_route_btn).setOnClickListener(new RouteButtonClickListener(this));

        findViewById(R.id.favorite_layout).setOnClickListener(new PoiFavoriteClickListener(this));

        zoomInButton.setOnClickListener(new ZoomInClickListener(this));

        zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));

        locationIcon.setOnClickListener(new LocationIconClickListener(this));

        backButton.setOnClickListener(new TitleBackClickListener(this));

        searchAroundLayout.setOnClickListener(new SearchAroundClickListener(this));

        routesLayout.setOnClickListener(new RoutesClickListener(this));
    }

    final void showCorrectionDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog gives it its place once the layout is passed to
        // setView.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.edittext_dialog, null);
        correctionEditText = (EditText) layout.findViewById(R.id.edit_dialog);

        AlertDialog.Builder correctionDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert);
        // The title and both button labels are escaped string literals; submit and cancel each go
        // to their own listener class built with this activity.
        correctionDialog.setTitle("\u4f4d\u7f6e\u7ea0\u9519")
                .setView(layout)
                .setPositiveButton("\u63d0\u4ea4", new CorrectionSubmitListener(this))
                .setNegativeButton("\u53d6\u6d88", new CorrectionCancelListener(this));
        correctionDialog.create().show();
    }

    /**
     * The shown POI as one feature, for the route, favourite and search-around actions.
     */
    final FeatureEntity poiFeature() {
        // Each call returns a new wrapper, but it holds the same properties and geometry objects
        // this activity keeps.
        FeatureEntity feature = new FeatureEntity();
        feature.properties = poiProperties;
        feature.geometry = geometry;
        return feature;
    }

    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Skips the add when the fragment manager already holds a fragment under the tag, as after
        // a configuration change.
        if (fragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG) == null) {
            mapFragment = MapFragment.newInstance(poiProperties, geometry);
            fragmentManager.beginTransaction()
                    .add(R.id.map_container, mapFragment, MAP_FRAGMENT_TAG)
                    .commit();
        }
    }
}
