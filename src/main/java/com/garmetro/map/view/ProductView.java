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

    public void setProductName(String str) {
        this.nameView.setText(str);
    }

    public void setProductPrice(String str) {
        // A null price becomes "", so the str.length() call below cannot throw.
        if (TextUtils.isEmpty(str)) {
            str = "";
        }
        // Characters 0 to str.length() of the formatted text are colored main_red at size 14. That
        // lands on the price only when the format string puts it first.
        this.priceView.setText(CKUtil.getSpecialString(String.format(getContext().getString(R.string.view_product_price), str), 0, str.length(), getContext().getResources().getColor(R.color.main_red), 14.0f));
    }
}
