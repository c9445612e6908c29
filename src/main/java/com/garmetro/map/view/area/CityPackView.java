/*
 * Binds a CityPack to a label with its name and to an image loaded through FrescoManager at a
 * fixed size taken from the city_pack_image_w and city_pack_image_h dimension resources.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class CityPackView extends FrameLayout {
    private SimpleDraweeView imageView;
    private TextView labelView;

    public CityPackView(Context context) {
        this(context, null);
    }

    public CityPackView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CityPackView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_city_pack, this);
        this.labelView = (TextView) findViewById(R.id.textLabel);
        this.imageView = (SimpleDraweeView) findViewById(R.id.simpleDraweeImage);
    }

    public void setModel(CityPack cityPack) {
        this.labelView.setText(cityPack.name);
        // The dimensions are resolved to pixels on each bind, so the requested image size follows
        // the current screen density.
        FrescoManager.setImageUri(this.imageView, cityPack.image, getResources().getDimensionPixelSize(R.dimen.city_pack_image_w), getResources().getDimensionPixelSize(R.dimen.city_pack_image_h), null);
    }
}
