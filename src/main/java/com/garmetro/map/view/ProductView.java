package com.garmetro.map.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

public class ProductView extends RelativeLayout {
    private TextView nameView;
    private TextView priceView;

    public ProductView(Context context) {
        this(context, null);
    }

    public ProductView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ProductView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_product, this);
        this.nameView = (TextView) findViewById(R.id.textProductName);
        this.priceView = (TextView) findViewById(R.id.textProductPrice);
    }

    public void setProductName(String name) {
        this.nameView.setText(name);
    }

    public void setProductPrice(String price) {
        // A null price becomes "", so the price.length() call below cannot throw.
        if (TextUtils.isEmpty(price)) {
            price = "";
        }
        // Characters 0 to price.length() of the formatted text are colored main_red at size 14. That
        // lands on the price only when the format string puts it first.
        this.priceView.setText(CKUtil.getSpecialString(String.format(getContext().getString(R.string.view_product_price), price), 0, price.length(), getContext().getResources().getColor(R.color.main_red), 14.0f));
    }
}
