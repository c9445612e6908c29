/*
 * Inflates a fixed row layout into itself and fills its icon, label and sub-text from three XML
 * attributes read once when built; afterwards the icon can be changed through a string resource
 * and the marker view shown or hidden.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class MyItemView extends RelativeLayout {

    private TextAwesome awesomeIcon;

    private TextView textLabel;

    private TextView subText;

    private View viewNew;

    public MyItemView(Context context) {
        this(context, null);
    }


    public MyItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public MyItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyItemView);
        // Values are read by position in the MyItemView styleable, so indexes 0, 1 and 2 must stay
        // the icon, label and sub-text attributes; an attribute left out in XML comes back null.
        String awesomeIconStr = a.getString(0);
        String textLabelStr = a.getString(1);
        String textSubStr = a.getString(2);
        a.recycle();

        inflate(getContext(), R.layout.view_my_item, this);
        awesomeIcon = findViewById(R.id.awesomeIcon);
        textLabel = findViewById(R.id.textLabel);
        subText = findViewById(R.id.subText);
        viewNew = findViewById(R.id.viewNew);

        awesomeIcon.setText(awesomeIconStr);
        textLabel.setText(textLabelStr);
        subText.setText(textSubStr);
    }

    public void setAwesomeIcon(int label) {
        awesomeIcon.setText(getContext().getString(label));
    }

    public void setHasNew(boolean hasNew) {
        viewNew.setVisibility(hasNew ? VISIBLE : GONE);
    }

}
