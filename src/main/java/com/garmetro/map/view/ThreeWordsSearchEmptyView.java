/*
 * Fills itself with the view_three_words_search_empty layout and adds no behaviour. The shorter
 * constructors chain to the three-argument one, so XML and code creation give the same content.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;

public class ThreeWordsSearchEmptyView extends FrameLayout {
    public ThreeWordsSearchEmptyView(Context context) {
        this(context, null);
    }

    public ThreeWordsSearchEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeWordsSearchEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_three_words_search_empty, this);
    }
}
