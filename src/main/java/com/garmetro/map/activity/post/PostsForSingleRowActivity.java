/*
 * Shows a list of posts one per row, opened at a chosen post, with an image footer after the last
 * row. startActivity serializes the list and the position into the intent and skips the launch
 * when the list is null or empty. onInternalCreate runs the base setup, fills the adapter that
 * initViews created and scrolls to the clamped position, and finishes at once if no posts arrived.
 */
package com.garmetro.map.activity.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.core.math.MathUtils;

import com.garmetro.map.R;
import com.garmetro.map.adapter.PostListAdapter;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.CKUtil;

import java.io.Serializable;
import java.util.List;

public class PostsForSingleRowActivity extends PostsBaseSingleRowActivity {

    private static final String EXTRA_POST_LIST = "post_list";
    private static final String EXTRA_POSITION  = "position";

    /**
     * The list is cast to Serializable, so a List implementation that is not Serializable throws
     * ClassCastException here, while ArrayList passes. curPos is not checked here;
     * onInternalCreate clamps it.
     */
    public static void startActivity(Context context, List<PostEntity> postEntities, int curPos) {
        if (postEntities != null && !postEntities.isEmpty()) {
            Intent intent = new Intent(context, PostsForSingleRowActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_POST_LIST, (Serializable) postEntities);
            intent.putExtras(bundle);
            intent.putExtra(EXTRA_POSITION, curPos);
            context.startActivity(intent);
        }
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        Intent intent = getIntent();
        @SuppressWarnings("unchecked")
        List<PostEntity> postEntities = (List<PostEntity>) intent.getSerializableExtra(EXTRA_POST_LIST);
        // Returning after finish() keeps the adapter and selection code from running without data.
        if (postEntities == null || postEntities.isEmpty()) {
            finish();
            return;
        }

        adapter.addData(postEntities);
        int pos = intent.getIntExtra(EXTRA_POSITION, 0);
        // Clamping keeps the selection on a real post: with 5 posts a position of 9 selects index
        // 4 and -1 selects index 0, and a missing position extra defaults to 0.
        listView.setSelection(MathUtils.clamp(pos, 0, postEntities.size() - 1));
    }

    @Override
    protected final void initViews() {
        super.initViews();

        setContentView(R.layout.activity_surf_post_single_list);
        backButton = findViewById(R.id.awesomeTitleBack);
        imageListView = findViewById(R.id.bigImageView);

        listLayout = findViewById(R.id.listViewWithPlaceHolderLayout);
        listView = listLayout.getOverScrollListView();
        adapter = new PostListAdapter(this, this);
        listView.setAdapter(adapter);
        // The footer sits below the last post to mark the end of the list.
        ImageView footer = new ImageView(this);
        footer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footer.setImageResource(R.drawable.no_more_logo);
        footer.setPadding(0, CKUtil.dip2px(40f), 0, CKUtil.dip2px(35f));
        listView.addFooterView(footer);

        // The footer can still lack layout params after addFooterView, so params are created when
        // null and overwritten otherwise. Either way the footer spans the full width and is 100 dp
        // tall, with 40 dp top and 35 dp bottom padding around the image.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) footer.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CKUtil.dip2px(100f));
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = CKUtil.dip2px(100f);
        }
        footer.setLayoutParams(params);
    }

    /**
     * Handles the intent the same way as onInternalCreate: a missing or empty list finishes the
     * activity, otherwise the posts are added and the clamped position is selected.
     */
    private void loadPostsFromIntent() {
        Intent intent = getIntent();
        @SuppressWarnings("unchecked")
        List<PostEntity> postEntities = (List<PostEntity>) intent.getSerializableExtra(EXTRA_POST_LIST);
        if (postEntities == null || postEntities.isEmpty()) {
            finish();
        } else {
            adapter.addData(postEntities);
            int pos = intent.getIntExtra(EXTRA_POSITION, 0);
            listView.setSelection(MathUtils.clamp(pos, 0, postEntities.size() - 1));
        }
    }
    /**
     * Repeats the list setup of initViews, footer included, and needs the layout to be set
     * already.
     */
    private void findContentViews() {
        backButton = findViewById(R.id.awesomeTitleBack);
        imageListView = findViewById(R.id.bigImageView);

        listLayout = findViewById(R.id.listViewWithPlaceHolderLayout);
        listView = listLayout.getOverScrollListView();
        adapter = new PostListAdapter(this, this);
        listView.setAdapter(adapter);

        addNoMoreFooter();
    }

    /**
     * Builds the same footer as initViews; each call adds one more footer to the list.
     */
    private void addNoMoreFooter() {
        ImageView footer = new ImageView(this);
        footer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footer.setImageResource(R.drawable.no_more_logo);
        footer.setPadding(0, CKUtil.dip2px(40f), 0, CKUtil.dip2px(35f));
        listView.addFooterView(footer);

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) footer.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CKUtil.dip2px(100f));
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = CKUtil.dip2px(100f);
        }
        footer.setLayoutParams(params);
    }
}
