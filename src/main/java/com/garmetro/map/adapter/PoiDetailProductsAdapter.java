/*
 * Lists products in a POI detail view. Each cell shows a thumbnail, a title, a price, an optional
 * original price drawn with strike-through, and an action label. convert binds one ProductEntity
 * per cell and loads the thumbnail as a fixed 68 dp square.
 */
package com.garmetro.map.adapter;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class PoiDetailProductsAdapter extends BaseQuickAdapter {

    /**
     * The holder keeps direct references to the five views, so convert does not look them up again
     * on every bind.
     */
    public static class ViewHolder extends BaseViewHolder {
        private SimpleDraweeView thumbnail;
        private TextView titleView;
        private TextView priceView;
        private TextView originPriceView;
        private TextView actionView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.ivImage);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            this.priceView = (TextView) itemView.findViewById(R.id.tvPrice);
            this.originPriceView = (TextView) itemView.findViewById(R.id.tvOriginPrice);
            this.actionView = (TextView) itemView.findViewById(R.id.tvOpenWxShoppingMall);
        }
    }


    /**
     * Starts with an empty list; products are supplied later through the base adapter's data
     * methods.
     */
    public PoiDetailProductsAdapter() {
        super(R.layout.cell_poi_detail_product_layout, new ArrayList());
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    private static void bindProduct(ViewHolder holder, ProductEntity data) {
        holder.titleView.setText(data.title);
        holder.priceView.setText(data.price);
        holder.originPriceView.setVisibility(TextUtils.isEmpty(data.origin_price) ? View.GONE : View.VISIBLE);
        holder.originPriceView.setText(data.origin_price);
        holder.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.actionView.setText(data.action_name);
        int size = CKUtil.dip2px(68.0f);
        FrescoManager.setImageUri(holder.thumbnail, data.thumbnail, size, size, null);
    }

    @Override
    public void convert(BaseViewHolder holder, Object data) {
        ViewHolder viewHolder = (ViewHolder) holder;
        ProductEntity product = (ProductEntity) data;
        viewHolder.titleView.setText(product.title);
        viewHolder.priceView.setText(product.price);
        // An empty original price hides the view, but its text is still set, so a reused holder is
        // overwritten rather than left holding an old value.
        viewHolder.originPriceView.setVisibility(TextUtils.isEmpty(product.origin_price) ? View.GONE : View.VISIBLE);
        viewHolder.originPriceView.setText(product.origin_price);
        // setFlags replaces the whole flag set rather than adding to it, so strike-through is the
        // only flag left on this paint.
        viewHolder.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        viewHolder.actionView.setText(product.action_name);
        // 68 dp converted to pixels for the current density, e.g. 204 px at 3x; the thumbnail is
        // requested at that square size.
        int size = CKUtil.dip2px(68.0f);
        FrescoManager.setImageUri(viewHolder.thumbnail, product.thumbnail, size, size, null);
    }
}
