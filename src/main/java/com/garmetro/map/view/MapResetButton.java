/*
 * A FrameLayout that only inflates view_map_reset_button into itself and adds no behaviour. The
 * two shorter constructors chain to the three-argument one.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.R;

public class MapResetButton extends FrameLayout {

    public MapResetButton(@NonNull Context context) {
        this(context, null);
    }

    public MapResetButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapResetButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_map_reset_button, this);
    }
}
