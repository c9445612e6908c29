/*
 * Renders one post as a full-width list row: uploader avatar and name, asset banner, expandable
 * description, bound-location chips, a topic strip and the like state. Every tap goes to a
 * CellActionListener. refreshView must run before anything else, because it stores the post and
 * listener that every click handler and refreshLikeStatus read back through the fields. While
 * attached to a window, the cell listens for "PostDataChanged"; for an equal post it merges the
 * new data into the held post and redraws the editable parts. The banner's selection callback
 * decides whether the selected asset's bind_loc or the post's own bind_loc fills the location row.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.adapter.PostListTopicAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.posts.AssetEntity;
import com.garmetro.map.entity.posts.BindLocEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.entity.posts.UploaderEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.MoreTextView;
import com.garmetro.map.view.TextAwesome;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;

public class PostSingleRowListCellView extends FrameLayout implements EventObserver {

    /**
     * Replaced on every refreshView and may be null; each callback path checks it before use.
     */
    private CellActionListener      listener;
    /**
     * Current post; it is reassigned by refreshView and refreshLikeStatus, and mutated in place by
     * the PostDataChanged handler.
     */
    private PostEntity              post;

    private View                    cellLine;
    private PostUserIconView        avatarView;
    private TextView                nameText;
    private TextView                timeText;
    private PostBannerView          bannerView;
    private MoreTextView            descText;
    private TextAwesome             moreIcon;

    private View                    bindLocContainer;

    private View                    bindAreaView;
    private TextView                bindAreaNameText;

    private View                    bindCityView;
    private TextView                bindCityNameText;

    private View                    bindPoiView;
    private TextView                bindPoiNameText;

    private SimpleRecyclerView      topicListView;
    private PostListTopicAdapter    topicAdapter;

    private TextAwesome likeIcon;
    private TextView likeCountText;

    public PostSingleRowListCellView(Context context) {
        this(context, null);
    }

    public PostSingleRowListCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostSingleRowListCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout has to be inflated into this frame before initView, because its findViewById
        // lookups only find children that already exist.
        inflate(getContext(), R.layout.view_post_single_row_list_cell, this);

        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attach and detach, so a recycled cell that is off screen receives
        // no post updates.
        EventPublisher.addObserver(this, "PostDataChanged");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventPublisher.removeObserver(this);
    }

    private void initView() {
        cellLine = findViewById(R.id.cellLine);
        avatarView = findViewById(R.id.ivIcon);
        nameText = findViewById(R.id.tvName);
        timeText = findViewById(R.id.tvTime);
        bannerView = findViewById(R.id.postBannerView);

        descText = findViewById(R.id.moreText);
        descText.setTextSize(16);
        descText.setTextColor(descText.getContext().getResources().getColor(R.color.taupe));
        // A separate TextView serves as the expand or collapse toggle handed to MoreTextView; the
        // status listener below relabels it on every change.
        final TextView expandTextView = new TextView(descText.getContext());
        expandTextView.setTextColor(descText.getContext().getResources().getColor(R.color.taupe));
        expandTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        expandTextView.getPaint().setFakeBoldText(true);
        descText.setRetractableGravity(MoreTextView.RetractableGravity.VERTICAL);
        descText.setEventListener(new MoreTextView.StatusListener() {
            @Override
            public void onStatusChanged(MoreTextView.Status status) {
                // Any status other than CLOSED shows the collapse label.
                if (status == MoreTextView.Status.CLOSED) {
                    // 舒展功能
                    expandTextView.setText(R.string.expand);
                } else {
                    expandTextView.setText(R.string.collapse);
                }
            }
        });
        descText.setRetractableView(expandTextView);

        moreIcon = findViewById(R.id.taMore);

        bindAreaView = findViewById(R.id.bindArea);
        bindAreaNameText = findViewById(R.id.tvBindAreaName);
        bindCityView = findViewById(R.id.bindCity);
        bindCityNameText = findViewById(R.id.tvBindCityName);
        bindPoiView = findViewById(R.id.bindPoi);
        bindPoiNameText = findViewById(R.id.tvBindPoiName);

        bindLocContainer = findViewById(R.id.bindLocContainer);
        topicListView = findViewById(R.id.topicListView);
        topicAdapter = new PostListTopicAdapter(R.layout.cell_post_list_bound_topic);
        // The empty header and footer TextViews only act as 6dp-wide, full-height spacers at both
        // ends of the horizontal topic strip; their width is set on the adapter's header and
        // footer layouts, not on the TextViews.
        topicAdapter.addHeaderView(new TextView(topicListView.getContext()));
        View headerView = topicAdapter.getHeaderLayout();
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.width = CKUtil.dip2px(6);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerView.setLayoutParams(params);
        topicAdapter.addFooterView(new TextView(topicListView.getContext()));
        View footerView = topicAdapter.getFooterLayout();
        params = footerView.getLayoutParams();
        params.width = CKUtil.dip2px(6);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footerView.setLayoutParams(params);
        topicListView.setAdapter(topicAdapter);

        likeIcon = findViewById(R.id.likeIcon);
        likeCountText = findViewById(R.id.likeCount);
    }

    /**
     * Binds a post into a possibly recycled cell; position and totalSize are only used for the
     * divider and the more-action callback.
     */
    public void refreshView(PostEntity post, final int position, int totalSize, final CellActionListener listener) {
        this.post = post;
        this.listener = listener;

        final UploaderEntity uploader = this.post.uploader;

        int avatarSize = CKUtil.dip2px(36);
        // The border is 0.5dp for v_type 0 and 1dp otherwise, and the icon box adds it on both
        // sides, e.g. a 36dp avatar with a 1dp border gives a box of about 38dp.
        int boardWith = CKUtil.dip2px(uploader.v_type == 0 ? 0.5f : 1);
        int imageSize = avatarSize + boardWith * 2;
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
        iconParams.height = imageSize;
        iconParams.width = imageSize;
        avatarView.setLayoutParams(iconParams);
        avatarView.setImageUrl(uploader.avatar, uploader.v_type, avatarSize, boardWith, CKUtil.dip2px(12));
        nameText.setText(uploader.nickname);
        // Uploaders with v_type 10 get a distinct name colour; all others use taupe.
        nameText.setTextColor(nameText.getResources().getColor(uploader.v_type == 10 ? R.color.color_945A04 : R.color.taupe));

        avatarView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener == null) {
                    return;
                }
                // Reads the field at click time, so the tap reports whichever post is bound when
                // the user taps.
                listener.onAvatarIconClicked(PostSingleRowListCellView.this.post);
            }
        });

        // 根据 uploader ckid 是否和当前用户 id 一致决定展示与否
        if (!TextUtils.isEmpty(this.post.uploader.ckid) &&
                this.post.uploader.ckid.equals(AccountManager.getInstance().getUserCKID())) {
            moreIcon.setVisibility(View.VISIBLE);
        } else {
            moreIcon.setVisibility(View.GONE);
        }
        // The click handler is set even when the icon is hidden; it passes the position captured
        // at bind time.
        moreIcon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onMoreActionBntClicked(position, PostSingleRowListCellView.this.post);
                }
            }
        });

        // Called when the banner selection changes; the three location click handlers are rebuilt
        // for each selection so they capture the selected asset entity.
        bannerView.setEventListener(new PostBannerView.BannerListener() {
            @Override
            public void onSelectedChanged(int index, final AssetEntity entity) {
                SingleClickListener suggestPoiClickListener = new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Clicks use the post's own bind_loc only when no asset carries a
                        // location, matching the displayed row. Otherwise they use the selected asset's bind_loc.
                        if (PostSingleRowListCellView.this.post.hasPostLocation() && !PostSingleRowListCellView.this.post.hasAssetsLocation()) {
                            onBindPoiClicked(PostSingleRowListCellView.this.post.post_id, entity.asset_id, PostSingleRowListCellView.this.post.bind_loc.brief_poi);
                            return;
                        }
                        onBindPoiClicked(PostSingleRowListCellView.this.post.post_id, entity.asset_id, entity.bind_loc.brief_poi);
                    }
                };

                SingleClickListener suggestRegionClickListener = new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (PostSingleRowListCellView.this.post.hasPostLocation() && !PostSingleRowListCellView.this.post.hasAssetsLocation()) {
                            // The region chip sends an empty city code, while the city chip below
                            // sends both the area code and the city code.
                            onBinRegionClicked(PostSingleRowListCellView.this.post.post_id, entity.asset_id, PostSingleRowListCellView.this.post.bind_loc.areacode, "");
                            return;
                        }
                        onBinRegionClicked(PostSingleRowListCellView.this.post.post_id, entity.asset_id, entity.bind_loc.areacode, "");
                    }
                };
                SingleClickListener suggestCityClickListener = new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (PostSingleRowListCellView.this.post.hasPostLocation() && !PostSingleRowListCellView.this.post.hasAssetsLocation()) {
                            onBinRegionClicked(PostSingleRowListCellView.this.post.post_id, entity.asset_id, PostSingleRowListCellView.this.post.bind_loc.areacode, PostSingleRowListCellView.this.post.bind_loc.citycode);
                            return;
                        }
                        onBinRegionClicked(PostSingleRowListCellView.this.post.post_id, entity.asset_id, entity.bind_loc.areacode, entity.bind_loc.citycode);
                    }
                };
                // There are three cases. If any asset has a location, the row follows the selected
                // asset and is hidden when that asset has none. Otherwise the post's own location
                // is used. Otherwise the row is hidden.
                if (PostSingleRowListCellView.this.post.hasAssetsLocation()) {
                    // refreshBindLocView may still hide the container afterwards if the area code
                    // does not resolve.
                    bindLocContainer.setVisibility(entity.hasLocation() ? View.VISIBLE : View.GONE);
                    if (entity.hasLocation()) {
                        refreshBindLocView(entity.bind_loc);
                        bindAreaView.setOnClickListener(suggestRegionClickListener);
                        bindCityView.setOnClickListener(suggestCityClickListener);
                        bindPoiView.setOnClickListener(suggestPoiClickListener);
                        return;
                    }
                } else if (PostSingleRowListCellView.this.post.hasPostLocation()) {
                    // 否则使用 post 的 bind_loc
                    refreshBindLocView(PostSingleRowListCellView.this.post.bind_loc);
                    bindAreaView.setOnClickListener(suggestRegionClickListener);
                    bindCityView.setOnClickListener(suggestCityClickListener);
                    bindPoiView.setOnClickListener(suggestPoiClickListener);
                    return;
                }
                // Reached when the selected asset has no location while others do, or when neither
                // the assets nor the post have one.
                bindLocContainer.setVisibility(View.GONE);
            }

            @Override
            public void onItemClicked(int index) {
                if (listener != null) {
                    listener.onImageClicked(PostSingleRowListCellView.this.post, index);
                }
            }
        });

        // Fills the banner, topics, time and description; the banner data set here is what later
        // drives onSelectedChanged.
        refreshReeditView();

        topicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
                String topic = (String) adapter.getData().get(pos);
                if (listener != null) {
                    listener.onTopicItemClicked(PostSingleRowListCellView.this.post.post_id, topic);
                }
            }
        });

        // The divider is hidden only under the last row, e.g. position 9 of totalSize 10.
        cellLine.setVisibility(position == totalSize - 1 ? View.GONE : View.VISIBLE);

        // The same post is passed, so the post_id check in refreshLikeStatus passes and the like
        // UI is always drawn on bind.
        refreshLikeStatus(this.post);
    }

    /**
     * Public, so a caller holding this cell (as passed to the like callbacks) can push an updated
     * post; a post whose id differs is ignored and the held post is left unchanged.
     */
    public void refreshLikeStatus(PostEntity post) {
        // 此 View 集合在 RecyclerView 中是被复用的，不判断 post 一致性就无法准确的更新状态
        if (!this.post.post_id.equals(post.post_id)) {
            return;
        }

        // The whole reference is replaced, so later clicks report the updated post object.
        this.post = post;

        // There are three states. A count above zero with the current user among the likers shows
        // the filled icon and wires unlike. A count above zero without the user wires like. A zero
        // count hides the number and wires like.
        if (this.post.liked_count > 0) {
            likeCountText.setVisibility(View.VISIBLE);
            likeCountText.setText(String.valueOf(this.post.liked_count));

            // A null liked_user_ids list counts as not liked.
            if (this.post.liked_user_ids != null && this.post.liked_user_ids.contains(AccountManager.getInstance().getUserCKID())) {
                // 已赞
                likeIcon.setText(R.string.fa_custom_like2);
                likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.bitterswee));
                likeIcon.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (listener != null) {
                            listener.onUnlikeBntClicked(PostSingleRowListCellView.this.post, PostSingleRowListCellView.this);
                        }
                    }
                });
            } else {
                // 未赞
                likeIcon.setText(R.string.fa_custom_like1);
                likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.medium_jungle_green_2c2c2c));
                likeIcon.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (listener != null) {
                            listener.onLikeBntClicked(PostSingleRowListCellView.this.post, PostSingleRowListCellView.this);
                        }
                    }
                });
            }
        } else {
            // A zero count is treated as not liked, whatever liked_user_ids holds.
            likeCountText.setVisibility(View.GONE);
            likeIcon.setText(R.string.fa_custom_like1);
            likeIcon.setTextColor(likeIcon.getResources().getColor(R.color.medium_jungle_green_2c2c2c));
            likeIcon.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        listener.onLikeBntClicked(PostSingleRowListCellView.this.post, PostSingleRowListCellView.this);
                    }
                }
            });
        }
    }

    /**
     * Decides which of the area, city and POI chips appear for a bind_loc; an area code that does
     * not resolve hides the whole container.
     */
    private void refreshBindLocView(BindLocEntity bindLoc) {
        CityEntity cityEntity = AreasManager.getCityEntity(bindLoc.citycode);
        // A city whose status is 30 is handled exactly as if it were not found.
        if (cityEntity != null && cityEntity.status == 30) {
            cityEntity = null;
        }
        AreaEntity areaEntity = AreasManager.getAreaEntity(bindLoc.areacode);
        if (areaEntity == null) {
            bindLocContainer.setVisibility(View.GONE);
            return;
        } else {
            bindLocContainer.setVisibility(View.VISIBLE);
        }
        if (bindLoc.brief_poi == null) {
            bindPoiView.setVisibility(View.GONE);
            if (cityEntity == null) {
                bindCityView.setVisibility(View.GONE);
            } else {
                bindCityView.setVisibility(View.VISIBLE);
                bindCityNameText.setText(cityEntity.city);
            }
            // Without a POI, the area chip is shown unless a city is shown and the area has only
            // one non-hidden city. In that case the city chip alone identifies the place.
            if (cityEntity == null || !areaEntity.hasOnlyOneNonHiddenCities()) {
                bindAreaView.setVisibility(View.VISIBLE);
            } else {
                bindAreaView.setVisibility(View.GONE);
            }
            bindAreaNameText.setText(areaEntity.area);
        } else {
            // With a POI, the POI chip appears next to either the city chip or the area chip,
            // never both. For example, a city with status 30 falls back to the area chip.
            bindPoiView.setVisibility(View.VISIBLE);
            bindPoiNameText.setText(bindLoc.brief_poi.title);
            if (cityEntity == null) {
                bindCityView.setVisibility(View.GONE);
                bindAreaView.setVisibility(View.VISIBLE);
                bindAreaNameText.setText(areaEntity.area);
            } else {
                bindAreaView.setVisibility(View.GONE);
                bindCityView.setVisibility(View.VISIBLE);
                bindCityNameText.setText(cityEntity.city);
            }
        }
    }

    private void onBindPoiClicked(String post_id, String asset_id, BriefPoiEntity briefPoiEntity) {
        // A location without a POI produces no callback.
        if (briefPoiEntity == null) {
            return;
        }
        if (listener != null) {
            listener.onBindLocPoiClicked(post_id, asset_id, briefPoiEntity);
        }
    }

    private void onBinRegionClicked(String post_id, String asset_id, String areaCode, String cityCode) {
        if (listener != null) {
            listener.onBindLocRegionClicked(post_id, asset_id, areaCode, cityCode);
        }
    }

    /**
     * Re-applies the fields that an edit can change; both refreshView and the PostDataChanged
     * handler call it.
     */
    private void refreshReeditView() {
        bannerView.setData(this.post);
        topicListView.setVisibility(this.post.hasBoundTopics() ? View.VISIBLE : View.GONE);
        // An empty list replaces the data when there are no topics, so a recycled cell does not
        // keep the previous post's topics.
        topicAdapter.replaceData(this.post.hasBoundTopics() ? this.post.topics : new ArrayList<String>(0));
        // A create_ts of 0 falls back to upload_ts.
        long createTs = this.post.create_ts == 0 ? this.post.upload_ts : this.post.create_ts;
        // The edit label is shown when edit_ts is non-zero and not earlier than the creation time;
        // equal stamps, e.g. 1000 and 1000, still show the edit label.
        if (this.post.edit_ts != 0 && this.post.edit_ts >= createTs) {
            timeText.setText(timeText.getContext().getResources().getString(R.string.post_re_edit_time_text, CKUtil.formatMillisToString(this.post.edit_ts)));
        } else {
            timeText.setText(CKUtil.formatMillisToString(createTs));
        }
        descText.setVisibility(TextUtils.isEmpty(this.post.desc) ? View.GONE : View.VISIBLE);
        // Text is set even when the view is hidden; the URL listener forwards link taps inside the
        // description.
        descText.setText(this.post.desc, urlClickListener);
    }

    /**
     * Reads the listener and post fields at tap time, so one instance serves every rebind of this
     * cell.
     */
    MoreTextView.UrlClickableSpan.UrlClickListener urlClickListener = new MoreTextView.UrlClickableSpan.UrlClickListener() {
        @Override
        public void onUrlClicked(String url) {
            if (listener != null) {
                listener.onUrlClicked(post, url);
            }
        }
    };

    @Override
    public void onObserverEvent(String name, Object value) {
        // Equality is decided by PostEntity.equals, not by reference; only the banner, topics,
        // time and description are redrawn, and the like state is left untouched.
        if ("PostDataChanged".equals(name)) {
            PostEntity post = (PostEntity) value;
            if (post == null || !post.equals(this.post)) {
                return;
            }
            this.post.overwriteAttributes(post);
            refreshReeditView();
        }
    }

    /**
     * One callback for each tappable area of the cell. The like and unlike callbacks also receive
     * the cell itself, which exposes refreshLikeStatus.
     */
    public interface CellActionListener {
        void onMoreActionBntClicked(int pos, PostEntity post);
        void onUrlClicked(PostEntity post, String url);
        void onAvatarIconClicked(PostEntity post);
        void onImageClicked(PostEntity post, int index);
        void onLikeBntClicked(PostEntity post, PostSingleRowListCellView view);
        void onUnlikeBntClicked(PostEntity post, PostSingleRowListCellView view);
        void onBindLocPoiClicked(String post_id, String asset_id, BriefPoiEntity briefPoiEntity);
        void onBindLocRegionClicked(String post_id, String asset_id, String areaCode, String cityCode);
        void onTopicItemClicked(String post_id, String topic);
    }
}
