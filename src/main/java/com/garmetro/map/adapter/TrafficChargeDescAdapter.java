/*
 * Lists key/value description rows, each item being a two-element list of key then value, with
 * every key column sized to the widest key. replaceData scans the new data for the longest key,
 * and bindItem uses it to fix each row's key width. The widths line up only for data loaded
 * through this replaceData override.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

import java.util.Collection;
import java.util.List;

public class TrafficChargeDescAdapter extends BaseQuickAdapter<List<String>, TrafficChargeDescAdapter.ViewHolder> {

    private String longestKey;

    public TrafficChargeDescAdapter() {
        super(R.layout.cell_traffic_charge_desc);
    }

    public static class ViewHolder extends BaseViewHolder {
        private View containerView;
        private TextView keyView;
        private TextView valueView;

        public ViewHolder(View view) {
            super(view);
            containerView = view;
            keyView = (TextView) view.findViewById(R.id.chargeDescKey);
            valueView = (TextView) view.findViewById(R.id.chargeDescValue);
        }

    }

    private void bindItem(ViewHolder holder, List<String> entity) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.containerView.getLayoutParams();
        layoutParams.topMargin = CKUtil.dip2px(8);
        layoutParams.bottomMargin = CKUtil.dip2px(8);
        holder.containerView.setLayoutParams(layoutParams);

        // The longest key is written into the view first so getTextViewWidth measures it. That
        // width is fixed on the layout params, and only then is the row's own key written over it.
        if (longestKey != null) {
            LinearLayout.LayoutParams keyLayoutParams = (LinearLayout.LayoutParams) holder.keyView.getLayoutParams();
            holder.keyView.setText(longestKey);
            keyLayoutParams.width = CKUtil.getTextViewWidth(holder.keyView);
            holder.keyView.setLayoutParams(keyLayoutParams);
        }

        // Rows whose list is not exactly two elements get no new text.
        if (entity.size() == 2) {
            holder.keyView.setText(entity.get(0));
            holder.valueView.setText(entity.get(1));
        }
    }

    @Override
    public void replaceData(Collection<? extends List<String>> data) {
        super.replaceData(data);

        List<List<String>> lists = getData();
        longestKey = null;
        for (int i = 0; i < lists.size(); i++) {
            List<String> list = lists.get(i);
            if (list == null || list.size() != 2) {
                continue;
            }

            // Keeps the first key of greatest length, because a tie fails the strict < comparison.
            // Rows that are null or not two elements are skipped, and longestKey stays null if
            // none qualify.
            longestKey = longestKey == null ? list.get(0) : longestKey.length() < list.get(0).length() ? list.get(0) : longestKey;
        }
    }

    @Override
    public void convert(ViewHolder viewHolder, List<String> strings) {
        bindItem(viewHolder, strings);
    }

}
