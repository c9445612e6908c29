/*
 * Shows draft assets as square image cells. The selected cell is drawn at the list's full height
 * and the others at the smaller cell height, and a cell shows the bound POI title when its asset
 * has one. Selection is tracked by selectedPosition, by selectedHolder for the cell currently
 * drawn large, and by holderCache, which maps positions to their last bound holders so selection
 * can move without a rebind. A tap on an unselected cell and the selection methods go through
 * selectHolder, which shrinks the old cell, enlarges the new one and notifies the
 * SelectionListener; a tap on the selected cell reports onItemClicked instead.
 */
package com.garmetro.map.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collection;

public class PostPoiBindingAssetsAdapter extends BaseQuickAdapter {
    /**
     * Maps positions to the holders bound for them. A holder sits under at most one position
     * because convert drops its old entry before adding the new one.
     */
    private SparseArray<ViewHolder> holderCache = new SparseArray<>();
    /**
     * The holder currently drawn large. It is null after replaceData until the selected position
     * is bound again.
     */
    private ViewHolder selectedHolder;
    /**
     * Starts at 0, so the first item is selected by default.
     */
    private int selectedPosition;
    /**
     * Side lengths for an unselected cell and for the selected cell, each read once from dimension
     * resources.
     */
    private int cellHeight = CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_cell_height);
    private int listHeight = CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_height);

    SelectionListener listener;

    public PostPoiBindingAssetsAdapter() {
        super(R.layout.cell_post_poi_binding_asset);
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void convert(BaseViewHolder baseViewHolder, Object item) {
        final ViewHolder holder = (ViewHolder) baseViewHolder;
        final DraftAssetEntity entity = (DraftAssetEntity) item;
        // poi text
        if (entity.hasBoundPoi()) {
            holder.tipsContainer.setVisibility(View.VISIBLE);
            holder.nameView.setText(entity.bind_loc.brief_poi.title);
        } else {
            holder.tipsContainer.setVisibility(View.GONE);
        }
        // image
        final int position = getData().indexOf(entity);
        boolean isSelected = (position == selectedPosition);
        holder.rootView.setSelected(isSelected);
        if (isSelected) {
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.height = layoutParams.width = listHeight;
            holder.rootView.setLayoutParams(layoutParams);
            FrescoManager.setImageUri(holder.imageView,"file://" + entity.asset_local_path, listHeight,listHeight, null);
            selectedHolder = holder;
        } else {
            // A recycled holder that was the large one but now shows another item must stop being
            // selectedHolder, or selectHolder would later shrink this row and load the old item's
            // image into it.
            if (selectedHolder == holder) {
                selectedHolder = null;
            }
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.height = layoutParams.width = cellHeight;
            holder.rootView.setLayoutParams(layoutParams);
            FrescoManager.setImageUri(holder.imageView,"file://" + entity.asset_local_path, cellHeight, cellHeight, null);
        }

        // position is captured at bind time. A tap on the selected cell reports a click, and a tap
        // on any other cell moves the selection to it.
        holder.rootView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (v.isSelected()) {
                    if (listener != null) {
                        listener.onItemClicked(position);
                    }
                } else {
                    selectHolder(holder, position);
                }
            }
        });
        // A recycled holder may still be cached under its previous position. Removing that entry
        // keeps selection moves from resizing a row that now shows another item; for example, a
        // holder cached at 0 and then bound to 7 ends up only under key 7.
        int staleIndex = holderCache.indexOfValue(holder);
        if (staleIndex >= 0) {
            holderCache.removeAt(staleIndex);
        }
        holderCache.put(position, holder);
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public View tipsContainer;
        public SimpleDraweeView imageView;
        public ImageView typeIcon;
        public TextView nameView;

        public ViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.rootView);
            imageView = (SimpleDraweeView) view.findViewById(R.id.ivImage);
            tipsContainer = view.findViewById(R.id.poiTipsContainer);
            typeIcon = (ImageView) view.findViewById(R.id.taTypeIcon);
            nameView = (TextView) view.findViewById(R.id.tvPoiName);
        }
    }

    private void bindItem(final ViewHolder holder, final DraftAssetEntity entity) {
        // poi text
        if (entity.hasBoundPoi()) {
            holder.tipsContainer.setVisibility(View.VISIBLE);
            holder.nameView.setText(entity.bind_loc.brief_poi.title);
        } else {
            holder.tipsContainer.setVisibility(View.GONE);
        }
        // image
        final int position = getData().indexOf(entity);
        boolean isSelected = (position == selectedPosition);
        holder.rootView.setSelected(isSelected);
        if (isSelected) {
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.height = layoutParams.width = listHeight;
            holder.rootView.setLayoutParams(layoutParams);
            FrescoManager.setImageUri(holder.imageView,"file://" + entity.asset_local_path, listHeight,listHeight, null);
            selectedHolder = holder;
        } else {
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.height = layoutParams.width = cellHeight;
            holder.rootView.setLayoutParams(layoutParams);
            FrescoManager.setImageUri(holder.imageView,"file://" + entity.asset_local_path, cellHeight, cellHeight, null);
        }

        holder.rootView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (v.isSelected()) {
                    if (listener != null) {
                        listener.onItemClicked(position);
                    }
                } else {
                    selectHolder(holder, position);
                }
            }
        });
        holderCache.put(position, holder);
    }

    @Override
    public void replaceData(Collection newData) {
        super.replaceData(newData);
        // Old holders no longer match the data. selectedPosition is kept, so the same index stays
        // selected in the new data and is enlarged when it is bound. The new cache is sized to the
        // new data.
        selectedHolder = null;
        holderCache = new SparseArray<>(newData.size());
    }

    // methods
    private void selectHolder(ViewHolder holder, int position) {
        // The old cell is reset before selectedPosition is overwritten below, because that index
        // is what finds the old cell's image path.
        if (selectedHolder != null) {
            selectedHolder.rootView.setSelected(false);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) selectedHolder.rootView.getLayoutParams();
            layoutParams.height = layoutParams.width = cellHeight;
            selectedHolder.rootView.setLayoutParams(layoutParams);
            FrescoManager.setImageUri(selectedHolder.imageView,"file://" + ((DraftAssetEntity)getItem(selectedPosition)).asset_local_path, cellHeight, cellHeight, null);
        }
        holder.rootView.setSelected(true);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootView.getLayoutParams();
        layoutParams.height = layoutParams.width = listHeight;
        holder.rootView.setLayoutParams(layoutParams);
        FrescoManager.setImageUri(holder.imageView,"file://" + ((DraftAssetEntity)getItem(position)).asset_local_path, listHeight, listHeight, null);
        selectedHolder = holder;
        selectedPosition = position;

        // The listener is told after the state is updated, so getSelectedPosition already returns
        // the new index.
        if (listener != null) {
            listener.onSelectedItemChanged(selectedPosition);
        }
    }

    public void selectedPreItem() {
        // There is nothing before index 0. The move happens only when the previous cell's holder
        // is cached; otherwise the selection stays where it is.
        if (selectedPosition <= 0) {
            return;
        }
        int targetPosition = selectedPosition - 1;
        final ViewHolder targetHolder = holderCache.get(targetPosition);
        if (targetHolder == null) {
            return;
        }
        selectHolder(targetHolder, targetPosition);
    }

    public void setSelectedNextItem() {
        // At the last index this passes one past the end, which setSelectedPosition rejects. For
        // example, with size 5 and index 4 selected, setSelectedPosition(5) returns without
        // change.
        if (selectedPosition >= getData().size()) {
            return;
        }
        setSelectedPosition(selectedPosition+1);
    }

    public void setSelectedPosition(int position) {
        if (position >= getData().size()) {
            return;
        }
        final ViewHolder targetHolder = holderCache.get(position);
        // With no cached holder, only the index is recorded and the listener is not called;
        // convert enlarges that cell the next time it is bound.
        if (targetHolder == null) {
            selectedPosition = position;
            return;
        }
        selectHolder(targetHolder, position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setEventListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * onSelectedItemChanged fires after each selection move made through selectHolder, and
     * onItemClicked fires when the cell that is already selected is tapped.
     */
    public interface SelectionListener {
        void onSelectedItemChanged(int position);
        void onItemClicked(int position);
    }
}
