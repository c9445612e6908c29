/*
 * Shows the audio items of the current playlist's set in a two-column grid of image cells, sized
 * so that about three and a half rows are visible. The constructor computes the cell width from
 * the screen width and fixes the list height from it. It then builds the adapter and loads data
 * once directly and again after the first layout change. refreshData reads the playlist from
 * AudioManager2, passes its set to setData and scrolls toward the row of the current audio. Item
 * taps go to a listener supplied through setOnItemClickListener, and taps on the root or the close
 * button go to the close listener.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.audio.AudioEntity;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.manager.AudioManager2;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class AudioSetPickerView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = AudioSetPickerView.class.getSimpleName();

    private RecyclerView recyclerView;
    private AudioSetAdapter adapter;
    private int itemWidth;
    /**
     * The list is this many cell heights tall.
     */
    private static final double HEIGHT_RATIO = 3.5f;
    private static final double ASPECT_RATIO = 1.8;
    private static final int COLUMN_COUNT = 2;
    private static final int SPACING = CKUtil.dip2px(10f);
    private final int MARGIN = CKUtil.dip2px(20f);
    private View.OnClickListener closeClickListener;
    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    public AudioSetPickerView(Context context) {
        this(context, null);
    }

    public AudioSetPickerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioSetPickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_audio_set_picker, this);

        findViewById(R.id.audio_picker).setOnClickListener(this);
        findViewById(R.id.rootView).setOnClickListener(this);
        findViewById(R.id.ta_close).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.audio_listview);

        // Example: a 1080px screen where 1dp is 2px gives (1080 - 20 - 40*2) / 2 = 490px per
        // column, using integer division.
        itemWidth = (CKUtil.getScreenWidth(getContext()) - SPACING - MARGIN * 2) / COLUMN_COUNT;
        // The cast requires the RecyclerView's parent in the inflated layout to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        // The literal 2 columns matches COLUMN_COUNT used for the width above.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setLayoutParams(layoutParams);
        // The list height is HEIGHT_RATIO cell heights: (490 / 1.8) * 3.5 = 952.7, truncated to
        // 952px.
        layoutParams.height = (int) ((itemWidth / ASPECT_RATIO) * HEIGHT_RATIO);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setNestedScrollingEnabled(false);

        // Unlike the strip view, this reloads after the first layout change whatever its size,
        // then removes itself so it runs only once.
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 确保recyclerView初始化之后才能调用setData
                recyclerView.post(new Runnable() {
                    @Override public void run() {
                        refreshData();
                    }
                });
                recyclerView.removeOnLayoutChangeListener(this);
            }
        });

        adapter = new AudioSetAdapter(itemWidth);
        if (itemClickListener != null) {
            adapter.setOnItemClickListener(itemClickListener);
        }
        // The header gets zero height and full width, so it takes no vertical space in the grid.
        adapter.addHeaderView(inflate(getContext(), R.layout.cell_audio_area_header, null));
        ViewGroup headerLayout = adapter.getHeaderLayout();
        ViewGroup.LayoutParams headerLayoutLayoutParams = headerLayout.getLayoutParams();
        headerLayoutLayoutParams.height = 0;
        headerLayoutLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        recyclerView.setAdapter(adapter);
        refreshData();
    }

    /**
     * Does nothing when there is no playlist, leaving the current items. Otherwise the playlist's
     * set must be non-null, because it is passed to setData and read again here.
     */
    private void refreshData() {
        AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
        if (playlist != null) {
            setData(playlist.getAudioSet());
            if (playlist.getAudioSet().audio != null) {
                scrollToCurrentAudioPosition(playlist.getAudioSet().audio.indexOf(playlist.getCurrentAudio()));
            }
        }
    }

    /**
     * Scrolls down relative to the current offset by a distance built from the row of position in
     * two columns. Example: position 5, itemWidth 490 and SPACING 20 give row = 5/2 - 1 = 1 and dy
     * = 1*272.2 + 0*20 = 272px.
     */
    private void scrollToCurrentAudioPosition(int position) {
        if (recyclerView != null) {
            int row = position / 2 - 1;
            double dy = row * (itemWidth / ASPECT_RATIO) + (row - 1) * SPACING;
            recyclerView.scrollBy(0, (int) dy);
        }
    }

    private void setData(@NonNull AudioSetEntity audioSet) {
        if (recyclerView == null || adapter == null) {
            return;
        }
        // A null audio list becomes an empty list, so the adapter does not keep the previous
        // items.
        List<AudioEntity> data = audioSet.audio;
        if (data == null) {
            data = new ArrayList<>(0);
        }
        adapter.setNewData(data);
    }

    /**
     * Stores the listener and, if the adapter exists, applies it at once; null is accepted.
     */
    public void setOnItemClickListener(@Nullable BaseQuickAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
        if (adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        this.closeClickListener = listener;
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Taps on the root and on the close button both close. audio_picker also has this listener, so
     * it is clickable and consumes its own taps, but the default branch ignores them.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rootView:
            case R.id.ta_close:
                if (closeClickListener != null)
                    closeClickListener.onClick(v);
                break;
            default:
                break;
        }
    }

    /**
     * Binds each AudioEntity to a cell whose width is the column width and whose height is that
     * width divided by ASPECT_RATIO, e.g. 490 / 1.8 = 272px.
     */
    public static class AudioSetAdapter extends BaseQuickAdapter<AudioEntity, AudioSetAdapter.AudioSetHolder> {
        int itemWidth;

        AudioSetAdapter(int itemWidth) {
            super(R.layout.cell_audio_set_picker, new ArrayList<AudioEntity>());
            this.itemWidth = itemWidth;
        }

        private void updateHolder(AudioSetHolder holder, AudioEntity audio) {
            // The cast holds because cellView is the item view itself, a direct child of the
            // RecyclerView.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cellView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = (int) (itemWidth / ASPECT_RATIO);
            holder.cellView.setLayoutParams(layoutParams);

            // The image is requested at the same size as the cell.
            CKUtil.setImageUri(holder.imageView, audio.image, itemWidth, (int) (itemWidth / ASPECT_RATIO));
            holder.titleView.setText(audio.name);

            AudioManager2.Playlist playlist = AudioManager2.getInstance().getPlaylist();
            // Selected when a playlist exists and its current audio equals this one. The current
            // audio is dereferenced, so it must be non-null whenever a playlist exists.
            holder.titleView.setSelected(playlist != null && playlist.getCurrentAudio().equals(audio));

        }

        @Override protected void convert(AudioSetHolder holder, AudioEntity data) {
            updateHolder(holder, data);
        }

        public class AudioSetHolder extends BaseViewHolder {

            private View cellView;
            private SimpleDraweeView imageView;
            private TextView titleView;

            public AudioSetHolder(View itemView) {
                super(itemView);
                // cellView is the item root, which is the view updateHolder resizes.
                cellView = itemView;
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.iv);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
