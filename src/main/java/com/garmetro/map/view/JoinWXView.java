/*
 * Custom frame that fills itself with the join_wx_group layout from each of its three
 * constructors, so it shows the same fixed content whether built in code or inflated from XML.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;

public class JoinWXView extends FrameLayout {
    public JoinWXView(Context context) {
        super(context);
        init();
    }

    public JoinWXView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public JoinWXView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.join_wx_group, this);
    }
}
