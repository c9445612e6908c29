package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

/**
 * A row of the About screen: a label on the left (the aboutItemLabel attribute), a value on the
 * right, and a "new" mark (e.g. a newer version to download).
 */
public class AboutItemView extends LinearLayout {
    private final TextView valueText;
    private final View newMark;

    public AboutItemView(Context context) {
        this(context, null);
    }

    public AboutItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AboutItemView);
        String label = a.getString(R.styleable.AboutItemView_aboutItemLabel);
        a.recycle();

        inflate(context, R.layout.view_about_item, this);
        ((TextView) findViewById(R.id.aboutItemLabelText)).setText(label);
        valueText = (TextView) findViewById(R.id.aboutItemValueText);
        newMark = findViewById(R.id.aboutItemNewMark);
    }

    public void setTextValue(CharSequence value) {
        valueText.setText(value);
    }

    public void setHasNew(boolean hasNew) {
        newMark.setVisibility(hasNew ? VISIBLE : GONE);
    }
}
