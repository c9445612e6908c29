/*
 * Shows a brief POI as a single icon marker, loaded at a fixed square pixel size with a fixed
 * anchor and Z of 100. After each new set of properties, it tells an optional listener once the
 * icon view has been laid out. setProperties may only be called after onViewInited has found the
 * icon view.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.view.ViewTreeObserver;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.station.BriefPoiFeature;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class BriefPoiMarker extends com.garmetro.map.mapbox.marker.content.BaseMarker {

    SimpleDraweeView iconView;
    OnViewLayoutListener listener;
    private BriefPoiFeature properties;

    public BriefPoiMarker(Context context, LatLng latLng, OnViewLayoutListener onViewLayoutListener) {

        super(context, latLng);
        this.listener = onViewLayoutListener;

        setAnchor(0.5f, 0.822f);
    }

    @Override
    public final void onViewInited() {

        super.onViewInited();

        setZ(100);

        iconView = (SimpleDraweeView)contentView.findViewById(R.id.icon);
    }

    @Override
    public final int getContentViewResource() {

        return R.layout.marker_brief_poi;
    }

    public BriefPoiFeature getProperties() {
        return properties;
    }

    public void setProperties(BriefPoiFeature properties) {
        this.properties = properties;
        // update views
        updateIcon();
    }

    private void updateIcon() {

        // Each update adds a new one-shot listener. It removes itself after its first layout pass,
        // so the callback fires once per setProperties call rather than on every later layout.
        iconView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listener != null) {
                    listener.onViewLayout();
                }
                iconView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Width and height both come from one dimension resource, so the image request is square.
        // The feature's suffix field is used as the image source.
        int iconSize = iconView.getResources().getDimensionPixelSize(R.dimen.brief_poi_marker_icon_size);
        FrescoManager.setImageUri(iconView, properties.suffix, iconSize, iconSize, null);
    }

    public interface OnViewLayoutListener {
        void onViewLayout();
    }
}
