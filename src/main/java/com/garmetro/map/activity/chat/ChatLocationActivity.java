/*
 * Lets a chat user either view a location received in a message or pick a map point to send. The
 * mode is fixed once in onInternalCreate by whether the launching intent carries a location
 * message. In view mode the map is centered on the message's point with a pin, and the confirm
 * control is hidden. In pick mode the camera center is the chosen point. Confirm hides the
 * location indicator and steps a small state machine through two fully rendered frames, then
 * snapshots the map, draws the container's views over it, crops a thumbnail into the cache dir and
 * returns coordinates, zoom extra and thumbnail URI as the activity result. Both modes keep a
 * distance label updated.
 */
package com.garmetro.map.activity.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.entity.chat.ChatLocationExtraEntity;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FileUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.StorageDirs;
import com.garmetro.map.view.MapZoomButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import io.rong.imlib.model.Conversation;
import io.rong.message.LocationMessage;

import java.io.File;

/**
 * Receives map readiness, style loading, tap, marker, camera and frame callbacks from the map
 * container, plus "LocationChanged" events from EventPublisher; the camera and frame listeners are
 * attached only in pick mode.
 */
public class ChatLocationActivity extends BaseStatelessActivity implements View.OnClickListener,
        CKMapContainer.CKMapReadyListener, CKMapContainer.CKMapClickListener, MapStyle.StyleLoadListener, MarkerManager.OnMarkerClickListener, EventObserver, MapView.OnCameraDidChangeListener, MapView.OnDidFinishRenderingFrameListener {
    /**
     * Result-intent keys written on a successful pick; EXTRA_TARGET_ID and EXTRA_CONVERSATION_TYPE
     * are also read from the launching intent, and EXTRA_LOCATION_MESSAGE is only read from it.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_TARGET_ID = "target_id";
    public static final String EXTRA_CONVERSATION_TYPE = "CONVERSATION_TYPE";
    public static final String EXTRA_POI = "poi";
    public static final String EXTRA_THUMB = "thumb";
    public static final String EXTRA_LOCATION_MESSAGE = "location_message";

    private static final String TAG4 = "ChatLocationActivity";

    private CKMapContainer mapContainer;
    private View backButton;
    private View confirmButton;
    private View container;
    private View selectImageView;
    /**
     * Set only in pick mode and copied into the result intent so the caller gets back the
     * conversation it passed in.
     */
    private String targetId;
    private Conversation.ConversationType conversationType;

    /**
     * Snapshot progress; confirm only acts in Normal, so repeated taps while a capture is pending
     * are ignored, and a failed capture resets it to Normal.
     */
    @State
    private int state = State.Normal;
    /**
     * True when viewing a received message; locationMessage is set only in that case.
     */
    private boolean hasLocationMessage;
    private LocationMessage locationMessage;
    private TextView distanceInfo;

    @Override
    public void onInternalCreate(final Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_chat_location);
        this.backButton = this.findViewById(R.id.back);
        this.confirmButton = this.findViewById(R.id.confirm);
        this.container = this.findViewById(R.id.container);
        this.selectImageView = this.findViewById(R.id.selectImage);
        this.distanceInfo = findViewById(R.id.distance_info);

        // The presence of this extra alone fixes the mode for the activity's life; the fields of
        // the branch not taken stay null.
        if (getIntent().hasExtra(EXTRA_LOCATION_MESSAGE)) {
            this.hasLocationMessage = true;
            this.locationMessage = getIntent().getParcelableExtra(EXTRA_LOCATION_MESSAGE);
        } else {
            this.targetId = getIntent().getStringExtra(EXTRA_TARGET_ID);
            this.conversationType = (Conversation.ConversationType) getIntent().getSerializableExtra(EXTRA_CONVERSATION_TYPE);
        }
        this.mapContainer = findViewById(R.id.mapContainer);
        this.mapContainer.setCkMapReadyEventListener(this);
        this.mapContainer.setOnCKMapStyleLoadedListener(this);
        this.mapContainer.setMarkerViewClickEventListener(this);
        this.mapContainer.setMapZoomButton((MapZoomButton) findViewById(R.id.mapZoomButton));
        this.mapContainer.setMyLocationButton((MyLocationButton) findViewById(R.id.myLocationButton));
        this.mapContainer.setRulerEnable(true);
        // The container follows the activity lifecycle through this observer, so onInternalDestroy
        // does not tear down the map itself.
        getLifecycle().addObserver(this.mapContainer);

        this.backButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        // While the map is not available this returns without touching the label; location events
        // and, in pick mode, camera moves fill it in later.
        updateDistanceText();
        // Paired with the removal in onInternalDestroy under the same key.
        EventPublisher.addObserver(this, "LocationChanged");
    }

    @Override
    public final void onInternalDestroy() {
        EventPublisher.removeObserver(this, "LocationChanged");
        this.backButton.setOnClickListener(null);
        this.confirmButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            // Starts the capture only once the map exists; hiding the location indicator first
            // keeps it out of the snapshot, and onDidFinishRenderingFrame carries the flow on from
            // WaitingForRender.
            case R.id.confirm:
                if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null &&
                        this.state == State.Normal) {
                    this.mapContainer.setShowLocation(false);
                    this.state = State.WaitingForRender;
                }
                break;
        }
    }

    // Crops the middle of the snapshot to a 17:10 thumbnail 408px wide and saves it to the cache dir.
    private Uri cropMapCapture(Bitmap bitmap) {
        // The crop region is computed from the container's size, so the snapshot bitmap must be at
        // least that large or createBitmap throws for an out-of-range region.
        float viewWidth = this.container.getWidth();
        float viewHeight = this.container.getHeight();
        // Example with a 1080 x 1920 container: width ≈ 913.8, height ≈ 537.6, scale ≈ 0.4465, the
        // region starts at x = ceil(83.08) = 84 and y = ceil(691.2) = 692, and the scaled output
        // is about 408 x 240 pixels.
        final float width = viewWidth * 11 / 13;
        final float height = width * 10 / 17;
        final float scale = 408 / width;
        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, (int) Math.ceil(viewWidth / 13),
                (int) Math.ceil((viewHeight - height) / 2), (int) Math.ceil(width),
                (int) Math.ceil(height), matrix, true);
        if (newBitmap != null) {
            // Each capture gets a file named by the current time in milliseconds under a dedicated
            // cache subfolder.
            String filename = StorageDirs.getCacheDirByChildDir(this, "chat_location_capture").getAbsolutePath()
                    + "/capture_" + System.currentTimeMillis() + ".png";
            new StringBuilder("getMapUri: filename = ").append(filename);
            final File file = FileUtil.saveFile(newBitmap, filename);
            // Null is returned when saving fails or the file does not exist, which the snapshot
            // callback turns into a retry toast and a reset to Normal.
            if (file != null && file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    private void startSnapshot() {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null &&
                this.state == State.Normal) {
            this.mapContainer.setShowLocation(false);
            this.state = State.WaitingForRender;
        }
    }

    // States of the snapshot flow started by the confirm button.
    private @interface State {
        int Normal = 1;
        int WaitingForRender = 2;
        int WaitingForRenderTwice = 3;
        int SnapShoting = 4;
    }

    @Override
    public void onObserverEvent(String key, Object value) {
        if (key.equals("LocationChanged")) {
            updateDistanceText();
        }
    }

    /**
     * Measures from the device location to the message's point in view mode, or to the current
     * camera center in pick mode, and shows a fallback text when the device location is unknown.
     */
    private void updateDistanceText() {
        if (this.mapContainer == null || this.mapContainer.getMapboxMap() == null) {
            return;
        }
        LatLng myLocation = LocationMonitor.getInstance().getLatLng();
        LatLng targetLocation = this.mapContainer.getMapboxMap().getCameraPosition().target;
        LatLng chatLocation;
        if (this.hasLocationMessage) {
            chatLocation = new LatLng(this.locationMessage.getLat(), this.locationMessage.getLng());
        } else {
            chatLocation = new LatLng(targetLocation.getLatitude(), targetLocation.getLongitude());
        }
        this.distanceInfo.setText(myLocation == null ? "暂时无法计算地图上的点与我的位置距离" :
                ("地图上的点与我的位置相距" + CKUtil.getFormattedDistance(CKUtil.getDistanceInMeter(myLocation, chatLocation))));
    }

    @Override
    public void onCKMapStyleLoaded(Style style, String styleType, boolean isLightPoiStyle) {
        // In view mode the point comes from the message rather than the camera, so confirm and the
        // center selection image are hidden.
        if (this.hasLocationMessage) {
            this.confirmButton.setVisibility(View.GONE);
            this.selectImageView.setVisibility(View.GONE);
            // Parsed as the same ChatLocationExtraEntity JSON this activity returns under
            // EXTRA_POI; the camera only moves when it parses and has a city, otherwise the map
            // keeps its current position.
            ChatLocationExtraEntity extraEntity = JSON.parseObject(this.locationMessage.getExtra(), ChatLocationExtraEntity.class);
            LatLng targetLocation = new LatLng(this.locationMessage.getLat(), this.locationMessage.getLng());
            if (extraEntity != null && extraEntity.city != null) {
                this.mapContainer.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(targetLocation, extraEntity.zoom));
            }

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_chat_location);
            // The image is registered on the style under the name the symbol references, so it
            // must be added before the symbol is created.
            style.addImage("_location_image", bitmap);
            // Example: a 96 px tall icon at density 3 gives bottomHeight 32, so the icon is offset
            // by -16 on the vertical axis.
            float density = CKMapApplication.getContext().getResources().getDisplayMetrics().density;
            float bottomHeight = bitmap.getHeight() / density;
            this.mapContainer.getAnnotationManager().getSymbolManager().create(new SymbolOptions()
                    .withLatLng(targetLocation)
                    .withIconImage("_location_image")
                    .withIconSize(1.0f)
                    .withIconOffset(new Float[]{0.0f, -bottomHeight / 2f}));

        } else {
            // Pick mode opens at the camera position stored for the main map, when one exists.
            MainMapStatus.MapLocation mapLocation = MainMapStatusManager.getMapModeStatus().getMapLocation();
            if (mapLocation != null) {
                final CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(mapLocation.getZoom());
                builder.target(new LatLng(mapLocation.getLat(), mapLocation.getLng()));
                this.mapContainer.setCameraPosition(builder.build());
            }
        }
    }

    @Override
    public void onCKMapReady(final CKMapContainer ckMapContainer, final MapboxMap mapboxMap) {
        // Camera and frame listeners are attached only in pick mode, so view mode never refreshes
        // the distance on camera moves and never reaches the snapshot code.
        mapboxMap.getUiSettings().setLogoEnabled(true);
        ckMapContainer.setOnCKMapClickListener(this);
        if (!hasLocationMessage) {
            ckMapContainer.addOnCameraDidChangeListener(this);
            ckMapContainer.addOnDidFinishRenderingFrameListener(this);
        }
    }

    @Override
    public void onCameraDidChange(boolean animated) {
        if (!hasLocationMessage) {
            updateDistanceText();
        }
    }

    @Override
    public void onCKMapClick(final LatLng latLng, final MapFeature2 mapFeature2) {
        // Taps on empty map (null feature) are ignored; a tapped feature recenters the camera on
        // its geometry, writing those coordinates into the passed latLng.
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && mapFeature2 != null) {
            latLng.setLongitude(mapFeature2.getGeometry().longitude());
            latLng.setLatitude(mapFeature2.getGeometry().latitude());
            this.mapContainer.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onMarkerViewClicked(final BaseMarker baseMarker) {
        // In pick mode this also changes the point that gets sent, since the camera target is what
        // the snapshot callback returns.
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            LatLng placesData = baseMarker.getLatLng();
            this.mapContainer.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLng(placesData));
        }
    }

    @Override
    public void onDidFinishRenderingFrame(final boolean isFully) {
        // Wait for a second fully rendered frame after hiding the location indicator before taking the snapshot.
        if (isFully && this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            if (this.state == State.WaitingForRender) {
                this.state = State.WaitingForRenderTwice;
                return;
            }
            // SnapShoting is set before requesting the snapshot, so later frames that still arrive
            // here do nothing while the callback is pending.
            if (this.state == State.WaitingForRenderTwice) {
                this.state = State.SnapShoting;
                this.mapContainer.getMapboxMap().snapshot(new MapboxMap.SnapshotReadyCallback() {
                    @Override
                    public final void onSnapshotReady(final Bitmap bitmap) {
                        // Draws the container's view hierarchy onto the snapshot bitmap so its
                        // overlays appear in the cropped thumbnail.
                        ChatLocationActivity.this.container.draw(new Canvas(bitmap));
                        final CameraPosition cameraPosition = ChatLocationActivity.this.mapContainer.getMapboxMap().getCameraPosition();
                        final LatLng target = cameraPosition.target;
                        final Uri mapUri = ChatLocationActivity.this.cropMapCapture(bitmap);
                        if (mapUri == null) {
                            Toast.makeText(CKMapApplication.getContext(), "发送失败,请重试", Toast.LENGTH_SHORT).show();
                            ChatLocationActivity.this.mapContainer.setShowLocation(true);
                            ChatLocationActivity.this.state = State.Normal;
                        } else {
                            // Zoom is truncated to an int, so 15.8 becomes 15, and view mode later
                            // frames the point at that zoom.
                            String extra = JSON.toJSONString(new ChatLocationExtraEntity(MainMapStatusManager.getMapModeCityCode(), (int)cameraPosition.zoom));

                            final Intent data = new Intent();
                            data.putExtra(EXTRA_TARGET_ID, ChatLocationActivity.this.targetId);
                            data.putExtra(EXTRA_CONVERSATION_TYPE, ChatLocationActivity.this.conversationType);
                            data.putExtra(EXTRA_LAT, target.getLatitude());
                            data.putExtra(EXTRA_LNG, target.getLongitude());
                            data.putExtra(EXTRA_POI, extra);
                            data.putExtra(EXTRA_THUMB, mapUri);
                            ChatLocationActivity.this.setResult(RESULT_OK, data);
                            ChatLocationActivity.this.finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * No action is needed before a style loads; all style-dependent setup happens in
     * onCKMapStyleLoaded.
     */
    @Override
    public void onWillLoadCKMapStyle(String styleSetName, boolean isStandardStyle) {

    }

}
