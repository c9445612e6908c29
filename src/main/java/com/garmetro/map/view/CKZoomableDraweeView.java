/*
 * A Fresco zoomable drawee view whose one addition is setImageUri, which hands loading to
 * FrescoManager.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bosong.frescozoomablelib.zoomable.ZoomableDraweeView;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class CKZoomableDraweeView extends ZoomableDraweeView {

    public CKZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public CKZoomableDraweeView(Context context) {
        super(context);
    }

    public CKZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CKZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads url into this view at the given width and height through FrescoManager, passing the
     * listener along for load events.
     */
    public void setImageUri(String url, int width, int height,
            com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo> listener) {
        FrescoManager.setImageUri(this, url, width, height, listener);
    }
}
