package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

public class poiDetailExtraMessageView extends LinearLayout {
    private TextView titleView;
    private PoiDetailMoreTextView valueView;

    public poiDetailExtraMessageView(Context context) {
        this(context, null);
    }

    public poiDetailExtraMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public poiDetailExtraMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_poi_detail_extra_message_layout, this);
        titleView = findViewById(R.id.tvTitle);
        valueView = findViewById(R.id.tvValue);
    }

    public void setMessage(String title, String message) {
        titleView.setText(title);
        // Setting the value resets its line cap and schedules the collapse check that
        // PoiDetailMoreTextView runs after layout.
        valueView.setText(message);
    }

    public int getTitleWidth() {
        // This should be called after setMessage, because the width is measured for the current
        // title text.
        return CKUtil.getTextViewWidth(titleView);
    }

    public void setTitleViewWidth(int width) {
        // Writes the width back through setLayoutParams so the change is applied on the next
        // layout.
        LayoutParams lp = (LayoutParams) titleView.getLayoutParams();
        lp.width = width;
        titleView.setLayoutParams(lp);
    }

    public void setMoreTextViewEventListener(PoiDetailMoreTextView.MoreTextLinesListener listener) {
        valueView.setEventListener(listener);
    }
}
