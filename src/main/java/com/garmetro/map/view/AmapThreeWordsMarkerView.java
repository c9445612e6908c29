package com.garmetro.map.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

/**
 * The marker AmapActivity puts on a three-words point: the words and the place they are near.
 */
public class AmapThreeWordsMarkerView extends LinearLayout {

    private final TextView wordsText;
    private final TextView nearText;

    public AmapThreeWordsMarkerView(Context context) {
        super(context);
        View.inflate(context, R.layout.view_amap_three_words_marker, this);
        wordsText = (TextView) findViewById(R.id.tvThreeWords);
        nearText = (TextView) findViewById(R.id.tvThreeWordsNear);
    }

    public void refreshView(String words, String near) {
        wordsText.setText(words);
        nearText.setText(near);
    }
}
