/*
 * Renders a post as a card in a surf list: a cover image scaled to the given column width, a
 * multi-asset marker, the cover's location tag and topic, the description, the uploader, the like
 * state and a badge image. Like counts and liker ids come from RecordManager's stored post records
 * when an equal record exists, overriding the values on the bound post. While attached, it listens
 * for "PostDataChanged" and re-applies the tag, topic and description from an equal post. The
 * listener given to refreshView is called without a null check, so it must be non-null.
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

public class PostSurfListCell extends FrameLayout implements EventObserver {

    private PostEntity post;

    private SimpleDraweeView coverImage;
    private SimpleDraweeView badgeLevelImage;
    private View multiAssetTips;
    private TextView distanceText;
    private View distanceContainer;
    private TextView descText;
    private PostUserIconView uploaderIcon;
    private TextView nameText;
    private View likeCountContainer;
    private TextAwesome likeIcon;
    private TextView likeCountText;
    private View topicContainer;
    private TextView topicText;

    public PostSurfListCell(Context context) {
        this(context, null);
    }

    public PostSurfListCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostSurfListCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout has to be inflated before initView looks up its children.
        inflate(getContext(), R.layout.view_surf_post_list_cell, this);

        initView();
    }

    private void initView() {
        coverImage = findViewById(R.id.ivImage);
        badgeLevelImage = findViewById(R.id.ivBadgeLevel);
        multiAssetTips = findViewById(R.id.ivMultiAssetTips);
        distanceText = findViewById(R.id.tvDistance);
        distanceContainer = findViewById(R.id.distanceContainer);
        descText = findViewById(R.id.tvDescription);
        uploaderIcon = findViewById(R.id.ivUploader);
        nameText = findViewById(R.id.tvName);
        likeCountContainer = findViewById(R.id.likeCountContainer);
        likeIcon = findViewById(R.id.taLikeIcon);
        likeCountText = findViewById(R.id.tvLikeCount);
        topicContainer = findViewById(R.id.topicContainer);
        topicText = findViewById(R.id.tvTopic);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Event registration follows attach and detach, so recycled cells that are off screen
        // ignore post updates.
        EventPublisher.addObserver(this, "PostDataChanged");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventPublisher.removeObserver(this);
    }

    /**
     * Binds a post; pos picks the placeholder colour and is passed back through the like
     * callbacks, and width is the column width in pixels.
     */
    public void refreshView(final PostEntity post, final int pos, int width, final SurfActionListener listener) {
        this.post = post;

        // The cover keeps its aspect ratio. For example, a cover 800 wide and 1200 high shown at
        // width 400 gets height 600. The 1.0 factor makes the division run in floating point
        // before the int cast.
        int imageHeight = (int) ((this.post.cover.height * width * 1.0) / this.post.cover.width);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = imageHeight;
        coverImage.setLayoutParams(layoutParams);
        // The placeholder colour varies with the position, so neighbouring cards differ while
        // their images load.
        coverImage.getHierarchy().setPlaceholderImage(ColorUtil.getImagePlaceHolderColor(pos));
        FrescoManager.setImageUri(coverImage, this.post.cover.img_url, width, imageHeight, null);

        // The marker appears only when the post has more than one asset.
        multiAssetTips.setVisibility(this.post.assets.size() > 1 ? View.VISIBLE : View.GONE);
        refreshReeditView();

        UploaderEntity uploader = this.post.uploader;

        int avatarSize = CKUtil.dip2px(18);
        // The border is 0.5dp for v_type 0 and 1dp otherwise, and the icon box adds it on both
        // sides of the 18dp avatar.
        int boardWith = CKUtil.dip2px(uploader.v_type == 0 ? 0.5f : 1);
        int imageSize = avatarSize + boardWith * 2;
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) uploaderIcon.getLayoutParams();
        iconParams.height = imageSize;
        iconParams.width = imageSize;
        uploaderIcon.setLayoutParams(iconParams);
        uploaderIcon.setImageUrl(uploader.avatar, uploader.v_type, avatarSize, boardWith, CKUtil.dip2px(7));
        nameText.setText(uploader.nickname);
        nameText.setTextColor(nameText.getResources().getColor(uploader.v_type == 10 ? R.color.color_945A04 : R.color.taupe));

        // 以 Record 中的点赞数据为准
        for (PostEntity record : RecordManager.postRecordManager().getAllRecords()) {
            // The scan stops at the first equal record, and the bound post object itself is
            // changed, so its holders see the record's like data too.
            if (record.equals(this.post)) {
                this.post.liked_count = record.liked_count;
                this.post.liked_user_ids = record.liked_user_ids;
                break;
            }
        }

        // There are three states: liked by the current user (filled icon, unlike), liked by others
        // only (like), and no likes (count hidden, like).
        if (this.post.liked_count > 0) {
            likeCountText.setVisibility(View.VISIBLE);
            likeCountText.setText(String.valueOf(this.post.liked_count));
            if (this.post.liked_user_ids != null && this.post.liked_user_ids.contains(AccountManager.getInstance().getUserCKID())) {
                // 已赞
                likeIcon.setText(R.string.fa_custom_like2);
                likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.bitterswee));
                // The whole like container is the tap target, not just the icon.
                likeCountContainer.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        listener.onUnlikeBntClicked(pos, PostSurfListCell.this.post);
                    }
                });
            } else {
                // 未赞
                likeIcon.setText(R.string.fa_custom_like1);
                likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.medium_jungle_green_2c2c2c));
                likeCountContainer.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        listener.onLikeBntClicked(pos, PostSurfListCell.this.post);
                    }
                });
            }
        } else {
            likeCountText.setVisibility(View.GONE);
            likeIcon.setText(R.string.fa_custom_like1);
            likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.medium_jungle_green_2c2c2c));
            likeCountContainer.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    listener.onLikeBntClicked(pos, PostSurfListCell.this.post);
                }
            });
        }

        // A badge level of 0 hides the badge; any other level fills the badge URL template with
        // that level and loads it at 48dp by 18dp.
        this.badgeLevelImage
                .setVisibility(post.badge_level == 0 ? View.GONE : View.VISIBLE);
        if (post.badge_level != 0) {
            String badgeLevelIcon = this.badgeLevelImage.getContext()
                    .getString(R.string.post_badge_url, String.valueOf(post.badge_level));
            FrescoManager.setImageUri(this.badgeLevelImage, badgeLevelIcon,
                    CKUtil.dip2px(48), CKUtil.dip2px(18), null
            );
        }

    }

    /**
     * Uses only cover and description fields, so it also serves the PostDataChanged refresh; an
     * empty tag or topic hides its container.
     */
    private void refreshReeditView() {
        if (TextUtils.isEmpty(post.cover.loc_tag)) {
            distanceContainer.setVisibility(View.GONE);
        } else {
            distanceContainer.setVisibility(View.VISIBLE);
            distanceText.setText(post.cover.loc_tag);
        }
        if (TextUtils.isEmpty(post.cover.topic)) {
            topicContainer.setVisibility(View.GONE);
        } else {
            topicContainer.setVisibility(View.VISIBLE);
            topicText.setText(post.cover.topic);
        }
        descText.setText(post.desc);
        descText.setVisibility(TextUtils.isEmpty(post.desc) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onObserverEvent(String name, Object value) {
        if ("PostDataChanged".equals(name)) {
            PostEntity post = (PostEntity) value;
            // Only an equal post is merged; like state and images are not redrawn here.
            if (post == null || !post.equals(this.post)) {
                return;
            }
            this.post.overwriteAttributes(post);
            refreshReeditView();
        }
    }

    /**
     * Both callbacks receive the bind position and the post captured when the like container was
     * wired.
     */
    public interface SurfActionListener {
        void onLikeBntClicked(int pos, PostEntity post);

        void onUnlikeBntClicked(int pos, PostEntity post);
    }
}
