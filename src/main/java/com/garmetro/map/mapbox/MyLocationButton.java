/*
 * A location button that restyles itself on map mode changes. Compass mode shows an image icon,
 * follow mode colours the icon and label blue, and any other mode colours them taupe. setMap
 * passes the shared mode listener to a map container or a map fragment, and taps on the frame go
 * to the host's click listener. In follow mode a tips bubble may show, and closing it, or entering
 * compass mode while it shows, turns its preference off.
 */
package com.garmetro.map.mapbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MyLocationButton extends FrameLayout {
    private View locationContainer;
    private TextAwesome locationIcon;
    private TextView locationNameView;
    private View imageIcon;
    private View bubbleView;
    private View buttonFrame;
    private boolean showTips;

    private OnMyLocationClickListener clickListener;

    public MyLocationButton(Context context) {
        this(context, null);
    }

    public MyLocationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLocationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyLocationButton);
        // Index 0 is the first attribute of the MyLocationButton styleable. It defaults to false,
        // so tips stay off unless the layout enables them.
        showTips = typedArray.getBoolean(0, false);
        typedArray.recycle();

        // Inflation must come before initView, which looks up the inflated children.
        inflate(getContext(), R.layout.view_my_location_button, this);
        initView();
        setAction();
    }

    private void initView() {
        locationContainer = findViewById(R.id.locationButtonContainer);
        locationIcon = findViewById(R.id.awesomeLocationButtonIcon);
        locationNameView = findViewById(R.id.tvLocationButtonName);
        imageIcon = findViewById(R.id.imageLocationButtonIcon);
        bubbleView = findViewById(R.id.bubbleLocationMode);
        // Clickable so taps on the bubble are consumed and do not reach the views below it.
        bubbleView.setClickable(true);
        buttonFrame = findViewById(R.id.frameLocationButton);
    }

    private void setAction() {
        findViewById(R.id.awesomeClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleView.setVisibility(GONE);
                AppPreferences.disableMapFollowModeTips();
            }
        });
        // Taps are forwarded only when a listener is set; otherwise they are ignored.
        buttonFrame.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (clickListener != null) {
                    clickListener.onMyLocationClick();
                }
            }
        });
    }

    void setMap(CKMapContainer mapContainer) {
        mapContainer.setOnMapModeChangeListener(mapModeListener);
    }

    /**
     * Mapbox 5 map fragment: its tracking modes (0 none, 1 follow, 2 compass) are the map modes.
     */
    void setMap(CKSupportMapFragment mapFragment) {
        // Replaces any tracking listener already on the fragment and passes mode numbers straight
        // through as map modes.
        mapFragment.trackingModeListener = new CKSupportMapFragment.TrackingModeListener() {
            @Override
            public void onTrackingModeChanged(int mode) {
                mapModeListener.onMapModeChanged(mode);
            }
        };
    }


    private CKMapContainer.MapModeChangeListener mapModeListener = new CKMapContainer.MapModeChangeListener() {
        @Override
        public void onMapModeChanged(@MapModes.ModeDef int newMode) {
            // The location is read for every mode but used only in follow mode, which reads its
            // latitude and longitude directly and so expects the monitor to have a location.
            Location location = LocationMonitor.getInstance().getCurrentLocation();
            if (newMode == MapModes.MODE_COMPASS) {
                // Entering compass mode while the bubble shows counts as dismissing it, so the tip
                // is turned off for good.
                if (bubbleView.getVisibility() == VISIBLE) {
                    AppPreferences.disableMapFollowModeTips();
                }
                bubbleView.setVisibility(GONE);
                imageIcon.setVisibility(VISIBLE);
                locationContainer.setVisibility(GONE);
            } else if (newMode == MapModes.MODE_FOLLOW){
                LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                locationIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
                locationNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.dodger_blue));
                imageIcon.setVisibility(GONE);
                locationContainer.setVisibility(VISIBLE);

                boolean inChina = LocationToCityManager.getInstance().isInChina(center);
                // The bubble shows only when all three hold: tips are enabled by the attribute,
                // the location is outside China, and the preference is still on.
                if (!showTips ||
                        inChina ||
                        !AppPreferences.isMapFollowModeTipsEnabled()) {
                    bubbleView.setVisibility(GONE);
                } else {
                    bubbleView.setVisibility(VISIBLE);
                }
            } else {
                // Any other mode, normal included, returns to the taupe idle look and hides the
                // bubble without touching the preference.
                locationIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.taupe));
                locationNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.taupe));
                imageIcon.setVisibility(GONE);
                locationContainer.setVisibility(VISIBLE);
                bubbleView.setVisibility(GONE);
            }
        }
    };

    /**
     * Replaces the previous listener; null stops forwarding taps.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationClickListener listener) {
        clickListener = listener;
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick();
    }

}
