/*
 * Runs the post-flow step where each asset of the shared PostDraftManager draft gets a place bound
 * to it, either a POI or just a city and area. The horizontal asset strip picks the current asset,
 * and onSelectedItemChanged fans that choice out to the title counter, the recommendations view,
 * the map view and refreshPoiBindingView. That method draws the asset's state: UN_BOUND shows
 * recommendations, CONFIRMING shows the map with a pending POI and hides the title buttons, BOUND
 * shows the map at the saved POI. Choosing a POI from recommendations or search enters CONFIRMING,
 * and confirmPoiBinding writes it into the asset. Back presses close the big-image viewer, then
 * search, then a pending confirmation, and only then offer to save or drop the draft.
 */
package com.garmetro.map.activity.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.garmetro.map.R;
import com.garmetro.map.adapter.PostPoiBindingAssetsAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.posts.BindLocEntity;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.entity.posts.PostLocRecommendsResultEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.LocationSearchView;
import com.garmetro.map.view.post.ForegroundViewForPoiBindingBigImage;
import com.garmetro.map.view.post.PostPoiBindingMapView;
import com.garmetro.map.view.post.PostPoiBindingRecommendsView;
import com.garmetro.map.view.post.ZoomableImageHorizontalListView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PostPoiBindingActivity extends PostBaseActivity implements PostPoiBindingAssetsAdapter.SelectionListener, LocationSearchView.LocationSearchListener, ForegroundViewForPoiBindingBigImage.PoiBindingListener,
        PostPoiBindingMapView.PostPoiBindingMapViewListener, PostPoiBindingRecommendsView.PostPoiBindingRecommendsListener, ZoomableImageHorizontalListView.ImageListEventListener {
    /**
     * When set, onInternalCreate logs the enter-location-edit funnel event once and clears the
     * flag, so later creations do not log it again.
     */
    public static boolean showPoiBindingFunnel;
    public static boolean showPoiBindingFunnelOnce;

    private PostPoiBindingMapView postPoiBindingMapView;
    private PostPoiBindingRecommendsView postPoiBindingRecommendsView;
    private ZoomableImageHorizontalListView bigImageHListView;
    private ForegroundViewForPoiBindingBigImage foregroundViewForPoiBindingBigImage;
    private LocationSearchView locationSearchView;
    private TextView titleBackView;
    private TextView titleRightView;
    private TextView titleText;
    private SimpleRecyclerView assetsListView;
    private PostPoiBindingAssetsAdapter assetsListAdapter;
    private View assetsForegroundLeft;
    private View assetsForegroundRight;
    /** 确认位置时按返回键要恢复显示的来源view */
    private View returnTargetView;
    /**
     * POI currently centred on the map. It changes only through setCurrentPoi, which ignores null,
     * and confirmPoiBinding binds exactly this POI.
     */
    private BriefPoiEntity currentBoundPoi;
    /**
     * Source tag saved with the bound POI, such as "recent", "search" or the value passed in by
     * the recommendations view.
     */
    private String currentBindPoiBy;
    /**
     * Pending location while the selected asset is CONFIRMING. The BOUND and UN_BOUND branches of
     * refreshPoiBindingView reset it to null.
     */
    private BindLocEntity currentBoundLoc;
    /**
     * Width of the leading spacer in the strip, in pixels. scrollToAsset also uses it as the
     * scroll offset.
     */
    private int assetHeaderViewWidth;
    /**
     * When this extra is true, handleIntent finishes the activity.
     */
    static final String quitPostUploadKey = "key_quit_post_upload";

    public static void startActivity(Context context, String albumId, boolean needOpenEdit) {
        // Opens with no selected paths and an empty topic, so applySelection keeps the draft's
        // current assets.
        startActivity(context, null, "", albumId, needOpenEdit);
    }

    public static void startActivity(Context context, List<String> selectedPath, String albumId, String topic) {
        startActivity(context, selectedPath, albumId, topic, false);
    }

    public static void startActivity(Context context, List<String> selectedPath, String albumId, String topic, boolean needOpenEdit) {
        // The draft must exist before onInternalCreate reads getPostDraft().assets, so it is
        // created here if missing.
        if (PostDraftManager.getInstance().getPostDraft() == null) {
            PostDraftManager.getInstance().initPostDraftEntity();
        }
        if (!TextUtils.isEmpty(topic)) {
            PostDraftManager.getInstance().getPostDraft().addTopic(topic);
        }
        Intent intent = new Intent(context, PostPoiBindingActivity.class);
        // The cast requires selectedPath to be an ArrayList or null; any other List type throws
        // ClassCastException.
        intent.putStringArrayListExtra("postSelectedResult", (ArrayList<String>) selectedPath);
        intent.putExtra("SelectedAlbumId", albumId);
        intent.putExtra("needOpenEdit", needOpenEdit);
        context.startActivity(intent);
    }

    /**
     * Sends an intent carrying the quit extra. CLEAR_TOP with SINGLE_TOP removes the activities
     * above an existing instance and hands the intent to that instance through onNewIntent instead
     * of making a new one.
     */
    public static void finishPostProcess(Activity curActivity) {
        Intent intent = new Intent(curActivity, PostPoiBindingActivity.class);
        intent.putExtra(PostPoiBindingActivity.quitPostUploadKey, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        curActivity.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        setContentView(R.layout.activity_post_poi_binding);
        Intent intent = getIntent();
        List<String> selectedPath = intent.getStringArrayListExtra("postSelectedResult");
        String selectAlbumId = intent.getStringExtra("SelectedAlbumId");
        // The selection has to be applied before the adapter below reads the draft's assets.
        applySelection(selectedPath, selectAlbumId);

        if (PostPoiBindingActivity.showPoiBindingFunnel) {  //记录进入地点编辑的漏斗事件
            Analytics.onEvent("funnel_enter_post_edit_loc");
            PostPoiBindingActivity.showPoiBindingFunnel = false;
        }

        View titleView = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // Pushes the title bar below the status bar.
        params.topMargin = CKUtil.getStatusBarHeight(this);
        titleView.setLayoutParams(params);

        titleBackView = findViewById(R.id.awesomeTitleBack);
        titleRightView = findViewById(R.id.buttonTitleRight);
        titleText = findViewById(R.id.tvTitle);

        assetsForegroundLeft = findViewById(R.id.assetsListViewForegroundLeft);
        assetsForegroundRight = findViewById(R.id.assetsListViewForegroundRight);
        assetsListView = findViewById(R.id.assetsListView);
        NonScrollableLinearLayoutManager nonScrollableLinearLayoutManager = new NonScrollableLinearLayoutManager(
                this, this, LinearLayoutManager.HORIZONTAL,
                false);
        assetsListView.setLayoutManager(nonScrollableLinearLayoutManager);

        assetsListAdapter = new PostPoiBindingAssetsAdapter();
        assetsListAdapter.setEventListener(this);
        assetsListView.setAdapter(assetsListAdapter);
        // The strip shows the draft's own asset list, so adapter positions match indexes into
        // getPostDraft().assets, which many methods here depend on.
        assetsListAdapter.replaceData(PostDraftManager.getInstance().getPostDraft().assets);


        // The empty TextView header is a spacer that lets the first asset sit in the middle of the
        // screen.
        assetsListAdapter.addHeaderView(new TextView(this));
        // Half of the screen width left over after one cell as wide as the list height, minus one
        // item gap. Example: screen 1080, list height 200, gap 20 gives (1080 - 200) / 2 - 20 =
        // 420 px.
        assetHeaderViewWidth = (CKUtil.getScreenWidth(this) - getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_height)) / 2 - getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_item_space);
        ViewGroup layout = assetsListAdapter.getHeaderLayout();
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = assetHeaderViewWidth;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(layoutParams);

        View footerView = View.inflate(this, R.layout.cell_post_poi_binding_asset_footer, null);
        // The footer cell reopens asset selection; see AssetFooterClickListener.
        footerView.setOnClickListener(new AssetFooterClickListener(this));
        assetsListAdapter.addFooterView(footerView);
        ViewGroup layoutFooter = assetsListAdapter.getFooterLayout();
        ViewGroup.LayoutParams layoutFooterParams = layoutFooter.getLayoutParams();
        layoutFooterParams.width = getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_cell_height);
        layoutFooterParams.height = getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_height);
        layoutFooter.setLayoutParams(layoutFooterParams);

        postPoiBindingMapView = findViewById(R.id.postPoiBindingMapView);
        postPoiBindingRecommendsView = findViewById(R.id.postPoiBindingRecommendsView);
        locationSearchView = findViewById(R.id.locationSearchView);
        bigImageHListView = findViewById(R.id.bigImageView);
        foregroundViewForPoiBindingBigImage = new ForegroundViewForPoiBindingBigImage(this);
        bigImageHListView.setForegroundView(foregroundViewForPoiBindingBigImage);

        // Runs before the listeners are attached, so selecting the first asset here does not fire
        // callbacks back into this activity. It may also finish the activity right away when the
        // quit extra is set.
        handleIntent();

        locationSearchView.setEventListener(this);
        postPoiBindingRecommendsView.setEventListener(this);
        postPoiBindingMapView.setEventListener(this);
        bigImageHListView.setEventListener(this);
        foregroundViewForPoiBindingBigImage.setEventListener(this);

        titleBackView.setOnClickListener(listener);
        titleRightView.setOnClickListener(listener);

        boolean needOpenEdit = intent.getBooleanExtra("needOpenEdit", false);
        // The description editor is opened on top at once; this screen stays below it in the back
        // stack.
        if (needOpenEdit) {
            PostEditDescActivity.startActivity(this);
        }
    }

    /**
     * Shared by onInternalCreate and onActivityResult. A null path list keeps the current assets;
     * otherwise the paths are reset, the assets rebuilt and recommendations preloaded, in that
     * order. An empty album id leaves the stored one as it is.
     */
    private static void applySelection(List<String> selectedPath, String selectAlbumId){
        if (selectedPath != null) {
            PostDraftManager.getInstance().getPostDraft().resetSelectedAssetsPath(selectedPath);
            PostDraftManager.getInstance().initSelectAssets();
            PostDraftManager.getInstance().preloadRecommends();
        }
        if (!TextUtils.isEmpty(selectAlbumId)) {
            PostDraftManager.getInstance().getPostDraft().setSelectedAlbumId(selectAlbumId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current step is set again on every resume, because later screens in the flow may
        // have changed it.
        PostDraftManager.getInstance().setCurrentPostProcess("PoiBinding");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the intent from getIntent(), not the intent passed in here.
        handleIntent();
    }


    private void handleIntent() {
        // A quit request finishes the activity; any other intent marks this step current and
        // reloads the strip from the draft.
        Intent intent = getIntent();
        boolean needQuit = intent.getBooleanExtra(quitPostUploadKey, false);
        if (needQuit) {
            finish();
        } else {
            PostDraftManager.getInstance().setCurrentPostProcess("PoiBinding");
            refreshAssetsList();
        }
    }

    private void initViews() {
        initTitleViews();
        initAssetsViews();
        postPoiBindingMapView = findViewById(R.id.postPoiBindingMapView);
        postPoiBindingRecommendsView = findViewById(R.id.postPoiBindingRecommendsView);
        locationSearchView = findViewById(R.id.locationSearchView);
        bigImageHListView = findViewById(R.id.bigImageView);
        foregroundViewForPoiBindingBigImage = new ForegroundViewForPoiBindingBigImage(this);
        bigImageHListView.setForegroundView(foregroundViewForPoiBindingBigImage);
    }

    /**
     * Reloads the strip from the draft and clamps the old selection to the new size. Example: with
     * position 4 selected and 3 assets left, the last index is 2, so asset 2 is selected and
     * drawn.
     */
    private void refreshAssetsList(){
        assetsListAdapter.replaceData(PostDraftManager.getInstance().getPostDraft().assets);
        int nowPosition = assetsListAdapter.getSelectedPosition();
        int lastPosition = assetsListAdapter.getData().size() - 1;
        if (nowPosition > lastPosition) {
            nowPosition = lastPosition;
        }
        assetsListAdapter.setSelectedPosition(nowPosition);
        onSelectedItemChanged(nowPosition);
    }

    private void initTitleViews() {
        View titleView = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        params.topMargin = CKUtil.getStatusBarHeight(this);
        titleView.setLayoutParams(params);

        titleBackView = findViewById(R.id.awesomeTitleBack);
        titleRightView = findViewById(R.id.buttonTitleRight);
        titleText = findViewById(R.id.tvTitle);
    }

    private void initAssetsViews() {
        assetsForegroundLeft = findViewById(R.id.assetsListViewForegroundLeft);
        assetsForegroundRight = findViewById(R.id.assetsListViewForegroundRight);
        assetsListView = findViewById(R.id.assetsListView);
        NonScrollableLinearLayoutManager nonScrollableLinearLayoutManager = new NonScrollableLinearLayoutManager(
                this, this, LinearLayoutManager.HORIZONTAL,
                false);
        assetsListView.setLayoutManager(nonScrollableLinearLayoutManager);

        assetsListAdapter = new PostPoiBindingAssetsAdapter();
        assetsListAdapter.setEventListener(this);
        assetsListView.setAdapter(assetsListAdapter);
        assetsListAdapter.replaceData(PostDraftManager.getInstance().getPostDraft().assets);


        assetsListAdapter.addHeaderView(new TextView(this));
        assetHeaderViewWidth = (CKUtil.getScreenWidth(this) - getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_height)) / 2 - getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_item_space);
        ViewGroup layout = assetsListAdapter.getHeaderLayout();
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = assetHeaderViewWidth;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(layoutParams);

        View footerView = View.inflate(this, R.layout.cell_post_poi_binding_asset_footer, null);
        footerView.setOnClickListener(new AssetFooterClickListener(this));
        assetsListAdapter.addFooterView(footerView);
        ViewGroup layoutFooter = assetsListAdapter.getFooterLayout();
        ViewGroup.LayoutParams layoutFooterParams = layoutFooter.getLayoutParams();
        layoutFooterParams.width = getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_cell_height);
        layoutFooterParams.height = getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_height);
        layoutFooter.setLayoutParams(layoutFooterParams);
    }


    private void bindListeners() {
        locationSearchView.setEventListener(this);
        postPoiBindingRecommendsView.setEventListener(this);
        postPoiBindingMapView.setEventListener(this);
        bigImageHListView.setEventListener(this);
        foregroundViewForPoiBindingBigImage.setEventListener(this);

        titleBackView.setOnClickListener(listener);
        titleRightView.setOnClickListener(listener);
    }

    private void unbindListeners() {
        locationSearchView.setEventListener(null);
        postPoiBindingRecommendsView.setEventListener(null);
        postPoiBindingMapView.setEventListener(null);
        bigImageHListView.setEventListener(null);
        foregroundViewForPoiBindingBigImage.setEventListener(null);

        titleBackView.setOnClickListener(null);
        titleRightView.setOnClickListener(null);
        listener = null;
    }

    /**
     * One shared click handler for the title buttons; unbindListeners sets it to null when the
     * activity quits.
     */
    private SingleClickListener listener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.tvBindPoiBack:
                case R.id.awesomeTitleBack:
                    PostPoiBindingActivity.this.onBackPressed();
                    break;

                case R.id.tvBindPoiConfirmed:
                    confirmPoiBinding();
                    break;

                case R.id.buttonTitleRight:
                    // The right title button moves to the next asset until the last one. Example:
                    // with 3 assets and position 1 selected, 1 < 2 so it advances.
                    if (assetsListAdapter.getSelectedPosition() < assetsListAdapter.getData().size() - 1) {
                        assetsListAdapter.setSelectedNextItem();
                    } else {
                        // On the last asset the flow moves on to the description editor only if
                        // every asset is still valid. Otherwise a dialog leads back to asset
                        // selection, without that selector's own dialog.
                        if (PostDraftManager.getInstance().isAllAssetsValid()) {
                            PostEditDescActivity.startActivity(PostPoiBindingActivity.this);
                        } else {
                            showAssetsChangedDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String albumId = PostDraftManager.getInstance().hasDraft() ? PostDraftManager.getInstance().getPostDraft().albumId : "";
                                    PostSelectAssetActivity.startActivityForResult(PostPoiBindingActivity.this, PostDraftManager.getInstance().getValidAssetsPathList(), albumId, false, 100);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Stores the state on the asset selected in the strip and redraws the binding views to match
     * it.
     */
    public void setPoiBindingState(DraftAssetEntity.PoiBindingLocState state) {
        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        assetEntity.poiBindingLocState = state;
        refreshPoiBindingView();
    }

    private void refreshPoiBindingView() {
        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        // The state read here decides which of the map, the recommendations, the title buttons and
        // the strip's side covers are visible.
        switch (assetEntity.getPoiBindingLocState()) {
            case CONFIRMING:
                // CONFIRMING without a pending location cannot be shown, so the asset drops to
                // UN_BOUND; that call redraws once more through the default branch.
                if (currentBoundLoc == null) {
                    setPoiBindingState(DraftAssetEntity.PoiBindingLocState.UN_BOUND);
                    break;
                }
                // While confirming, the side covers are shown over the strip and the title buttons
                // are hidden, so the user has to confirm or go back.
                assetsForegroundLeft.setVisibility(View.VISIBLE);
                assetsForegroundRight.setVisibility(View.VISIBLE);
                postPoiBindingMapView.setVisibility(View.VISIBLE);
                postPoiBindingRecommendsView.setVisibility(View.GONE);
                titleBackView.setVisibility(View.GONE);
                titleRightView.setVisibility(View.GONE);
                setCurrentPoi(currentBoundLoc.brief_poi, currentBoundLoc.bind_poi_by);
                break;

            case BOUND:
                currentBoundLoc = null;
                assetsForegroundLeft.setVisibility(View.GONE);
                assetsForegroundRight.setVisibility(View.GONE);
                postPoiBindingMapView.setVisibility(View.VISIBLE);
                postPoiBindingRecommendsView.setVisibility(View.GONE);
                titleBackView.setVisibility(View.VISIBLE);
                titleRightView.setVisibility(View.VISIBLE);
                // BOUND re-centres the map on the POI already saved in the asset's bind_loc.
                setCurrentPoi(assetEntity.bind_loc.brief_poi, assetEntity.bind_loc.bind_poi_by);
                break;

            default:
                currentBoundLoc = null;
                assetsForegroundLeft.setVisibility(View.GONE);
                assetsForegroundRight.setVisibility(View.GONE);
                postPoiBindingMapView.setVisibility(View.GONE);
                postPoiBindingRecommendsView.setVisibility(View.VISIBLE);
                titleBackView.setVisibility(View.VISIBLE);
                titleRightView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onAlphaChanged(float alpha) {
    }

    @Override
    public void onZoomableDraweeViewClicked() {

    }

    private void hideBigImage() {
        bigImageHListView.setVisibility(View.GONE);
        setNavBarBgToDefaultColor();
    }

    private void showBigImage() {
        bigImageHListView.setVisibility(View.VISIBLE);
        setNavBarBgColor(R.color.taupe);
    }

    /** 将当前poi绑定到选中的图片 */
    private void confirmPoiBinding() {
        // Does nothing until setCurrentPoi has supplied a POI.
        if (currentBoundPoi == null) {
            return;
        }

        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        if (assetEntity != null) {
            if (assetEntity.bind_loc == null) {
                assetEntity.bind_loc = new BindLocEntity();
            }
            // The city and area codes are copied from the POI so that the asset's location agrees
            // with the POI.
            assetEntity.bind_loc.areacode = currentBoundPoi.areacode;
            assetEntity.bind_loc.citycode = currentBoundPoi.citycode;
            assetEntity.bind_loc.setBrief_poi(currentBoundPoi, currentBindPoiBy);
            assetEntity.hasActivelyBound = true;
            // The POI is added to the bound-POI history, and the history list is refreshed to show
            // it.
            RecordManager.boundPoiBriefRecordManager().add(currentBoundPoi);
            postPoiBindingRecommendsView.refreshBoundPoiHistory();
            notifyAssetsChanged();

            // The edited asset is stored again in assetsByPath under its local path, keeping that
            // map in step with the draft list.
            PostDraftManager.getInstance().assetsByPath.put(assetEntity.asset_local_path, assetEntity);
            // The binding is finished, so back no longer has a source view to restore.
            returnTargetView = null;
            postPoiBindingMapView.refreshMarkerViews();
            setPoiBindingState(DraftAssetEntity.PoiBindingLocState.BOUND);
        }
    }

    private void removePoiBinding(){
        // Only acts when a POI is bound to the selected asset.
        DraftAssetEntity entity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        if (entity != null && entity.hasBoundPoi()){
            // The removed POI's city code is kept, so the asset is left with a city-level
            // location.
            entity.bind_loc.setCitycode(entity.bind_loc.brief_poi.citycode);
            entity.bind_loc.setBrief_poi(null, "");
            postPoiBindingRecommendsView.setVisibility(View.VISIBLE);
            notifyAssetsChanged();
            PostDraftManager.getInstance().assetsByPath.put(entity.asset_local_path, entity);
            setPoiBindingState(DraftAssetEntity.PoiBindingLocState.UN_BOUND);
        }
    }

    /** 设置当前的poi并把地图定位到该poi */
    private void setCurrentPoi(BriefPoiEntity poi, String boundBy) {
        // A null POI leaves the previous POI and source unchanged.
        if (poi == null) {
            return;
        }
        currentBoundPoi = poi;
        currentBindPoiBy = boundBy;
        postPoiBindingMapView.setMapCenterPoi(poi);
    }

    /** 切换选中的图片之后更新UI */
    @Override
    public void onSelectedItemChanged(int position) {
        // Position indexes the adapter's data, which is the draft's asset list, not the strip's
        // child views.
        DraftAssetEntity asset = (DraftAssetEntity) assetsListAdapter.getData().get(position);
        scrollToAsset(position);
        int count = assetsListAdapter.getData().size();
        // The right button shows the finish label on the last asset and the continue label
        // otherwise; the counter is 1-based, so position 0 of 3 reads "1/3".
        titleRightView.setText(position == count - 1 ? "完成" : "继续");
        titleText.setText((position + 1) + "/" + count);
        postPoiBindingRecommendsView.onSelectedAssetChanged(asset);
        postPoiBindingMapView.onSelectedAssetPositionChanged(position);
        refreshPoiBindingView();
        // A pending return target belonged to the previous asset, so it is dropped.
        returnTargetView = null;
    }

    private void scrollToAsset(int position) {
        // Returns early if the strip is not ready yet or the position is out of range.
        if (assetsListView == null || assetsListAdapter == null || position >= assetsListAdapter.getItemCount()) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) assetsListView.getLayoutManager();
        // Example with the 420 px spacer and a 20 px gap: the asset's cell starts 420 + 10 = 430
        // px from the left edge.
        if (layoutManager != null) {
            // position + 1 跳过头部view
            layoutManager.scrollToPositionWithOffset(position + 1, assetHeaderViewWidth + getResources().getDimensionPixelSize(R.dimen.post_poi_binding_listview_item_space) / 2);
        }
    }

    /** 点击RecyclerView中的图片 */
    @Override
    public void onItemClicked(int position) {
        // Clicks are ignored while the selected asset is CONFIRMING. Otherwise the full-screen
        // viewer opens at the clicked asset and the navigation bar turns taupe; onBackPressed
        // closes it again.
        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        if (assetEntity.getPoiBindingLocState() == DraftAssetEntity.PoiBindingLocState.CONFIRMING) {
            return;
        }
        bigImageHListView.setData(ZoomableImageHorizontalListView.ZoomableImageListAdapter.Type.DRAFT_ASSET, PostDraftManager.getInstance().getPostDraft().assets, position);
        bigImageHListView.setVisibility(View.VISIBLE);
        setNavBarBgColor(R.color.taupe);
    }

    @Override
    public void onAssetsBindLocChanged() {
        notifyAssetsChanged();
    }

    /** 从recommends列表中选择一个poi (非搜索结果页面的推荐列表) */
    @Override
    public void onRecommendsPoiItemClicked(BriefPoiEntity poi, String from) {
        // Remembers the recommendations view, so going back during confirmation shows it again.
        returnTargetView = postPoiBindingRecommendsView;
        onPoisItemClicked(poi, from);
    }

    /** 点击一个poi历史列表项, 直接绑定该poi */
    @Override
    public void onPoiBoundHistoryItemClicked(BriefPoiEntity item) {
        // A history item is bound at once with source "recent", skipping CONFIRMING.
        // confirmPoiBinding then clears the return target set here.
        returnTargetView = postPoiBindingRecommendsView;
        postPoiBindingMapView.setVisibility(View.VISIBLE);
        postPoiBindingRecommendsView.setVisibility(View.GONE);
        setCurrentPoi(item, "recent");
        confirmPoiBinding();
    }

    @Override
    public void searchPoi() {
        // The search view starts from the asset's existing city and area when it has a location.
        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        if (assetEntity.hasLocation()) {
            locationSearchView.setSelectedCityAndArea(assetEntity.bind_loc.citycode, assetEntity.bind_loc.areacode, true);
        } else {
            locationSearchView.setSelectedCityAndArea(null, null, true);
        }
        // Without coordinates the search view gets no location and falls back to the guessed
        // regions.
        if (assetEntity.latLng == null) {
            locationSearchView.setLocationData(null, null, null);
            locationSearchView.setGuessRegions(PostDraftManager.getInstance().getGuessRegions());
        } else {
            // With coordinates, recommendations are fetched to work out the city and area codes.
            // On failure or exception the view falls back to the guessed regions, the same as when
            // there are no coordinates.
            PostDraftManager.getInstance().getRecommends(assetEntity.latLng.getLatitude(), assetEntity.latLng.getLongitude(), new PostDraftManager.RecommendsLoader.RecommendsCallback(this) {
                @Override
                public void onSuccess(PostLocRecommendsResultEntity entity) {
                    locationSearchView.setLocationData(assetEntity.latLng, entity.citycode, entity.areacode);
                }

                @Override
                public void onFailure(CKHTTPJsonResponse response) {
                    locationSearchView.setLocationData(null, null, null);
                    locationSearchView.setGuessRegions(PostDraftManager.getInstance().getGuessRegions());
                }

                @Override
                public void onException(Exception e) {
                    locationSearchView.setLocationData(null, null, null);
                    locationSearchView.setGuessRegions(PostDraftManager.getInstance().getGuessRegions());
                }
            });
        }
        // The search view is shown at once; the fetch above fills in its location data later.
        locationSearchView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationSearchTitleLeftClicked() {
        // Leaving search without a choice shows the map if a POI is bound to the asset, and the
        // recommendations otherwise.
        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        if (assetEntity.hasBoundPoi()) {
            postPoiBindingMapView.setVisibility(View.VISIBLE);
            postPoiBindingRecommendsView.setVisibility(View.GONE);
        } else {
            postPoiBindingMapView.setVisibility(View.GONE);
            postPoiBindingRecommendsView.setVisibility(View.VISIBLE);
        }

        locationSearchView.setVisibility(View.GONE);
    }

    @Override
    public void onLocationSearchTitleRightClicked(CityEntity selectedCity, AreaEntity selectedArea) {
        DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
        // The bound POI is removed first, so the city and area chosen here are the ones kept.
        removePoiBinding();
        // Choosing neither a city nor an area clears the asset's location entirely.
        if (selectedCity == null && selectedArea == null) {
            if (assetEntity.hasLocation()) {
                assetEntity.bind_loc = null;
            }
        } else {
            if (assetEntity.bind_loc == null) {
                assetEntity.bind_loc = new BindLocEntity();
            }
            // A part that was not chosen is stored as null, so choosing only a city clears the
            // area code.
            assetEntity.bind_loc.setCitycode(selectedCity != null ? selectedCity.citycode : null);
            assetEntity.bind_loc.areacode = selectedArea != null ? selectedArea.areacode : null;
        }

        postPoiBindingMapView.setVisibility(View.GONE);
        postPoiBindingRecommendsView.setVisibility(View.VISIBLE);
        locationSearchView.setVisibility(View.GONE);

        notifyAssetsChanged();
        // Counts as an active choice by the user, the same as confirming a POI.
        assetEntity.hasActivelyBound = true;
        PostDraftManager.getInstance().assetsByPath.put(assetEntity.asset_local_path, assetEntity);
    }

    /**
     * Redraws the strip and lets the recommendations view react to the changed locations.
     */
    private void notifyAssetsChanged() {
        assetsListAdapter.notifyDataSetChanged();
        postPoiBindingRecommendsView.onAssetBindLocChanged();
    }

    /**
     * Puts the selected asset into CONFIRMING. currentBoundLoc has to be set before
     * setPoiBindingState, or refreshPoiBindingView would drop the asset to UN_BOUND.
     */
    public void onPoisItemClicked(BriefPoiEntity briefPoiEntity, String from) {
        postPoiBindingMapView.setVisibility(View.VISIBLE);
        postPoiBindingMapView.setVisibility(View.VISIBLE);
        postPoiBindingRecommendsView.setVisibility(View.GONE);
        locationSearchView.setVisibility(View.GONE);
        setCurrentPoi(briefPoiEntity, from);
        currentBoundLoc = new BindLocEntity();
        currentBoundLoc.setBrief_poi(briefPoiEntity, from);
        setPoiBindingState(DraftAssetEntity.PoiBindingLocState.CONFIRMING);
    }

    private void startSelectAssets(boolean showDialog){
        String albumId = PostDraftManager.getInstance().hasDraft() ? PostDraftManager.getInstance().getPostDraft().albumId : "";
        PostSelectAssetActivity.startActivityForResult(PostPoiBindingActivity.this, PostDraftManager.getInstance().getValidAssetsPathList(), albumId, showDialog, 100);
    }

    @Override
    public void onBriefPoiItemClicked(BriefPoiEntity briefPoiEntity) {
        // Remembers the search view, so going back during confirmation reopens search; the source
        // tag is "search".
        returnTargetView = locationSearchView;
        onPoisItemClicked(briefPoiEntity, "search");
    }

    @Override
    public void onLocationSearchEmptyFeedBackClicked(String location) {
        // Opens an assistant chat prefilled with text that includes the searched location.
        ChatManager.getInstance().startAssistantChat(this, ChatManager.ChatFrom.POST_POI_SEARCH_REGION,
                getString(R.string.search_city_feedback_to_handler_text, location));
    }

    @Override
    public void onBoundPoiRemoveViewClicked() {
        removePoiBinding();
    }

    @Override
    public void onBindPoiConfirmViewClicked() {
        confirmPoiBinding();
    }

    @Override
    public void onBackPressedViewClicked() {
        onBackPressed();
    }

    @Override
    public void onSelectedChanged(int index, Object data) {
        // Swiping in the big-image viewer keeps its overlay, the strip's scroll position and the
        // strip's selection on the same index.
        foregroundViewForPoiBindingBigImage.setCurrentPosition(index);
        scrollToAsset(index);
        assetsListAdapter.setSelectedPosition(index);
    }

    @Override
    public void onSwipeRelease(float ratio) {
        // Releasing a swipe closes the viewer the same way back does.
        onBackPressed();
    }

    @Override
    public void onForegroundViewTitleBackClicked() {
        onBackPressed();
    }

    @Override
    public void onForegroundItemDeleted(int index) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= PostDraftManager.getInstance().getPostDraft().assets.size()) {
            return;
        }
        PostDraftManager.getInstance().getPostDraft().removeAsset(index);
        bigImageHListView.removeItem(index);
        // Keeps the viewer on the same index, or on the new last item if the last one was deleted.
        // Example: deleting index 2 of 3 leaves 2 assets, so the index becomes 1. The strip
        // reloads when the viewer is closed through onBackPressed.
        int newIndex = index >= PostDraftManager.getInstance().getPostDraft().assets.size() ? PostDraftManager.getInstance().getPostDraft().assets.size() - 1 : index;
        bigImageHListView.setCurrentSelectedPosition(newIndex, true);

    }

    @Override
    public void onForegroundEditLocClicked() {
        // Closing the viewer through back returns to the binding views, where the location can be
        // edited.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the big-image viewer, then search, then a pending
        // confirmation, and finally the exit dialog.
        if (bigImageHListView.getVisibility() != View.GONE) {
            // The strip is reloaded because assets may have been deleted in the viewer.
            refreshAssetsList();
            bigImageHListView.setVisibility(View.GONE);
            setNavBarBgToDefaultColor();
        } else if (locationSearchView.getVisibility() == View.VISIBLE) {
            // The search view can use back itself, for example to leave one of its own sub-pages.
            if (locationSearchView.onBackPressed()) {
                return;
            }
            DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
            if (assetEntity.hasBoundPoi()) {
                postPoiBindingMapView.setVisibility(View.VISIBLE);
                postPoiBindingRecommendsView.setVisibility(View.GONE);
            } else {
                postPoiBindingMapView.setVisibility(View.GONE);
                postPoiBindingRecommendsView.setVisibility(View.VISIBLE);
            }

            locationSearchView.setVisibility(View.GONE);
        } else {
            DraftAssetEntity assetEntity = PostDraftManager.getInstance().getPostDraft().assets.get(assetsListAdapter.getSelectedPosition());
            if (assetEntity.getPoiBindingLocState() == DraftAssetEntity.PoiBindingLocState.CONFIRMING) {
                // During confirmation the source view is shown again only if it is hidden; after
                // that the asset drops back to UN_BOUND.
                if (returnTargetView != null && returnTargetView.getVisibility() != View.VISIBLE) {
                    postPoiBindingMapView.setVisibility(View.GONE);
                    returnTargetView.setVisibility(View.VISIBLE);
                    returnTargetView = null;
                }
                setPoiBindingState(DraftAssetEntity.PoiBindingLocState.UN_BOUND);
            } else {

                new BottomDialog.Builder(PostPoiBindingActivity.this).setTitle("退出之前，要保存当前操作吗？", ContextCompat.getColor(this, R.color.dim_gray))
                        .addOption(getResources().getString(R.string.album_draft_save_dialog_posBtnNameId), ContextCompat.getColor(this, R.color.color_0076ff),
                                new BottomDialog.OptionClickListener() {
                                    @Override
                                    public void onOptionClick() {
                                        // Listeners are detached first, so no view callback
                                        // reaches this activity while it finishes. The first
                                        // option saves the draft with "quit"; the second resets
                                        // the draft after finishing.
                                        unbindListeners();
                                        PostDraftManager.getInstance().saveDraft("quit");
                                        logQuitFunnel();
                                        finish();
                                    }
                                }).addOption(getResources().getString(R.string.album_draft_save_dialog_negBtnNameId), ContextCompat.getColor(this, R.color.color_FF2D55),
                                new BottomDialog.OptionClickListener() {
                                    @Override
                                    public void onOptionClick() {
                                        unbindListeners();
                                        logQuitFunnel();
                                        finish();
                                        PostDraftManager.getInstance().reset();
                                    }
                                }).create().show();


            }
        }
    }

    private static void logQuitFunnel() {
        Analytics.onEvent("funnel_quit_post");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles the asset selector's result (request 100, result 101) when data is present.
        // It applies the new selection and reloads the strip, clamping the current selection.
        if (requestCode == 100 && resultCode == 101 && data != null) {
            List<String> selectedPath = data.getStringArrayListExtra("postSelectedResult");
            String selectAlbumId = data.getStringExtra("SelectedAlbumId");
            applySelection(selectedPath, selectAlbumId);
            refreshAssetsList();
        }
    }

}
