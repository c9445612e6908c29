/*
 * Builds a title-only overlay for paging through a published post's images, showing the current
 * image number against the post's asset count. The post must be given through setPostEntity before
 * a position change has any effect.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.CKUtil;

public class ForegroundViewForSingleRowPost extends RelativeLayout {
    private TextView titleTextView;

    /**
     * -1 until a position is set, which keeps the title blank.
     */
    private int position = -1;
    private PostEntity postEntity;

    public ForegroundViewForSingleRowPost(Context context) {
        this(context, null);
    }

    public ForegroundViewForSingleRowPost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundViewForSingleRowPost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_foregound_view_for_single_row, this);
        initView();
    }

    private void initView() {
        View relativeLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.height = CKUtil.getTranslucentBarTitleHeight(getContext());
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setPadding(relativeLayout.getPaddingLeft(), relativeLayout.getTop() + CKUtil.getStatusBarHeight(getContext()), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());

        titleTextView = findViewById(R.id.textTitle);

        this.refreshTitleTextView();
    }

    private void refreshTitleTextView() {
        // For example, position 2 in a post with five assets shows "3/5".
        titleTextView.setText(position < 0 || postEntity == null ? "" : position + 1 + "/" + postEntity.assets.size());
    }

    public void setCurrentPosition(int position) {
        // Without a post the call is ignored and the stored position stays unchanged.
        if (postEntity == null) return;
        this.position = position;
        this.refreshTitleTextView();
    }

    /**
     * Stores the post first so that the setCurrentPosition call that follows passes its null check
     * and redraws the title.
     */
    public void setPostEntity(PostEntity postEntity, int position) {
        this.postEntity = postEntity;
        this.setCurrentPosition(position);
    }
}
