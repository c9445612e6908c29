/*
 * Shows one uploader's profile page: a header with avatar, name and verification text, above a
 * two-page pager holding the uploader's own posts and the posts they liked. StartActivity passes
 * the uploader as a serializable intent extra, and onInternalCreate reads it, fills the header,
 * builds both fragments and then wires the listeners. A tab click moves the pager, and
 * onPageSelected then marks the matching tab, so the pager position decides which tab is selected.
 * The sticky layout reports scroll progress, which fades the title in while the name under the
 * avatar fades out. The posts fragment's first-page callback can replace the uploader and reload
 * the avatar, and it switches to the liked tab when the user has no posts.
 */
package com.garmetro.map.activity.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.adapter.FragmentListPagerAdapter;
import com.garmetro.map.entity.posts.UploaderEntity;
import com.garmetro.map.fragment.postlist.BasePostListFragment;
import com.garmetro.map.fragment.postlist.LikedPostsFragment;
import com.garmetro.map.fragment.postlist.UserPostsFragment;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.StickyNavLayout;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.PostUserHomeTabView;
import com.garmetro.map.view.post.PostUserIconView;
import com.garmetro.map.view.post.UserVInfoView;

import java.util.ArrayList;
import java.util.List;

public class PostsForUserActivity extends BaseStatelessActivity implements ViewPager.OnPageChangeListener, StickyNavLayout.StickyNavListener {

    /**
     * Key shared by StartActivity and onInternalCreate; its value must be a serializable
     * UploaderEntity or the activity finishes at once.
     */
    public static final String EXTRA_UPLOADER_ENTITY = "uploaderEntity";

    /**
     * A tab's position in this list equals its pager page index (tabView1 is page 0, own posts;
     * tabView2 is page 1, likes), and onTabClicked and onPageSelected both rely on that.
     */
    List<PostUserHomeTabView> tabViews;
    private TextAwesome backButton;
    private TextView titleView, userNameView;
    private PostUserIconView userIconView;
    ViewPager viewPager;
    /**
     * May be replaced by the posts fragment's first-page callback; loadUserIcon and the scroll
     * fade always read the current value.
     */
    public UploaderEntity uploaderEntity;
    private StickyNavLayout stickyNavLayout;

    /**
     * Dispatches by view id: the back button goes to onBackPressed, and both tab ids share the
     * onTabClicked path.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    PostsForUserActivity.this.onBackPressed();
                    break;
                case R.id.tabView1:
                case R.id.tabView2:
                    PostsForUserActivity.this.onTabClicked(view);
                    break;
            }
        }
    };

    public static void StartActivity(Context context, UploaderEntity uploaderEntity) {
        Intent intent = new Intent(context, PostsForUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_UPLOADER_ENTITY, uploaderEntity);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle bundle) {
        CKUtil.setStatusBarColor(getWindow(), Color.WHITE, true);
        setContentView(R.layout.activity_post_user_home);

        // Without an uploader nothing can be shown, so the activity finishes before any view or
        // listener is set up; stickyNavLayout then stays null.
        uploaderEntity = (UploaderEntity) getIntent().getSerializableExtra(EXTRA_UPLOADER_ENTITY);
        if (uploaderEntity == null) {
            finish();
            return;
        }

        backButton = (TextAwesome) this.findViewById(R.id.awesomeTitleBack);
        titleView = (TextView) this.findViewById(R.id.textTitle);
        titleView.setText(uploaderEntity.nickname);
        // The title starts fully transparent in the same grey that
        // onTopPercentageOfScrolledChanged fades in as the header scrolls away.
        titleView.setTextColor(Color.argb(0, 51, 51, 51));

        userIconView = (PostUserIconView) this.findViewById(R.id.ivUserIcon);
        userNameView = (TextView) this.findViewById(R.id.tvUserName);

        // v_type 0 gets a 0.5dp border and any other value a 3dp border; the view box is the 64dp
        // icon plus that border on both sides, e.g. 64 + 3 + 3 = 70dp for a non-zero v_type.
        float borderGirth = uploaderEntity.v_type == 0 ? 0.5f : 3f;
        int userIconSize = CKUtil.dip2px(64) + CKUtil.dip2px(borderGirth) * 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userIconView.getLayoutParams();
        layoutParams.height = layoutParams.width = userIconSize;
        userIconView.setLayoutParams(layoutParams);

        loadUserIcon();

        userNameView.setText(uploaderEntity.nickname);
        // v_type 10 gets its own name color, and the scroll fade uses matching rgb 148,90,4 for it
        // and grey 51,51,51 otherwise, overwriting this color once scrolling is reported.
        userNameView.setTextColor(getResources().getColor(uploaderEntity.v_type == 10 ? R.color.color_945A04 : R.color.taupe));

        UserVInfoView userVInfoView = (UserVInfoView) this.findViewById(R.id.userVInfoView);
        // A null or empty v_info hides the view entirely instead of showing an empty box.
        if (TextUtils.isEmpty(uploaderEntity.v_info)) {
            userVInfoView.setVisibility(View.GONE);
        } else {
            userVInfoView.setVInfoText(uploaderEntity.v_info);
            userVInfoView.setVisibility(View.VISIBLE);
        }

        stickyNavLayout = findViewById(R.id.stickyNavLayout);

        PostUserHomeTabView tabView1 = (PostUserHomeTabView) this.findViewById(R.id.tabView1);
        // Declared final so the anonymous first-page listener below can capture it.
        final PostUserHomeTabView tabView2 = (PostUserHomeTabView) this.findViewById(R.id.tabView2);
        // Add order must match fragmentList order, since list index doubles as page index.
        tabViews = new ArrayList<>(2);
        tabViews.add(tabView1);
        tabViews.add(tabView2);

        viewPager = this.findViewById(R.id.id_stickynavlayout_viewpager);

        UserPostsFragment firstFragment = new UserPostsFragment();
        firstFragment.setEmptyText("这个人很懒，还没有发布任何足迹");
        firstFragment.setUserId(uploaderEntity.ckid);
        // When the first page is empty the pager jumps to the likes tab. A non-null entity from
        // the server replaces the field, but only the avatar is refreshed; name, icon size and
        // v_info keep the values taken from the intent.
        firstFragment.setEventListener(new BasePostListFragment.OnFirstPageListener() {
            @Override
            public void onGetFirstPageData(boolean isSuccess, boolean isEmpty, UploaderEntity uploaderEntity) {
                if (isEmpty) {
                    onTabClicked(tabView2);
                }
                if (uploaderEntity != null) {
                    PostsForUserActivity.this.uploaderEntity = uploaderEntity;
                    loadUserIcon();
                }
            }
        });

        LikedPostsFragment secondFragment = new LikedPostsFragment();
        secondFragment.setEmptyText("此人还未赞过任何足迹");
        secondFragment.setUserId(uploaderEntity.ckid);

        // Page 0 is the uploader's posts and page 1 their likes, in the same order as tabViews.
        List<Fragment> fragmentList = new ArrayList<>(2);
        fragmentList.add(firstFragment);
        fragmentList.add(secondFragment);

        FragmentListPagerAdapter viewPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(viewPagerAdapter);

        // Listeners are attached only after the views, tabs and adapter exist.
        // unbindListeners detaches the same set in onInternalDestroy.
        bindListeners();
    }

    private void initViews() {
        backButton = (TextAwesome) this.findViewById(R.id.awesomeTitleBack);
        titleView = (TextView) this.findViewById(R.id.textTitle);
        titleView.setText(uploaderEntity.nickname);
        titleView.setTextColor(Color.argb(0, 51, 51, 51));

        userIconView = (PostUserIconView) this.findViewById(R.id.ivUserIcon);
        userNameView = (TextView) this.findViewById(R.id.tvUserName);

        float borderGirth = uploaderEntity.v_type == 0 ? 0.5f : 3f;
        int userIconSize = CKUtil.dip2px(64) + CKUtil.dip2px(borderGirth) * 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userIconView.getLayoutParams();
        layoutParams.height = layoutParams.width = userIconSize;
        userIconView.setLayoutParams(layoutParams);

        loadUserIcon();

        userNameView.setText(uploaderEntity.nickname);
        userNameView.setTextColor(getResources().getColor(uploaderEntity.v_type == 10 ? R.color.color_945A04 : R.color.taupe));

        UserVInfoView userVInfoView = (UserVInfoView) this.findViewById(R.id.userVInfoView);
        if (TextUtils.isEmpty(uploaderEntity.v_info)) {
            userVInfoView.setVisibility(View.GONE);
        } else {
            userVInfoView.setVInfoText(uploaderEntity.v_info);
            userVInfoView.setVisibility(View.VISIBLE);
        }

        stickyNavLayout = findViewById(R.id.stickyNavLayout);

        PostUserHomeTabView tabView1 = (PostUserHomeTabView) this.findViewById(R.id.tabView1);
        final PostUserHomeTabView tabView2 = (PostUserHomeTabView) this.findViewById(R.id.tabView2);
        tabViews = new ArrayList<>(2);
        tabViews.add(tabView1);
        tabViews.add(tabView2);

        viewPager = this.findViewById(R.id.id_stickynavlayout_viewpager);

        UserPostsFragment firstFragment = new UserPostsFragment();
        firstFragment.setEmptyText("这个人很懒，还没有发布任何足迹");
        firstFragment.setUserId(uploaderEntity.ckid);
        firstFragment.setEventListener(new BasePostListFragment.OnFirstPageListener() {
            @Override
            public void onGetFirstPageData(boolean isSuccess, boolean isEmpty, UploaderEntity uploaderEntity) {
                if (isEmpty) {
                    onTabClicked(tabView2);
                }
                if (uploaderEntity != null) {
                    PostsForUserActivity.this.uploaderEntity = uploaderEntity;
                    loadUserIcon();
                }
            }
        });

        LikedPostsFragment secondFragment = new LikedPostsFragment();
        secondFragment.setEmptyText("此人还未赞过任何足迹");
        secondFragment.setUserId(uploaderEntity.ckid);

        List<Fragment> fragmentList = new ArrayList<>(2);
        fragmentList.add(firstFragment);
        fragmentList.add(secondFragment);

        FragmentListPagerAdapter viewPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Needs every view field and tabViews assigned, so it runs only at the end of a successful
     * onInternalCreate.
     */
    private void bindListeners() {
        stickyNavLayout.setEventListener(this);
        viewPager.addOnPageChangeListener(this);
        for (PostUserHomeTabView tabView : tabViews) {
            tabView.setOnClickListener(clickListener);
        }
        backButton.setOnClickListener(clickListener);
    }

    /**
     * stickyNavLayout is null when onInternalCreate finished early for a missing uploader, and
     * then nothing was bound.
     */
    private void unbindListeners() {
        if (stickyNavLayout == null) {
            return;
        }
        stickyNavLayout.setEventListener(null);
        viewPager.addOnPageChangeListener(null);
        for (PostUserHomeTabView tabView : tabViews) {
            tabView.setOnClickListener(null);
        }
        backButton.setOnClickListener(null);
    }

    /**
     * Uses the same 64dp size and v_type-based border as the layout sizing in onInternalCreate, so
     * the image fits the enlarged box; it reads the current uploaderEntity, so it reflects any
     * replacement from the first-page callback.
     */
    final void loadUserIcon() {
        int iconSize = CKUtil.dip2px(64);
        int borderGirth = CKUtil.dip2px(uploaderEntity.v_type == 0 ? 0.5f : 3f);
        this.userIconView.setImageUrl(uploaderEntity.avatar, uploaderEntity.v_type, iconSize, borderGirth, CKUtil.dip2px(10f * 2));
    }

    /**
     * Clicking the already selected tab does nothing; otherwise setCurrentItem changes the page,
     * and the selection highlight is updated later in onPageSelected rather than here.
     */
    private void onTabClicked(View view) {
        PostUserHomeTabView tabView = (PostUserHomeTabView) view;
        if (!tabView.isItemSelected()) {
            int index = tabViews.indexOf(tabView);
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public final void onInternalDestroy() {
        // Returns the status bar to the primary color with the flag false, undoing the white
        // setting made at creation.
        CKUtil.setStatusBarColor(getWindow(), this.getResources().getColor(R.color.primary_color), false);
        unbindListeners();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int index) {
        // Marks exactly the tab at the selected index and clears all others, e.g. index 1 selects
        // tabView2 and deselects tabView1.
        for (int i = 0; i < tabViews.size(); i++) {
            PostUserHomeTabView tabView = tabViews.get(i);
            tabView.setItemSelected(i == index);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onViewScrolled(int dy) {

    }

    @Override
    public void onTopPercentageOfScrolledChanged(double ratio) {
        // Title alpha is 255 times ratio, and the name below uses 1 minus ratio, so the two
        // cross-fade; at ratio 0.5 both get (int) 127.5 = 127. The null checks keep a callback
        // that arrives without views or an uploader from failing.
        if (titleView != null) {
            titleView.setTextColor(Color.argb((int) (255 * ratio), 51, 51, 51));
        }

        if (userNameView != null && uploaderEntity != null) {
            if (uploaderEntity.v_type == 10) {
                userNameView.setTextColor(Color.argb((int) ((1 - ratio) * 255), 148, 90, 4));
            } else {
                userNameView.setTextColor(Color.argb((int) ((1 - ratio) * 255), 51, 51, 51));
            }
        }
    }
}
