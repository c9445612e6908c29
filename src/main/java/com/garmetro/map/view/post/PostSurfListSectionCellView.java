/*
 * Renders one post cell in a list: a cover image scaled to the given column width with its aspect
 * ratio kept, location, topic and description text, the uploader's avatar and name, a like button
 * and a badge image. refreshView binds the cell and stores the section and feature entities. While
 * the view is attached, a "PostDataChanged" event carrying an equal post merges into the stored
 * entity and redraws only the location, topic and description through refreshReeditView. Before
 * the like state is drawn, it is overwritten from RecordManager's post records. Like and unlike
 * taps go to a PostSectionActionListener together with the cell position.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PostSectionEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.entity.posts.UploaderEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.ColorUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

public class PostSurfListSectionCellView extends FrameLayout implements EventObserver {

    // 封面图片
    private SimpleDraweeView coverImage;

    // 旅迹等级LOGO
    private SimpleDraweeView badgeLevelImage;

    // 多图标记
    private View multiAssetTips;

    // 距离
    private View distanceContainer;
    private TextView distanceText;
    private TextAwesome distanceIcon;

    // 描述
    private TextView descriptionText;

    // 上传者信息
    private PostUserIconView uploaderIcon;
    private TextView nameText;

    // 点赞
    private View likeContainer;
    private TextAwesome likeIcon;
    private TextView likeCountText;

    // 主题
    private View topicContainer;
    private TextView topicText;

    // 界面数据属性
    private PostSectionEntity sectionEntity;
    /**
     * Supplies the reference location for extra posts' distance; when null, null is passed to
     * getExtraPostDistance.
     */
    private FeatureEntity featureEntity;

    // 点赞和取消
    public interface PostSectionActionListener {
        /**
         * Fired from the like container when the current user is not among liked_user_ids, or when
         * the post has zero likes.
         */
        void onLikeBntClicked(final int position, final PostEntity postEntity);
        /**
         * Fired instead when liked_count is above zero and liked_user_ids contains the current
         * user's ID.
         */
        void onUnlikeBntClicked(final int position, final PostEntity postEntity);
    }

    public PostSurfListSectionCellView(Context context) {
        this(context, null);
    }

    public PostSurfListSectionCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostSurfListSectionCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView must run after the inflate, since it looks up children of the inflated layout.
        inflate(getContext(), R.layout.view_surf_post_list_cell, this);
        initView();
    }

    private void initView() {
        coverImage = findViewById(R.id.ivImage);
        badgeLevelImage = findViewById(R.id.ivBadgeLevel);
        multiAssetTips = findViewById(R.id.ivMultiAssetTips);

        distanceText = findViewById(R.id.tvDistance);
        distanceIcon = findViewById(R.id.taDistance);
        distanceContainer = findViewById(R.id.distanceContainer);

        descriptionText = findViewById(R.id.tvDescription);

        uploaderIcon = findViewById(R.id.ivUploader);
        nameText = findViewById(R.id.tvName);

        likeContainer = findViewById(R.id.likeCountContainer);
        likeIcon = findViewById(R.id.taLikeIcon);
        likeCountText = findViewById(R.id.tvLikeCount);

        topicContainer = findViewById(R.id.topicContainer);
        topicText = findViewById(R.id.tvTopic);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so a detached cell gets no post
        // updates.
        EventPublisher.addObserver(this, "PostDataChanged");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventPublisher.removeObserver(this);
    }

    /**
     * Must be called before any PostDataChanged event reaches the cell, because onObserverEvent
     * and refreshReeditView read the sectionEntity stored here. Each call rebinds every part of
     * the cell, including new click listeners, so a recycled cell reports its current position and
     * post.
     */
    public void refreshView(PostSectionEntity postSectionEntity, final FeatureEntity featureEntity, final int position, final int itemWidth, final PostSectionActionListener listener) {
        sectionEntity = postSectionEntity;
        this.featureEntity = featureEntity;
        final PostEntity postEntity = postSectionEntity.t;
        // Height is cover height times itemWidth over cover width, truncated to int. For example,
        // an 800x600 cover at itemWidth 300 gives 600*300*1.0/800 = 225. The 1.0 makes the
        // division floating point, so the fraction is not dropped before the cast.
        final int itemHeight = (int) (postEntity.cover.height * itemWidth * 1.0 / postEntity.cover.width);

        // 封面图片外观调整
        RelativeLayout.LayoutParams coverImageParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        coverImageParams.width = itemWidth;
        coverImageParams.height = itemHeight;
        coverImage.setLayoutParams(coverImageParams);
        // The placeholder colour is chosen by list position, so neighbouring cells can show
        // different colours while the image loads.
        coverImage.getHierarchy().setPlaceholderImage(ColorUtil.getImagePlaceHolderColor(position));
        // The load is requested at the same pixel size the view was just given.
        FrescoManager.setImageUri(coverImage, postEntity.cover.img_url, itemWidth, itemHeight, null);

        // 多图标记
        multiAssetTips.setVisibility(postEntity.assets.size() > 1 ? VISIBLE : GONE);

        // 位置、主题和描述
        refreshReeditView();

        // 用户头像和昵称
        final UploaderEntity uploaderEntity = postEntity.uploader;
        final int avatarSize = CKUtil.dip2px(18f);
        // Uploaders with a v_type other than 0 get a 1dp ring; the rest get 0.5dp.
        final float strokeSize = uploaderEntity.v_type == 0 ? 0.5f : 1.0f;
        final int strokeWidth = CKUtil.dip2px(strokeSize);
        // The stroke is counted on both sides. If dip2px gave 36px for 18dp and 2px for 1dp, the
        // container would be 40px, leaving the avatar 36px inside the padding.
        final int containerSize = avatarSize + strokeWidth * 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) uploaderIcon.getLayoutParams();
        layoutParams.width = containerSize;
        layoutParams.height = containerSize;
        uploaderIcon.setLayoutParams(layoutParams);

        final int vTypeIconSize = CKUtil.dip2px(7f);
        // PostUserIconView pads the avatar by strokeWidth, so its coloured background shows as the
        // ring.
        uploaderIcon.setImageUrl(uploaderEntity.avatar, uploaderEntity.v_type, avatarSize, strokeWidth, vTypeIconSize);
        nameText.setText(postEntity.uploader.nickname);
        // Only v_type 10 gets the distinct name colour; every other value uses taupe.
        nameText.setTextColor(nameText.getResources().getColor(uploaderEntity.v_type == 10 ? R.color.color_945A04 : R.color.taupe));

        // 点赞
        for (PostEntity likedPostEntity : RecordManager.postRecordManager().getAllRecords()) {
            // Copies the count and liker list from the first recorded post that equals this one. A
            // like recorded elsewhere then shows even if the list data is older. This mutates the
            // bound PostEntity itself.
            if (likedPostEntity.equals(postEntity)) {
                postEntity.liked_count = likedPostEntity.liked_count;
                postEntity.liked_user_ids = likedPostEntity.liked_user_ids;
                break;
            }
        }

        // There are three outcomes: liked by the current user, with a filled icon and an unlike
        // action; liked only by others, with an outline icon, a count and a like action; or no
        // likes, with the count hidden.
        if (postEntity.liked_count > 0) {
            likeCountText.setVisibility(VISIBLE);
            likeCountText.setText(String.valueOf(postEntity.liked_count));
            // A null liked_user_ids is treated as not liked by the current user.
            if (postEntity.liked_user_ids != null && postEntity.liked_user_ids.contains(AccountManager.getInstance().getUserCKID())) {
                likeIcon.setText(R.string.fa_custom_like2);
                likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.bitterswee));
                likeContainer.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        listener.onUnlikeBntClicked(position, postEntity);
                    }
                });
            } else {
                likeIcon.setText(R.string.fa_custom_like1);
                likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.medium_jungle_green_2c2c2c));
                likeContainer.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        listener.onLikeBntClicked(position, postEntity);
                    }
                });
            }
        } else {
            likeCountText.setVisibility(GONE);
            likeIcon.setText(R.string.fa_custom_like1);
            likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.medium_jungle_green_2c2c2c));
            likeContainer.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    listener.onLikeBntClicked(position, postEntity);
                }
            });
        }

        // LOGO
        if (postEntity.badge_level == 0) {
            badgeLevelImage.setVisibility(GONE);
        } else {
            badgeLevelImage.setVisibility(VISIBLE);
            FrescoManager.setImageUri(badgeLevelImage, badgeLevelImage.getContext().getString(R.string.post_badge_url, String.valueOf(postEntity.badge_level)), CKUtil.dip2px(48f), CKUtil.dip2px(18f), null);
        }
    }

    /**
     * Draws only the parts of the cell an edit can change. It is called from refreshView and again
     * on PostDataChanged, reading sectionEntity.t each time.
     */
    private void refreshReeditView() {
        final PostEntity postEntity = sectionEntity.t;
        // Extra posts show the distance from the feature's location plus loc_tag, without the
        // icon. Regular posts show loc_tag alone with the icon.
        if (sectionEntity.isExtra_post) {
            // 获取Loc
            distanceIcon.setVisibility(GONE);

            String dist = postEntity.getExtraPostDistance(featureEntity == null ? null : featureEntity.getLatLng());
            // The whole row is hidden when no distance can be computed, even if loc_tag is set.
            if (TextUtils.isEmpty(dist)) {
                distanceContainer.setVisibility(GONE);
            } else {
                distanceContainer.setVisibility(VISIBLE);
                // For example, a dist of "2km" and a loc_tag of "Park" give "附近2km | Park".
                distanceText.setText("附近" + dist + " | " + postEntity.cover.loc_tag);
            }
        } else {
            if (TextUtils.isEmpty(postEntity.cover.loc_tag)) {
                distanceContainer.setVisibility(GONE);
            } else {
                distanceContainer.setVisibility(VISIBLE);
                // The icon is turned back on here because a recycled cell may have hidden it in
                // the extra-post branch.
                distanceIcon.setVisibility(VISIBLE);
                distanceText.setText(postEntity.cover.loc_tag);
            }
        }

        // 主题
        if (TextUtils.isEmpty(postEntity.cover.topic)) {
            topicContainer.setVisibility(GONE);
        } else {
            topicContainer.setVisibility(VISIBLE);
            topicText.setText(postEntity.cover.topic);
        }

        descriptionText.setText(postEntity.desc);
        descriptionText.setVisibility(TextUtils.isEmpty(postEntity.desc) ? GONE : VISIBLE);
    }

    // 旅记变更
    @Override
    public void onObserverEvent(String event, Object object) {
        if ("PostDataChanged".equals(event)) {
            PostEntity receivedPost = (PostEntity) object;
            // Only a post equal to the bound one affects this cell. Its attributes are copied into
            // the bound entity, and then only the location, topic and description are redrawn; the
            // cover, likes and uploader are left as they were.
            if (receivedPost != null && receivedPost.equals(sectionEntity.t)) {
                sectionEntity.t.overwriteAttributes(receivedPost);
                refreshReeditView();
            }
        }
    }
}
