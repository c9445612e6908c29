/*
 * Binds topic entries into rows that show a title plus up to three square images side by side.
 * Each bind computes the square size so that three images and two gaps fill the screen width minus
 * dip2px(16) on each side. It shows one image view per available URL and hides the rest, then
 * sizes the images container to fit only the images shown.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.surf.SurfTopicsResultEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SurfTopicListAdapter extends BaseQuickAdapter<SurfTopicsResultEntity.SurfTopicEntity, SurfTopicListAdapter.ViewHolder> {

    public SurfTopicListAdapter() {
        super(R.layout.cell_surf_topic_list, new ArrayList<>());
    }

    private static void bindTopic(ViewHolder holder, SurfTopicsResultEntity.SurfTopicEntity item) {
        holder.titleView.setText(item.topic);
        Context context = holder.titleView.getContext();
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.surf_topic_list_item_spacing);
        int size = (int) ((CKUtil.getScreenWidth(context) - CKUtil.dip2px(16.0f) * 2 - spacing * 2) / 3.0);
        for (int i = 0; i < holder.images.length; i++) {
            if (item.images.size() > i) {
                SimpleDraweeView view = holder.images[i];
                LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                imageLayoutParams.weight = size;
                imageLayoutParams.height = size;
                view.setLayoutParams(imageLayoutParams);
                FrescoManager.setImageUri(view, item.images.get(i), size, size, null);
                holder.images[i].setVisibility(View.VISIBLE);
            } else {
                holder.images[i].setVisibility(View.GONE);
            }
        }

        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) holder.imagesContainer.getLayoutParams();
        containerLayoutParams.width = item.images.size() * size + (item.images.size() - 1) * spacing;
        containerLayoutParams.height = size;
        holder.imagesContainer.setLayoutParams(containerLayoutParams);
    }

    @Override
    public void convert(ViewHolder helper, SurfTopicsResultEntity.SurfTopicEntity item) {
        helper.titleView.setText(item.topic);
        Context context = helper.titleView.getContext();
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.surf_topic_list_item_spacing);
        // Three equal squares plus two spacing gaps fit the width left after dip2px(16) on both
        // sides. With a 1080-px screen, 48-px margins and 24-px spacing, the size is (1080 - 96 -
        // 48) / 3 = 312 px, truncated to an int.
        int size = (int) ((CKUtil.getScreenWidth(context) - CKUtil.dip2px(16.0f) * 2 - spacing * 2) / 3.0);
        // The loop is bounded by the three image views, so URLs past the third are ignored. Image
        // views with no matching URL are hidden.
        for (int i = 0; i < helper.images.length; i++) {
            if (item.images.size() > i) {
                SimpleDraweeView view = helper.images[i];
                LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                imageLayoutParams.weight = size;
                // Height is set to the square size, and the image is requested at size × size.
                imageLayoutParams.height = size;
                view.setLayoutParams(imageLayoutParams);
                FrescoManager.setImageUri(view, item.images.get(i), size, size, null);
                helper.images[i].setVisibility(View.VISIBLE);
            } else {
                helper.images[i].setVisibility(View.GONE);
            }
        }

        // The container width covers only the shown images and the gaps between them. With two
        // images it is 2 × 312 + 24 = 648 px, and its height matches the square size.
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) helper.imagesContainer.getLayoutParams();
        containerLayoutParams.width = item.images.size() * size + (item.images.size() - 1) * spacing;
        containerLayoutParams.height = size;
        helper.imagesContainer.setLayoutParams(containerLayoutParams);
    }

    /**
     * Keeps the three image views in an array in layout order, so index i pairs with
     * item.images.get(i).
     */
    public class ViewHolder extends BaseViewHolder {
        private View imagesContainer;
        private TextView titleView;
        private SimpleDraweeView firstImage;
        private SimpleDraweeView secondImage;
        private SimpleDraweeView thirdImage;
        private SimpleDraweeView[] images = new SimpleDraweeView[3];

        public ViewHolder(View itemView) {
            super(itemView);
            imagesContainer = itemView.findViewById(R.id.imagesContainer);
            titleView = itemView.findViewById(R.id.tvTitle);
            titleView = itemView.findViewById(R.id.tvTitle);
            firstImage = itemView.findViewById(R.id.image1);
            secondImage = itemView.findViewById(R.id.image2);
            thirdImage = itemView.findViewById(R.id.image3);
            images[0] = firstImage;
            images[1] = secondImage;
            images[2] = thirdImage;
        }
    }

}
