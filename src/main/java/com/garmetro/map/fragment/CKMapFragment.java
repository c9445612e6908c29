/*
 * Hosts the osmdroid map: it sets up the map view from the current city, wraps its overlays in a
 * MapOverlayManager, and draws route lines, endpoint markers, traffic and a selected-POI marker on
 * request. Published events drive it: memory warnings clear the tile cache, location updates move
 * the user marker, favorite changes rebuild POI overlays and config changes swap the tile source.
 * Scrolls are debounced through one handler and runnable into a single delayed refresh.
 * onActivityCreated must run before any map method because it sets mapView and overlayManager;
 * observers registered in onCreate are removed in onDestroy.
 */
package com.garmetro.map.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.manager.CityManager;
import com.garmetro.map.manager.ConfigManager;
import com.garmetro.map.thirdPart.CustomTileProvider;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.view.map.CKMapView;
import com.garmetro.map.view.map.DirectionPointOverlay;
import com.garmetro.map.view.map.DirectionPolyline;
import com.garmetro.map.view.map.Highlightable;
import com.garmetro.map.view.map.MapEventListener;
import com.garmetro.map.view.map.MapOverlayManager;
import com.garmetro.map.view.map.TrafficOverlay;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class CKMapFragment extends Fragment implements EventObserver,
        MapOverlayManager.FocusedOverlayChangedCallback, MapListener {
    private static String TAG = "MyMapFragment";
    /**
     * Public and assigned only in onActivityCreated, so it is null before then.
     */
    public CKMapView mapView;
    protected MapEventListener mapEventListener;
    MapOverlayManager overlayManager;
    private TextView debugTextView;
    /**
     * Tile version last applied; updateTileSource rebuilds the cache path and tile source only
     * when ConfigManager reports a different one.
     */
    private String tileVersion = "";
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Static, so all instances of this fragment share it: a tile version change in any instance
     * cancels the cleanup started by an earlier one.
     */
    private static CleanTileCacheTask cleanTileTask;

    /**
     * The handler is bound to the main looper, so the refresh that postRefresh schedules runs on
     * the UI thread; initHandler repeats this setup when needed.
     */
    public static CKMapFragment newInstance() {
        CKMapFragment mapFragment = new CKMapFragment();
        mapFragment.handler = new Handler(CKMapApplication.getContext().getMainLooper());
        mapFragment.refreshRunnable = new RefreshRunnable(mapFragment);
        return mapFragment;
    }

    public void setMapEventListener(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    @Override
    public void onFocusedOverlayChanged(Highlightable highlightable) {
        if (this.mapEventListener != null) {
            this.mapEventListener.onFocusedOverlayChanged(highlightable);
        }
    }

    /**
     * Rebuilds favorite and basic POI overlays for the current view, passing null as the POI data,
     * then tells the listener the visible part changed.
     */
    private void refreshOverlays() {
        this.overlayManager.refreshFavoriteOverlays(this.mapView);
        this.overlayManager.refreshBasicPoiOverlays(this.mapView, null);
        if (this.mapEventListener != null) {
            this.mapEventListener.onVisiblePartChanged();
        }
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        if (!(this.mapView.isFlinging() || this.mapView.isAnimating())) {
            postRefresh(250);
        }

        return true;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        return true;
    }

    private void initHandler() {
        handler = new Handler(CKMapApplication.getContext().getMainLooper());
        refreshRunnable = new RefreshRunnable(this);
    }

    @Override
    public Context getContext() {
        return CKMapApplication.getContext();
    }

    private void postRefresh(long delayInMillis) {
        // Created lazily because onDestroy clears them and a recreated fragment skips newInstance.
        if (handler == null || refreshRunnable == null) {
            initHandler();
        }
        // Removing the pending callback first keeps at most one refresh queued, and the delay
        // restarts from this call.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, delayInMillis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These four names must match the removeObserver calls in onDestroy; onObserverEvent
        // branches on the same strings.
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
        EventPublisher.addObserver(this, "LocationChanged");
        EventPublisher.addObserver(this, "FavoritePoisChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapview, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.debugTextView = (TextView) getView().findViewById(R.id.debugTextView);
        this.mapView = (CKMapView) getView().findViewById(R.id.mapview);
        // The fragment receives scroll and zoom events, and the tile provider reads the osmdroid
        // preferences file in mode 0, which is private mode.
        this.mapView.setMapListener(this);
        this.mapView.setTileProvider(new CustomTileProvider(getContext(), getActivity().getSharedPreferences("org.andnav.osm.prefs", 0)));
        this.mapView.setMultiTouchControls(true);
        this.mapView.setFlingEnabled(false);
        this.mapView.setTilesScaledToDpi(false);
        // Initial zoom and center come from the current city.
        this.mapView.getController().setZoom(CityManager.getCurrentCityEntity().zoom);
        this.mapView.getController().setCenter(CityManager.getCurrentCityLocation());
        // The custom manager is handed the view's current tiles overlay before it replaces the
        // default overlay manager.
        this.overlayManager = new MapOverlayManager(mapView.getOverlayManager().getTilesOverlay());
        this.overlayManager.setFocusedOverlayChangedCallback(this);
        this.mapView.setOverlayManager(overlayManager);

        // Applies the configured tile source now, then schedules the first overlay refresh 300 ms
        // later.
        updateTileSource();
        postRefresh(300);
    }

    @Override
    public void onDestroy() {
        // Cleared so a later postRefresh rebuilds them; the listener, focus callback and observers
        // are detached so this fragment gets no more calls from them.
        handler = null;
        refreshRunnable = null;

        mapView.setMapListener(null);
        overlayManager.setFocusedOverlayChangedCallback(null);

        EventPublisher.removeObserver(this, "ReceivedMemoryWarning");
        EventPublisher.removeObserver(this, "LocationChanged");
        EventPublisher.removeObserver(this, "FavoritePoisChanged");
        EventPublisher.removeObserver(this, "AppConfigChanged");
        super.onDestroy();
    }

    /**
     * This and clearFocusedOverlay need overlayManager, which exists only after onActivityCreated.
     */
    public boolean hasFocusedOverlay() {
        return overlayManager.getFocusedOverlay() != null;
    }

    public void clearFocusedOverlay() {
        overlayManager.clearFocusedOverlay();
    }

    public void updateDirectionLines(DirectionResultEntity entity) {
        // A null result removes the route and redraws; otherwise the old route overlays are
        // removed without a redraw, since one follows once the new ones are added.
        if (entity == null) {
            clearDirectionLines();
        } else {
            clearDirectionLines(false);

            // Collects the points of every step so the visible part can be set from the whole
            // route.
            ArrayList<GeoPoint> allPoints = new ArrayList<>();
            for (DirectionStep item : entity.steps) {
                DirectionPolyline polyline = new DirectionPolyline(getContext());
                allPoints.addAll(item.points);
                polyline.setPoints(item.points);
                polyline.setIsWalk(item.isWalk);
                // Walking steps share one fixed color; a transit step needs a transitDetail whose
                // lineColorHex Color.parseColor accepts, or IllegalArgumentException is thrown.
                if (item.isWalk) {
                    polyline.setColor(0xff67beb6);
                } else {
                    polyline.setColor(Color.parseColor(item.transitDetail.lineColorHex));
                }
                overlayManager.add(polyline);
            }

            // Start and end markers come from the entity's start and end locations.
            DirectionPointOverlay directionPointOverlay = new DirectionPointOverlay(getContext());
            directionPointOverlay.updateOverlay(getContext(), entity.startLocation, entity.endLocation);
            overlayManager.add(directionPointOverlay);

            mapView.setVisiblePart(allPoints);
            mapView.invalidate();
        }
    }

    public void clearDirectionLines() {
        clearDirectionLines(true);
    }

    public void clearDirectionLines(boolean shouldInvalidate) {
        // Walks from the end so removing index i leaves the lower indices unchanged; with [tiles,
        // polyline, marker], index 2 and then index 1 are removed and index 0 stays.
        for (int i = overlayManager.size() - 1; i >= 0; i--) {
            if (overlayManager.get(i) instanceof DirectionPolyline
                    || overlayManager.get(i) instanceof DirectionPointOverlay) {
                overlayManager.remove(i);
            }
        }
        // Passing false lets a caller that makes several changes redraw once, as
        // updateDirectionLines does.
        if (shouldInvalidate) {
            mapView.invalidate();
        }
    }

    public void addTrafficOverlay(DirectionStep step) {
        // Each call adds another traffic overlay and removes none added earlier.
        TrafficOverlay trafficOverlay = new TrafficOverlay();
        trafficOverlay.updateTrafficOverlay(getContext(), step);
        mapView.getOverlays().add(trafficOverlay);
        mapView.invalidate();
    }

    public void clearTrafficOverlay() {
        clearTrafficOverlay(true);
    }

    public void clearTrafficOverlay(boolean shouldInvalidate) {
        // Same backward removal as clearDirectionLines, limited to TrafficOverlay entries.
        for (int i = overlayManager.size() - 1; i >= 0; i--) {
            if (overlayManager.get(i) instanceof TrafficOverlay) {
                overlayManager.remove(i);
            }
        }
        if (shouldInvalidate) {
            mapView.invalidate();
        }
    }

    public void addSelectedPoiOverlay(double lat, double lng) {
        // Clearing first keeps a single selected marker on the map.
        clearSelectedPoiOverlay();

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        OverlayItem selectedItem = new OverlayItem("", "", new GeoPoint(lat, lng));
        selectedItem.setMarker(getResources().getDrawable(R.drawable.icon_gcoding));
        items.add(selectedItem);
        // The marker list and a PoiItemGestureListener holding this fragment go to this overlay,
        // which clearSelectedPoiOverlay later finds by its class.
        org.osmdroid.views.overlay.m gestureOverlay =
                new org.osmdroid.views.overlay.m(items, new PoiItemGestureListener(this), getContext());
        mapView.getOverlays().add(gestureOverlay);
    }

    public void clearSelectedPoiOverlay() {
        // Removes every overlay of that class, not only the one added above, and always redraws.
        for (int i = overlayManager.size() - 1; i >= 0; i--) {
            if (overlayManager.get(i) instanceof org.osmdroid.views.overlay.m) {
                overlayManager.remove(i);
            }
        }
        mapView.invalidate();
    }

    @Override
    public void onObserverEvent(String eventName, Object data) {
        // Dispatches on the event name; a null name throws NullPointerException, and
        // LocationChanged data must be a GeoPoint or the cast fails. FavoritePoisChanged passes
        // its data to refreshBasicPoiOverlays, whereas the scroll refresh passes null.
        if (eventName.equals("ReceivedMemoryWarning")) {
            mapView.getTileProvider().clearTileCache();
        } else if (eventName.equals("LocationChanged")) {
            overlayManager.updateUserLocationOverlay(mapView, (GeoPoint) data);
        } else if (eventName.equals("FavoritePoisChanged")) {
            this.overlayManager.refreshFavoriteOverlays(mapView);
            this.overlayManager.refreshBasicPoiOverlays(mapView, data);
        } else if (eventName.equals("AppConfigChanged")) {
            updateTileSource();
        }
    }

    private void updateTileSource() {
        String newTileVersion = ConfigManager.tileVersion();
        // While the version is unchanged nothing happens, so repeated AppConfigChanged events with
        // the same version neither reset the tile source nor start a cleanup.
        if (!tileVersion.equals(newTileVersion)) {
            // Cache layout is <external storage>/com.garmetro.map/tiles/tiles-v<version>; for
            // example, version "3" gives .../tiles/tiles-v3.
            String externalBasePath = Environment.getExternalStorageDirectory() + "/com.garmetro.map/tiles/";
            String tilePath = "tiles-v" + newTileVersion;
            File tileCacheDir = new File(externalBasePath, tilePath);
            // mkdirs returns false when the directory already exists; the result isn't checked and
            // the path is used either way.
            tileCacheDir.mkdirs();
            // The global osmdroid cache path is switched before the new tile source is set on the
            // map.
            OpenStreetMapTileProviderConstants.setCachePath(tileCacheDir.getAbsolutePath());
            org.osmdroid.tileprovider.tilesource.j tileSource = new org.osmdroid.tileprovider.tilesource.j("tileSource", 0, 20, 512, "@2x.png", new String[]{ConfigManager.tileServer()});
            mapView.setTileSource(tileSource);
            // Recorded only after the source is installed, so the next call compares against the
            // version now in use.
            tileVersion = newTileVersion;

            // Clean legacy tiles cache
            if (cleanTileTask != null && !cleanTileTask.isCancelled()) {
                cleanTileTask.cancel(true);
            }
            try {
                // The folder name, not the bare version, is excluded, matching File.getName():
                // with tilePath tiles-v3 and folders tiles-v2 and tiles-v3, only tiles-v2 is
                // deleted.
                cleanTileTask = new CleanTileCacheTask(externalBasePath, tilePath);
                cleanTileTask.execute();
            } catch (Exception err) {
                new StringBuilder("Exception caught while cleaning legacy tiles cache: ").append(err.getStackTrace());
            }
        }
    }

    /**
     * A static nested class, so the background task holds no reference to the fragment.
     */
    private static final class CleanTileCacheTask extends AsyncTask {
        private static final String TAG = "CleanTileCacheTask";
        private String cacheDir;
        private String excludeVersion;

        public CleanTileCacheTask(String cacheDir, String excludeVersion) {
            this.cacheDir = cacheDir;
            this.excludeVersion = excludeVersion;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            File cacheDir = new File(this.cacheDir);
            File[] subDirs = cacheDir.listFiles();
            if (subDirs != null) {
                for (File subDir : subDirs) {
                    if (subDir.isDirectory()) {
                        if (!subDir.getName().equals(this.excludeVersion)) {
                            deleteRecursively(subDir);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            new StringBuilder("Pre execute clean tiles cache! Exclude tile version: ").append(this.excludeVersion);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            new StringBuilder("Post execute clean tiles cache! Exclude tile version: ").append(this.excludeVersion);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            new StringBuilder("On cancel clean tiles cache! Exclude tile version: ").append(this.excludeVersion);
        }

        /**
         * Children are deleted before their directory because File.delete fails on a non-empty
         * directory; delete results are ignored, so entries that can't be deleted stay.
         */
        private static void deleteRecursively(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                File[] subFiles = fileOrDirectory.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        deleteRecursively(subFile);
                    }
                }
            }
            fileOrDirectory.delete();
        }
    }
}
