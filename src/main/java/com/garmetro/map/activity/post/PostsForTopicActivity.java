/*
 * Shows the posts of one topic under a collapsible header: a 16:9 topic image sits above two pager
 * pages, hottest and latest, inside a StickyNavLayout. Each page fragment reports topic data back
 * through TopicDataListener, which sizes the header and fills the topic name and counts. Scroll
 * callbacks from the StickyNavLayout fade the title bar in over the image and stretch the tab
 * indicator once the header has scrolled under the title bar. Tab clicks and page swipes keep each
 * other in sync, and every resume refreshes the avatar and the draft marker.
 */
package com.garmetro.map.activity.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.adapter.FragmentListPagerAdapter;
import com.garmetro.map.entity.posts.TopicEntity;
import com.garmetro.map.fragment.postlist.TopicPostsFragment;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.StickyNavLayout;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.PostUserHomeTabView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class PostsForTopicActivity
        extends BaseStatelessActivity
        implements ViewPager.OnPageChangeListener,
        TopicPostsFragment.TopicDataListener,
        StickyNavLayout.StickyNavListener {

    private StickyNavLayout stickyNavLayout;
    /**
     * Holds the tab views in the same order as the pager's fragments, so a tab's index in this
     * list is its page index.
     */
    private List<PostUserHomeTabView> tabViews;
    private ViewPager viewPager;
    private View topView;
    private View indicatorView;
    private View titleLayout;
    private View titleLine;
    private View pushPostButton;
    private TextAwesome backIcon;
    private TextView titleText;
    private TextView topicText;
    private TextView postCountText;
    private SimpleDraweeView topicImage;
    private SimpleDraweeView userIcon;

    private SimpleDraweeView draftTips;

    private String topicName, postId;
    /**
     * Header height in pixels. It stays 0 until bindTopic runs, and onViewScrolled does nothing
     * while it is 0.
     */
    private int topViewHeight;

    private static String EXTRA_POST_ID = "post_id";
    private static String EXTRA_TOPIC = "topic";

    /**
     * Opens the screen with the post id and topic name as extras. The slide-in-from-right
     * transition is undone by the slide-out in onBackPressed.
     */
    public static void startActivity(Activity activity, String postId, String topic) {
        Intent intent = new Intent(activity, PostsForTopicActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        intent.putExtra(EXTRA_TOPIC, topic);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
    }

    // region Life Cycles
    @Override
    public void onInternalCreate(Bundle state) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_topic_post_list);

        Intent intent = this.getIntent();
        this.postId = intent.getStringExtra(PostsForTopicActivity.EXTRA_POST_ID);
        this.topicName = intent.getStringExtra(PostsForTopicActivity.EXTRA_TOPIC);

        // Gives the title bar the translucent-bar title height and adds the status bar height to
        // its top padding, so its content sits below the status bar.
        titleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        params.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(params);
        titleLayout.setPadding(titleLayout.getPaddingLeft(),
                titleLayout.getTop() + CKUtil.getStatusBarHeight(this),
                titleLayout.getPaddingRight(),
                titleLayout.getPaddingBottom());

        this.backIcon = this.findViewById(R.id.awesomeTitleBack);
        this.titleText = this.findViewById(R.id.textTitle);
        this.titleLine = this.findViewById(R.id.titleLine);
        this.titleText.setText(this.topicName);
        // The title text, the divider and the bar background all start fully transparent over the
        // topic image. onTopPercentageOfScrolledChanged fades them in as the header scrolls away.
        // mutate() keeps these alpha changes from reaching other views that share the same
        // drawable.
        this.titleText.setTextColor(Color.argb(0, 0x33, 0x33, 0x33));
        this.titleLine.getBackground().mutate().setAlpha(0);
        this.titleLayout.getBackground().mutate().setAlpha(0);

        stickyNavLayout = (StickyNavLayout) findViewById(R.id.stickyNavLayout);
        this.topView = findViewById(R.id.id_stickynavlayout_topview);
        this.topicImage = this.findViewById(R.id.ivTopicImage);
        this.topicText = this.findViewById(R.id.tvTopic);
        this.postCountText = this.findViewById(R.id.tvPostCountAndBrowseCount);

        this.indicatorView = findViewById(R.id.id_stickynavlayout_indicator);
        PostUserHomeTabView tab1View = findViewById(R.id.tabView1);
        PostUserHomeTabView tab2View = findViewById(R.id.tabView2);

        this.tabViews = new ArrayList<>(2);
        this.tabViews.add(tab1View);
        this.tabViews.add(tab2View);

        viewPager = (ViewPager) this.findViewById(R.id.id_stickynavlayout_viewpager);
        // Both fragments get the same post id and topic and differ only in their sort key. Because
        // both report to this activity, topic data can arrive from either one.
        TopicPostsFragment hottestFragment = new TopicPostsFragment();
        hottestFragment.setEventListener(this);
        hottestFragment.setEmptyText("内容生产中~");
        hottestFragment.setRequestParams(this.postId, this.topicName, "hottest");

        TopicPostsFragment latestFragment = new TopicPostsFragment();
        latestFragment.setEventListener(this);
        latestFragment.setEmptyText("内容生产中~");
        latestFragment.setRequestParams(this.postId, this.topicName, "latest");

        // This list order fixes page 0 as hottest and page 1 as latest, matching tab1 and tab2 in
        // tabViews.
        List<Fragment> fragmentList = new ArrayList<>(2);
        fragmentList.add(hottestFragment);
        fragmentList.add(latestFragment);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);

        this.userIcon = this.findViewById(R.id.ivUserIcon);
        this.pushPostButton = findViewById(R.id.pushPostBnt);
        this.draftTips = this.findViewById(R.id.hasDraftTips);
        // Runs last because it needs the back icon, the post button, the tabs and the pager found
        // above.
        this.bindListeners();
    }

    @Override
    public final void onInternalDestroy() {
    }

    /**
     * Runs on every resume, so coming back from posting or logging in updates the avatar and draft
     * marker without recreating the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AccountManager.getInstance().isLoggedIn()) {
            this.userIcon.setVisibility(View.VISIBLE);
            // Requests the avatar as a square decoded at the icon dimension's pixel size.
            int size = this.getResources().getDimensionPixelSize(R.dimen.topic_user_icon_size);
            FrescoManager.setImageUri(this.userIcon, AccountManager.getInstance().getAccountInfo().getAvatar(), size, size, null);
        } else {
            this.userIcon.setVisibility(View.GONE);
        }
        this.draftTips.setVisibility(PostDraftManager.getInstance().hasDraft() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the same views as onInternalCreate, in stages: title bar first, then header, then
     * tabs and pager, then user views.
     */
    private void initViews() {
        this.initTitleViews();
        this.stickyNavLayout = (StickyNavLayout) findViewById(R.id.stickyNavLayout);
        this.initHeaderViews();

        this.initTabsAndPager();
        this.initUserViews();
    }

    private void initTitleViews() {
        this.titleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        params.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(params);
        titleLayout.setPadding(titleLayout.getPaddingLeft(),
                titleLayout.getTop() + CKUtil.getStatusBarHeight(this),
                titleLayout.getPaddingRight(),
                titleLayout.getPaddingBottom());

        this.backIcon = this.findViewById(R.id.awesomeTitleBack);
        this.titleText = this.findViewById(R.id.textTitle);
        this.titleLine = this.findViewById(R.id.titleLine);
        this.titleText.setText(this.topicName);
        this.titleText.setTextColor(Color.argb(0, 0x33, 0x33, 0x33));
        this.titleLine.getBackground().mutate().setAlpha(0);
        this.titleLayout.getBackground().mutate().setAlpha(0);
    }

    private void initHeaderViews() {
        this.topView = findViewById(R.id.id_stickynavlayout_topview);
        this.topicImage = this.findViewById(R.id.ivTopicImage);
        this.topicText = this.findViewById(R.id.tvTopic);
        this.postCountText = this.findViewById(R.id.tvPostCountAndBrowseCount);
    }

    /**
     * Matches the tab and pager setup in onInternalCreate: the hottest fragment becomes page 0 and
     * the latest fragment page 1.
     */
    private void initTabsAndPager() {
        this.indicatorView = findViewById(R.id.id_stickynavlayout_indicator);
        PostUserHomeTabView tab1View = findViewById(R.id.tabView1);
        PostUserHomeTabView tab2View = findViewById(R.id.tabView2);

        this.tabViews = new ArrayList<>(2);
        this.tabViews.add(tab1View);
        this.tabViews.add(tab2View);

        viewPager = (ViewPager) this.findViewById(R.id.id_stickynavlayout_viewpager);
        TopicPostsFragment hottestFragment = new TopicPostsFragment();
        hottestFragment.setEventListener(this);
        hottestFragment.setEmptyText("内容生产中~");
        hottestFragment.setRequestParams(this.postId, this.topicName, "hottest");

        TopicPostsFragment latestFragment = new TopicPostsFragment();
        latestFragment.setEventListener(this);
        latestFragment.setEmptyText("内容生产中~");
        latestFragment.setRequestParams(this.postId, this.topicName, "latest");

        List<Fragment> fragmentList = new ArrayList<>(2);
        fragmentList.add(hottestFragment);
        fragmentList.add(latestFragment);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initUserViews() {
        this.userIcon = this.findViewById(R.id.ivUserIcon);
        this.pushPostButton = findViewById(R.id.pushPostBnt);
        this.draftTips = this.findViewById(R.id.hasDraftTips);
    }

    /**
     * Does the same work as onResume: the avatar shows only when logged in, and the draft marker
     * shows only when a draft exists.
     */
    private void refreshUserState() {
        if (AccountManager.getInstance().isLoggedIn()) {
            this.userIcon.setVisibility(View.VISIBLE);
            int size = this.getResources().getDimensionPixelSize(R.dimen.topic_user_icon_size);
            FrescoManager.setImageUri(this.userIcon, AccountManager.getInstance().getAccountInfo().getAvatar(), size, size, null);
        } else {
            this.userIcon.setVisibility(View.GONE);
        }
        this.draftTips.setVisibility(PostDraftManager.getInstance().hasDraft() ? View.VISIBLE : View.GONE);
    }

    private void bindListeners() {
        this.stickyNavLayout.setEventListener(this);
        this.viewPager.addOnPageChangeListener(this);

        // One shared click listener handles every tab, the back icon and the post button,
        // switching on the view id.
        for (PostUserHomeTabView tabView : this.tabViews) {
            tabView.setOnClickListener(this.clickListener);
        }
        this.backIcon.setOnClickListener(this.clickListener);
        this.pushPostButton.setOnClickListener(this.clickListener);
    }

    // region Binding Data
    @SuppressWarnings("SameParameterValue")
    private void bindTopic(TopicEntity topic) {
        // Derives the header height from the screen width at 16:9. For a width of 1080, 1080 /
        // 1.777… = 607.5, which truncates to 607. The top view then becomes 607 plus the bottom
        // padding dimension.
        int width = CKUtil.getScreenWidth(this);
        // 16:9 image
        int height = (int) (width / (16.0 / 9));
        this.topViewHeight = getResources().getDimensionPixelOffset(R.dimen.topic_post_list_top_padding_bottom) + height;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.topView.getLayoutParams();
        params.height = this.topViewHeight;
        this.topView.setLayoutParams(params);

        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.topicImage.getLayoutParams();
        imageParams.height = height;
        this.topicImage.setLayoutParams(imageParams);

        // The header is sized even when topic is null, as on a failed request. That sets
        // topViewHeight so scroll handling works, while the image and texts keep whatever they
        // held before.
        if (topic != null) {
            FrescoManager.setImageUri(this.topicImage, topic.img, width, height, null);
            this.topicText.setText("#" + topic.name);

            // Bolds each non-zero count and appends its label. With post_count 12 and browse_count
            // 340, the text reads "12篇帖子 · 340次浏览" with both numbers bold. A count of 0 drops that
            // number and its label.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            if (topic.post_count != 0) {
                int length = spannableStringBuilder.length();
                spannableStringBuilder.append(String.valueOf(topic.post_count));
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), length, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append("篇帖子 · ");
            }
            if (topic.browse_count != 0) {
                int length = spannableStringBuilder.length();
                spannableStringBuilder.append(String.valueOf(topic.browse_count));
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), length, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append("次浏览");
            }
            // When both counts are 0 nothing was appended, so the line is hidden instead of
            // showing an empty row.
            if (TextUtils.isEmpty(spannableStringBuilder)) {
                this.postCountText.setVisibility(View.GONE);
            } else {
                this.postCountText.setVisibility(View.VISIBLE);
                this.postCountText.setText(spannableStringBuilder);
            }
        }
        // Asks the StickyNavLayout for a new layout so it measures the resized header.
        stickyNavLayout.requestLayout();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right_out);
    }

    // region Events
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Exactly one tab is marked selected: the one whose index equals the new page. Both swipes
        // and tab clicks pass through here.
        for (int i = 0; i < this.tabViews.size(); i++) {
            PostUserHomeTabView item = this.tabViews.get(i);
            item.setItemSelected(i == pos);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.tabView1:
                case R.id.tabView2:
                    PostUserHomeTabView tabView = (PostUserHomeTabView) view;
                    // Clicking the tab that is already selected does nothing. Otherwise the pager
                    // moves to the tab's index, and onPageSelected then updates the tab states.
                    if (!tabView.isItemSelected()) {
                        viewPager.setCurrentItem(tabViews.indexOf(tabView));
                    }
                    break;
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.pushPostBnt:
                    // Starts the posting flow with the "topic" source and this topic's name.
                    PostBaseActivity.startPostProcess(PostsForTopicActivity.this, "topic", topicName);
                    break;
            }
        }
    };

    /**
     * percentage runs from 0, header fully shown, to 1, header scrolled under the title. At 0.5,
     * alpha = 127 and the icon gray = 255 - (int)(0.5 × 153) = 179. The back icon therefore
     * darkens from white (255) toward 0x66 (102) as the title bar fades in.
     */
    @Override
    public void onTopPercentageOfScrolledChanged(double percentage) {
        int alpha = (int) (percentage * 0xff);
        // Null checks cover callbacks that may arrive before onInternalCreate has found these
        // views.
        if (this.titleText != null) {
            this.titleText.setTextColor(Color.argb(alpha, 0x33, 0x33, 0x33));
        }

        int iconColor = 0xff - (int) (percentage * 0x99);
        if (this.backIcon != null) {
            this.backIcon.setTextColor(Color.argb(0xff, iconColor, iconColor, iconColor));
        }

        if (this.titleLine != null) {
            this.titleLine.getBackground().mutate().setAlpha(alpha);
        }
        if (this.titleLayout != null) {
            this.titleLayout.getBackground().mutate().setAlpha(alpha);
        }

        if (this.topicText != null) {
            // The topic name on the image fades out in step with the title fading in, using 255
            // minus the same alpha.
            this.topicText.setTextColor(Color.argb(0xff - alpha, 0xff, 0xff, 0xff));
        }
    }

    @Override
    public void onViewScrolled(int scrolledY) {
        // Until bindTopic has set the header height, there is no threshold to measure against.
        if (this.topViewHeight <= 0) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.indicatorView.getLayoutParams();
        int topHeight = titleLayout.getHeight();
        // The threshold is the header height minus the title bar height, the scroll at which the
        // tabs reach the bottom of the title bar. With a header of 700, a title bar of 200 and
        // scrolledY 600, distance = 600 - 700 + 200 = 100. The indicator grows to 100 plus the tab
        // height, with 100 of top padding.
        if (scrolledY > this.topViewHeight - topHeight) {
            int distance = scrolledY - this.topViewHeight + topHeight;
            params.height = distance + this.getResources().getDimensionPixelOffset(R.dimen.surf_post_view_pager_tab_height);
            this.indicatorView.setPadding(0, distance, 0, 0);
        } else {
            params.height = this.getResources().getDimensionPixelOffset(R.dimen.surf_post_view_pager_tab_height);
            this.indicatorView.setPadding(0, 0, 0, 0);
        }
        this.indicatorView.setLayoutParams(params);
        stickyNavLayout.requestLayout();
    }

    /**
     * May be called by either fragment, so the header can be bound more than once with the same
     * topic.
     */
    @Override
    public void onDataInit(TopicEntity topic) {
        this.bindTopic(topic);
    }

    /**
     * Binds null so the header is still sized and scroll tracking starts even when the topic
     * request fails.
     */
    @Override
    public void onRequestFail() {
        this.bindTopic(null);
    }
}
