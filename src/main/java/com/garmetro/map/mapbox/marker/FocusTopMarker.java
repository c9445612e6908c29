/*
 * Upper half of the focus marker, anchored at bottom centre so its content stands on the point.
 * The content shows either a plain icon that reports clicks through normalTopMarkerListener or a
 * product list view, and updateContent switches between them by mode. The views are looked up in
 * onViewInited, so setMode and setProductEntities, which both call updateContent, need that to
 * have run first.
 */
package com.garmetro.map.mapbox.marker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.poi.PoiProductMarkerView;
import com.garmetro.map.utils.SingleClickListener;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class FocusTopMarker extends BaseMarker {
    private ImageView normalMarkerView;
    private PoiProductMarkerView productMarkerView;
    List<ProductEntity> productEntities;
    private FocusMarker.FocusTopMarkMode mode;
    PoiProductMarkerView.ProductMarkerAdapter.OnProductClickListener productItemClickListener;
    NormalTopMarkerListener normalTopMarkerListener;

    public FocusTopMarker(Context context, LatLng position) {
        super(context, position);
        // Starts in Normal mode, so the plain icon is what updateContent shows until the mode is
        // changed.
        this.mode = FocusMarker.FocusTopMarkMode.Normal;
        this.setAnchor(0.5f, 1.0f);
    }

    @Override
    public final void onViewInited() {
        super.onViewInited();
        normalMarkerView = this.contentView.findViewById(R.id.norTopMarkerView);
        normalMarkerView.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (normalTopMarkerListener != null) {
                    normalTopMarkerListener.onNormalTopMarkerClicked();
                }
            }
        });
        this.productMarkerView = this.contentView.findViewById(R.id.poiProductMarkerView);
        // The product view stays hidden until updateContent runs with Product mode.
        this.productMarkerView.setVisibility(View.GONE);
    }

    final void updateContent() {
        // The click listener and product list are re-applied on every call. A listener set through
        // setProductItemClickListener therefore only reaches the view on the next setMode or
        // setProductEntities.
        this.productMarkerView.setOnItemClickListener(this.productItemClickListener);
        this.productMarkerView.setProductEntityList(this.productEntities);
        if (this.mode == FocusMarker.FocusTopMarkMode.Product) {
            this.productMarkerView.setVisibility(View.VISIBLE);
            this.normalMarkerView.setVisibility(View.GONE);
        } else {
            this.productMarkerView.setVisibility(View.GONE);
            this.normalMarkerView.setVisibility(View.VISIBLE);
        }
    }

    public final void animate() {
        // Turns the content about its horizontal axis from -90 degrees (edge-on) to 0 degrees
        // (flat) over 300 ms.
        ValueAnimator animator = ObjectAnimator.ofFloat(contentView, "rotationX", -90.0f, 0.0f);
        animator.setDuration(300);
        animator.start();
    }

    final void setProductEntities(List<ProductEntity> poiProductEntityList) {
        this.productEntities = poiProductEntityList;
        this.updateContent();
    }

    public final void setMode(FocusMarker.FocusTopMarkMode mode) {
        this.mode = mode;
        this.updateContent();
    }

    /**
     * Only stored; it takes effect at the next updateContent.
     */
    final void setProductItemClickListener(PoiProductMarkerView.ProductMarkerAdapter.OnProductClickListener listener) {
        this.productItemClickListener = listener;
    }

    final void setNormalTopMarkerListener(NormalTopMarkerListener listener) {
        this.normalTopMarkerListener = listener;
    }

    @Override
    public final int getContentViewResource() {
        return R.layout.marker_focus_top;
    }

    public interface NormalTopMarkerListener {
        void onNormalTopMarkerClicked();
    }
}
