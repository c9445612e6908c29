/*
 * A horizontal strip of candidate image thumbnails built on SimpleRecyclerView, where each
 * ImageCell wraps one candidate with its list index. initImagesList fills the strip only when it
 * is empty, and refreshSelectedPosition marks one cell selected by swapping the cell background
 * between a selected shape and a normal shape. Each cell stores its selected flag and the holder
 * it was last bound to. The holder points back at its current cell, so a cell whose holder was
 * recycled for another item only updates its flag and shows it on its next bind. Clicks report the
 * cell's index and candidate to the ItemClickListener.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.garmetro.map.R;
import com.garmetro.map.entity.images.ImageShareInfoEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;

import java.util.Iterator;
import java.util.List;

public class ImageShareImagesPickerView extends FrameLayout {
    private ItemClickListener itemClickListener;
    /**
     * -1 means no cell is selected; initImagesList resets it to -1 before making its first
     * selection.
     */
    private int selectedPosition;
    private SimpleRecyclerView recyclerView;

    public interface ItemClickListener {
        void onItemClicked(int i, ImageShareInfoEntity.ImageCandidateEntity imageCandidateEntity);
    }

    public static final class ImageCell extends SimpleCell {
        private ImageViewHolder holder;
        private boolean selected;
        /**
         * Index in the list passed to initImagesList. It also serves as the item id and as the key
         * refreshSelectedPosition matches against.
         */
        int position;

        private ImageCell(ImageShareInfoEntity.ImageCandidateEntity imageCandidateEntity, int i) {
            super(imageCandidateEntity);
            this.position = i;
        }

        private static ImageViewHolder createHolder(View view) {
            return new ImageViewHolder(view);
        }

        private void bindHolder(ImageViewHolder imageViewHolder) {
            ViewGroup.LayoutParams layoutParams = imageViewHolder.rootView.getLayoutParams();
            // The cell root is fixed at 84dp wide, while the thumbnail is requested at 80dp
            // square.
            layoutParams.width = CKUtil.dip2px(84.0f);
            imageViewHolder.rootView.setLayoutParams(layoutParams);
            int imageSizePx = CKUtil.dip2px(80.0f);
            // The thumbnail loads the candidate's preview_url, not its full url.
            FrescoManager.setImageUri(imageViewHolder.image, ((ImageShareInfoEntity.ImageCandidateEntity) getItem()).preview_url, imageSizePx, imageSizePx, null);
            // The link is set both ways before updateSelectedState, so the boundCell check there
            // passes and the reused holder gets this cell's background, not the one left from its
            // previous cell.
            this.holder = imageViewHolder;
            imageViewHolder.boundCell = this;
            updateSelectedState(this.selected);
        }

        final void updateSelectedState(boolean selected) {
            this.selected = selected;
            ImageViewHolder imageViewHolder = this.holder;
            // Before the first bind, or once the holder is rebound to another cell, only the flag is stored.
            if (imageViewHolder != null && imageViewHolder.boundCell == this) {
                Context context = imageViewHolder.rootView.getContext();
                imageViewHolder.rootView.setBackground(context.getResources().getDrawable(selected ? R.drawable.image_share_pick_item_selected_bg_shape : R.drawable.image_share_pick_item_nor_bg_shape));
            }
        }

        @Override
        public final long getItemId() {
            // Ids are the indices from initImagesList, so they are unique within one filled list.
            return this.position;
        }

        @Override
        public final int getLayoutRes() {
            return R.layout.cell_image_share_image_picker;
        }

        @Override
        public final SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, View view) {
            return createHolder(view);
        }

        @Override
        public final void onBindViewHolder(SimpleViewHolder viewHolder, int i, Context context, Object payload) {
            bindHolder((ImageViewHolder) viewHolder);
        }
    }

    public static final class ImageViewHolder extends SimpleViewHolder {
        public SimpleDraweeView image;
        public View rootView;
        ImageCell boundCell;

        ImageViewHolder(View view) {
            super(view);
            this.rootView = view.findViewById(R.id.rootView);
            this.image = (SimpleDraweeView) view.findViewById(R.id.ivImage);
        }
    }

    public ImageShareImagesPickerView(Context context) {
        this(context, null);
    }

    public ImageShareImagesPickerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ImageShareImagesPickerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(context, R.layout.view_image_share_images_picker_layout, this);
        this.recyclerView = (SimpleRecyclerView) findViewById(R.id.listView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }

    public void initImagesList(List<ImageShareInfoEntity.ImageCandidateEntity> list, int position) {
        // On a non-empty strip the whole call is ignored, including position; use
        // refreshSelectedPosition to change the selection.
        if (this.recyclerView.isEmpty()) {
            // Without this reset the field could still hold its default 0, and a call with
            // position 0 would be skipped by the inequality check in refreshSelectedPosition,
            // leaving no cell marked.
            this.selectedPosition = -1;
            for (int index = 0; index < list.size(); index++) {
                ImageCell imageCell = new ImageCell(list.get(index), index);
                imageCell.setOnCellClickListener(new SimpleCell.OnCellClickListener<ImageShareInfoEntity.ImageCandidateEntity>() {
                    @Override
                    public final void onCellClicked(ImageShareInfoEntity.ImageCandidateEntity imageCandidateEntity) {
                        // itemClickListener is read at click time with no null check, so
                        // setOnItemClickListener must be called before the first click.
                        ImageShareImagesPickerView.this.itemClickListener.onItemClicked(imageCell.position, imageCandidateEntity);
                    }
                });
                this.recyclerView.addCell(imageCell);
            }
            refreshSelectedPosition(position);
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void refreshSelectedPosition(int position) {
        if (this.selectedPosition != position) {
            List allCells = this.recyclerView.getAllCells();
            // Out-of-range positions are ignored and keep the old selection. For example, with 5
            // cells, position 5 or -1 changes nothing.
            if (position < allCells.size() && position >= 0) {
                Iterator it = allCells.iterator();
                while (it.hasNext()) {
                    ImageCell imageCell = (ImageCell) it.next();
                    // Every cell is updated, so the previously selected cell is cleared in the
                    // same pass that marks the new one.
                    imageCell.updateSelectedState(imageCell.position == position);
                }
                this.selectedPosition = position;
            }
        }
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public boolean isListEmpty() {
        return this.recyclerView.isEmpty();
    }
}
