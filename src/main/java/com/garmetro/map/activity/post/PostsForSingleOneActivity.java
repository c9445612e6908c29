/*
 * Shows a single post in a list, optionally with a short success overlay after an upload. The
 * id-based startActivity shows the caller's loading bar, fetches the post through PostApi and, on
 * success, calls the entity-based overload, which serializes the post into the intent.
 * onInternalCreate reads the post back, adds it as the only cell and, after a successful upload,
 * shows the HUD and posts a delayed message that hideHandler turns into hiding it.
 */
package com.garmetro.map.activity.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.adapter.PostListAdapter;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.post.PostHudView;

public class PostsForSingleOneActivity extends PostsBaseSingleRowActivity {

    public static final String EXTRA_POST_DATA = "post_data";
    public static final String EXTRA_IS_FOR_UPLOAD_SUCCESS = "isForUploadSuccess";
    private static final int MSG_HIDE_HUD = 1;
    private static final int HIDE_DELAY_MS = 1000;
    private PostHudView hudView;
    /**
     * Hides the HUD when MSG_HIDE_HUD arrives and ignores other message codes. The no-argument
     * Handler binds to the looper of the thread that creates the activity, so hiding runs on that
     * thread.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_HUD) {
                hudView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Each callback hides the loading bar before anything else; progressBarClickable is passed
     * straight to showLoadingProgressBar.
     */
    public static void startActivity(final BaseActivity activity, String postId, final boolean isForUploadSuccess, boolean progressBarClickable) {
        activity.showLoadingProgressBar(progressBarClickable);
        PostApi.getPost(activity, postId, new PostApi.PostResultCallback<PostEntity>() {
            @Override
            public final void onSuccess(PostEntity postEntity) {
                activity.hideLoadingProgressBar();
                // A successful response with no post is handled as a failure, so the user gets the
                // same error toast. The activity is only started while the caller is still
                // running.
                if (postEntity == null) {
                    onFail(new Exception("response is ok but result is null "));
                } else if (activity.isActivityRunning()) {
                    PostsForSingleOneActivity.startActivity(activity, postEntity, isForUploadSuccess);
                }
            }

            @Override
            public final void onFail(Exception exception) {
                activity.hideLoadingProgressBar();
                CKUtil.logExceptionStacktrace("PostResultCallback", exception);
                BaseActivity baseActivity = activity;
                int i;
                // The toast reports a network error when the network is down and a request error
                // otherwise.
                if (NetworkMonitor.getInstance().isNetworkOK()) {
                    i = R.string.request_error_msg;
                } else {
                    i = R.string.network_error_msg_un_clickable;
                }
                CKUtil.showCenterShortToast(baseActivity, activity.getResources().getString(i));
            }
        });
    }

    /**
     * A null post adds no extras, so the opened screen shows no post and no HUD. For an upload
     * success FLAG_ACTIVITY_NEW_TASK is set, which Android requires when the context is not an
     * Activity.
     */
    public static void startActivity(Context context, PostEntity postEntity, boolean isForUploadSuccess) {
        Intent intent = new Intent(context, PostsForSingleOneActivity.class);
        if (postEntity != null) {
            PostEntity data = postEntity;
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_POST_DATA, data);
            bundle.putBoolean(EXTRA_IS_FOR_UPLOAD_SUCCESS, isForUploadSuccess);
            intent.putExtras(bundle);
        }
        if (isForUploadSuccess) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        // hudView and adapter must already be assigned here; initViews assigns
        // them.
        super.onInternalCreate(savedInstanceState);
        Intent intent = getIntent();
        PostEntity postData = (PostEntity) intent.getSerializableExtra(EXTRA_POST_DATA);
        // After an upload success a non-loading HUD shows the success text and is hidden 1000 ms
        // later; otherwise the HUD is hidden at once.
        if (intent.getBooleanExtra(EXTRA_IS_FOR_UPLOAD_SUCCESS, false)) {
            hudView.setVisibility(View.VISIBLE);
            hudView.setLoading(false);
            hudView.setText("发布成功");
            hideHandler.sendEmptyMessageDelayed(MSG_HIDE_HUD, 1000);
        } else {
            hudView.setVisibility(View.GONE);
        }
        // At most one post is shown, and a missing post leaves the list empty.
        if (postData != null) {
            adapter.addCell(postData);
        }
    }

    /**
     * Runs the base hook first, then inflates the layout and wires the list into the
     * fields the base class uses.
     */
    @Override
    protected final void initViews() {
        super.initViews();

        // The layout is inflated after the base hook, so the findViewById calls below only work
        // from here on.
        setContentView(R.layout.activity_single_post_view);

        hudView = findViewById(R.id.postHudView);
        imageListView = findViewById(R.id.bigImageView);
        backButton = findViewById(R.id.awesomeTitleBack);
        listLayout = findViewById(R.id.listViewWithPlaceHolderLayout);
        listView = listLayout.getOverScrollListView();
        adapter = new PostListAdapter(this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Repeats the view lookups of initViews without setting the layout, so the layout must already
     * be set when it runs.
     */
    private void findContentViews() {
        hudView = findViewById(R.id.postHudView);
        imageListView = findViewById(R.id.bigImageView);
        backButton = findViewById(R.id.awesomeTitleBack);
        listLayout = findViewById(R.id.listViewWithPlaceHolderLayout);
        listView = listLayout.getOverScrollListView();
        adapter = new PostListAdapter(this, this);
        listView.setAdapter(adapter);
    }
}
