/*
 * Shows the redeem-code products as equal-width cells and marks one of them as selected by
 * position. The two-argument replaceData sets the selected position and loads the data. bindItem
 * sizes each cell from the width computed in the constructor, fills it, and compares the item's
 * index in the data with selectedPosition to set its selected look.
 */
package com.garmetro.map.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.nfc.KoreanTrafficCardProductCellView;

import java.util.Collection;

public class TrafficChargeProductAdapter extends BaseQuickAdapter<RedeemCodeStatusEntity.RedeemCodeProductEntity, TrafficChargeProductAdapter.ViewHolder> {

    private int selectedPosition = 0;
    private int itemWidth;

    public TrafficChargeProductAdapter() {
        super(R.layout.cell_traffic_charge_product);
        // Screen width less 64dp, split three ways; e.g. 1080px with dip2px(64) returning 192
        // gives 296.
        itemWidth = (int) ((CKUtil.getScreenWidth(CKMapApplication.getContext()) - CKUtil.dip2px(64)) / 3d);
    }

    public static class ViewHolder extends BaseViewHolder {
        private KoreanTrafficCardProductCellView cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = (KoreanTrafficCardProductCellView) view;
        }

    }

    private void bindItem(TrafficChargeProductAdapter.ViewHolder holder, RedeemCodeStatusEntity.RedeemCodeProductEntity entity) {
        holder.setIsRecyclable(false);

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cellView.getLayoutParams();
        // The height is the width times the fixed factor, so a width of 296 gives 199.
        layoutParams.height = (int) (itemWidth * 0.6728971962616822); // 高宽比
        layoutParams.leftMargin = CKUtil.dip2px(5);
        layoutParams.rightMargin = CKUtil.dip2px(5);
        layoutParams.topMargin = CKUtil.dip2px(5);
        layoutParams.bottomMargin = CKUtil.dip2px(5);
        holder.cellView.setLayoutParams(layoutParams);
        holder.cellView.updateData(entity);

        // The position is found with indexOf, so an item equal to an earlier one gets the earlier
        // index.
        int entityPosition = getData().indexOf(entity);
        holder.cellView.updateViewStatus(entityPosition == selectedPosition);
    }

    @Override
    public void convert(TrafficChargeProductAdapter.ViewHolder viewHolder, RedeemCodeStatusEntity.RedeemCodeProductEntity redeemCodeProductEntity) {
        bindItem(viewHolder, redeemCodeProductEntity);
    }

    public void replaceData(Collection<? extends RedeemCodeStatusEntity.RedeemCodeProductEntity> data, int selectedPosition) {
        // A selected position at or beyond the new data's size makes the whole call do nothing:
        // neither the selection nor the data changes.
        if (selectedPosition >= data.size()) {
            return;
        }
        this.selectedPosition = selectedPosition;
        replaceData(data);
    }
}
