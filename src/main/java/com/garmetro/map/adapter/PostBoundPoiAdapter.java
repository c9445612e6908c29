/*
 * Binds BriefPoiEntity rows from cell_post_poi_bound_history and shows each entry's title with
 * region in a name view. That view grows with its text but is capped at maxWidth. On each bind the
 * width is first reset to wrap content, and the cap is applied after one layout pass.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

public class PostBoundPoiAdapter extends BaseQuickAdapter {
    /**
     * Computed once for each adapter as 65% of the screen width minus CKUtil.dip2px(36). For
     * example, a 1000-pixel screen where dip2px(36) gives 100 yields 650 minus 100 = 550.
     */
    int maxWidth = (int) (CKUtil.getScreenWidth(CKMapApplication.getContext()) * 0.65) - CKUtil.dip2px(36);

    public PostBoundPoiAdapter() {
        super(R.layout.cell_post_poi_bound_history);
    }

    @Override
    public void convert(BaseViewHolder baseViewHolder, Object item) {
        // The adapter may hand back a plain BaseViewHolder; in that case the child views are
        // looked up again for this bind.
        final ViewHolder holder = baseViewHolder instanceof ViewHolder
                ? (ViewHolder) baseViewHolder : new ViewHolder(baseViewHolder.itemView);
        final BriefPoiEntity entity = (BriefPoiEntity) item;

        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.nameView.getLayoutParams();
        // Reset to wrap content first, since a recycled row may still hold the capped width from
        // an earlier, longer title and would not measure the new text at its natural width.
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        holder.nameView.setLayoutParams(layoutParams);
        holder.nameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The width is known only after layout, so a text wider than maxWidth is fixed at
                // maxWidth here. The listener then removes itself, so it runs once for each bind.
                if (holder.nameView.getWidth() > maxWidth) {
                    layoutParams.width = maxWidth;
                    holder.nameView.setLayoutParams(layoutParams);
                }
                holder.nameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        holder.nameView.setText(entity.getTitleWithRegion());
    }

    /**
     * Holds the name and type-icon views; convert does not set the icon.
     */
    public static class ViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextAwesome iconView;

        public ViewHolder(View view) {
            super(view);
            iconView = (TextAwesome) view.findViewById(R.id.taTypeIcon);
            nameView = (TextView) view.findViewById(R.id.tvPoiName);
        }
    }

    private void bindTitle(final ViewHolder holder, final BriefPoiEntity entity) {
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.nameView.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        holder.nameView.setLayoutParams(layoutParams);
        holder.nameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (holder.nameView.getWidth() > maxWidth) {
                    layoutParams.width = maxWidth;
                    holder.nameView.setLayoutParams(layoutParams);
                }
                holder.nameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        holder.nameView.setText(entity.getTitleWithRegion());
    }
}
