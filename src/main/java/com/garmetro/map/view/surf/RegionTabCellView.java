/*
 * A tab cell that inflates a layout with a name label and a selection marker, and restyles both to
 * match the selection flag it is given.
 */
package com.garmetro.map.view.surf;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class RegionTabCellView extends RelativeLayout {
    private         TextView nameView;
    private         View     selectedTipsView;

    public RegionTabCellView(Context context) {
        this(context, null);
    }

    public RegionTabCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegionTabCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_region_tab_cell, this);
        nameView = findViewById(R.id.tvName);
        selectedTipsView = findViewById(R.id.ivSelectedTips);
    }

    /**
     * A selected cell gets 19sp bold taupe text and a visible marker. An unselected cell gets 16sp
     * regular dim gray text, and its marker is removed from layout. Each branch sets every one of
     * these properties, so a reused cell never keeps styling from its other state.
     */
    public void refreshSelected(boolean isSelected) {
        if (isSelected) {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
            nameView.setTextColor(nameView.getResources().getColor(R.color.taupe));
            nameView.getPaint().setFakeBoldText(true);
            selectedTipsView.setVisibility(VISIBLE);
        } else {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            nameView.setTextColor(nameView.getResources().getColor(R.color.dim_gray));
            nameView.getPaint().setFakeBoldText(false);
            selectedTipsView.setVisibility(GONE);
        }
    }

    public void setName(String name) {
        nameView.setText(name);
    }
}
