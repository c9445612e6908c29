/*
 * Hosts an osmdroid map in a fragment that shows either a single point-of-interest marker or the
 * last saved map view. onActivityCreated finds the MapView in the inflated layout, installs the
 * tile provider, location overlay and compass overlay, then picks one of two branches depending on
 * whether a point was passed to the constructor. onPause writes scroll, zoom, tile source name and
 * location state to the "org.andnav.osm.prefs" file; onActivityCreated and onResume read from that
 * same file. onActivityCreated must run before onPause or onResume, because both use the map view,
 * preferences and overlays it creates.
 */
package com.garmetro.map.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.activity.LocationOverlay;
import com.garmetro.map.base.TagProvider;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.GeometryEntity;
import com.garmetro.map.entity.PoiPropertiesEntity;
import com.garmetro.map.entity.PoiResultsEntity;
import com.garmetro.map.thirdPart.PrefsTileProvider;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

/**
 * Lint is silenced because the class has constructors that take arguments. Their values are not
 * stored in a Bundle, so if the system recreates the fragment with the no-arg constructor,
 * poiProperties stays null and the saved-view branch runs.
 */
@SuppressLint("ValidFragment")
public class MapFragment extends Fragment implements TagProvider {
    public static final String MAP_VIEW_TAG = "MapView";
    //===========================================================
    // Fields
    //===========================================================

    public MapView mapView;
    protected ResourceProxy resourceProxy;
    private SharedPreferences prefs;
    public LocationOverlay myLocationOverlay;
    public CompassOverlay compassOverlay;
    private ItemizedIconOverlay<OverlayItem> poiOverlay;
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;
    private static final int STATE_THREE = 3;
    private static final int STATE_FOUR = 4;
    /**
     * When non-null, geometry must also be set, with at least two coordinates.
     */
    private PoiPropertiesEntity poiProperties;
    private GeometryEntity geometry;
    private ArrayList<PoiPropertiesEntity> poiList;
    private ArrayList<GeometryEntity> geometryList;
    public GpsMyLocationProvider locationProvider;
    /**
     * Starts as an empty list; only the list constructor replaces it.
     */
    private List<FeatureEntity> features = new ArrayList<FeatureEntity>();
    public MapFragment() {
    }

    public MapFragment(PoiPropertiesEntity feature, GeometryEntity geoEntity) {
        this.poiProperties = feature;
        this.geometry = geoEntity;
    }

    public MapFragment(ArrayList<FeatureEntity> features) {
        this.features = features;
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public static MapFragment newInstance(PoiPropertiesEntity feature, GeometryEntity geoEntity) {
        return new MapFragment(feature, geoEntity);
    }

    /**
     * Implements TagProvider, so every instance reports the same tag.
     */
    public String getTagName() {
        return MAP_VIEW_TAG;
    }

    /**
     * On API 11 and later, switches the map to software rendering; older devices keep their
     * default layer.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent view; the MapView inside is looked up later in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.mapview, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        mapView = (MapView) view.findViewById(R.id.mapview);
        mapView.setTileProvider(new PrefsTileProvider(mapView.getContext(), getActivity()
                .getSharedPreferences("org.andnav.osm.prefs",
                        Context.MODE_PRIVATE)));
        final Context activity = getActivity();
        activity.getResources().getDisplayMetrics();
        this.resourceProxy = new ResourceProxyImpl(
                getActivity().getApplicationContext());
        this.prefs = activity.getSharedPreferences("org.andnav.osm.prefs",
                Context.MODE_PRIVATE);


        myLocationOverlay = new LocationOverlay(
                activity, new GpsMyLocationProvider(activity), mapView);// 当前位置图层
        // The compass drawable's bitmap becomes the person icon. The cast requires that resource
        // to load as a BitmapDrawable.
        Bitmap bm = ((BitmapDrawable) this.getResources().getDrawable(
                R.drawable.main_icon_compass)).getBitmap();
        myLocationOverlay.setPersonIcon(bm);
        this.compassOverlay = new CompassOverlay(
                activity, mapView);// 指南针图层
        mapView.setMultiTouchControls(true);
        mapView.getOverlays().add(this.myLocationOverlay);
        mapView.getOverlays().add(this.compassOverlay);//指南针
        // Provisional zoom: each branch below sets zoom again, so the default of 8 is always
        // replaced.
        mapView.getController().setZoom(prefs.getInt("zoomLevel", 8));// 初始缩放焦距 1-18级,数字越大地图越精细

        mapView.setFlingEnabled(false);// 停止拖动后的滑动效果
        if (poiProperties != null) {
            ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
            OverlayItem overlayItem = new OverlayItem(poiProperties.title, "SampleDescription",
                    new GeoPoint(geometry.getCoordinates()[1], geometry.getCoordinates()[0]));
            Drawable marker = getResources().getDrawable(R.drawable.icon_gcoding);
            overlayItem.setMarker(marker);
            items.add(overlayItem);
            // PoiGestureListener gets this fragment, so taps on the marker are routed back here.
            poiOverlay = new ItemizedOverlayWithFocus<OverlayItem>(items,
                    new PoiGestureListener(this),
                    resourceProxy);
            mapView.getOverlays().add(this.poiOverlay);
            mapView.getController().setCenter(overlayItem.getPoint());// 将地图定位至标注点
            // Zoom is forced to 18, which is also the maximum zoom of the tile source built in
            // onResume.
            mapView.getController().setZoom(18);// 初始缩放焦距 1-18级,数字越大地图越精细
            this.compassOverlay.setEnabled(false);
        } else {
            this.compassOverlay.setEnabled(false);
            // With no point given, the map returns to the zoom and scroll position saved by
            // onPause. On first use, when nothing is saved yet, the fixed defaults apply.
            mapView.getController().setZoom(prefs.getInt("zoomLevel", 18));// 初始缩放焦距 1-18级,数字越大地图越精细
            mapView.scrollTo(prefs.getInt("scrollX", 55594),
                    prefs.getInt("scrollY", 24911));
        }
        this.myLocationOverlay.enableMyLocation();
    }


    @Override
    public void onPause() {
        // Saves the values onActivityCreated reads back. commit() writes synchronously, so they
        // are stored before the fragment stops.
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("tilesource", this.mapView.getTileProvider().getTileSource()
                .name());
        edit.putInt("scrollX", this.mapView.getScrollX());
        edit.putInt("scrollY", this.mapView.getScrollY());
        edit.putInt("zoomLevel", this.mapView.getZoomLevel());
        edit.putBoolean("showLocation", this.myLocationOverlay.isMyLocationEnabled());
        edit.commit();
        // Location updates stop while the fragment is paused; onResume turns them back on.
        this.myLocationOverlay.disableMyLocation();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The saved "area" name and "tile" base URL rebuild the tile source on every resume, so a
        // changed preference takes effect without recreating the view.
        String area = prefs.getString("area", "韩国");
        String tile = prefs.getString("tile", "http://tile.maps.example/en/");
        try {
            // Zoom range 0 to 18, 512-pixel tiles and .png files, all fetched from the single base
            // URL.
            XYTileSource ts = new XYTileSource(area,
                    0, 18, 512, ".png", new String[]{
                    tile});
            mapView.setTileSource(ts);
        } catch (final IllegalArgumentException e) {
            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        }

        // Called on every resume, after onPause has called disableMyLocation() on the same overlay.
        this.myLocationOverlay.enableMyLocation();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * An inner, non-static class, so each instance holds a reference to this fragment. Both hooks
     * only forward to ResultCallback; subclasses provide the result handling.
     */
    public abstract class RequestCallback<T> extends ResultCallback<T> {
        @Override
        public void onBefore(Request request) {
            super.onBefore(request);
        }

        @Override
        public void onAfter() {
            super.onAfter();
        }
    }

    /**
     * Created along with the fragment and given this fragment, so search results can reach it.
     */
    private ResultCallback<PoiResultsEntity> poiCallback = new PoiSearchCallback(this);
}
