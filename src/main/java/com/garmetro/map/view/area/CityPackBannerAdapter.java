/*
 * Feeds a banner pager with an indicator: one tab view and one page per CityPack, each page
 * showing the pack image and name, and a tap on a page hands its pack to the listener given at
 * construction. The list is stored by reference rather than copied. setData clears that stored
 * list and then copies the argument into it, so the argument must be a different list object from
 * the stored one.
 */
package com.garmetro.map.view.area;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.List;

public final class CityPackBannerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {

    /**
     * Receives the pack shown on the page that was tapped.
     */
    public interface OnBannerItemClickListener {
        void onItemClickListener(CityPack entity);
    }

    private List<CityPack> cityPacks;
    /**
     * Read when a tap happens rather than at bind time, and it must be non-null by then.
     */
    OnBannerItemClickListener clickListener;

    public CityPackBannerAdapter(List<CityPack> cityPacks, OnBannerItemClickListener clickListener) {
        this.cityPacks = cityPacks;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return cityPacks.size();
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        if(null == convertView){
            // Tabs carry no data, so every position gets the same layout; passing the container
            // with attach false lets the layout's root params apply.
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.cell_city_pack_banner_indicator, container, false);
        }
        return convertView;
    }

    @Override
    public View getViewForPage(int position, View convertView, ViewGroup container) {
        BannerViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.cell_city_pack_banner_view_pager, container, false);
            holder = new BannerViewHolder();
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.draweePackBanner);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_titlePackBanner);
            convertView.setTag(holder);
        } else{
            holder = (BannerViewHolder) convertView.getTag();
        }
        final CityPack pack = cityPacks.get(position);
        // 加载图片
        {
            // The target width and height come from dimension resources and are passed to
            // FrescoManager along with the pack's image URI.
            int imgWidth = holder.imageView.getResources().getDimensionPixelSize(R.dimen.city_pack_image_w);
            int imgHeight = holder.imageView.getResources().getDimensionPixelSize(R.dimen.city_pack_image_h);
            FrescoManager.setImageUri(holder.imageView, pack.image, imgWidth, imgHeight, null);
        }
        // 更新文本显示
        {
            // An empty or null name skips setText, which leaves whatever text the view already
            // had.
            if (!TextUtils.isEmpty(pack.name)) {
                holder.titleView.setText(pack.name);
            }
        }
        // Each bind installs a new listener that captures this position's pack, replacing the one
        // from the view's previous use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClickListener(pack);
            }
        });
        return convertView;
    }

    public void setData(List<CityPack> cityPacks){
        // Clears first, then copies, then notifies, so the indicator and pages rebuild from the
        // new count.
        this.cityPacks.clear();
        this.cityPacks.addAll(cityPacks);
        this.notifyDataSetChanged();
    }

    final class BannerViewHolder {
        SimpleDraweeView imageView;
        TextView titleView;
    }
}
