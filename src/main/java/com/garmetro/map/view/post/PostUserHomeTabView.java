/*
 * Draws a tab label with an underline that switches between a selected and an unselected look. The
 * title and initial state come from the PostUserHomeTabView styleable attributes.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class PostUserHomeTabView extends LinearLayout {

    private TextView titleText;
    private View lineView;
    /**
     * Mirrors the last value passed to setItemSelected and is kept apart from View's own selected
     * state.
     */
    private boolean selected;

    public PostUserHomeTabView(Context context) {
        this(context, null);
    }

    public PostUserHomeTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostUserHomeTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PostUserHomeTabView);
        // Index 0 is read as the initial selection, defaulting to false, and index 1 as the tab
        // name, following the styleable's attribute order.
        boolean initialSelected = typedArray.getBoolean(0, false);
        String tabName = typedArray.getString(1);
        typedArray.recycle();

        inflate(context, R.layout.view_post_user_home_tab_view, this);

        titleText = findViewById(R.id.tvText);
        lineView = findViewById(R.id.line);
        titleText.setText(tabName);
        // Runs only after both child views are found, because setItemSelected uses them.
        setItemSelected(initialSelected);
    }

    public void setItemSelected(boolean selected) {
        this.selected = selected;

        titleText.setTextColor(getResources().getColor(selected ? R.color.taupe : R.color.dim_gray));
        // Bolds the selected title through the paint's fake-bold flag instead of changing the
        // typeface.
        titleText.getPaint().setFakeBoldText(selected);
        lineView.setVisibility(selected ? VISIBLE : GONE);
    }

    public boolean isItemSelected() {
        return selected;
    }
}
