/*
 * Lists fare options as text made of the type name and the fare, showing one option as selected
 * through the text view's selected state. convert records which holder last drew each position, so
 * setSelectedPosition can move the selection between rows that are already bound. When no holder
 * exists for a position, only the index is stored, and the next convert of that row marks it.
 * replaceData rebuilds the holder map so positions from the old list are not reused.
 */
package com.garmetro.map.adapter;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionFareEntity;

import java.util.Collection;

public class RouteLineFareAdapter extends BaseQuickAdapter {

    private int        selectedPosition;
    private ViewHolder selectedHolder;

    /**
     * Maps a position to the holder that last bound it; an entry is overwritten whenever that row
     * is rebound.
     */
    private SparseArray<ViewHolder> holders = new SparseArray<>();

    public RouteLineFareAdapter() {
        super(R.layout.cell_route_line_fare);
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void convert(BaseViewHolder holder, Object item) {
        ViewHolder h = (ViewHolder) holder;
            DirectionFareEntity fare = (DirectionFareEntity) item;

            // The position is found by indexOf, so equal fares share the first matching index.
            int pos = getData().indexOf(fare);
            boolean hasSelected = pos == selectedPosition;
            h.text.setSelected(hasSelected);
            String typeName = fare.getTypeName();
            if (TextUtils.isEmpty(typeName)) {
                // Falls back to the raw type when the type name is empty.
                typeName = fare.getType();
            }
            // No separator is added, so type name Adult and fare 3 give Adult3.
            h.text.setText(typeName +fare.getFare());
            holders.put(pos, h);
    }

    private void bindFare(ViewHolder holder, DirectionFareEntity fare) {
        int pos = getData().indexOf(fare);
        boolean hasSelected = pos == selectedPosition;
        holder.text.setSelected(hasSelected);
        String typeName = fare.getTypeName();
        if (TextUtils.isEmpty(typeName)) {
            typeName = fare.getType();
        }
        holder.text.setText(typeName +fare.getFare());
        holders.put(pos, holder);
    }

    @Override
    public void replaceData(Collection data) {
        super.replaceData(data);
        holders = new SparseArray<>(data.size());
    }

    /**
     * Moves the selected state from the previous holder to the given one; the holder must not be
     * null.
     */
    private void selectHolder(ViewHolder holder, int pos) {
        if (selectedHolder != null) {
            selectedHolder.text.setSelected(false);
        }
        selectedHolder = holder;
        selectedHolder.text.setSelected(true);
        selectedPosition = pos;
    }

    public void setSelectedPosition(int position) {
        // Positions at or past the end of the list are ignored.
        if (position >= getData().size()) {
            return;
        }
        ViewHolder holder = holders.get(position);
        if (holder == null) {
            selectedPosition = position;
        } else {
            if (selectedHolder != null) {
                selectedHolder.text.setSelected(false);
            }
            selectedHolder = holder;
            selectedHolder.text.setSelected(true);
            selectedPosition = position;
        }
    }

    public static class ViewHolder extends BaseViewHolder {

        public TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.tvText);
        }
    }
}
