/*
 * Renders a nearby point of interest as a small ring marker: createView inflates the marker
 * layout, and bindView fills its ImageView with an oval drawable whose outline color is looked up
 * from the point's type.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmetro.map.R;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.PoiTypesConfig;

public class NearPoiCircleMarkerViewAdapter extends CKBaseMarkerViewAdapter {
    public NearPoiCircleMarkerViewAdapter(Context context) {
        super(context);
    }

    @Override
    @NonNull
    protected final View createView(@NonNull CKMarker markerViewItem, @NonNull ViewGroup viewGroup) {
        return inflater.inflate(R.layout.marker_near_poi_circle, viewGroup, false);
    }

    @Override
    protected void bindView(@NonNull CKMarker markerViewItem, @NonNull View view) {
        // The cast assumes every marker given to this adapter is a NearPoiCircleMarker; any other
        // type throws ClassCastException.
        PoiTypesEntity configForType = PoiTypesConfig.getInstance().getConfigForType(((NearPoiCircleMarker) markerViewItem).getFeatureEntity().getPoiTypesEntity().type);
        ImageView imageView = (ImageView) view;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        int color = configForType.getColor();
        int dip2px = CKUtil.dip2px(3.0f);
        // -1 is 0xFFFFFFFF, opaque white, so only the 3 dp stroke carries the type color.
        gradientDrawable.setColor(-1);
        gradientDrawable.setStroke(dip2px, color);
        int dip2px2 = CKUtil.dip2px(10.0f);
        // Size and bounds are both 10 dp so the intrinsic size and the drawn area match.
        gradientDrawable.setSize(dip2px2, dip2px2);
        gradientDrawable.setBounds(0, 0, dip2px2, dip2px2);
        imageView.setImageDrawable(gradientDrawable);
    }
}
