/*
 * Binds a mixed list of images and video intros into cells of a staggered grid, where every cell
 * has the same column width and a height taken from the item's aspect ratio. The constructor works
 * out the column width once so that two columns, the side margins and the centre gap fill the
 * screen width. For each row, BaseQuickAdapter calls convert, which sizes the cell, image and
 * overlay views, loads the image through FrescoManager, and then picks an overlay by the entity's
 * runtime type. An image can show an account overlay, an address overlay or no overlay, and a
 * video shows its title and duration. Taps on an account's avatar or name go to the
 * AccountClickListener given to the constructor. ImageHolder looks up each cell's child views
 * once, when the cell is created.
 */
package com.garmetro.map.activity.image;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.ColorUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class DoubleRowImagesListAdapter extends BaseQuickAdapter<MediaEntity, DoubleRowImagesListAdapter.ImageHolder> {
    /**
     * Column width in pixels, fixed for the adapter's lifetime; it only seeds imageWidth, which
     * every size calculation reads.
     */
    private int itemWidth;
    private int imageWidth;
    /**
     * May be null; each click handler checks it at tap time, so a null listener makes account taps
     * do nothing.
     */
    AccountClickListener clickListener;

    public DoubleRowImagesListAdapter(AccountClickListener listener) {
        super(R.layout.cell_double_row_images_list, new ArrayList<>());
        // Width of one column: screen width minus two side margins and one centre gap, halved;
        // e.g. a 1080 px screen with 30 px margins and a 20 px gap gives (1080 - 60 - 20) / 2 =
        // 500 px.
        itemWidth = (CKUtil.getScreenWidth(CKMapApplication.getContext()) - CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.image_map_list_left_right_space) * 2 - CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.image_map_list_center_space)) / 2;
        imageWidth = itemWidth;
        clickListener = listener;
    }

    /**
     * Reports whether the backing data list has no items.
     */
    public boolean isEmpty() {
        return getData().isEmpty();
    }

    /**
     * Empties the backing list in place and asks for a full rebind, so the grid shows no cells
     * afterwards.
     */
    public void removeAll() {
        getData().clear();
        notifyDataSetChanged();
    }

    @Override
    public void convert(ImageHolder holder, MediaEntity entity) {
        // Height follows from the fixed width divided by the entity's ar, truncated by the int
        // cast; e.g. width 500 and ar 1.25 give 400.
        final int imageHeight = (int) (imageWidth / entity.ar);

        // 设置Item宽度, 高度自适应
        StaggeredGridLayoutManager.LayoutParams rootParams = (StaggeredGridLayoutManager.LayoutParams) holder.rootView.getLayoutParams();
        // The cast above works only while the RecyclerView uses StaggeredGridLayoutManager; any
        // other layout manager's params throw ClassCastException.
        rootParams.width = imageWidth;
        holder.rootView.setLayoutParams(rootParams);

        // 普通图片set
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        holder.imageView.setLayoutParams(params);
        // The image is requested at the same pixel size the view was just given, so the width and
        // height must be set before this call.
        FrescoManager.setImageUri(holder.imageView, entity.url, imageWidth, imageHeight, null);
        // The placeholder colour is chosen by the item's position, found with indexOf; this is a
        // linear search by equals, so equal entities share the colour of the first match.
        holder.imageView.getHierarchy().setPlaceholderImage(ColorUtil.getImagePlaceHolderColor(getData().indexOf(entity)));

        // An entity of neither type leaves both info containers as the recycled holder last had
        // them.
        if (entity instanceof ImageEntity) {
            holder.videoInfoContainer.setVisibility(View.GONE);

            // The image overlay is sized to cover exactly the image area computed above.
            FrameLayout.LayoutParams imageInfoContainerParams = (FrameLayout.LayoutParams) holder.imageInfoContainer.getLayoutParams();
            imageInfoContainerParams.width = imageWidth;
            imageInfoContainerParams.height = imageHeight;
            holder.imageInfoContainer.setLayoutParams(imageInfoContainerParams);

            ImageEntity imageEntity = (ImageEntity) entity;
            AccountBriefEntity account = imageEntity.account;
            // Three cases: an account shows avatar and name, no account and no address hides the
            // overlay and mask, and otherwise the address alone is shown.
            if (account != null) {
                holder.imageInfoContainer.setVisibility(View.VISIBLE);
                holder.maskView.setVisibility(View.VISIBLE);
                holder.addressView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(account.name);
                // The avatar is decoded at a 16 dp square.
                final int size = CKUtil.dip2px(16f);
                // Listeners are set again on every bind so that a recycled cell captures the
                // current item's account rather than an earlier one.
                holder.avatarView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (clickListener == null) {
                            return;
                        }
                        clickListener.accountClicked(account);
                    }
                });
                holder.titleView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (clickListener == null) {
                            return;
                        }
                        clickListener.accountClicked(account);
                    }
                });
                // Reads the same account as the local variable, through the entity.
                FrescoManager.setImageUri(holder.avatarView, ((ImageEntity) entity).account.thumbnail, size, size, null);
            } else if (TextUtils.isEmpty(imageEntity.address)) {
                holder.imageInfoContainer.setVisibility(View.GONE);
                holder.maskView.setVisibility(View.GONE);
            } else {
                holder.imageInfoContainer.setVisibility(View.VISIBLE);
                holder.maskView.setVisibility(View.VISIBLE);
                holder.addressView.setVisibility(View.VISIBLE);
                holder.avatarView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                holder.addressView.setText(imageEntity.address);
            }
        } else if (entity instanceof VideoIntroEntity) {
            // The image overlay is hidden here so that a cell last bound to an image shows no
            // stale account or address.
            VideoIntroEntity videoEntity = (VideoIntroEntity) entity;
            holder.videoInfoContainer.setVisibility(View.VISIBLE);
            holder.imageInfoContainer.setVisibility(View.GONE);
            // Measures the title as it will wrap in the title view, at the cell width less 20 dp
            // and with the view's own paint and line spacing, so that the mask height fits the
            // rendered text; a null title is measured as empty.
            StaticLayout layout = new StaticLayout(videoEntity.title == null ? "" : videoEntity.title, holder.videoTitleView.getPaint(), imageWidth - CKUtil.dip2px(20), Layout.Alignment.ALIGN_NORMAL,
                    holder.videoTitleView.getLineSpacingMultiplier(), holder.videoTitleView.getLineSpacingExtra(), false);
            // Adds 26 dp of room around the measured text.
            int titleHeight = layout.getHeight()+CKUtil.dip2px(26);
            //遮罩高度最多为60dp
            RelativeLayout.LayoutParams videoMaskParams = (RelativeLayout.LayoutParams) holder.videoMaskView.getLayoutParams();
            // E.g. a title 40 dp high gives 66 dp, so the mask is cut to 60 dp, while a 20 dp
            // title gives a 46 dp mask.
            videoMaskParams.height = titleHeight > CKUtil.dip2px(60) ? CKUtil.dip2px(60) : titleHeight;
            // The background is set on each bind, so every recycled mask gets the same drawable.
            holder.videoMaskView.setBackground(holder.maskView.getResources().getDrawable(R.drawable.image_wall_video_text_bg));
            holder.videoMaskView.setLayoutParams(videoMaskParams);
            // The video overlay is sized to the full image area, like the image overlay.
            FrameLayout.LayoutParams imageInfoContainerParams = (FrameLayout.LayoutParams) holder.videoInfoContainer.getLayoutParams();
            imageInfoContainerParams.width = imageWidth;
            imageInfoContainerParams.height = imageHeight;
            holder.videoInfoContainer.setLayoutParams(imageInfoContainerParams);
            // The image mask is shown only when there is a title to lie behind.
            holder.maskView.setVisibility(TextUtils.isEmpty(videoEntity.title) ? View.GONE : View.VISIBLE);
            // Duration is formatted from seconds by the shared CKUtil helper.
            holder.videoDurationView.setText(CKUtil.formatSecondToString(videoEntity.duration));
            holder.videoTitleView.setText(videoEntity.title);
        }
    }

    /**
     * Performs the same binding steps as convert, with the same sizing, image load and type-based
     * overlay choice.
     */
    private void bindItem(ImageHolder holder, MediaEntity entity) {
        // Same height rule as convert: fixed width divided by ar, truncated to an int.
        final int imageHeight = (int) (imageWidth / entity.ar);

        // 设置Item宽度, 高度自适应
        StaggeredGridLayoutManager.LayoutParams rootParams = (StaggeredGridLayoutManager.LayoutParams) holder.rootView.getLayoutParams();
        rootParams.width = imageWidth;
        holder.rootView.setLayoutParams(rootParams);

        // 普通图片set
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        holder.imageView.setLayoutParams(params);
        FrescoManager.setImageUri(holder.imageView, entity.url, imageWidth, imageHeight, null);
        // Placeholder colour by list position found with indexOf, as in convert.
        holder.imageView.getHierarchy().setPlaceholderImage(ColorUtil.getImagePlaceHolderColor(getData().indexOf(entity)));

        if (entity instanceof ImageEntity) {
            holder.videoInfoContainer.setVisibility(View.GONE);

            FrameLayout.LayoutParams imageInfoContainerParams = (FrameLayout.LayoutParams) holder.imageInfoContainer.getLayoutParams();
            imageInfoContainerParams.width = imageWidth;
            imageInfoContainerParams.height = imageHeight;
            holder.imageInfoContainer.setLayoutParams(imageInfoContainerParams);

            ImageEntity imageEntity = (ImageEntity) entity;
            AccountBriefEntity account = imageEntity.account;
            // Account overlay first, then hide everything when the address is empty, else show the
            // address alone.
            if (account != null) {
                holder.imageInfoContainer.setVisibility(View.VISIBLE);
                holder.maskView.setVisibility(View.VISIBLE);
                holder.addressView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(account.name);
                final int size = CKUtil.dip2px(16f);
                // Rebinding the listeners keeps them tied to this entity's account when the cell
                // is reused.
                holder.avatarView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (clickListener == null) {
                            return;
                        }
                        clickListener.accountClicked(account);
                    }
                });
                holder.titleView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (clickListener == null) {
                            return;
                        }
                        clickListener.accountClicked(account);
                    }
                });
                FrescoManager.setImageUri(holder.avatarView, ((ImageEntity) entity).account.thumbnail, size, size, null);
            } else if (TextUtils.isEmpty(imageEntity.address)) {
                holder.imageInfoContainer.setVisibility(View.GONE);
                holder.maskView.setVisibility(View.GONE);
            } else {
                holder.imageInfoContainer.setVisibility(View.VISIBLE);
                holder.maskView.setVisibility(View.VISIBLE);
                holder.addressView.setVisibility(View.VISIBLE);
                holder.avatarView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                holder.addressView.setText(imageEntity.address);
            }
        } else if (entity instanceof VideoIntroEntity) {
            VideoIntroEntity videoEntity = (VideoIntroEntity) entity;
            holder.videoInfoContainer.setVisibility(View.VISIBLE);
            holder.imageInfoContainer.setVisibility(View.GONE);
            // Title height is measured with the view's own text settings so that the mask fits the
            // wrapped title.
            StaticLayout layout = new StaticLayout(videoEntity.title == null ? "" : videoEntity.title, holder.videoTitleView.getPaint(), imageWidth - CKUtil.dip2px(20), Layout.Alignment.ALIGN_NORMAL,
                    holder.videoTitleView.getLineSpacingMultiplier(), holder.videoTitleView.getLineSpacingExtra(), false);
            int titleHeight = layout.getHeight()+CKUtil.dip2px(26);
            //遮罩高度最多为60dp
            RelativeLayout.LayoutParams videoMaskParams = (RelativeLayout.LayoutParams) holder.videoMaskView.getLayoutParams();
            // The mask height is capped at 60 dp, whatever the length of the title.
            videoMaskParams.height = titleHeight > CKUtil.dip2px(60) ? CKUtil.dip2px(60) : titleHeight;
            holder.videoMaskView.setBackground(holder.maskView.getResources().getDrawable(R.drawable.image_wall_video_text_bg));
            holder.videoMaskView.setLayoutParams(videoMaskParams);
            FrameLayout.LayoutParams imageInfoContainerParams = (FrameLayout.LayoutParams) holder.videoInfoContainer.getLayoutParams();
            imageInfoContainerParams.width = imageWidth;
            imageInfoContainerParams.height = imageHeight;
            holder.videoInfoContainer.setLayoutParams(imageInfoContainerParams);
            // The image mask shows only when the video has a non-empty title.
            holder.maskView.setVisibility(TextUtils.isEmpty(videoEntity.title) ? View.GONE : View.VISIBLE);
            holder.videoDurationView.setText(CKUtil.formatSecondToString(videoEntity.duration));
            holder.videoTitleView.setText(videoEntity.title);
        }
    }

    /**
     * Holds each cell's child views, found once when the cell is created, so that every bind
     * reuses them instead of searching the view tree again.
     */
    public static class ImageHolder extends BaseViewHolder {
        private View rootView;
        private SimpleDraweeView imageView;
        private SimpleDraweeView avatarView;
        /**
         * The darkening layer behind overlay text; the image branches and the video branch both
         * switch its visibility.
         */
        private SimpleDraweeView maskView;
        private View imageInfoContainer;
        private TextView titleView;
        private TextView addressView;
        private View videoInfoContainer;
        private TextView videoTitleView;
        private TextView videoDurationView;
        private View videoMaskView;

        public ImageHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            // Clips the cell's children to the root view's outline, so that the image and overlays
            // are drawn only inside it.
            rootView.setClipToOutline(true);
            imageView = itemView.findViewById(R.id.iv);
            avatarView = itemView.findViewById(R.id.icon);
            maskView = itemView.findViewById(R.id.ivMask);
            imageInfoContainer = itemView.findViewById(R.id.imageInfoContainer);
            titleView = itemView.findViewById(R.id.tvTitle);
            addressView = itemView.findViewById(R.id.tvAddress);
            videoInfoContainer = itemView.findViewById(R.id.videoInfoContainer);
            videoTitleView = itemView.findViewById(R.id.tvVideoTitle);
            videoDurationView = itemView.findViewById(R.id.tvVideoDuration);
            videoMaskView = itemView.findViewById(R.id.videoMask);
        }
    }

    /**
     * Callback for taps on an image's account avatar or name; it receives the account of the cell
     * that was tapped.
     */
    public interface AccountClickListener {
        public void accountClicked(AccountBriefEntity account);
    }
}
