/*
 * Fills a card describing one related place with a caller-supplied title, the place's own title,
 * its description and an 80 dp square image. When both the user's location and the place's
 * geometry are known, the card shows the distance between them; otherwise it falls back to the
 * area and city names. The view only displays data, and click handling is attached by its parent.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.LocationMonitor;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class VideoRelatedPoiView extends FrameLayout {

    private TextView titleView;
    private TextView locationConfirmedView;
    private TextView distanceView;
    private TextView descriptionView;
    private SimpleDraweeView imageView;

    public VideoRelatedPoiView(Context context) {
        this(context, null);
    }

    public VideoRelatedPoiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoRelatedPoiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_related_poi_view, this);

        titleView = findViewById(R.id.tvTitle);
        locationConfirmedView = findViewById(R.id.tvLocationConfirmedBtn);
        distanceView = findViewById(R.id.tvDistance);
        descriptionView = findViewById(R.id.tvDescription);
        imageView = findViewById(R.id.ivImage);
    }

    public void refreshView(String title, FeatureEntity featureEntity) {
        // A null place is ignored, leaving whatever the card showed before.
        if (featureEntity == null) {
            return;
        }

        titleView.setText(title);

        LatLng userLocation = LocationMonitor.getInstance().getLatLng();
        // Distance needs both ends. Without a current location or a geometry, the card shows the
        // area and city joined by a middle dot.
        if (userLocation != null && featureEntity.geometry != null) {
            // The formatted distance between the user and the place is shown after a fixed text
            // prefix.
            distanceView.setText("距离我" + CKUtil.getFormattedDistance(CKUtil.getDistanceInMeter(userLocation, featureEntity.getLatLng())));
        } else {
            distanceView.setText(featureEntity.getAreaName() + "·" + featureEntity.getCityName());
        }

        locationConfirmedView.setText(featureEntity.properties.title);

        descriptionView.setText(featureEntity.properties.getDescription());

        // The same pixel size is used for width and height, so the image is requested as a square.
        int size = CKUtil.dip2px(80);
        FrescoManager.setImageUri(imageView, featureEntity.properties.image, size, size, null);
    }
}
