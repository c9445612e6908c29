package com.garmetro.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.R;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.entity.audio.AudioTabEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.service.AudioState;
import com.jaychang.srv.SimpleCell;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the audio guide of one area (MainAudioContentView): one tab per AudioTabEntity, whose
 * page lists the tab's audio sets (cover, name, count, and a mark on the set now playing). A tap
 * on a set goes to the cell click listener given to the constructor.
 */
public class AudioTabAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {

    private final SimpleCell.OnCellClickListener2<AudioSetViewHolder, AudioCellListener, AudioSetEntity> cellClickListener;
    private final List<AudioTabEntity> tabs = new ArrayList<>();
    private final List<RecyclerView> pages = new ArrayList<>();

    public AudioTabAdapter(SimpleCell.OnCellClickListener2<AudioSetViewHolder, AudioCellListener, AudioSetEntity> cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    public void setData(List<AudioTabEntity> tabs) {
        this.tabs.clear();
        this.tabs.addAll(tabs);
        pages.clear();
        notifyDataSetChanged();
    }

    /** Rebinds every page, so the playing mark follows the player. */
    public void refreshView() {
        for (RecyclerView page : pages) {
            if (page.getAdapter() != null) {
                page.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void scrollViewToTop(int position) {
        if (position >= 0 && position < pages.size()) {
            pages.get(position).smoothScrollToPosition(0);
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        TextView tabView = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.cell_audio_tab_title, container, false);
        tabView.setText(tabs.get(position).name);
        return tabView;
    }

    @Override
    public View getViewForPage(int position, View convertView, ViewGroup container) {
        while (pages.size() <= position) {
            RecyclerView page = new RecyclerView(container.getContext());
            page.setLayoutManager(new LinearLayoutManager(container.getContext()));
            pages.add(page);
        }
        RecyclerView page = pages.get(position);
        List<AudioSetEntity> sets = tabs.get(position).audio_set;
        page.setAdapter(new AudioSetListAdapter(sets == null ? new ArrayList<AudioSetEntity>(0) : sets));
        return page;
    }

    public static class AudioSetViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView coverView;
        final TextView nameView;
        final TextView countView;
        final TextView playingView;

        AudioSetViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_cover);
            nameView = itemView.findViewById(R.id.tv_name);
            countView = itemView.findViewById(R.id.tv_count);
            playingView = itemView.findViewById(R.id.tv_playing);
        }
    }

    /** The click listener of one cell: it hands the cell's set to the adapter's listener. */
    public class AudioCellListener implements View.OnClickListener {
        private final AudioSetViewHolder holder;
        private AudioSetEntity audioSet;

        AudioCellListener(AudioSetViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (cellClickListener != null && audioSet != null) {
                cellClickListener.onCellClicked(holder, this, audioSet);
            }
        }
    }

    private class AudioSetListAdapter extends RecyclerView.Adapter<AudioSetViewHolder> {
        private final List<AudioSetEntity> sets;

        AudioSetListAdapter(List<AudioSetEntity> sets) {
            this.sets = sets;
        }

        @NonNull
        @Override
        public AudioSetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AudioSetViewHolder holder = new AudioSetViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_audio_tab_set, parent, false));
            AudioCellListener listener = new AudioCellListener(holder);
            holder.itemView.setTag(listener);
            holder.itemView.setOnClickListener(listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AudioSetViewHolder holder, int position) {
            AudioSetEntity set = sets.get(position);
            ((AudioCellListener) holder.itemView.getTag()).audioSet = set;
            holder.nameView.setText(set.name);
            holder.countView.setText(set.count == null ? "" : set.count);
            if (set.image != null) {
                holder.coverView.setImageURI(set.image);
            }
            AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
            AudioState state = AudioManager2.getInstance().getAudioState();
            boolean playing = playlist != null && playlist.getAudioSet().equals(set)
                    && (state == AudioState.Playing || state == AudioState.Preparing);
            holder.playingView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return sets.size();
        }
    }
}
