/*
 * Shows local album assets as a square grid, four cells across, where each cell loads its file
 * into a drawee view and shows whether that file is selected. The host passes in a listener that
 * receives taps on the whole cell and on its select button. The host also owns the list of
 * selected file paths and hands it in with the data through replaceData. Each cell's selected
 * state and number come from the position of its file path in that list, so the order of selection
 * decides the number shown.
 */
package com.garmetro.map.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.posts.AlbumEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssetsSelectAdapter extends BaseQuickAdapter {
    /**
     * Side of each square cell in pixels, fixed at construction from the screen width; it sizes
     * both the cell layout and the image decode request.
     */
    private int itemSize;
    /**
     * Paths of the selected assets in selection order; index i in this list shows as number i + 1
     * on the matching cell. replaceData swaps in the caller's list by reference, so later binds
     * read that list as it stands.
     */
    private List<String> selectedPaths;
    AssetsItemListener listener;

    public AssetsSelectAdapter(AssetsItemListener listener) {
        super(R.layout.cell_assets_select);
        this.listener = listener;
        // Screen width minus 8 dp, split into four equal columns; integer division drops any
        // remainder, e.g. 1080 px wide at 3x density gives (1080 - 24) / 4 = 264 px.
        this.itemSize = (CKUtil.getScreenWidth(CKMapApplication.getContext()) - CKUtil.dip2px((float) 8.0d)) / 4;
        this.selectedPaths = new ArrayList();
    }

    /**
     * Callbacks to the host: a tap on the whole cell arrives with its position in the adapter
     * data, and a tap on the select button arrives with the tapped button view.
     */
    public interface AssetsItemListener {
        void onAssetsItemClicked(AlbumEntity.LocalAssetEntity localAssetEntity, int position);

        void onAssetsItemSelectBtnClicked(View view, AlbumEntity.LocalAssetEntity localAssetEntity);
    }

    public static class ViewHolder extends BaseViewHolder {
        public SimpleDraweeView image;
        public View rootView;
        public TextView selectText;
        public View selectBtn;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView.findViewById(R.id.rootView);
            this.image = (SimpleDraweeView) rootView.findViewById(R.id.ivImage);
            this.selectText = (TextView) rootView.findViewById(R.id.tvSelectText);
            this.selectBtn = rootView.findViewById(R.id.tvSelectBtn);
        }
    }

    /**
     * Builds this adapter's own holder type, which convert relies on when it casts the base holder
     * it receives.
     */
    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void convert(BaseViewHolder baseHolder, final Object item) {
        final ViewHolder holder = (ViewHolder) baseHolder;
        final AlbumEntity.LocalAssetEntity entity = (AlbumEntity.LocalAssetEntity) item;
        // Forces the cell to an itemSize square; the cast requires the adapter to sit under a grid
        // layout manager, since other layout params would throw a ClassCastException here.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.rootView.getLayoutParams();
        params.width = this.itemSize;
        params.height = this.itemSize;
        holder.rootView.setLayoutParams(params);
        holder.rootView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (AssetsSelectAdapter.this.listener != null) {
                    // The position is looked up with indexOf at tap time rather than captured at
                    // bind, so it follows later changes to the data; it is -1 if the entity is no
                    // longer in the list.
                    AssetsSelectAdapter.this.listener.onAssetsItemClicked(entity, AssetsSelectAdapter.this.getData().indexOf(entity));
                }
            }
        });
        StringBuilder uriBuilder = new StringBuilder().append("file://");

        FrescoManager.setImageUri(holder.image, uriBuilder.append(entity.assetFilePath).toString(), this.itemSize, this.itemSize, null);
        holder.selectBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (AssetsSelectAdapter.this.listener != null) {
                    AssetsSelectAdapter.this.listener.onAssetsItemSelectBtnClicked(v, entity);
                }
            }
        });
        // The cell counts as unselected when no list is set or the path is not in it. Every visual
        // is reset here because holders are reused and may still show a previous cell's selected
        // state.
        if (this.selectedPaths == null || this.selectedPaths.indexOf(entity.assetFilePath) < 0) {
            holder.selectText.setText("");
            holder.selectText.setSelected(false);
            holder.selectBtn.setSelected(false);
            holder.image.getHierarchy().setOverlayImage(null);
            return;
        }
        // The number is the 1-based selection order, e.g. a path at index 2 of selectedPaths shows
        // "3".
        holder.selectText.setText(String.valueOf(this.selectedPaths.indexOf(entity.assetFilePath) + 1));
        holder.selectText.setSelected(true);
        holder.selectBtn.setSelected(true);
        // Selected cells get an overlay in the R.color.white_50 color on top of the image; the
        // unselected branch clears it with null.
        holder.image.getHierarchy().setOverlayImage(new ColorDrawable(holder.image.getContext().getResources().getColor(R.color.white_50)));
    }

    private void bindItem(final ViewHolder holder, final AlbumEntity.LocalAssetEntity entity) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.rootView.getLayoutParams();
        params.width = this.itemSize;
        params.height = this.itemSize;
        holder.rootView.setLayoutParams(params);
        holder.rootView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (AssetsSelectAdapter.this.listener != null) {
                    AssetsSelectAdapter.this.listener.onAssetsItemClicked(entity, AssetsSelectAdapter.this.getData().indexOf(entity));
                }
            }
        });
        FrescoManager.setImageUri(holder.image, "file://" + entity.assetFilePath, this.itemSize, this.itemSize, null);
        holder.selectBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (AssetsSelectAdapter.this.listener != null) {
                    AssetsSelectAdapter.this.listener.onAssetsItemSelectBtnClicked(v, entity);
                }
            }
        });
        if (this.selectedPaths == null || this.selectedPaths.indexOf(entity.assetFilePath) < 0) {
            holder.selectText.setText("");
            holder.selectText.setSelected(false);
            holder.selectBtn.setSelected(false);
            holder.image.getHierarchy().setOverlayImage(null);
            return;
        }
        holder.selectText.setText(String.valueOf(this.selectedPaths.indexOf(entity.assetFilePath) + 1));
        holder.selectText.setSelected(true);
        holder.selectBtn.setSelected(true);
        holder.image.getHierarchy().setOverlayImage(new ColorDrawable(holder.image.getContext().getResources().getColor(R.color.white_50)));
    }

    /**
     * Sets the selection list before calling the base replaceData, so the rebind that call
     * triggers already reads the new selection.
     */
    public void replaceData(Collection<? extends AlbumEntity.LocalAssetEntity> data, List<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
        super.replaceData(data);
    }
}
