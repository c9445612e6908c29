/*
 * Shows redeem codes in a RecyclerView, each card carrying the code's name, expiry date, code
 * text, a gift badge and a formatted price. Card height is computed once in the constructor from
 * the application context's screen width. bindItem applies that height with fixed margins on every
 * bind before filling the text.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.CustomFontTextView;

public class TrafficChargeCodeAdapter extends BaseQuickAdapter<RedeemCodeStatusEntity.RedeemCodeEntity, TrafficChargeCodeAdapter.ViewHolder> {

    private int itemHeight;

    public TrafficChargeCodeAdapter() {
        super(R.layout.cell_traffic_charge_code);
        // Height is the screen width less 20dp, multiplied by the fixed factor; e.g. 1080px with
        // dip2px(20) returning 60 gives 1020 × 0.2648, truncated to 270.
        this.itemHeight = (int) ((CKUtil.getScreenWidth(CKMapApplication.getContext()) - CKUtil.dip2px(20)) * 0.2647887323943662);
    }

    public static class ViewHolder extends BaseViewHolder {
        private View containerView;
        private CustomFontTextView nameView;
        private TextView dateView;
        private TextView codeView;
        private CustomFontTextView priceView;
        private ImageView giftImage;

        public ViewHolder(View view) {
            super(view);
            containerView = view.findViewById(R.id.containerView);
            nameView = (CustomFontTextView) view.findViewById(R.id.chargeCodeNameTextView);
            dateView = (TextView) view.findViewById(R.id.chargeCodeDateTextView);
            codeView = (TextView) view.findViewById(R.id.chargeCodeCodeTextView);
            priceView = (CustomFontTextView) view.findViewById(R.id.chargeCodePriceTextView);
            giftImage = (ImageView) view.findViewById(R.id.chargeCodeGiftImage);
        }

    }

    private void bindItem(TrafficChargeCodeAdapter.ViewHolder holder, RedeemCodeStatusEntity.RedeemCodeEntity entity) {
        // Height and margins are reset on every bind so recycled cards all match; the cast
        // requires containerView to sit directly in the RecyclerView.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.containerView.getLayoutParams();
        layoutParams.height = itemHeight;
        layoutParams.topMargin = CKUtil.dip2px(2);
        layoutParams.bottomMargin = CKUtil.dip2px(4);
        holder.containerView.setLayoutParams(layoutParams);

        // 小标题
        holder.nameView.setText(entity.name);

        // 截至日期
        if (System.currentTimeMillis() > entity.expire_ts) {
            // 过期不显示
            holder.dateView.setText("");
        } else {
            // Reached only while the current time has not passed expire_ts (an equal value still
            // shows the date); otherwise the date text is blanked. The date uses a Chinese
            // year-month-day pattern after a valid-until prefix.
            holder.dateView.setText("有效期至" + CKUtil.formatTimestampToDateString(entity.expire_ts, "yyyy年MM月dd日"));
        }

        // 赠送标签
        holder.giftImage.setVisibility(entity.isGiftCode() ? View.VISIBLE : View.GONE);
        // 兑换码
        holder.codeView.setText(entity.code);
        // 现金价格
        holder.priceView.setText(NfcUtil.formatKRPrice(entity.amount) + "韩元");
    }

    @Override
    public void convert(TrafficChargeCodeAdapter.ViewHolder viewHolder, RedeemCodeStatusEntity.RedeemCodeEntity redeemCodeEntity) {
        bindItem(viewHolder, redeemCodeEntity);
    }


}
