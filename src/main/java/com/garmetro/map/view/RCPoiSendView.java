/*
 * Shows a place name with send and close buttons and passes each tap to a PoiSendListener. The
 * name view is looked up once in the constructor and updated through setPoiName. Both buttons
 * check for a listener at click time, so setEventListener may be called at any point.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class RCPoiSendView extends LinearLayout {

    private PoiSendListener listener;
    private TextView poiNameText;

    public RCPoiSendView(Context context) {
        this(context, null);
    }

    public RCPoiSendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RCPoiSendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.rc_poi_send_view, this);
        poiNameText = (TextView) findViewById(R.id.tvPoiName);
        // A plain OnClickListener passes every tap on, rapid repeats included.
        findViewById(R.id.tvSend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSendClicked();
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCloseClicked();
                }
            }
        });
    }

    public void setPoiName(String poiName) {
        // Replaces the shown name directly on the TextView; this class keeps no copy of it.
        poiNameText.setText(poiName);
    }

    public void setEventListener(PoiSendListener listener) {
        this.listener = listener;
    }

    public interface PoiSendListener {

        void onSendClicked();

        void onCloseClicked();
    }
}
