/*
 * Shows an area POI on the map as its title beside a flag image. The flag starts as a local
 * placeholder chosen by the area code and then loads from a URL for the same code. BaseMarker
 * calls updateContent whenever the node data or the size changes. Once a projection exists, that
 * refresh also places the anchor at the flag's centre.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class AreaMarker extends BaseMarker {

    private SimpleDraweeView flagView;
    private TextView             nameView;

    public AreaMarker(Context context, LatLng latLng) {

        super(context, latLng);
    }

    @Override
    public final void onViewInited() {

        super.onViewInited();

        // Both views must be found here before updateContent runs, since it uses them without null
        // checks.
        flagView = (SimpleDraweeView)contentView.findViewById(R.id.imageIcon);
        nameView = (TextView)contentView.findViewById(R.id.textName);
    }

    @Override
    public final int getContentViewResource() {

        return R.layout.marker_area;
    }

    @Override
    protected final void updateContent() {

        PoiNode _data = getCKNodeData();
        nameView.setText(_data.data.title);

        GenericDraweeHierarchy hierarchy = flagView.getHierarchy();
        final String areaCode = _data.data.poiId;
        // The node's poiId is passed as the area code to both lookups, so the placeholder and the
        // loaded flag belong to the same area.
        hierarchy.setPlaceholderImage(CKUtil.getAreaFlagDrawableId(areaCode));
        flagView.setImageURI(CKUtil.getAreaFlagUrl(areaCode));

        // Until a projection is set the anchor is left unchanged. Otherwise x is the flag's centre
        // as a fraction of the whole view's width: a 30 px flag in a 150 px view gives 15 / 150 =
        // 0.1, and y stays at the vertical middle.
        if (projection != null) {
            contentView.measure(0, 0);
            float width = flagView.getMeasuredWidth();
            float totalWidth = contentView.getMeasuredWidth();
            float x = (width / 2) / totalWidth;
            float y = 0.5f;
            setAnchor(x, y);
        }
    }

    private void updateAnchor() {

        if (projection == null) {
            return;
        }

        contentView.measure(0, 0);
        float width = flagView.getMeasuredWidth();
        float totalWidth = contentView.getMeasuredWidth();
        float x = (width / 2) / totalWidth;
        float y = 0.5f;
        setAnchor(x, y);
    }
}
