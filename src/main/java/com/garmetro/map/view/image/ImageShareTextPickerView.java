/*
 * Provides a horizontal candidate list of share texts, built once from a list of entities, that
 * tracks a single selected position. Each cell keeps its own index, selection flag and, while
 * bound, its view holder. refreshSelectedPosition updates every cell's flag, and a cell repaints
 * immediately if it is bound or on its next bind otherwise. Clicks report the cell's build index
 * and entity to the listener. refreshSelectedCellText writes new text into the selected cell's
 * entity.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.garmetro.map.R;
import com.garmetro.map.entity.images.ImageShareInfoEntity;
import com.garmetro.map.utils.CKUtil;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.List;

/**
 * 用于分享图片的底部文字候选栏
 */

public class ImageShareTextPickerView extends FrameLayout {

    /**
     * 显示文字列表的已选中的 position
     */
    private int selectedPosition;

    /**
     * 列表
     */
    private SimpleRecyclerView recyclerView;

    /**
     * 文字候选列表的点击事件监听器
     */
    private ImageShareTextPickerListener itemClickListener;

    /**
     * 文字候选列表的点击事件监听器接口
     */
    public interface ImageShareTextPickerListener {
        /**
         * 文字候选列表的点击事件
         * @param position 点击的 item 在列表中的位置
         * @param entity 点击的数据实体
         */
        void onItemClicked(int position, ImageShareInfoEntity.TextCandidateEntity entity);
    }

    public ImageShareTextPickerView(Context context) {
        this(context,null);
    }

    public ImageShareTextPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageShareTextPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_image_share_text_picker_layout, this);
        recyclerView = findViewById(R.id.listView);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Cells are laid out in a single horizontal row.
        recyclerView.setLayoutManager(lm);
    }

    /**
     * 由数据实体列表初始化文字列表的 item 列表
     */
    public void initTextList(List<ImageShareInfoEntity.TextCandidateEntity> entityList, int defaultSelectedPosition){
        // Only the first call builds the list; later calls, including their default position, are
        // ignored while cells exist.
        if (!recyclerView.isEmpty()) {
            return;
        }

        // Resetting to -1 stops refreshSelectedPosition from skipping the default position;
        // without it, the field's initial 0 would match a default of 0 and no cell would be marked
        // selected.
        selectedPosition = -1;

        for (int i = 0; i < entityList.size(); i++) {
            // Each cell stores its index i in the input list, and that index serves as its
            // position from then on.
            final ImageShareTextCell cell = new ImageShareTextCell(entityList.get(i), i);
            cell.setOnCellClickListener(new SimpleCell.OnCellClickListener<ImageShareInfoEntity.TextCandidateEntity>() {
                @Override
                public void onCellClicked(ImageShareInfoEntity.TextCandidateEntity item) {
                    // The reported position is the index captured at build time.
                    itemClickListener.onItemClicked(cell.position, item);
                }
            });
            recyclerView.addCell(cell);
        }

        // An out-of-range default leaves selectedPosition at -1.
        refreshSelectedPosition(defaultSelectedPosition);
    }

    /**
     * 图片分享文字候选列表的 item
     */
    public static final class ImageShareTextCell extends SimpleCell<ImageShareInfoEntity.TextCandidateEntity, CellViewHolder> {
        /**
         * 位置索引
         */
        int position;
        /**
         * 标记是否被选中
         */
        private boolean selected;
        /**
         * 缓存的数据实体
         */
        private ImageShareInfoEntity.TextCandidateEntity entity;
        /**
         * 记录渲染的 viewHolder
         */
        private CellViewHolder viewHolder;

        /**
         * entity keeps the item passed to the base class, so this cell can read its text type and
         * text.
         */
        private ImageShareTextCell(ImageShareInfoEntity.TextCandidateEntity item, int position) {
            super(item);

            this.entity = item;
            this.position = position;
        }

        @Override
        public void onBindViewHolder(CellViewHolder holder, int cellPosition, Context context, Object payload) {
            // 部分情况需要更新 rootView 的宽度
            ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
            if(entity.textType == ImageShareInfoEntity.TextCandidateEntity.TextType.CUSTOM){
                // 自定义文字类型项
                layoutParams.width = CKUtil.dip2px(57);
                holder.textView.setVisibility(GONE);
                holder.customView.setVisibility(VISIBLE);
            } else {
                layoutParams.width = CKUtil.dip2px(124);
                holder.customView.setVisibility(GONE);
                holder.textView.setVisibility(VISIBLE);
                holder.textView.setText(entity.text);
            }
            holder.rootView.setLayoutParams(layoutParams);

            // Keeping the holder lets updateSelection repaint this cell while it is on screen.
            viewHolder = holder;

            // Reapplies this cell's stored selection, because the holder may still show the look
            // of another cell.
            updateSelection(selected);
        }

        @Override
        public void onUnbindViewHolder(CellViewHolder holder) {
            super.onUnbindViewHolder(holder);

            // 清空 viewHolder
            viewHolder = null;
        }

        @Override
        public long getItemId() {
            // The item id is the build index.
            return position;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_image_share_text_picker;
        }

        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, View view) {
            return new CellViewHolder(view);
        }

        /**
         * 更新选中态
         */
        void updateSelection(boolean isSelected) {
            this.selected = isSelected;

            if (viewHolder == null) {
                return;
            }

            Context context = viewHolder.rootView.getContext();
            Drawable drawable = context.getResources().getDrawable(
                        isSelected ? R.drawable.image_share_pick_item_selected_bg_shape :
                                R.drawable.image_share_pick_item_nor_bg_shape);
            // The background switches between the selected and normal shapes.
            viewHolder.rootView.setBackground(drawable);

            if (entity.textType == ImageShareInfoEntity.TextCandidateEntity.TextType.CUSTOM) {
                // 自定义文字类型项显示专用的选中/非选中态
                viewHolder.customView.setSelected(isSelected);
            } else {
                // Plain text items only change their text color: taupe when selected, dim gray
                // otherwise.
                viewHolder.textView.setTextColor(context.getResources().getColor(
                        isSelected ? R.color.taupe : R.color.dim_gray));
            }
        }
    }

    /**
     * item ViewHolder
     */
    public static final class CellViewHolder extends SimpleViewHolder {
        /**
         * cell 的根节点
         */
        public View rootView;
        /**
         * 普通文字项的文字 view, 自定义文字项时隐藏该控件
         */
        public TextView textView;
        /**
         * 自定义文字项，非自定义文字项的时候隐藏该控件
         */
        public ImageShareTextPickerCustomCellView customView;

        /**
         * Looks up the root, the plain text view and the custom item view from the cell layout.
         */
        CellViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.rootView);
            textView = view.findViewById(R.id.tvText);
            customView = view.findViewById(R.id.customView);
        }
    }

    /**
     * 由外部设置文字列表的点击事件监听器
     */
    public void setOnItemClickListener(ImageShareTextPickerListener listener){
        this.itemClickListener = listener;
    }

    /**
     * 返回当前列表是否为空
     */
    public boolean isListEmpty(){
        return recyclerView.isEmpty();
    }

    /**
     * 根据选中的位置更新内部记录的选中索引
     * @param position 已选中的位置索引值
     */
    public void refreshSelectedPosition(int position){
        if (selectedPosition == position) {
            // 没有变化，不刷新了
            return;
        }
        List<SimpleCell> cellList = recyclerView.getAllCells();
        // Example: with 3 cells, a position of 3 or -1 returns here and keeps the old selection.
        if (position >= cellList.size() || position < 0) {
            return;
        }

        // Every cell is updated, so exactly the cell whose build index matches becomes selected.
        // Example: position 1 marks cells 0 and 2 unselected and cell 1 selected.
        for (SimpleCell cell : cellList) {
            ImageShareTextCell shareCell = (ImageShareTextCell) cell;
            shareCell.updateSelection(shareCell.position == position);
        }

        selectedPosition = position;
    }

    /**
     * 根据外部设置的文字更新当前选中的 item 的文字
     */
    public void refreshSelectedCellText(String newText){
        // With no selection (-1) or an index past the list, nothing is changed.
        if (selectedPosition < 0) {
            return;
        }
        List<SimpleCell> cellList = recyclerView.getAllCells();
        if (selectedPosition >= cellList.size()) {
            return;
        }

        ImageShareTextCell cell = (ImageShareTextCell) cellList.get(selectedPosition);
        ImageShareInfoEntity.TextCandidateEntity cellItem = cell.getItem();
        // Only the text field of the selected cell's item is changed; no repaint is triggered
        // here.
        cellItem.text = newText;
    }

    /**
     * 获得当前选中 item 的 position
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }
}
