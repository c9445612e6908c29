/*
 * Holds the PoiNode behind a POI marker and makes subclasses redraw through updateContent whenever
 * that node is replaced or the marker's size changes.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.graphics.Rect;

import com.garmetro.map.cache.PoiNode;
import com.mapbox.mapboxsdk.geometry.LatLng;

public abstract class BaseMarker extends com.garmetro.map.mapbox.marker.content.BaseMarker {

    private PoiNode nodeData;
    private Rect     rect = new Rect();

    public BaseMarker(Context context, LatLng latLng) {

        super(context, latLng);
    }

    public PoiNode getCKNodeData() {

        return nodeData;
    }

    /**
     * The data must not be null, because subclasses read it in updateContent and its lat and lng
     * are read right after. Content is rebuilt before the position moves.
     */
    public void setCKNodeData(PoiNode data) {

        nodeData = data;
        updateContent();
        setLatLng(data.lat, data.lng);
    }

    protected abstract void updateContent();

    @Override
    public void onSizeChanged(int w, int h) {

        updateContent();
        super.onSizeChanged(w, h);
    }

    public Rect getRect() {

        // The bounds are the view's current top-left corner plus a fixed 250 by 120 pixel box, not
        // its measured size. The same Rect is overwritten on each call.
        rect.set((int)(contentView.getX()), (int)(contentView.getY()), (int)(contentView.getX()) + 250, (int)(contentView.getY()) + 120);
        return rect;
    }
}
