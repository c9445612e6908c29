package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A horizontal row of text items, one of them selected: a tap selects an item, which is drawn
 * larger and opaque and scrolled to the middle. getSelectedPosition is -1 until something is
 * selected.
 */
public class HorizontalWheelView extends HorizontalScrollView {
    private final LinearLayout itemContainer;
    private List<String> items;
    private int selectedPosition = -1;

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(itemContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setItems(List<String> items) {
        this.items = items;
        this.selectedPosition = -1;
        itemContainer.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView itemView = new TextView(getContext());
            itemView.setText(items.get(i));
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(padding, 0, padding, 0);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectIndex(index);
                }
            });
            itemContainer.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateItemStyles();
    }

    public List<String> getItems() {
        return items;
    }

    public void selectIndex(int index) {
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        selectedPosition = index;
        updateItemStyles();
        final View itemView = itemContainer.getChildAt(index);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(itemView.getLeft() + itemView.getWidth() / 2 - getWidth() / 2, 0);
            }
        });
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    private void updateItemStyles() {
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            TextView itemView = (TextView) itemContainer.getChildAt(i);
            boolean selected = i == selectedPosition;
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? 18 : 14);
            itemView.setTextColor(selected ? Color.WHITE : 0x99FFFFFF);
        }
    }
}
