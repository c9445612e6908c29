/*
 * Shows the details of the video being played: title, subtitle, an optional description, an
 * optional related-place card and a list of related videos. refreshView fills all of these from
 * one VideoPlayInfoEntity and hands the related videos to the adapter created empty at
 * construction. Clicks on a related video or on the place card are passed to the
 * RelatedMessageListener set through setEventListener, if one is set. Each refresh also registers
 * a one-shot layout listener that scrolls back to the top once the new content has been laid out.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.entity.video.VideoPlayInfoEntity;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.NoScrollListView;
import com.garmetro.map.view.scrolllayout.ContentScrollView;

import java.util.ArrayList;

public class VideoRelatedMessageView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private ContentScrollView scrollView;

    private TextView titleView;
    private TextView subtitleView;
    private VideoMoreTextView descriptionView;
    private VideoRelatedPoiView relatedPoiView;
    private TextView relatedVideosTitleView;
    private NoScrollListView relatedListView;

    private RelatedVideoAdapter relatedAdapter;

    private RelatedMessageListener listener;

    public interface RelatedMessageListener {
        void onRelatedVideoClickListener(VideoIntroEntity video);
        void onClickPoiListener(FeatureEntity featureEntity);
    }

    public VideoRelatedMessageView(Context context) {
        this(context, null);
    }

    public VideoRelatedMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoRelatedMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_related_message_view, this);

        initView();
        setAction();
    }

    private void initView() {
        scrollView = findViewById(R.id.scrollView);

        titleView = findViewById(R.id.tvTitle);
        subtitleView = findViewById(R.id.tvSubtitle);
        descriptionView = findViewById(R.id.tvDescription);
        relatedPoiView = findViewById(R.id.relatedPoiView);

        relatedVideosTitleView = findViewById(R.id.tvRelatedVideosTitle);
        relatedListView = findViewById(R.id.listView);
        // Starts with an empty list so the list view has an adapter before any data arrives;
        // refreshView later fills the same adapter.
        relatedAdapter = new RelatedVideoAdapter(new ArrayList<VideoIntroEntity>(0));
        relatedListView.setAdapter(relatedAdapter);
    }

    private void setAction() {
        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    return;
                }
                // The clicked position indexes the adapter's current items, which refreshView last
                // replaced.
                VideoIntroEntity video = (VideoIntroEntity) relatedAdapter.getItem(position);
                listener.onRelatedVideoClickListener(video);
            }
        });
    }

    public void refreshView(final VideoPlayInfoEntity playInfo) {
        // A null argument is ignored and leaves the previous content on screen.
        if (playInfo == null) {
            return;
        }

        // Added on every refresh and removed on its first call, so each refresh scrolls to the top
        // once, after the new content has been measured.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        titleView.setText(playInfo.getVideo().title);

        subtitleView.setText(playInfo.getVideo().subtitle);

        // A null or empty description hides the view instead of leaving a blank gap.
        if (TextUtils.isEmpty(playInfo.getVideo().desc)) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(playInfo.getVideo().desc);
        }

        // With no related place, the card is hidden and its click listener removed, so a card left
        // over from an earlier video cannot fire.
        if (playInfo.getRelatedPoi() == null) {
            relatedPoiView.setVisibility(GONE);
            relatedPoiView.setOnClickListener(null);
        } else {
            relatedPoiView.setVisibility(VISIBLE);
            relatedPoiView.refreshView(playInfo.related_pois.title, playInfo.getRelatedPoi());
            relatedPoiView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (listener == null) {
                        return;
                    }
                    // The place is read from the captured playInfo at click time, so it matches
                    // the refresh that installed this listener.
                    listener.onClickPoiListener(playInfo.getRelatedPoi());
                }
            });
        }

        relatedVideosTitleView.setText(playInfo.related_videos.title);

        RelatedVideoAdapter adapter = relatedAdapter;
        ArrayList<VideoIntroEntity> videoIntros = playInfo.related_videos.videos;
        // Swaps the adapter's contents and triggers a redraw of the related list.
        adapter.replaceItems(videoIntros);
    }

    public void setEventListener(RelatedMessageListener listener) {
        this.listener = listener;
    }

    public void setOnScrollPositionChangeListener(ContentScrollView.OnScrollPositionChangeListener onScrollPositionChangeListener) {
        scrollView.setOnScrollPositionChangeListener(onScrollPositionChangeListener);
    }

    public void scrollTo(int y) {
        scrollView.scrollTo(0, y);
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so that later layout passes, such as scrolling or list updates, do not
        // keep resetting the scroll position.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        scrollTo(0);
    }
}
