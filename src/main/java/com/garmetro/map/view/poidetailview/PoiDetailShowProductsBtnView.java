package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;

public class PoiDetailShowProductsBtnView extends FrameLayout {
    public PoiDetailShowProductsBtnView(Context context) {
        this(context, null);
    }

    public PoiDetailShowProductsBtnView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiDetailShowProductsBtnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only inflates its layout into this frame. It holds no state and no listeners.
        inflate(context, R.layout.view_poi_detail_show_productls_btn_ayout, this);
    }
}
