/*
 * Binds a list of VideoEntity items into cells of R.layout.cell_surf_video_list, each showing a
 * poster image above a title and subtitle. The library calls convert for every visible row, which
 * hands off to bindCell. bindCell resizes the poster view to a height derived from the screen
 * width, then asks FrescoManager to load the url at that same size.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SurfVideoListAdapter extends BaseQuickAdapter<VideoEntity, SurfVideoListAdapter.ViewHolder> {

    public class ViewHolder extends BaseViewHolder {
        private SimpleDraweeView imageView;
        private TextView titleView;
        private TextView subtitleView;

        public ViewHolder(View view) {
            super(view);
            imageView = (SimpleDraweeView) view.findViewById(R.id.ivImage);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            subtitleView = (TextView) view.findViewById(R.id.tvSubTitle);
        }
    }

    public SurfVideoListAdapter() {
        super(R.layout.cell_surf_video_list, new ArrayList<>());
    }

    /**
     * The width is the screen width minus 16dp on each side, and the height is that width divided
     * by the fixed constant; e.g. with a 1080px screen and dip2px(16) returning 48, width is 984
     * and height truncates to 568.
     */
    private static void bindCell(ViewHolder viewHolder, VideoEntity videoEntity) {
        int posterWidth = CKUtil.getScreenWidth(viewHolder.imageView.getContext()) - CKUtil.dip2px(16) * 2;
        int posterHeight = (int) (posterWidth / 1.7323232323232323);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
        layoutParams.height = posterHeight;
        viewHolder.imageView.setLayoutParams(layoutParams);

        FrescoManager.setImageUri(viewHolder.imageView, videoEntity.url, posterWidth, posterHeight, null);
        viewHolder.titleView.setText(videoEntity.title);
        viewHolder.subtitleView.setText(videoEntity.subtitle);
    }

    @Override
    public void convert(ViewHolder viewHolder, VideoEntity videoEntity) {
        bindCell(viewHolder, videoEntity);
    }
}
