/*
 * Builds the overlay for a full-screen preview of the assets in the current post draft, which it
 * reads from the shared PostDraftManager singleton on every refresh. The title shows the current
 * position against the draft's asset count. The right button asks to confirm deleting the current
 * asset, or explains that the last asset cannot be deleted. A tips row shows the location bound to
 * the asset, falls back to the draft's location, or is hidden. The host must call
 * setCurrentPosition with a valid index before deletes report a real position; the deletion itself
 * is left to the PoiBindingListener.
 */
package com.garmetro.map.view.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.entity.posts.PostDraftEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

public class ForegroundViewForPoiBindingBigImage extends RelativeLayout {
    public interface PoiBindingListener {
        void onForegroundViewTitleBackClicked();

        void onForegroundItemDeleted(int position);

        void onForegroundEditLocClicked();
    }

    private PoiBindingListener listener;

    private View backButton;
    private View tipsContainer;
    private TextView rightButton;
    private TextView titleTextView;
    private TextView poiNameTextView;
    private TextView editLocTextView;

    /**
     * -1 means no position has been set, so the title stays blank and a delete would report -1.
     */
    private int position = -1;

    public ForegroundViewForPoiBindingBigImage(Context context) {
        this(context, null);
    }

    public ForegroundViewForPoiBindingBigImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundViewForPoiBindingBigImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_foregound_view_for_poi_binding_big_view, this);
        initView();
        setAction();
    }

    private void initView() {
        View relativeLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.height = CKUtil.getTranslucentBarTitleHeight(getContext());
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setPadding(relativeLayout.getPaddingLeft(), relativeLayout.getTop() + CKUtil.getStatusBarHeight(getContext()), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());

        backButton = findViewById(R.id.awesomeTitleBack);
        rightButton = findViewById(R.id.buttonTitleRight);
        titleTextView = findViewById(R.id.textTitle);
        tipsContainer = findViewById(R.id.poiTipsContainer);
        poiNameTextView = findViewById(R.id.tvPoiName);
        editLocTextView = findViewById(R.id.tvEditLoc);

        // At construction the position is still -1, so this always leaves the title empty until
        // setCurrentPosition runs.
        this.refreshTitleTextView();
    }

    private void setAction() {
        backButton.setOnClickListener(this.clickListener);
        rightButton.setOnClickListener(this.clickListener);
        editLocTextView.setOnClickListener(this.clickListener);
    }

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    if (listener != null) listener.onForegroundViewTitleBackClicked();
                    break;
                case R.id.buttonTitleRight:
                    // The dialogs need an Activity, so if this view's context is not an Activity
                    // (a wrapping context, for example) the click does nothing.
                    Activity activity = null;
                    if (ForegroundViewForPoiBindingBigImage.this.getContext() instanceof Activity) {
                        activity = (Activity) ForegroundViewForPoiBindingBigImage.this.getContext();
                    }
                    if (activity == null) return;

                    // The count is read from the shared draft at click time, so it reflects
                    // deletions made since the view was bound.
                    int assetCount = PostDraftManager.getInstance().getPostDraft().assets.size();
                    // With two or more assets the dialog's confirm action dismisses the dialog and
                    // hands the current position to the listener; this view removes nothing
                    // itself.
                    if (assetCount > 1) {
                        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_asset_delete_text, R.string.delete, R.string.post_asset_delete_dialog_negBtnNameId, true, true, activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (listener != null)
                                            listener.onForegroundItemDeleted(position);
                                    }
                                }, null
                        ));
                    } else {
                        // With one asset or fewer, the dialog only informs: both button labels
                        // come from the same resource, no positive action is given, and its one
                        // listener just dismisses the dialog.
                        CKUtil.showAlertDialog(
                                CKUtil.createCommonDialog(R.string.post_only_one_asset_delete_text, R.string.post_only_one_asset_delete_dialog_negBtnNameId, R.string.post_only_one_asset_delete_dialog_negBtnNameId, false, true, activity, null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                )
                        );
                    }
                    break;
                case R.id.tvEditLoc:
                    if (ForegroundViewForPoiBindingBigImage.this.listener != null) {
                        ForegroundViewForPoiBindingBigImage.this.listener.onForegroundEditLocClicked();
                    }
                    break;
            }
        }
    };

    private void refreshTitleTextView() {
        // For example, position 0 with four draft assets gives "1/4"; the title is blank while the
        // position is negative or the draft has no selected assets.
        boolean hasPosts = PostDraftManager.getInstance().getPostDraft().hasSelectedAssets();
        titleTextView.setText(position < 0 || !hasPosts ? "" : position + 1 + "/" + PostDraftManager.getInstance().getPostDraft().assets.size());
    }

    public void setCurrentPosition(int position) {
        this.position = position;
        this.refreshTitleTextView();

        PostDraftEntity postDraft = PostDraftManager.getInstance().getPostDraft();
        // The position must be a valid index into the draft's assets, or get throws.
        DraftAssetEntity asset = postDraft.assets.get(position);
        // The asset's own location wins; the draft-level location is only a fallback, and with
        // neither the tips row is hidden.
        if (asset.hasLocation()) {
            // With a bound POI the text is the city name looked up from its city code, then "·",
            // then the location title; otherwise it is the title alone.
            String assetTips = asset.hasBoundPoi() ? AreasManager.getCityName(asset.bind_loc.brief_poi.citycode) + "·" + asset.bind_loc.getTitle() : asset.bind_loc.getTitle();
            poiNameTextView.setText(assetTips);
            tipsContainer.setVisibility(View.VISIBLE);
        } else if (postDraft.hasPostLocation()) {
            tipsContainer.setVisibility(View.VISIBLE);
            // For the draft's location the city prefix is added only when a brief POI is present.
            poiNameTextView.setText(postDraft.bind_loc.brief_poi == null ? postDraft.bind_loc.getTitle() : AreasManager.getCityName(postDraft.bind_loc.brief_poi.citycode) + "·" + postDraft.bind_loc.getTitle());
        } else {
            tipsContainer.setVisibility(View.GONE);
        }
    }

    public void setEventListener(PoiBindingListener listener) {
        this.listener = listener;
    }
}
