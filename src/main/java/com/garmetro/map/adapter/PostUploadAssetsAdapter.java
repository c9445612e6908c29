/*
 * Binds draft assets that are still on the device into square cells. Each image is loaded from the
 * asset's local path, and a location tip appears when the asset has a bound point of interest or a
 * location. createBaseViewHolder returns the nested ViewHolder, so convert can cast it and reach
 * the child views that were already looked up.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class PostUploadAssetsAdapter extends BaseQuickAdapter {

    /**
     * Side length in pixels for every cell, read from the application context when the adapter is
     * created. It sizes both the cell and the image request.
     */
    private int cellHeight = CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.post_upload_asset_cell_height);

    public PostUploadAssetsAdapter() {
        super(R.layout.cell_post_upload_asset);
    }

    /**
     * Returning the nested ViewHolder is what makes the cast in convert succeed.
     */
    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void convert(BaseViewHolder helper, Object itemData) {
        ViewHolder holder = (ViewHolder) helper;
        DraftAssetEntity asset = (DraftAssetEntity) itemData;

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
        // Width and height are both set to cellHeight, so every cell is square whatever size the
        // layout declares.
        layoutParams.height = layoutParams.width = cellHeight;
        holder.rootView.setLayoutParams(layoutParams);
        FrescoManager.setImageUri(holder.image, "file://" + asset.asset_local_path, cellHeight, cellHeight, null);
        // A bound point of interest takes precedence and shows its brief title. Otherwise a plain
        // location shows the location's own title, and with neither the tip is hidden.
        if (asset.hasBoundPoi()) {
            holder.poiTipsContainer.setVisibility(View.VISIBLE);
            holder.poiName.setText(asset.bind_loc.brief_poi.title);
        } else {
            if (asset.hasLocation()) {
                holder.poiName.setText(asset.bind_loc.getTitle());
                holder.poiTipsContainer.setVisibility(View.VISIBLE);
            } else {
                // Hiding explicitly matters because a recycled cell keeps the visibility set for
                // the draft it showed before.
                holder.poiTipsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Performs the same binding steps as convert, taking a holder and entity that are already
     * cast.
     */
    private void bindAsset(ViewHolder holder, DraftAssetEntity asset) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
        layoutParams.height = layoutParams.width = cellHeight;
        holder.rootView.setLayoutParams(layoutParams);
        FrescoManager.setImageUri(holder.image, "file://" + asset.asset_local_path, cellHeight, cellHeight, null);
        if (asset.hasBoundPoi()) {
            holder.poiTipsContainer.setVisibility(View.VISIBLE);
            holder.poiName.setText(asset.bind_loc.brief_poi.title);
        } else {
            if (asset.hasLocation()) {
                holder.poiName.setText(asset.bind_loc.getTitle());
                holder.poiTipsContainer.setVisibility(View.VISIBLE);
            } else {
                holder.poiTipsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the cell's child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public SimpleDraweeView image;
        public View poiTipsContainer;
        public ImageView typeIcon;
        public TextView poiName;

        public ViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.rootView);
            image = (SimpleDraweeView) view.findViewById(R.id.ivImage);
            poiTipsContainer = view.findViewById(R.id.poiTipsContainer);
            typeIcon = (ImageView) view.findViewById(R.id.taTypeIcon);
            poiName = (TextView) view.findViewById(R.id.tvPoiName);
        }
    }
}
