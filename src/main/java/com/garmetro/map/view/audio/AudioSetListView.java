/*
 * Shows the audio items of the current playlist's set as a horizontal strip of name cells, and
 * starts playback when the user taps a cell other than the current audio. The constructor inflates
 * the layout and builds the adapter. It loads data once directly and once more after the first
 * layout with a nonzero height. refreshData reads the playlist from AudioManager2, and setData
 * hands its audio list to the adapter and scrolls toward the current audio. Each cell reads the
 * playlist again to mark the current audio as selected, and the open button only forwards its
 * click to a listener set from outside.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.audio.AudioEntity;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;

public class AudioSetListView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "AudioAreaListView";

    private RecyclerView recyclerView;
    private AudioSetAdapter adapter;

    private View.OnClickListener openClickListener;
    /**
     * Divisor for the cell width, so about two and a half cells fit across the usable width.
     */
    private static final double ITEM_RATIO = 2.5f;
    private int itemWidth;
    /**
     * Pixel sizes are converted from dp once when the class loads; the cell width, header width
     * and scroll offset are all built from them.
     */
    private static final int ITEM_SPACING = CKUtil.dip2px(10.0f);
    private static final int HORIZONTAL_PADDING = CKUtil.dip2px(16f);
    private static final int SIDE_WIDTH = CKUtil.dip2px(44f);

    public AudioSetListView(Context context) {
        this(context, null);
    }

    public AudioSetListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioSetListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_audio_set_list, this);

        findViewById(R.id.ta_open_audio_set).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.audio_listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // Reloads data after the first layout with a nonzero height, posted so it runs after the
        // current layout pass; the listener then removes itself so this happens only once.
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top > 0) {
                    // 确保recyclerView初始化之后才能调用setData
                    recyclerView.post(new Runnable() {
                        @Override public void run() {
                            refreshData();
                        }
                    });
                    recyclerView.removeOnLayoutChangeListener(this);
                }
            }
        });

        // Example: on a 1080px screen where 1dp is 2px, (1080 - 20*2 - 88) / 2.5 = 380.8,
        // truncated to 380px per cell.
        itemWidth = (int) ((CKUtil.getScreenWidth(getContext()) - ITEM_SPACING * 2 - SIDE_WIDTH) / ITEM_RATIO);
        adapter = new AudioSetAdapter(itemWidth);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                AudioEntity audio = (AudioEntity) adapter.getItem(position);
                AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
                if (audio != null && playlist != null) {
                    // Tapping the audio that is already current does nothing; otherwise the same
                    // position used to fetch the item is passed to playAudio as the index.
                    if (!audio.equals(playlist.getCurrentAudio())) {
                        AudioManager2.getInstance().playAudio(position, "direct_play");
                    }
                }
            }
        });
        // The header acts as a leading gap of width HORIZONTAL_PADDING - ITEM_SPACING, for example
        // 32 - 20 = 12px where 1dp is 2px.
        adapter.addHeaderView(inflate(getContext(), R.layout.cell_audio_area_header, null));
        ViewGroup header = adapter.getHeaderLayout();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.width = HORIZONTAL_PADDING - ITEM_SPACING;
        header.setLayoutParams(lp);
        recyclerView.setAdapter(adapter);
        // Loads data right away as well, so the list is filled before the layout listener fires.
        refreshData();
    }

    /**
     * With no playlist, the list is cleared through setData(null).
     */
    private void refreshData() {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        if (playlist != null) {
            setData(playlist.getAudioSet());
        } else {
            setData(null);
        }
    }

    private void setData(AudioSetEntity audioSet) {

        if (recyclerView == null || adapter == null) {
            return;
        }

        if (audioSet != null && audioSet.audio != null) {
            // Setting the same layout params back makes the RecyclerView request a new layout.
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            recyclerView.setLayoutParams(layoutParams);
            adapter.setNewData(audioSet.audio);

            AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
            if (playlist != null) {
                // Scrolls only when the shown set equals the playlist's own set.
                if (playlist.getAudioSet().equals(audioSet)) {
                    scrollToCurrentAudioPosition(audioSet.audio.size(), audioSet.audio.indexOf(playlist.getCurrentAudio()));
                }
            }
        } else {
            // A null set or a null audio list leaves the adapter with an empty list rather than
            // the old items.
            adapter.setNewData(new ArrayList<AudioEntity>(0));
        }
    }

    /**
     * Scrolls horizontally relative to the current offset, so each call adds to earlier scrolling.
     * Example: itemWidth 380, ITEM_SPACING 20, HORIZONTAL_PADDING 32 and position 3 give 380*2 +
     * 20*1 + 32 = 812px.
     */
    private void scrollToCurrentAudioPosition(int audioSetSize, int position) {
        if (recyclerView != null) {
            if (position < audioSetSize) {
                int dx = itemWidth * (position - 1) + ITEM_SPACING * (position - 2) + HORIZONTAL_PADDING;
                recyclerView.scrollBy(dx, 0);
            }
        }
    }

    /**
     * Rebinds every cell, which recomputes the selected item from the playlist's current audio.
     */
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnOpenAudioSetClickListener(View.OnClickListener listener) {
        this.openClickListener = listener;
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Only the open button is handled, and its click is passed on only when a listener is set.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ta_open_audio_set:
                if (openClickListener != null)
                    openClickListener.onClick(v);
                break;
            default:
                break;
        }
    }

    /**
     * Binds each AudioEntity to a cell whose name view is forced to the width computed by the
     * enclosing view.
     */
    public static class AudioSetAdapter extends BaseQuickAdapter<AudioEntity, AudioSetAdapter.AudioSetHolder> {
        int itemWidth;

        AudioSetAdapter(int itemWidth) {
            super(R.layout.cell_audio_area, new ArrayList<AudioEntity>(0));
            this.itemWidth = itemWidth;
        }

        private void updateHolder(AudioSetHolder holder, AudioEntity audio) {
            // Marks the holder as not recyclable, so the RecyclerView does not put it in its pool
            // for reuse.
            holder.setIsRecyclable(false);
            // The cast requires nameView to be the cell's root, since only a direct child of the
            // RecyclerView carries RecyclerView.LayoutParams.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.nameView.getLayoutParams();
            lp.width = itemWidth;
            holder.nameView.setLayoutParams(lp);
            holder.nameView.setText(audio.name);

            AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
            // Selected only when a playlist exists and this audio equals its current audio.
            holder.nameView.setSelected(playlist != null && audio.equals(playlist.getCurrentAudio()));
        }

        @Override protected void convert(AudioSetHolder holder, AudioEntity data) {
            updateHolder(holder, data);
        }

        public class AudioSetHolder extends BaseViewHolder {

            private TextView nameView;

            public AudioSetHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
