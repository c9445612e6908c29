/*
 * Drives the audio map screen: it loads audio data around a location in an AudioMapDataTask,
 * builds three invisible circle layers (areas, tabs, audios) from the result, and after camera
 * changes queries what those layers render on screen to refresh the marker overlays, the content
 * panel's area and city, and the playing-location button. The data result and the map style can
 * arrive in either order, so moveCameraToTab and addAudioLayers run from both callbacks and act
 * only once mapResult is set and an "audio" style is loaded. Map taps are tried in a fixed order,
 * area clusters then tab clusters then audio markers, and either zoom in or start playback. A
 * Handler debounces refreshes, fades the playing-location button and enables the content reminder
 * after the first camera move, and hiding the fragment drops all its pending messages.
 */
package com.garmetro.map.activity.main;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.audio.AudioMapDataTask;
import com.garmetro.map.activity.audio.AudioPlayActivity;
import com.garmetro.map.constants.MainContentViewStatus;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.MainViewModeStatus;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.manager.AreaCodeUtil;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainViewModeStatusManager;
import com.garmetro.map.mapbox.AudioOverlayManager;
import com.garmetro.map.mapbox.CKMap;
import com.garmetro.map.mapbox.CKMapFragment;
import com.garmetro.map.mapbox.MapDistanceUtil;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.feature.AreaProperties;
import com.garmetro.map.mapbox.feature.AudioProperties;
import com.garmetro.map.mapbox.feature.AudioTabProperties;
import com.garmetro.map.mapbox.feature.FeatureProperties;
import com.garmetro.map.mapbox.feature.MapItemProperties;
import com.garmetro.map.mapbox.marker.AudioAreaMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.AudioMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.AudioTabMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.poi.AreaMarker;
import com.garmetro.map.mapbox.marker.poi.AudioMarker;
import com.garmetro.map.mapbox.marker.poi.AudioTabMarker;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.main.MainAudioContentView;
import com.garmetro.map.view.main.MainContentBaseView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class AudioModeFragment extends MainContainerBaseFragment
        implements Handler.Callback, View.OnClickListener, AudioMapDataTask.AudioMapDataListener, AudioOverlayManager.AudioMarkerListener, EventObserver, MainAudioContentView.ContentTitleListener {
    private static final String TAG = "AudioModeFragment";
    /**
     * Message id for the debounced overlay refresh; each new request removes the pending one, so
     * only the last fires, REFRESH_DELAY_SHORT ms after it.
     */
    private static final int MSG_REFRESH_AUDIO = 1;
    private static final long REFRESH_DELAY_SHORT = 200;
    /**
     * Message id for fading out the playing-location button; HIDE_DELAY is both the wait before
     * the fade and the fade's length.
     */
    private static final int MSG_HIDE_PLAYING_LOCATION = 2;
    private static final long HIDE_DELAY = 2000;
    /**
     * Message id that sets pendingReminder, sent ENABLE_REMINDER_DELAY ms after the first camera
     * move for a data result.
     */
    private static final int MSG_ENABLE_REMINDER = 3;
    private static final long ENABLE_REMINDER_DELAY = 2000;
    /**
     * Layer and source ids for the three circle layers; the same layer ids are passed to
     * queryRenderedFeatures, so they must match those used in addCircleLayer.
     */
    private static final String AREA_LAYER_LID = "__audio_area_LID";
    private static final String AREA_LAYER_SID = "__audio_area_SID";
    private static final String TAB_LAYER_LID = "__audio_tab_LID";
    private static final String TAB_LAYER_SID = "__audio_tab_SID";
    private static final String AUDIO_LAYER_LID = "__audio_LID";
    private static final String AUDIO_LAYER_SID = "__audio_SID";
    /**
     * Minimum zoom handed to every AudioMapDataTask this fragment starts.
     */
    private static final float DEFAULT_MIN_ZOOM = 0.01f;
    /**
     * Floor for the zoom used when stepping to the previous or next audio.
     */
    private static final float MIN_CAMERA_ZOOM = 12.0f;
    /**
     * Lowest zoom used when centring on a tab or on the playing audio.
     */
    private static final float MAX_CAMERA_ZOOM = 15.0f;
    /**
     * Every delayed message below is delivered to handleMessage through this callback.
     */
    private Handler handler = new Handler(this);
    /**
     * Audio count per area code from the last data result; empty until a result arrives, and while
     * empty moveCameraToTab and the city-change branch do nothing.
     */
    private Map<String, Integer> audioCountByArea = new HashMap<>(0);
    /**
     * Zoom per tab id from the last data result, read when centring on the playing audio.
     */
    private Map<String, Float> zoomByTab = new HashMap<>(0);
    /**
     * Scratch set reused by each feature query to drop repeated ids; it is cleared before and
     * after each use so no ids carry across queries.
     */
    private HashSet<String> seenIds = new HashSet<>();
    /**
     * Reused hit rectangle for map taps, in screen pixels.
     */
    private RectF touchRect = new RectF();
    /**
     * Reused buckets for the marker views found under a tap; onMapClick clears them at the start
     * and end of every tap.
     */
    private List<AreaMarker> tappedAudioMarkers = new ArrayList<>();
    private List<AudioTabMarker> tappedTabMarkers = new ArrayList<>();
    private List<AudioMarker> tappedAreaMarkers = new ArrayList<>();
    /**
     * Area and city last sent to the content view; updateCenterLocation compares against these so
     * the panel refreshes only on a change.
     */
    private String currentAreaCode = null;
    private String currentCityCode = null;
    /**
     * Result of the last data task, kept until addAudioLayers uses it up; while null,
     * moveCameraToTab does nothing.
     */
    public AudioMapDataTask.AudioMapResult mapResult;
    private ViewGroup titleContainer;
    private MapZoomButton zoomButton;
    private MyLocationButton locationButton;
    private View audioSwitchContainer;
    private SimpleDraweeView centerAudioIcon;
    private TextAwesome preAudioButton;
    private TextAwesome nextAudioButton;
    private View playingLocationView;
    private AudioOverlayManager overlayManager;
    private String mapStyleId;
    private AudioMarker selectedAudioMarker;
    private AudioMapDataTask mapDataTask;
    /**
     * Zoom ranges from the data task, applied as the min and max zoom of the area, tab and audio
     * layers.
     */
    private Range areaZoomRange;
    private Range tabZoomRange;
    private Range audioZoomRange;
    private MainAudioContentView contentView;
    /**
     * Tab to centre on once data and style are both ready; cleared as soon as moveCameraToTab gets
     * past its checks.
     */
    private AudioTabProperties pendingTab;
    /**
     * Last visibility given to applyVisibility, reused when a location change re-evaluates the
     * location button.
     */
    private int currentVisibility;
    /**
     * Set by MSG_ENABLE_REMINDER; once true, each refresh after a camera change re-checks the
     * content reminder.
     */
    private boolean pendingReminder;
    /**
     * True after the reminder is shown, cleared when the panel is dragged to the top, and checked
     * when the fragment is shown again.
     */
    private boolean reminderVisible;

    @Override
    protected final MainContentBaseView getContentView() {
        return contentView;
    }

    /**
     * Views are bound here rather than in onViewCreated because registerObservers, which runs
     * there, sets listeners on them and would throw on nulls.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_audio_layout, container, false);
        titleContainer = view.findViewById(R.id.titleContainer);
        zoomButton = view.findViewById(R.id.mapZoomButton);
        locationButton = view.findViewById(R.id.myLocationButton);
        audioSwitchContainer = view.findViewById(R.id.llCenterAudioSwitchContainer);
        centerAudioIcon = view.findViewById(R.id.ivCenterAudioIcon);
        preAudioButton = view.findViewById(R.id.taPreAudio);
        nextAudioButton = view.findViewById(R.id.taNextAudio);
        playingLocationView = view.findViewById(R.id.ivPlayingAudioLocation);
        contentView = view.findViewById(R.id.contentContainer);
        initViews();
        refreshTitleView();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Attaches the map fragment, starts loading data for the stored or city location, then
        // wires events and click listeners.
        super.onViewCreated(view, savedInstanceState);
        setupMapView();
        loadMapLocation();
        registerObservers();
    }

    @Override
    protected final void onFragmentShow() {
        // Showing the fragment again re-adds the title, reloads data for the current location, and
        // re-shows the reminder if it was visible before.
        super.onFragmentShow();
        refreshTitleView();
        loadMapLocation();
        if (reminderVisible) {
            updateContentReminder();
        }
    }

    @Override
    protected final void onFragmentHide() {
        // Removing every pending message also drops a pending reminder enable, so pendingReminder
        // is reset and becomes true again only after the next first camera move.
        super.onFragmentHide();
        handler.removeCallbacksAndMessages(null);
        pendingReminder = false;
    }

    @Override
    public void onDestroyView() {
        // Clearing mapResult keeps a late addAudioLayers or moveCameraToTab from acting, and the
        // running data task is cancelled along with the listeners.
        super.onDestroyView();
        mapResult = null;
        unregisterObservers();
        cancelDataTask();
    }

    @Override
    public void setMap(@NonNull CKMap ckMap) {
        super.setMap(ckMap);
        // Selects the "audio" style; layers and overlays are built only when the loaded style id
        // equals "audio".
        mapFragment.setMapStyleId("audio");
    }

    /**
     * Runs from both setMapFragment and onViewCreated and acts only when the map fragment and the
     * inflated zoom button both exist; it then turns off map mode and built-in POIs, hands over
     * the zoom and location buttons, and attaches the map at once with commitNow.
     */
    private void setupMapView() {
        if (mapFragment != null && zoomButton != null) {
            mapFragment.setMapModeEnable(false);
            mapFragment.setShowInternalPoi(false);
            mapFragment.setMapZoomButton(zoomButton);
            mapFragment.setMyLocationButton(locationButton);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.mapContainer, mapFragment)
                    .commitNow();
        }
    }

    /**
     * Sets the title to the current mode's city name and adds the shared title view into this
     * fragment's container; it does nothing without a title view.
     */
    private void refreshTitleView() {
        if (titleView != null) {
            titleView.setMainTitleText(MainViewModeStatusManager.getStatusForCurrentMode().getCityEntity().city);
            titleContainer.addView(titleView);
            titleView.refreshView();
        }
    }

    private void bindViews(View view) {
        titleContainer = view.findViewById(R.id.titleContainer);
        zoomButton = view.findViewById(R.id.mapZoomButton);
        locationButton = view.findViewById(R.id.myLocationButton);
        audioSwitchContainer = view.findViewById(R.id.llCenterAudioSwitchContainer);
        centerAudioIcon = view.findViewById(R.id.ivCenterAudioIcon);
        preAudioButton = view.findViewById(R.id.taPreAudio);
        nextAudioButton = view.findViewById(R.id.taNextAudio);
        playingLocationView = view.findViewById(R.id.ivPlayingAudioLocation);
        contentView = view.findViewById(R.id.contentContainer);
        initViews();
    }

    /**
     * Picks the load centre: the mode's saved map location if there is one, otherwise its city's
     * centre, together with the mode's area code.
     */
    private void loadMapLocation() {
        MainViewModeStatus.MapLocation mapLocation = MainViewModeStatusManager.getStatusForCurrentMode().getMapLocation();
        LatLng latLng = null;
        if (mapLocation == null) {
            CityEntity cityEntity = MainViewModeStatusManager.getStatusForCurrentMode().getCityEntity();

            latLng = new LatLng(cityEntity.lat, cityEntity.lng);
        } else {
            latLng = new LatLng(mapLocation.getLat(), mapLocation.getLng());
        }
        startAudioDataTask(latLng, MainViewModeStatusManager.getStatusForCurrentMode().getAreaCode());
    }

    /**
     * Any running task is cancelled first, so only the latest task stays running and referenced.
     */
    private void startAudioDataTask(LatLng latLng, String areaCode) {
        cancelDataTask();
        mapDataTask = new AudioMapDataTask(this, DEFAULT_MIN_ZOOM, latLng, areaCode);
        mapDataTask.execute();
    }

    /**
     * Listens for playback state, playlist, location and selected-city events, and routes the four
     * buttons and the panel's title events here; unregisterObservers undoes each of these steps.
     */
    private void registerObservers() {
        EventPublisher.addObserver(this, "PlayingAudioStateChanged");
        EventPublisher.addObserver(this, "PlayingAudioPlaylistChanged");
        EventPublisher.addObserver(this, "LocationChanged");
        EventPublisher.addObserver(this, "SelectedCityChanged");
        centerAudioIcon.setOnClickListener(this);
        preAudioButton.setOnClickListener(this);
        nextAudioButton.setOnClickListener(this);
        playingLocationView.setOnClickListener(this);
        contentView.setEventListener(this);
    }

    private void unregisterObservers() {
        EventPublisher.removeObserver(this);
        centerAudioIcon.setOnClickListener(null);
        preAudioButton.setOnClickListener(null);
        nextAudioButton.setOnClickListener(null);
        playingLocationView.setOnClickListener(null);
        contentView.setEventListener(null);
    }

    /**
     * Zoom button and audio switch follow the given visibility; the location button does so only
     * when the device location is known and outside China, and is gone otherwise.
     */
    @Override
    protected final void applyVisibility(int visibility) {
        currentVisibility = visibility;
        if (zoomButton != null) {
            zoomButton.setVisibility(visibility);
        }
        if (locationButton != null) {
            locationButton.setVisibility(isLocationOutsideChina() ? visibility : View.GONE);
        }
        if (audioSwitchContainer != null) {
            audioSwitchContainer.setVisibility(visibility);
        }
    }

    /**
     * Shows the pull-up reminder only when the panel is at the bottom, reminders are allowed, the
     * network is up and the reminder key is not yet confirmed; otherwise it hides it.
     */
    @Override
    protected final void updateContentReminder() {
        if (getContentViewStatus() == MainContentViewStatus.BOTTOM && isContentReminderAllowed()
                && NetworkMonitor.getInstance().isNetworkOK()
                && !isReminderConfirmed("arrow_up_reminder_confirmed_prefix_3_6_1_audio")) {
            contentReminder.setContentReminderVisible(true, getContentViewStatus());
            reminderVisible = true;
        } else if (contentReminder != null) {
            contentReminder.setContentReminderVisible(false, getContentViewStatus());
        }
    }

    /**
     * An animated move to the top marks the reminder key confirmed, so updateContentReminder never
     * shows it again; landing at the bottom re-checks whether it should show.
     */
    @Override
    public void setContentViewStatus(MainContentViewStatus status, boolean animated) {
        super.setContentViewStatus(status, animated);
        if (animated && status == MainContentViewStatus.Top) {
            markReminderConfirmed("arrow_up_reminder_confirmed_prefix_3_6_1_audio");
            contentReminder.setContentReminderVisible(false, getContentViewStatus());
            reminderVisible = false;
        } else if (status == MainContentViewStatus.BOTTOM) {
            updateContentReminder();
        }
    }

    @Override
    public MainViewMode getMainViewMode() {
        return MainViewMode.AUDIO;
    }

    /**
     * Stores the ranges, counts and pending tab from the finished data, then tries the camera move
     * and layer build; these succeed here only if the "audio" style has already loaded, and
     * otherwise onCKMapStyleLoaded repeats them.
     */
    @Override
    public void onFinishBuildingMapResource(AudioMapDataTask.AudioMapResult data, Range<Float> areaZoomRange, Range<Float> tabZoomRange, Range<Float> audioZoomRange) {
        this.areaZoomRange = areaZoomRange;
        this.tabZoomRange = tabZoomRange;
        this.audioZoomRange = audioZoomRange;
        mapResult = data;
        audioCountByArea = data.audioCountByArea;
        zoomByTab = data.zoomByTab;
        pendingTab = data.pendingTab;
        // This must run before addAudioLayers clears mapResult, because moveCameraToTab returns
        // early when mapResult is null; clearing the result first would skip the initial camera move.
        moveCameraToTab(pendingTab);
        addAudioLayers();
        // The task has finished, so its reference is dropped without cancelling it.
        mapDataTask = null;
    }

    private void cancelDataTask() {
        if (mapDataTask != null) {
            mapDataTask.cancel(true);
            mapDataTask = null;
        }
    }

    /**
     * Builds the area, tab and audio layers and then clears mapResult, so each result is used
     * once; if the map or audio style is not ready, mapResult is kept for the later call.
     */
    private void addAudioLayers() {
        if (ckMap != null && "audio".equals(mapStyleId) && mapResult != null) {
            addCircleLayer(AREA_LAYER_LID, AREA_LAYER_SID, mapResult.areaFeatures, areaZoomRange);
            addCircleLayer(TAB_LAYER_LID, TAB_LAYER_SID, mapResult.tabFeatures, tabZoomRange);
            addCircleLayer(AUDIO_LAYER_LID, AUDIO_LAYER_SID, mapResult.audioFeatures, audioZoomRange);
            mapResult = null;
        }
    }

    /**
     * Adds a transparent 5-pixel circle layer over a GeoJSON source; the circles are not meant to
     * be seen but give queryRenderedFeatures something to find. If the layer id already exists
     * nothing changes, not even its features; otherwise any source left under the same id is
     * removed first so the new features take its place.
     */
    private void addCircleLayer(@NonNull String layerId, @NonNull String sourceId, @NonNull FeatureCollection featureCollection, Range<Float> zoomRange) {
        if (ckMap != null && ckMap.getLayerById(layerId) == null) {
            Source source = ckMap.getSourceById(sourceId);
            if (source != null) {
                ckMap.removeSource(source);
            }
            source = new GeoJsonSource(sourceId, featureCollection);
            ckMap.addSource(source);
            CircleLayer layer = new CircleLayer(layerId, source.getId());
            // The range bounds become the layer's zoom limits, e.g. a tab range of 12 to 15 means
            // the tab layer renders only between zoom 12 and 15.
            layer.setMinZoom(zoomRange.getLower());
            layer.setMaxZoom(zoomRange.getUpper());
            layer.setProperties(PropertyFactory.visibility(Property.VISIBLE),
                    PropertyFactory.circleRadius(5.f),
                    PropertyFactory.circleColor(Color.TRANSPARENT));
            ckMap.addLayer(layer);
        }
    }

    /**
     * Besides setting style and page, it tries setupMapView, which works here only if onCreateView
     * has already bound the buttons.
     */
    @Override
    public void setMapFragment(@NonNull CKMapFragment mapFragment) {
        super.setMapFragment(mapFragment);
        mapFragment.setMapStyleId("audio");
        mapFragment.setPage("audio_map");
        setupMapView();
    }

    /**
     * Initial camera move for a data result; it waits until the map, a style id, the result and
     * the area counts are all present. With no tab it jumps without animation to the saved map
     * location or the city centre, with a tab it animates onto the tab, and in both cases it
     * schedules the reminder to be enabled two seconds later.
     */
    private void moveCameraToTab(AudioTabProperties tab) {
        if (ckMap == null || TextUtils.isEmpty(mapStyleId) || mapResult == null || audioCountByArea.isEmpty()) {
            return;
        }
        // Cleared before moving, so the same pending tab is moved to at most once.
        pendingTab = null;
        if (tab == null) {
            MainViewModeStatus.MapLocation mapLocation = MainViewModeStatusManager.getStatusForCurrentMode().getMapLocation();
            if (mapLocation == null) {
                CityEntity cityEntity = MainViewModeStatusManager.getStatusForCurrentMode().getCityEntity();
                moveCamera(new LatLng(cityEntity.lat, cityEntity.lng), cityEntity.zoom, false);
            } else {
                moveCamera(new LatLng(mapLocation.getLat(), mapLocation.getLng()), (float) mapLocation.getZoom(), false);
            }
        } else {
            moveCameraToTabLocation(tab);
        }

        handler.sendEmptyMessageDelayed(MSG_ENABLE_REMINDER, ENABLE_REMINDER_DELAY);
    }

    /**
     * When the tab is the one the current playlist belongs to and the playing set has a location,
     * that location is used instead of the tab's own point.
     */
    private void moveCameraToTabLocation(@NonNull AudioTabProperties tab) {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        // At least MAX_CAMERA_ZOOM and just past the tab's max zoom: maxZoom 16 gives 16.01,
        // maxZoom 12 gives 15.
        float zoom = Math.max(tab.maxZoom + 0.01f, MAX_CAMERA_ZOOM);

        if (playlist != null && playlist.getTabId().equals(tab.id)) {
            LatLng playlistLatLng = playlist.getAudioSet().getLatLng();
            if (playlistLatLng != null) {
                moveCamera(playlistLatLng, zoom, true);
                return;
            }
        }
        moveCamera(new LatLng(tab.lat, tab.lng), zoom, true);
    }

    /**
     * Ignores a missing map or target and any zoom of zero or less; animated moves ease the
     * camera, others set it at once.
     */
    private void moveCamera(LatLng latLng, float zoom, boolean animated) {
        if (ckMap == null || latLng == null || zoom <= 0) {
            return;
        }
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(latLng);
        builder.zoom(zoom);
        CameraPosition position = builder.build();
        if (animated) {
            ckMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            ckMap.setCameraPosition(builder.build());
        }
    }

    /**
     * Collects audio features rendered anywhere on screen on the audio layer, keeping those whose
     * own zoom range holds the camera zoom and only the first of each id, since a rendered-feature
     * query can return the same feature more than once.
     */
    private List<AudioProperties> queryAudioFeatures(@NonNull MapboxMap mapboxMap) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(CKUtil.getRectForAllMap(ckMap), AUDIO_LAYER_LID);
        List<AudioProperties> audioPropertiesList = new ArrayList<>(features.size());
        seenIds.clear();
        for (Feature feature : features) {
            FeatureProperties featureProperties = FeatureProperties.createFeatureProperties(feature);
            if (featureProperties != null && featureProperties instanceof AudioProperties) {
                AudioProperties properties = (AudioProperties) featureProperties;
                if (isZoomInRange(properties.minZoom, properties.maxZoom) && !seenIds.contains(properties.id)) {
                    audioPropertiesList.add(properties);
                    seenIds.add(properties.id);
                }
            }
        }
        seenIds.clear();
        return audioPropertiesList;
    }

    /**
     * Same filtering for the tab layer, deduplicated by tab id.
     */
    private List<AudioTabProperties> queryTabFeatures(@NonNull MapboxMap mapboxMap) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(CKUtil.getRectForAllMap(ckMap), TAB_LAYER_LID);
        List<AudioTabProperties> tabPropertiesList = new ArrayList<>(features.size());
        seenIds.clear();
        for (Feature feature : features) {
            FeatureProperties featureProperties = FeatureProperties.createFeatureProperties(feature);
            if (featureProperties != null && featureProperties instanceof AudioTabProperties) {
                AudioTabProperties properties = (AudioTabProperties) featureProperties;
                if (isZoomInRange(properties.minZoom, properties.maxZoom) && !seenIds.contains(properties.id)) {
                    tabPropertiesList.add(properties);
                    seenIds.add(properties.id);
                }
            }
        }
        seenIds.clear();
        return tabPropertiesList;
    }

    /**
     * Same filtering for the area layer, but areas are deduplicated by area code rather than by
     * id.
     */
    private List<AreaProperties> queryAreaFeatures(@NonNull MapboxMap mapboxMap) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(CKUtil.getRectForAllMap(ckMap), AREA_LAYER_LID);
        List<AreaProperties> areaPropertiesList = new ArrayList<>(features.size());
        seenIds.clear();
        for (Feature feature : features) {
            FeatureProperties featureProperties = FeatureProperties.createFeatureProperties(feature);
            if (featureProperties != null && featureProperties instanceof AreaProperties) {
                AreaProperties properties = (AreaProperties) featureProperties;
                if (isZoomInRange(properties.minZoom, properties.maxZoom) && !seenIds.contains(properties.areaCode)) {
                    areaPropertiesList.add(properties);
                    seenIds.add(properties.areaCode);
                }
            }
        }
        seenIds.clear();
        return areaPropertiesList;
    }

    /**
     * Handles camera movement: restarts the two-second timer that fades the playing-location
     * button, debounces an overlay refresh, and re-checks the reminder once it has been enabled.
     */
    private void scheduleRefresh() {
        if (ckMap == null || ckMap.getMapboxMap() == null) {
            return;
        }
        handler.removeMessages(MSG_HIDE_PLAYING_LOCATION);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_PLAYING_LOCATION), HIDE_DELAY);
        scheduleAudioRefresh();
        if (pendingReminder) {
            updateContentReminder();
        }
    }

    /**
     * Restarts the 200 ms wait, so a burst of calls gives one refresh 200 ms after the last; calls
     * at 0, 100 and 250 ms refresh once, at 450 ms.
     */
    private void scheduleAudioRefresh() {
        handler.removeMessages(MSG_REFRESH_AUDIO);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_AUDIO), REFRESH_DELAY_SHORT);
    }

    /**
     * Cancels a pending fade and shows the button only while a playlist with a valid location
     * exists.
     */
    private void updatePlayingLocationVisibility() {
        handler.removeMessages(MSG_HIDE_PLAYING_LOCATION);
        playingLocationView.setVisibility(hasPlayingLocation() ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the feature nearest the camera target across audios, tabs and areas and uses its codes
     * as the panel's location.
     */
    private void updateCenterLocation(@NonNull MapboxMap mapboxMap, @NonNull List<AudioProperties> audioPropertiesList, @NonNull List<AudioTabProperties> audioTabPropertiesList, @NonNull List<AreaProperties> areaPropertiesList) {
        LatLng target = mapboxMap.getCameraPosition().target;
        MapItemProperties closetProperties = null;
        // -1 means no candidate yet; the strict comparison keeps the earlier candidate on a tie,
        // so equal distances favour audios, then tabs, then areas.
        int distance = -1;
        for (AudioProperties properties : audioPropertiesList) {
            int currentDistance = MapDistanceUtil.getDistance(target, properties);
            if (distance < 0 || distance > currentDistance) {
                distance = currentDistance;
                closetProperties = properties;
            }
        }
        for (AudioTabProperties properties : audioTabPropertiesList) {
            int currentDistance = MapDistanceUtil.getDistance(target, properties);
            if (distance < 0 || distance > currentDistance) {
                distance = currentDistance;
                closetProperties = properties;
            }
        }
        for (AreaProperties properties : areaPropertiesList) {
            int currentDistance = MapDistanceUtil.getDistance(target, properties);
            if (distance < 0 || distance > currentDistance) {
                distance = currentDistance;
                closetProperties = properties;
            }
        }

        String areaCode = "";
        String cityCode = "";

        // With nothing on screen the mode's stored area and city are used; a nearest tab or area
        // gives only an area code and leaves the city empty.
        if (closetProperties == null) {
            areaCode = MainViewModeStatusManager.getStatusForCurrentMode().getAreaCode();
            cityCode = MainViewModeStatusManager.getStatusForCurrentMode().getCityCode();
        } else if (closetProperties instanceof AudioProperties) {
            AudioProperties audioProperties = (AudioProperties) closetProperties;
            areaCode = audioProperties.areaCode;
            cityCode = audioProperties.cityCode;
        } else if (closetProperties instanceof AudioTabProperties) {
            areaCode = ((AudioTabProperties) closetProperties).areaCode;
        } else if (closetProperties instanceof AreaProperties) {
            areaCode = ((AreaProperties) closetProperties).areaCode;
        }
        // An area change always counts as a city change too. Example: current area A, nearest is a
        // tab in area B: both flags are true, the city becomes empty, and the panel refreshes with
        // the last flag true unless it sits at the bottom. Both stored codes are overwritten
        // together even when only one changed.
        boolean isNewArea = !TextUtils.isEmpty(areaCode) && !areaCode.equals(currentAreaCode);
        boolean isNewCity = (isNewArea || !TextUtils.isEmpty(cityCode) && !cityCode.equals(currentCityCode));
        if (isNewArea || isNewCity) {
            currentAreaCode = areaCode;
            currentCityCode = cityCode;
            contentView.refreshLocation(currentAreaCode, currentCityCode, (isNewArea && contentViewStatus != MainContentViewStatus.BOTTOM));
        }
    }

    /**
     * Passes the three filtered lists to the overlay manager, only while the audio style is
     * active.
     */
    private void refreshOverlays(@NonNull MapboxMap mapboxMap, @NonNull List<AudioProperties> audioPropertiesList, @NonNull List<AudioTabProperties> audioTabPropertiesList, @NonNull List<AreaProperties> areaPropertiesList) {
        if (!"audio".equals(mapStyleId)) {
            return;
        }
        overlayManager.refreshAudioOverlays(mapboxMap, audioPropertiesList);
        overlayManager.refreshAudioTabOverlays(mapboxMap, audioTabPropertiesList);
        overlayManager.refreshAudioAreaOverlays(mapboxMap, areaPropertiesList);
    }

    /**
     * False when there is no current location, so the location button stays hidden until a
     * location is known.
     */
    private static boolean isLocationOutsideChina() {
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        return location != null && !LocationToCityManager.getInstance().isInChina(location.getLatitude(), location.getLongitude());
    }

    /**
     * True only when a playlist exists and its set has a valid location.
     */
    private static boolean hasPlayingLocation() {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        return playlist != null && playlist.getAudioSet().hasValidLocation();
    }

    /**
     * Moves to the previous (true) or next neighbour stored on the selected audio's properties.
     * The zoom never drops: it is the largest of 12, the audio's minZoom and the current zoom, so
     * minZoom 13 at zoom 11 gives 13, and zoom 16 stays 16.
     */
    private void moveToAdjacentAudio(boolean isPending) {
        if (ckMap == null || selectedAudioMarker == null) {
            return;
        }
        AudioProperties properties = selectedAudioMarker.getAudioProperties();
        if (properties != null) {
            LatLng target = isPending ? new LatLng(properties.previousLat, properties.previousLng) : new LatLng(properties.nextLat, properties.nextLng);
            float zoom = Math.max(Math.max(MIN_CAMERA_ZOOM, properties.minZoom), (float) ckMap.getCameraPosition().zoom);
            moveCamera(target, zoom, true);
        }
    }

    /**
     * Opens the player directly if the set is already the current playlist; otherwise it fetches
     * the set and, on a good response with "audio_set", builds a playlist starting at index 0,
     * plays it with source "audio_map" and opens the player.
     */
    private void startAudioPlayback(AudioProperties properties) {
        if (getContext() == null || properties == null) {
            return;
        }
        AudioManager2.Playlist currentPlaylist = AudioManager2.getInstance().getPlaylist();
        String setId = properties.audioSetId;
        if (currentPlaylist != null && currentPlaylist.getSetId().equals(setId)) {
            AudioPlayActivity.startActivity(getContext());
            return;
        }

        AudioManager2.getInstance().getAudioSetData(setId, new ResultCallback<CKHTTPJsonResponse>(setId) {
            // Evaluated once, when the callback is built, from the callback's currentSetId and
            // whether the fragment is hidden at that moment; hiding it later does not change this
            // value.
            boolean isActive = currentSetId != null && currentSetId.equals(setId) && !AudioModeFragment.this.isHidden();

            @Override
            public final void onResponse(CKHTTPJsonResponse ckResponse) {
                if (!isActive || !ckResponse.isRespOK()) {
                    return;
                }
                JSONObject jsonData = ckResponse.data;
                if (jsonData.containsKey("audio_set") && AudioModeFragment.this.getContext() != null) {
                    AudioSetEntity audioSetEntity = jsonData.getJSONObject("audio_set").toJavaObject(AudioSetEntity.class);
                    AudioManager2.Playlist playlist = new AudioManager2.Playlist(audioSetEntity, 0);
                    AudioManager2.getInstance().playAudioList(playlist, "audio_map");
                    AudioPlayActivity.startActivity(AudioModeFragment.this.getContext());
                }
            }

            @Override
            public final void onError(Request request, Exception e) {
                if (isActive) {
                    new StringBuilder("Failed to get audio set: ").append(e);
                }
            }
        });
    }

    /**
     * Both ends are inclusive: with a range of 12 to 14, zoom 12 and zoom 14 both pass.
     */
    private boolean isZoomInRange(float start, float end) {
        double zoom = ckMap.getCameraPosition().zoom;
        return zoom >= start && zoom <= end;
    }

    /**
     * Once a style loads, creates a fresh overlay manager that reports selection changes here,
     * retries the camera move and layer build in case data arrived first, and registers adapters
     * for the three marker view kinds.
     */
    @Override
    public void onCKMapStyleLoaded(String styleId) {
        super.onCKMapStyleLoaded(styleId);
        mapStyleId = styleId;
        overlayManager = new AudioOverlayManager();
        overlayManager.setOnAudioMarkerListener(this);
        moveCameraToTab(pendingTab);
        addAudioLayers();
        MarkerViewManager markerViewManager = ckMap.getMarkerViewManager();
        markerViewManager.addMarkerViewAdapter(new AudioMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new AudioTabMarkerViewAdapter(getContext()));
        markerViewManager.addMarkerViewAdapter(new AudioAreaMarkerViewAdapter(getContext()));
    }

    /**
     * Codes 0 and 1 update the playing-location button at once, 3 and 4 run the full camera-change
     * refresh, 13 only requests an overlay refresh, and other codes are ignored.
     */
    @Override
    public void onMapChanged(int code) {
        if (ckMap == null) {
            return;
        }

        switch (code) {
            case 0:
                updatePlayingLocationVisibility();
                break;
            case 1:
                updatePlayingLocationVisibility();
                break;
            case 3:
            case 4:
                scheduleRefresh();
                break;
            case 13:
                scheduleAudioRefresh();
                break;
        }
    }

    /**
     * Shows the previous/next switch with the selected audio's icon at the selected-marker size
     * and remembers the marker for those buttons and for play; a marker without properties is
     * ignored.
     */
    @Override
    public void onAudioSelectedMarkerChange(AudioMarker audioMarker) {
        AudioProperties properties = audioMarker.getAudioProperties();
        if (properties != null) {
            audioSwitchContainer.setVisibility(View.VISIBLE);
            int iconSize = getResources().getDimensionPixelSize(R.dimen.audio_map_audio_selected_size);
            CKUtil.setImageUri(centerAudioIcon, properties.iconUrl, iconSize, iconSize);
            selectedAudioMarker = audioMarker;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Returns false for every marker click; selection is driven from onMapClick instead.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
        return false;
    }

    /**
     * A tap first collapses a half-open panel and stops there. Otherwise marker views inside a
     * square the size of a selected audio icon around the tap are sorted by kind and tried in
     * order, area markers, tab markers, then audio markers, and the first step that acts ends the
     * chain.
     */
    @Override
    public void onMapClick(@NonNull LatLng point, @Nullable MapItemProperties properties) {
        if (ckMap == null) {
            return;
        }
        if (getContentViewStatus() == MainContentViewStatus.HALF) {
            setContentViewStatus(MainContentViewStatus.BOTTOM, true);
            return;
        }

        boolean processed = false;
        tappedAudioMarkers.clear();
        tappedTabMarkers.clear();
        tappedAreaMarkers.clear();

        PointF screenPoint = ckMap.getProjection().toScreenLocation(point);
        int markerSize = getResources().getDimensionPixelSize(R.dimen.audio_map_audio_selected_size);
        // Half the icon size keeps the square centred: a 40 px icon gives 20, so a tap at (100,
        // 200) tests from (80, 180) to (120, 220).
        markerSize = markerSize >> 1;
        touchRect.set(screenPoint.x - markerSize, screenPoint.y - markerSize, screenPoint.x + markerSize, screenPoint.y + markerSize);
        List<MarkerView> markerViews = ckMap.getMapboxMap().getMarkerViewsInRect(touchRect);

        for (MarkerView markerView : markerViews) {
            if (markerView instanceof AreaMarker) {
                tappedAudioMarkers.add((AreaMarker) markerView);
            } else if (markerView instanceof AudioTabMarker) {
                tappedTabMarkers.add((AudioTabMarker) markerView);
            } else if (markerView instanceof AudioMarker) {
                tappedAreaMarkers.add((AudioMarker) markerView);
            }
        }

        if (!processed) {
            processed = zoomToAudioCluster(point, tappedAudioMarkers);
        }
        if (!processed) {
            processed = zoomToTabCluster(point, tappedTabMarkers);
        }
        if (!processed) {
            selectAudioInCluster(point, tappedAreaMarkers);
        }

        tappedAudioMarkers.clear();
        tappedTabMarkers.clear();
        tappedAreaMarkers.clear();
    }

    /**
     * Several area markers zoom one level in around the tap; a single one flies to its own
     * position at one past its max zoom, or one level in around the tap when it has no properties.
     * Returns false only for an empty list.
     */
    private boolean zoomToAudioCluster(@NonNull LatLng latLng, List<AreaMarker> markers) {
        boolean result = false;
        if (markers.size() > 1) {
            ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ckMap.getCameraPosition().zoom + 1.0));
            result = true;
        } else if (markers.size() == 1) {
            AreaMarker marker = markers.get(0);
            AreaProperties properties = marker.getProperties();
            if (properties != null) {
                double targetZoom = properties.maxZoom + 1;
                ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), targetZoom));
            } else {
                ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ckMap.getCameraPosition().zoom + 1.0));
            }
            result = true;
        }
        return result;
    }

    /**
     * Several tabs zoom 1.5 levels in around the tap; a single tab is centred through
     * moveCameraToTabLocation, or zoomed 1.5 levels when it has no properties. Returns false only
     * for an empty list.
     */
    private boolean zoomToTabCluster(@NonNull LatLng latLng, List<AudioTabMarker> markers) {
        boolean result = false;
        if (markers.size() > 1) {
            ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ckMap.getCameraPosition().zoom + 1.5));
            result = true;
        } else if (markers.size() == 1) {
            AudioTabProperties properties = markers.get(0).getProperties();
            if (properties != null) {
                moveCameraToTabLocation(properties);
            } else {
                ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ckMap.getCameraPosition().zoom + 1.5));
            }
            result = true;
        }
        return result;
    }

    /**
     * Tapping the audio that is already selected starts its playback; in a group that contains it
     * this wins, otherwise the group zooms two levels in. A single unselected audio is only
     * centred, keeping the current zoom.
     */
    private boolean selectAudioInCluster(@NonNull LatLng latLng, List<AudioMarker> markers) {
        boolean result = false;
        String selectedId = null;
        if (selectedAudioMarker != null && selectedAudioMarker.getAudioProperties() != null) {
            selectedId = selectedAudioMarker.getAudioProperties().audioSetId;
        }
        if (markers.size() > 1) {
            for (AudioMarker marker : markers) {
                if (marker.getAudioProperties() != null && marker.getAudioProperties().audioSetId.equals(selectedId)) {
                    startAudioPlayback(marker.getAudioProperties());
                    return true;
                }
            }
            ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ckMap.getCameraPosition().zoom + 2.0));
            result = true;
        } else if (markers.size() == 1) {
            AudioMarker marker = markers.get(0);
            if (marker.getAudioProperties() != null && marker.getAudioProperties().audioSetId.equals(selectedId)) {
                startAudioPlayback(marker.getAudioProperties());
            } else {
                ckMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            result = true;
        }
        return result;
    }

    /**
     * The arrows step between neighbours, the centre icon plays the selected audio, and the
     * location button flies to the playing set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.taPreAudio:
                moveToAdjacentAudio(true);
                break;
            case R.id.taNextAudio:
                moveToAdjacentAudio(false);
                break;
            case R.id.ivCenterAudioIcon:
                if (selectedAudioMarker != null) {
                    startAudioPlayback(selectedAudioMarker.getAudioProperties());
                }
                break;
            case R.id.ivPlayingAudioLocation:
                AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
                if (playlist != null) {
                    LatLng playingLocation = playlist.getAudioSet().getLatLng();
                    if (playingLocation != null) {
                        // The tab's stored zoom, or 15 without one. At or below it the camera
                        // flies in to the larger of 15 and one past it (tab zoom 14 at camera 13
                        // gives 15; no tab at camera 15 gives 16); above it only the centre
                        // changes.
                        double defaultTargetZoom = zoomByTab.containsKey(playlist.getTabId()) ? zoomByTab.get(playlist.getTabId()) : MAX_CAMERA_ZOOM;
                        CameraPosition cameraPosition = ckMap.getCameraPosition();
                        if (cameraPosition.zoom <= defaultTargetZoom) {
                            ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playingLocation, Math.max(MAX_CAMERA_ZOOM, defaultTargetZoom + 1.0)));
                        } else {
                            ckMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playingLocation, cameraPosition.zoom));
                        }
                    }
                }

                break;
        }
    }

    /**
     * Playback state refreshes marker animation, a playlist change refreshes overlays, and a
     * location change re-evaluates the location button with the last applied visibility.
     */
    @Override
    public void onObserverEvent(String key, Object data) {
        switch (key) {
            case "PlayingAudioStateChanged":
                if (overlayManager != null) {
                    overlayManager.refreshAudioMarkerAnimation();
                }
                break;
            case "PlayingAudioPlaylistChanged":
                scheduleAudioRefresh();
                break;
            case "LocationChanged":
                locationButton.setVisibility(isLocationOutsideChina() ? currentVisibility : View.GONE);
                break;
            // Acts only after a style has loaded. The title changes when data is this mode's
            // integer value, and a "drag_map" change stops there. Otherwise, once counts are
            // known, a city whose area has audio reloads data around it, and a city without audio
            // only jumps the camera there.
            case "SelectedCityChanged":
                if (ckMap != null && !TextUtils.isEmpty(mapStyleId)) {
                    CityEntity newCity = MainViewModeStatusManager.getStatusForCurrentMode().getCityEntity();
                    if (data instanceof Integer && getMainViewMode().getValue() == (Integer) data) {
                        titleView.setMainTitleText(newCity.city);
                    }
                    if (data != null && data.equals("drag_map")) {
                        break;
                    }
                    if (!audioCountByArea.isEmpty()) {
                        Integer audioCount = audioCountByArea.get(AreaCodeUtil.getAreaCode(newCity.citycode));
                        if (audioCount != null && audioCount > 0) {
                            moveToCity(newCity);
                        } else {
                            moveCamera(new LatLng(newCity.lat, newCity.lng), newCity.zoom, false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Reloads instead of moving directly, so the camera move happens through moveCameraToTab when
     * the new result arrives.
     */
    private void moveToCity(CityEntity targetCity) {
        if (targetCity != null) {
            startAudioDataTask(new LatLng(targetCity.lat, targetCity.lng), targetCity.areacode);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_AUDIO:
                if (ckMap != null) {
                    MapboxMap mapboxMap = ckMap.getMapboxMap();
                    // Same steps as queryAudioFeatures: audio features filtered by zoom range and
                    // deduplicated by id.
                    List<Feature> features = mapboxMap.queryRenderedFeatures(CKUtil.getRectForAllMap(ckMap), AUDIO_LAYER_LID);
                    List<AudioProperties> audioPropertiesList = new ArrayList<>(features.size());
                    seenIds.clear();
                    for (Feature feature : features) {
                        FeatureProperties featureProperties = FeatureProperties.createFeatureProperties(feature);
                        if (featureProperties != null && featureProperties instanceof AudioProperties) {
                            AudioProperties properties = (AudioProperties) featureProperties;
                            if (isZoomInRange(properties.minZoom, properties.maxZoom) && !seenIds.contains(properties.id)) {
                                audioPropertiesList.add(properties);
                                seenIds.add(properties.id);
                            }
                        }
                    }
                    seenIds.clear();
                    List<AudioTabProperties> tabPropertiesList = queryTabFeatures(mapboxMap);
                    List<AreaProperties> areaPropertiesList = queryAreaFeatures(mapboxMap);
                    // The panel location updates before the overlays, and the overlays are
                    // refreshed only for the audio style.
                    updateCenterLocation(mapboxMap, audioPropertiesList, tabPropertiesList, areaPropertiesList);
                    if ("audio".equals(mapStyleId)) {
                        overlayManager.refreshAudioOverlays(mapboxMap, audioPropertiesList);
                        overlayManager.refreshAudioTabOverlays(mapboxMap, tabPropertiesList);
                        overlayManager.refreshAudioAreaOverlays(mapboxMap, areaPropertiesList);
                    }
                }
                break;
            case MSG_HIDE_PLAYING_LOCATION:
                if (playingLocationView == null) {
                    break;
                }
                // Fades from fully visible to invisible over HIDE_DELAY, with the view set to gone
                // right away.
                AlphaAnimation playingAudioAnim = new AlphaAnimation(1, 0);
                playingAudioAnim.setDuration(HIDE_DELAY);
                playingLocationView.startAnimation(playingAudioAnim);
                playingLocationView.setVisibility(View.GONE);
                break;
            case MSG_ENABLE_REMINDER:
                pendingReminder = true;
                break;
        }
        // Every message is reported as handled, known or not.
        return true;
    }

    /**
     * Both the panel's right title action and its play button open the player, only while attached
     * to a context.
     */
    @Override
    public void onContentTitleRightClicked(View view) {
        if (getContext() != null) {
            AudioPlayActivity.startActivity(getContext());
        }
    }

    @Override
    public void onRightAudioPlayClicked(View view) {
        super.onRightAudioPlayClicked(view);
        if (getContext() != null) {
            AudioPlayActivity.startActivity(getContext());
        }
    }
}
