/*
 * Feeds a paged banner with one page and one indicator per video entry. Page and indicator views
 * are recycled through view-holder tags and registered in two SparseArrays keyed by position. The
 * modulo-based accessors and the progress setters read those registries back. The list starts
 * empty, so nothing shows until setEntries runs; setEntries also clears both registries, which
 * drops views bound to an old list. Positions passed to the accessors may exceed the entry count,
 * as with a looping pager, and are reduced with the remainder.
 */
package com.garmetro.map.view.video;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoIntroEntity;

import java.util.ArrayList;
import java.util.List;

final public class VideoBannerPagerAdapter extends com.shizhefei.view.indicator.IndicatorViewPager.IndicatorViewPagerAdapter {

    /**
     * Indicator seek bars by position, filled in getViewForTab and read by the two progress
     * methods.
     */
    SparseArray<SeekBar> seekBars = new SparseArray<>();
    SparseArray<VideoBannerViewPagerItemView> pageViews = new SparseArray<>();
    OnItemClickListener itemClickListener;
    private OnItemViewCreatedListener itemViewCreatedListener;
    /**
     * Starts empty, so getCount is 0 until setEntries runs.
     */
    List<VideoIntroEntity> entities = new ArrayList<>(0);


    VideoBannerPagerAdapter(OnItemClickListener itemClickListener, OnItemViewCreatedListener itemViewCreatedListener) {
        this.itemClickListener = itemClickListener;
        this.itemViewCreatedListener = itemViewCreatedListener;
    }

    @Override
    public final int getCount() {
        return entities.size();
    }

    @Override
    public final View getViewForTab(final int position, View tabView, ViewGroup container) {
        IndicatorViewHolder indicatorViewHolder;
        if (tabView == null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            tabView = inflater.inflate(R.layout.cell_video_banner_indicator, container, false);
            indicatorViewHolder = new IndicatorViewHolder();
            indicatorViewHolder.seekBar = (SeekBar) tabView.findViewById(R.id.videoSeekBar);
            tabView.setTag(indicatorViewHolder);
        } else {
            indicatorViewHolder = (IndicatorViewHolder) tabView.getTag();
        }

        // Disabled so the bar only displays progress and cannot be dragged.
        indicatorViewHolder.seekBar.setEnabled(false);
        // A later call for the same position replaces the bar stored here.
        seekBars.put(position, indicatorViewHolder.seekBar);
        return tabView;
    }

    @Override
    public final View getViewForPage(final int index, View spu, ViewGroup container) {
        PageViewHolder idv;
        if (spu == null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            spu = inflater.inflate(R.layout.cell_video_banner_view_pager, container, false);
            idv = new PageViewHolder();
            idv.pageView = (VideoBannerViewPagerItemView) spu;
            spu.setTag(idv);
        } else {
            idv = (PageViewHolder) spu.getTag();
        }
        final VideoIntroEntity entity = entities.get(index);

        // The listener captures the entity bound now, so a recycled view reports whichever entity
        // it was bound to last.
        spu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClickListener(entity);
            }
        });

        idv.pageView.setData(entity, index);
        idv.pageView.setVideoPlayerViewVisible(false);

        if (getCount() <= 1) { // 如果只有一个，那么让其一直显示
            // With a single entry, only the first bound view is registered and only that bind
            // notifies the listener; later binds just return the view.
            if (pageViews.size() > 0) {
                return spu;
            }
        }

        pageViews.put(index, idv.pageView);
        // Fired after the view is registered, so the listener can already fetch it through
        // getPageView.
        if (itemViewCreatedListener != null) {
            itemViewCreatedListener.onItemViewCreatedListener(index);
        }
        return spu;
    }

    final void setEntries(List<VideoIntroEntity> entries) {
        this.entities.clear();

        // Cleared before notifyDataSetChanged so views rebuilt for the new list register fresh.
        seekBars.clear();
        pageViews.clear();
        this.entities.addAll(entries);

        notifyDataSetChanged();
    }

    final VideoIntroEntity getEntity(int position) {
        // A negative position or an empty list yields null; otherwise, with 3 entries, position 7
        // maps to 7 % 3 = 1.
        if (position < 0 || getCount() <= 0) {
            return null;
        }

        position = position % getCount();
        return entities.get(position);
    }

    final VideoBannerViewPagerItemView getPageView(int position) {
        if (getCount() <= 0) {
            return null;
        }

        position = position % getCount();
        return pageViews.get(position);
    }


    /**
     * 同步Indicator的进度
     *
     * @param currentPosition 当前的Viewpager的position。如果是无限循环，则为置中位置的position。
     */
    final void syncIndicatorProgress(int currentPosition) {
        if (getCount() <= 0) {
            return;
        }

        // Example with 3 entries: position 4 becomes 1, so bar 0 is set full and bars 1 and 2 are
        // reset to 0.
        currentPosition = currentPosition % getCount();

        for (int i = 0; i < seekBars.size(); i++) {
            SeekBar seekBar = seekBars.get(i);
            // 5000 is a fixed scale here; setIndicatorProgress later sets its own max on the bar
            // it updates.
            seekBar.setMax(5000);
            seekBar.setProgress(i < currentPosition ? 5000 : 0);
        }
    }

    /**
     * 修改Indicator上的进度
     *
     * @param position 当前的Viewpager的position。如果是无限循环，则为置中位置的position。
     */
    final void setIndicatorProgress(int position, int progress, int max) {
        if (getCount() <= 0) {
            return;
        }

        position = position % getCount();

        // Updates only this bar; the others keep what syncIndicatorProgress set.
        SeekBar seekBar = seekBars.get(position);
        seekBar.setMax(max);
        seekBar.setProgress(progress);

    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it skip the
     * registry reset done in setEntries.
     */
    final List<VideoIntroEntity> getEntities() {
        return entities;
    }

    final boolean hasMultiplePages() {
        return getCount() > 1;
    }

    interface OnItemViewCreatedListener {
        void onItemViewCreatedListener(int position);
    }

    public interface OnItemClickListener {
        void onItemClickListener(VideoIntroEntity entity);
    }

    final class PageViewHolder {
        VideoBannerViewPagerItemView pageView;
    }

    final class IndicatorViewHolder {
        SeekBar seekBar;
    }
}
