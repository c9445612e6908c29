/*
 * Supplies the pages and indicator cells for a banner carousel built on IndicatorViewPager, backed
 * by a list of AssetEntity that replaceItems swaps as a whole. Each page reuses a
 * PostBannerViewHolder kept in the view's tag, reports its position to the optional creation
 * listener and forwards taps to the click listener. Image assets are loaded through FrescoManager
 * at screen width, with a height that keeps the asset's aspect ratio. getItem maps any
 * non-negative index onto the list by modulo.
 */
package com.garmetro.map.view.post;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.AssetBaseEntity;
import com.garmetro.map.entity.posts.AssetEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.List;

public final class PostBannerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {
    /**
     * Mutated in place by replaceItems; getCount and every page bind read straight from it.
     */
    List<AssetEntity> items = new ArrayList<>();
    OnItemClickListener itemClickListener;
    private OnItemViewCreatedListener viewCreatedListener;

    /**
     * itemClickListener is invoked without a null check when a page is tapped, while
     * viewCreatedListener may be null.
     */
    PostBannerAdapter(OnItemClickListener itemClickListener, OnItemViewCreatedListener viewCreatedListener) {
        this.itemClickListener = itemClickListener;
        this.viewCreatedListener = viewCreatedListener;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final View getViewForTab(int position, View convertView, ViewGroup container) {
        // Indicator cells carry no per-position data, so a recycled convertView is returned as is
        // and a new one is inflated from a fixed layout.
        convertView = (convertView == null ? LayoutInflater.from(container.getContext())
                .inflate(R.layout.cell_post_banner_indicator, container, false) : convertView);
        return convertView;
    }

    @Override
    public final View getViewForPage(final int position, View convertView, ViewGroup container) {
        PostBannerViewHolder holder;
        // The holder is stored as the view's tag on first inflation, so a recycled page can reach
        // its image view without another findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.cell_post_banner_view_pager, container, false);
            holder = new PostBannerViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostBannerViewHolder) convertView.getTag();
        }
        final AssetEntity item = items.get(position);
        // The click listener is replaced on every bind so that a recycled view reports the
        // position it now shows, not the one it was first created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                itemClickListener.onItemClickListener(position);
            }
        });
        if (viewCreatedListener != null) {
            viewCreatedListener.onItemViewCreatedListener(position);
        }

        // Only image assets are bound; for any other type the holder's image view is not touched.
        if (AssetBaseEntity.Type.IMAGE.getValue().equals(item.type)) {
            int width = CKUtil.getScreenWidth(holder.imageView.getContext());
            // Scales the asset's height by its aspect ratio to the screen width: a 1080-pixel
            // screen and an 800x600 asset give 600 * 1080 / 800 = 810. The leading 1.0 makes the
            // arithmetic floating-point, so nothing is truncated before the final cast.
            int height = (int) (1.0 * item.height * width / item.width);
            FrescoManager.setImageUri(holder.imageView, item.oss_url, width, height, null);
            ScalingUtils.ScaleType actualImageScaleType;
            // A fill mode of "fit" shows the whole image with FIT_CENTER; any other value,
            // including null, crops it to fill the page with CENTER_CROP.
            if ("fit".equals(item.fill_mode)) {
                actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            } else {
                actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP;
            }
            holder.imageView.getHierarchy().setActualImageScaleType(actualImageScaleType);
        }
        return convertView;
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's list, then
     * notifies the pager so that every page is rebuilt.
     */
    final void replaceItems(List<AssetEntity> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    final AssetEntity getItem(int index) {
        // Returns null for a negative index or an empty list; the empty check also prevents a
        // modulo by zero. Otherwise the index wraps around: with 3 items, index 7 maps to 7 % 3 =
        // 1.
        if (index < 0 || this.getCount() <= 0) {
            return null;
        }
        return this.items.get(index % this.getCount());
    }

    static final class PostBannerViewHolder {
        SimpleDraweeView imageView;

        PostBannerViewHolder(View itemView) {
            imageView = itemView.findViewById(R.id.ivImage);
        }
    }

    /**
     * Called on every page bind with that page's position, after the click listener is set and
     * before the image is loaded.
     */
    interface OnItemViewCreatedListener {
        void onItemViewCreatedListener(int position);
    }

    public interface OnItemClickListener {
        public void onItemClickListener(int position);
    }
}
