/*
 * Shows a city POI as its title plus the flag of the area the city belongs to, with an optional
 * area label. The area is found through AreasManager from an area code derived from the city's
 * poiId. The anchor is recomputed on every content update and also when a projection is assigned,
 * because it can only be placed once a projection exists.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

public class CityMarker extends BaseMarker {

    private SimpleDraweeView iconView;
    private TextView             nameView;

    private TextView labelView;

    public CityMarker(Context context, LatLng latLng) {

        super(context, latLng);
    }

    @Override
    public final void onViewInited() {

        super.onViewInited();

        iconView = (SimpleDraweeView)contentView.findViewById(R.id.imageIcon);
        nameView = (TextView)contentView.findViewById(R.id.textName);
        labelView = (TextView)contentView.findViewById(R.id.textIconLabel);
    }

    @Override
    public final int getContentViewResource() {

        return R.layout.marker_city;
    }

    @Override
    protected final void updateContent() {

        PoiNode _data = getCKNodeData();

        nameView.setText(_data.data.title);

        GenericDraweeHierarchy hierarchy = iconView.getHierarchy();
        final String cityCode = _data.data.poiId;
        // If no area entity matches, the title is still set, but the flag and label keep whatever
        // they showed before.
        final AreaEntity area = AreasManager.getAreaEntity(AreasManager.getAreaCode(cityCode));
        if (area != null) {
            hierarchy.setPlaceholderImage(CKUtil.getAreaFlagDrawableId(area.areacode));
            iconView.setImageURI(CKUtil.getAreaFlagUrl(area.areacode));
            // The label is hidden when the area has only one visible city. Otherwise it shows the
            // area name at 6 dip for names over three characters and 8 dip for shorter ones; for
            // example, a 4-character name gets 6 dip.
            if (area.hasOnlyOneVisibleCity()) {
                labelView.setVisibility(View.GONE);
            } else {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(area.area);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, area.area.length() > 3 ? 6 : 8);
            }
        }
        updateAnchor();
    }

    @Override
    public final void setProjection(Projection projection) {

        super.setProjection(projection);
        // updateAnchor returns early while projection is null, so this call positions content that
        // was set before the projection arrived.
        updateAnchor();
    }

    private void updateAnchor() {

        if (projection == null) {
            return;
        }

        // measure(0, 0) passes UNSPECIFIED specs, so both views report their natural size. For
        // example, a 40 px icon in a 160 px view gives x = 20 / 160 = 0.125, which puts the anchor
        // on the icon's centre.
        contentView.measure(0, 0);

        float width = iconView.getMeasuredWidth();
        float totalWidth = contentView.getMeasuredWidth();
        float x = (width / 2) / totalWidth;
        float y = 0.5f;
        setAnchor(x, y);
    }
}
