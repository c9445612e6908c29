/*
 * Supplies the rows of a related-videos list, each showing a thumbnail, title, subtitle and
 * formatted duration from one VideoIntroEntity. Row views are inflated once and then reused, with
 * their child views cached in a holder stored as the view's tag. The adapter keeps its own copy of
 * the items, and replaceItems swaps that copy wholesale before telling the list to redraw.
 */
package com.garmetro.map.view.video;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public final class RelatedVideoAdapter extends BaseAdapter {
    List<VideoIntroEntity> items;

    RelatedVideoAdapter(List<VideoIntroEntity> items) {
        // The incoming list is copied, so later changes to the caller's list do not reach the
        // adapter until replaceItems is called.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RelatedVideoViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a fresh row is inflated and
        // its holder is built; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            view = View.inflate(parent.getContext(), R.layout.cell_video_related_video_item, null);
            viewHolder = new RelatedVideoViewHolder();
            viewHolder.imageView = view.findViewById(R.id.ivImage);
            viewHolder.titleView = view.findViewById(R.id.tvTitle);
            viewHolder.subtitleView = view.findViewById(R.id.tvSubtitle);
            viewHolder.durationView = view.findViewById(R.id.tvVideoDuration);
            // Break strategy is set only when the row is created, because recycled rows keep it.
            CKUtil.setBreakStrategy(viewHolder.titleView, 0);
            CKUtil.setBreakStrategy(viewHolder.subtitleView, 0);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (RelatedVideoViewHolder) view.getTag();
        }

        VideoIntroEntity video = items.get(position);
        viewHolder.titleView.setText(video.title);
        viewHolder.durationView.setText(CKUtil.formatSecondToString(video.duration));
        viewHolder.subtitleView.setText(video.subtitle);
        // The image is requested at 160x90 dp converted to pixels.
        FrescoManager.setImageUri(viewHolder.imageView, video.url, CKUtil.dip2px(160), CKUtil.dip2px(90), null);

        return view;
    }

    /**
     * Clears and refills the same list instance that getCount and getView read, then notifies the
     * list so visible rows are rebound.
     */
    final void replaceItems(List<VideoIntroEntity> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Caches the four child views of one row so binding skips repeated findViewById calls.
     */
    public static final class RelatedVideoViewHolder {
        public SimpleDraweeView imageView;
        TextView titleView;
        TextView subtitleView;
        TextView durationView;
    }
}
