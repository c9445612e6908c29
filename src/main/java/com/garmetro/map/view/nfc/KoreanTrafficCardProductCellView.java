/*
 * Selectable product cell in a card top-up list, showing an amount in won and a sale price in
 * yuan. updateData fills both texts from a product entity. updateViewStatus switches between a
 * filled background with white text when selected and an outlined background with the main-color
 * text otherwise. The two methods are independent, so callers set the data and the selection state
 * separately.
 */
package com.garmetro.map.view.nfc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.CustomFontTextView;

public class KoreanTrafficCardProductCellView extends LinearLayout {
    private CustomFontTextView krPriceView;
    private CustomFontTextView rmbPriceView;

    public KoreanTrafficCardProductCellView(Context context) {
        this(context, null);
    }

    public KoreanTrafficCardProductCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KoreanTrafficCardProductCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_traffic_charge_product_cell, this);

        krPriceView = (CustomFontTextView) findViewById(R.id.krPrice);
        rmbPriceView = (CustomFontTextView) findViewById(R.id.rmbPrice);
    }

    public void updateViewStatus(boolean selected) {
        if (selected) {
            // The selected state swaps in the filled shape, and both prices turn white so they
            // stay readable on it.
            setBackground(getResources().getDrawable(R.drawable.moonstone_blue_radius_8_bg_shape));

            krPriceView.setTextColor(Color.WHITE);
            rmbPriceView.setTextColor(Color.WHITE);
        } else {
            // The unselected state uses the stroked shape, with the prices in the main color to
            // match the outline.
            setBackground(getResources().getDrawable(R.drawable.moonstone_blue_radius_8_stroke_1_bg_shape));

            krPriceView.setTextColor(getResources().getColor(R.color.ck_main_color));
            rmbPriceView.setTextColor(getResources().getColor(R.color.ck_main_color));
        }
    }

    public void updateData(RedeemCodeStatusEntity.RedeemCodeProductEntity productEntity) {
        // NfcUtil formats the amount, and the won unit is appended. The price gets a sale-price
        // prefix and a yuan suffix. productEntity must not be null.
        krPriceView.setText(NfcUtil.formatKRPrice(productEntity.amount) + "韩元");
        rmbPriceView.setText("售价:" + NfcUtil.formatRMBPrice(productEntity.price) + "元");
    }
}
