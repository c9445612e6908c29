/*
 * Frame that shows the view_network_hint layout; the shorter constructors chain into the
 * three-argument one, so the layout is inflated exactly once whichever constructor is used.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;

public class NetworkHintView extends FrameLayout {
    public NetworkHintView(Context context) {
        this(context, null);
    }

    public NetworkHintView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public NetworkHintView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        View.inflate(context, R.layout.view_network_hint, this);
    }
}
