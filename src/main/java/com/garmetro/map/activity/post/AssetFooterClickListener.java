/*
 * Handles a tap on the asset strip's footer cell by reopening asset selection for a result under
 * request code 100, which PostPoiBindingActivity.onActivityResult checks for.
 */
package com.garmetro.map.activity.post;

import android.view.View;

import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.utils.SingleClickListener;

final class AssetFooterClickListener extends SingleClickListener {

    final PostPoiBindingActivity activity;

    AssetFooterClickListener(PostPoiBindingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View v) {
        // The selector is asked to show its dialog only when some draft asset is no longer valid;
        // only the valid paths are passed back as the current selection.
        boolean showDialog = !PostDraftManager.getInstance().isAllAssetsValid();
        // With no draft the album id falls back to an empty string.
        String albumId = PostDraftManager.getInstance().hasDraft() ? PostDraftManager.getInstance().getPostDraft().albumId : "";
        PostSelectAssetActivity.startActivityForResult(activity, PostDraftManager.getInstance().getValidAssetsPathList(), albumId, showDialog, 100);
    }
}
