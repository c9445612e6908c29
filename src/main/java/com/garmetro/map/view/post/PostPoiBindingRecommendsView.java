/*
 * Builds the recommendation panel for binding a post asset to a POI. It holds a search box showing
 * the asset's city or area, a strip of previously bound POIs, a row of recommendation tabs and the
 * list of POIs for the chosen tab. Two local tabs, built once from the favorite and viewed-POI
 * records, always sit at the end of the tab list. When onSelectedAssetChanged gets an asset with a
 * location, server tabs fetched through PostDraftManager are placed in front of them.
 * recommendsTabEntities must stay in the same order as the names given to tabAdapter, because one
 * tab position indexes both. Clicks are forwarded to PostPoiBindingRecommendsListener, and a
 * successful fetch also writes city and area codes into draft assets at the same location.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.BasePoiSearchActivity;
import com.garmetro.map.adapter.BriefPoiResultAdapter;
import com.garmetro.map.adapter.PostBoundPoiAdapter;
import com.garmetro.map.adapter.SearchTypeTabAdapter;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.posts.BindLocEntity;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.entity.posts.PostLocRecommendsResultEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.webkit.LinearSmoothScrollerSimpleRecyclerView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PostPoiBindingRecommendsView extends LinearLayout implements BaseQuickAdapter.OnItemClickListener, BriefPoiResultAdapter.PoiBriefResultListener, SearchTypeTabAdapter.OnSelectedTabChangedListener, ListViewWithPlaceHolderLayout.ListEventListener {

    public interface PostPoiBindingRecommendsListener {
        void searchPoi();

        void onAssetsBindLocChanged();

        void onPoiBoundHistoryItemClicked(BriefPoiEntity boundPoi);

        void onRecommendsPoiItemClicked(BriefPoiEntity poi, String currentSourceTag);
    }

    public static final String TAG = "PostPoiBindingRecommendsView";

    private LinearLayout searchBoxContainer;
    private LinearLayout regionSearchInputContainer;
    private LinearLayout poiSearchInputContainer;
    private View searchBoxLine;
    private TextView searchInput;
    private TextAwesome leftSearchIcon;
    private TextAwesome leftPoiSearchIcon;
    private TextAwesome rightSearchIcon;

    /**
     * Built only in the constructor, so the favorite and history lists are a snapshot taken then
     * and are not reloaded when the asset changes.
     */
    private List<PostLocRecommendsResultEntity.RecommendEntity> localRecordRecommends;
    private List<String> localRecordTabNames;

    private View boundPoiTipsContainer;
    private SimpleRecyclerView boundTipsListView;
    private PostBoundPoiAdapter boundPoiAdapter;

    /**
     * Parallel to the tab names shown by tabAdapter: the entry at index i backs tab i in
     * onSelectedTabChanged.
     */
    private List<PostLocRecommendsResultEntity.RecommendEntity> recommendsTabEntities = new ArrayList<>();
    private List<String> recommendsTabNames = new ArrayList<>();

    private LinearSmoothScrollerSimpleRecyclerView recommendsTabsListView;
    private SearchTypeTabAdapter tabAdapter;

    private ListView recommendsListView;
    private BriefPoiResultAdapter briefPoiAdapter;
    private View footerSearchMoreButton;
    private TextView emptyTextView;
    private TextView emptyAddButton;
    private ListViewWithPlaceHolderLayout recommendsListLayout;

    private PostPoiBindingRecommendsListener eventListener;

    /**
     * Titles of the two local tabs; onSelectedTabChanged finds those tabs by looking these strings
     * up in the tab adapter's data.
     */
    private static final String FAVORITE_TAB_TITLE = "\u6536\u85cf\u7684\u70b9";
    private static final String VIEWED_HISTORY_TAB_TITLE = "\u6d4f\u89c8\u5386\u53f2";

    private DraftAssetEntity selectedAsset;
    private PostLocRecommendsResultEntity.RecommendEntity selectedTabRecommend;

    /**
     * Set by onSelectedTabChanged and sent along with a clicked POI; it stays null until a tab has
     * been selected.
     */
    private String currentSourceTag;

    public PostPoiBindingRecommendsView(Context context) {
        this(context, null);
    }

    public PostPoiBindingRecommendsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostPoiBindingRecommendsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_post_poi_binding_recommends, this);

        // The order matters. Local data must exist before initRecommendsTabs hands its names to
        // the adapter, and the list's footer and empty views must exist before setAction attaches
        // click listeners to them.
        initLocalRecordRecommendData();
        initSearchBox();
        initBoundPoiTips();
        initRecommendsListView();
        initRecommendsTabs();

        setAction();
    }

    private void initLocalRecordRecommendData() {

        this.localRecordRecommends = new ArrayList<>(2);
        this.localRecordTabNames = new ArrayList<>(2);

        PostLocRecommendsResultEntity.RecommendEntity favoriteRecommend = new PostLocRecommendsResultEntity.RecommendEntity();
        favoriteRecommend.name = FAVORITE_TAB_TITLE;
        // With no records, pois is left unset but the tab is still added, so both local tabs
        // always appear.
        if (!RecordManager.favoriteRecordManager().isEmpty()) {
            favoriteRecommend.pois = formatFeaturesToBriefPois(RecordManager.favoriteRecordManager().getAllRecords());
        }
        this.localRecordTabNames.add(favoriteRecommend.name);
        this.localRecordRecommends.add(favoriteRecommend);

        PostLocRecommendsResultEntity.RecommendEntity historyRecommend = new PostLocRecommendsResultEntity.RecommendEntity();
        historyRecommend.name = VIEWED_HISTORY_TAB_TITLE;
        if (!RecordManager.viewedPoiRecordManager().isEmpty()) {
            historyRecommend.pois = formatFeaturesToBriefPois(RecordManager.viewedPoiRecordManager().getAllRecords());
        }
        this.localRecordTabNames.add(historyRecommend.name);
        this.localRecordRecommends.add(historyRecommend);
        // Tab entities start as the local tabs only, matching the names initRecommendsTabs gives
        // the adapter.
        this.recommendsTabEntities.addAll(this.localRecordRecommends);
    }

    /**
     * Produces one BriefPoiEntity per feature, in the same order as the records.
     */
    private List<BriefPoiEntity> formatFeaturesToBriefPois(LinkedList<FeatureEntity> featureEntities) {
        List<BriefPoiEntity> briefPoiEntities = new ArrayList<>(featureEntities.size());

        for (FeatureEntity feature : featureEntities) {
            briefPoiEntities.add((new BriefPoiEntity()).formatFeatureEntity(feature));
        }
        return briefPoiEntities;
    }

    private void initSearchBox() {
        this.regionSearchInputContainer = findViewById(R.id.regionSearchInputContainer);
        this.poiSearchInputContainer = findViewById(R.id.poiSearchInputContainer);
        this.searchBoxLine = findViewById(R.id.searchBoxLine);
        this.searchBoxContainer = findViewById(R.id.searchBoxContainer);
        this.leftPoiSearchIcon = findViewById(R.id.taSearchPoiIconLeft);
        this.leftSearchIcon = findViewById(R.id.taSearchIconLeft);
        this.searchInput = findViewById(R.id.etSearch);
        this.rightSearchIcon = findViewById(R.id.taSearchIconRight);
    }

    private void initBoundPoiTips() {

        this.boundPoiTipsContainer = findViewById(R.id.boundPoiTipsContainer);
        this.boundTipsListView = findViewById(R.id.boundTipsListView);
        this.boundPoiAdapter = new PostBoundPoiAdapter();
        // empty footer and header act as fixed-width spacers at both ends of the list
        TextView footerView = new TextView(getContext());
        this.boundPoiAdapter.addFooterView(footerView);
        LinearLayout footerLayout = this.boundPoiAdapter.getFooterLayout();
        ViewGroup.LayoutParams footerLayoutParams = footerLayout.getLayoutParams();
        // A 6 dp width with full height makes the footer a blank gap after the last bound POI.
        footerLayoutParams.width = CKUtil.dip2px(6);
        footerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footerLayout.setLayoutParams(footerLayoutParams);

        TextView headerView = new TextView(getContext());
        this.boundPoiAdapter.addHeaderView(headerView);
        LinearLayout headerLayout = this.boundPoiAdapter.getHeaderLayout();
        ViewGroup.LayoutParams headerLayoutParams = headerLayout.getLayoutParams();
        headerLayoutParams.width = CKUtil.dip2px(6);
        headerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerLayout.setLayoutParams(headerLayoutParams);
        this.boundTipsListView.setAdapter(this.boundPoiAdapter);

        refreshBoundPoiHistory();
    }

    private void initRecommendsTabs() {
        this.recommendsTabsListView = findViewById(R.id.recommendsTabsListView);
        this.tabAdapter = new SearchTypeTabAdapter();
        this.tabAdapter.setEventListener(this);
        this.recommendsTabsListView.setAdapter(this.tabAdapter);

        // Same spacer trick as the bound-POI strip, but 8 dp wide at each end of the tab row.
        this.tabAdapter.addHeaderView(new TextView(getContext()));
        ViewGroup.LayoutParams headerLayout = this.tabAdapter.getHeaderLayout().getLayoutParams();
        headerLayout.width = CKUtil.dip2px(8);
        headerLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.tabAdapter.getHeaderLayout().setLayoutParams(headerLayout);

        this.tabAdapter.addFooterView(new TextView(getContext()));
        ViewGroup.LayoutParams footerLayout = this.tabAdapter.getFooterLayout().getLayoutParams();
        footerLayout.width = CKUtil.dip2px(8);
        footerLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.tabAdapter.getFooterLayout().setLayoutParams(footerLayout);

        this.tabAdapter.replaceData(this.localRecordTabNames);
    }

    private void initRecommendsListView() {

        this.recommendsListLayout = findViewById(R.id.recommendsListViewWithPlaceHolderLayout);
        this.recommendsListView = this.recommendsListLayout.getOverScrollListView();

        this.briefPoiAdapter = new BriefPoiResultAdapter(getContext());
        this.briefPoiAdapter.setEventListener(this);
        recommendsListView.setAdapter(briefPoiAdapter);

        // The footer's search-more button is hidden on local tabs and shown on server tabs. The
        // placeholder is what recommendsListLayout shows when updateView reports an empty list.
        View footerView = inflate(getContext(), R.layout.layout_recommends_footer, null);
        this.recommendsListView.addFooterView(footerView);

        this.footerSearchMoreButton = footerView.findViewById(R.id.footerSearchMoreRecommends);

        View emptyPlaceHolderView = inflate(getContext(), R.layout.layout_recommends_empty, null);
        this.emptyTextView = emptyPlaceHolderView.findViewById(R.id.recommendsEmptyText);
        this.emptyAddButton = emptyPlaceHolderView.findViewById(R.id.recommendsAdd);
        recommendsListLayout.setPlaceHolderView(emptyPlaceHolderView);
    }

    private void setAction() {
        this.searchBoxContainer.setOnClickListener(this.clickListener);
        this.footerSearchMoreButton.setOnClickListener(this.clickListener);

        this.emptyTextView.setOnClickListener(this.clickListener);
        this.emptyAddButton.setOnClickListener(this.clickListener);

        this.recommendsListLayout.setEventListener(this);
        this.boundPoiAdapter.setOnItemClickListener(this);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The input width follows the text. Empty text gets the maximum width; otherwise
                // the measured text width is capped at that maximum. For example, with a 200 px
                // maximum, text measuring 120 px gets 120 and text measuring 260 px gets 200.
                String text = s.toString().trim();

                LinearLayout.LayoutParams textViewParams = (LayoutParams) searchInput.getLayoutParams();
                int maxWidth = getResources().getDimensionPixelSize(R.dimen.city_area_search_input_et_max_width);
                if (TextUtils.isEmpty(text)) {
                    textViewParams.width = maxWidth;
                } else {
                    textViewParams.width = Math.min(maxWidth, CKUtil.getTextViewWidth(searchInput));
                }
                searchInput.setLayoutParams(textViewParams);
            }
        });
    }

    /**
     * With no records the strip is only hidden and its adapter keeps any earlier data. With
     * records, the adapter is refilled from all records.
     */
    public void refreshBoundPoiHistory() {
        if (RecordManager.boundPoiBriefRecordManager().isEmpty()) {
            boundPoiTipsContainer.setVisibility(GONE);
        } else {
            boundPoiTipsContainer.setVisibility(VISIBLE);

            boundPoiAdapter.replaceData(RecordManager.boundPoiBriefRecordManager().getAllRecords());
        }
    }

    public void setEventListener(PostPoiBindingRecommendsListener listener) {
        this.eventListener = listener;
    }

    /**
     * A null asset is ignored. The tabs are reset synchronously to the local ones and the list is
     * cleared before any fetch. An asset without latLng keeps only the local tabs. The callback is
     * created with the asset's id, and on success the server tabs are placed before the local ones
     * in both parallel lists.
     */
    public void onSelectedAssetChanged(final DraftAssetEntity asset) {

        if (asset == null) {
            return;
        }
        this.selectedAsset = asset;
        onAssetBindLocChanged();

        this.recommendsTabEntities.clear();
        this.recommendsTabEntities.addAll(this.localRecordRecommends);
        this.briefPoiAdapter.clearAllData();
        this.tabAdapter.replaceData(this.localRecordTabNames);

        if (asset.latLng == null) return;

        PostDraftManager.getInstance().getRecommends(asset.latLng.getLatitude(), asset.latLng.getLongitude(), new PostDraftManager.RecommendsLoader.RecommendsCallback(asset.asset_id) {
            @Override
            public void onSuccess(PostLocRecommendsResultEntity resultEntity) {
                recommendsTabNames.clear();
                boolean isAssetsBindLocChanged = false;

                for (PostLocRecommendsResultEntity.RecommendEntity tabEntity : resultEntity.recommends) {
                    recommendsTabNames.add(tabEntity.name);
                }
                recommendsTabEntities.clear();
                recommendsTabEntities.addAll(resultEntity.recommends);
                recommendsTabEntities.addAll(localRecordRecommends);
                recommendsTabNames.addAll(localRecordTabNames);
                tabAdapter.replaceData(recommendsTabNames);

                // Every draft asset not actively bound whose location equals the selected asset's
                // gets the returned city and area codes. This includes the selected asset itself,
                // and bind_loc is created when missing. The listener is told once after the loop,
                // and only if at least one asset changed.
                for (DraftAssetEntity a : PostDraftManager.getInstance().getPostDraft().assets) {
                    if (!a.hasActivelyBound && asset.latLngEquals(a.latLng)) {
                        if (a.bind_loc == null) a.bind_loc = new BindLocEntity();
                        a.bind_loc.setCitycode(resultEntity.citycode);
                        a.bind_loc.areacode = resultEntity.areacode;
                        isAssetsBindLocChanged = true;
                    }
                }
                if (eventListener != null && isAssetsBindLocChanged) {
                    eventListener.onAssetsBindLocChanged();
                }
            }

            @Override
            public void onFailure(CKHTTPJsonResponse response) {

            }

            @Override
            public void onException(Exception exception) {
                // Exceptions are only logged; the local tabs set before the request stay in place.
                CKUtil.logExceptionStacktrace(TAG, exception);
            }
        });
    }

    /**
     * Does nothing until an asset has been selected. With a location, the search box shows the
     * city name for the bound citycode. When that city is not found or its status equals 30, it
     * shows the area name for areacode instead. Without a location, the region part and its
     * divider are hidden and the POI input is centered.
     */
    public void onAssetBindLocChanged() {

        if (selectedAsset == null) return;
        if (selectedAsset.hasLocation()) {
            leftSearchIcon.setText(R.string.fa_custom_poi);
            CityEntity city = AreasManager.getCityEntity(selectedAsset.bind_loc.citycode);
            if (city == null || city.status == 30) {
                searchInput.setText(AreasManager.getAreaName(selectedAsset.bind_loc.areacode));
            } else {
                searchInput.setText(city.city);
            }

            rightSearchIcon.setVisibility(VISIBLE);
            leftPoiSearchIcon.setVisibility(VISIBLE);
            regionSearchInputContainer.setVisibility(VISIBLE);
            searchBoxLine.setVisibility(VISIBLE);
            poiSearchInputContainer.setGravity(Gravity.CENTER_VERTICAL);

        } else {
            regionSearchInputContainer.setVisibility(GONE);
            searchBoxLine.setVisibility(GONE);
            poiSearchInputContainer.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onSelectedTabChanged(int position) {

        // position indexes recommendsTabEntities directly, so it relies on that list matching the
        // adapter's order. Local tabs are recognised by looking up their titles in the tab names.
        // For example, after a fetch with three server tabs, favorites is at 3 and history at 4;
        // positions 0 to 2 show the search-more footer and get the tag "poi: r_" plus the tab
        // name.
        this.selectedTabRecommend = this.recommendsTabEntities.get(position);

        this.briefPoiAdapter.clearAllData();

        if (position == tabAdapter.getData().indexOf(FAVORITE_TAB_TITLE)) {
            footerSearchMoreButton.setVisibility(GONE);

            emptyTextView.setVisibility(VISIBLE);
            emptyAddButton.setVisibility(VISIBLE);
            emptyTextView.setText("\u6682\u65e0\u6536\u85cf\u7684\u70b9");

            currentSourceTag = "favorite";

        } else if (position == tabAdapter.getData().indexOf(VIEWED_HISTORY_TAB_TITLE)) {
            footerSearchMoreButton.setVisibility(GONE);

            emptyTextView.setVisibility(VISIBLE);
            emptyAddButton.setVisibility(VISIBLE);
            emptyTextView.setText("\u6682\u65e0\u6d4f\u89c8\u5386\u53f2");

            currentSourceTag = " history";

        } else {
            footerSearchMoreButton.setVisibility(VISIBLE);

            emptyTextView.setVisibility(GONE);
            emptyAddButton.setVisibility(GONE);
            emptyTextView.setText("");

            currentSourceTag = "poi: r_" + selectedTabRecommend.name;
        }

        // A tab without POIs leaves the list cleared, so the placeholder text set above can show.
        if (!selectedTabRecommend.isPoisEmpty()) {

            this.briefPoiAdapter.replaceAll(selectedTabRecommend.pois, "", BasePoiSearchActivity.KeySearchMode.NORMAL);
        }
        if (recommendsTabsListView != null) {
            // Scrolls the chosen tab so it lines up at the start of the tab row.
            recommendsTabsListView.smoothScrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    public void onPoiBriefResultDataSetChanged(boolean isListEmpty) {
        // Switches the layout between the list and the empty placeholder whenever the adapter's
        // data changes.
        this.recommendsListLayout.updateView(isListEmpty);
    }

    @Override
    public void onListScrolled() {

    }

    @Override
    public void onListItemClicked(Object item) {
        // Items that are not BriefPoiEntity are ignored.
        if (item instanceof BriefPoiEntity) {
            BriefPoiEntity poi = (BriefPoiEntity) item;
            if (eventListener != null) {
                eventListener.onRecommendsPoiItemClicked(poi, currentSourceTag);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only the bound-POI strip's adapter registers this listener, so position indexes the
        // bound-POI records, which are cast to BriefPoiEntity.
        BriefPoiEntity poi = (BriefPoiEntity) adapter.getData().get(position);
        if (eventListener != null) {
            eventListener.onPoiBoundHistoryItemClicked(poi);
        }
    }

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The search box, the footer button and both empty-state views all open the POI search
            // through searchPoi.
            switch (view.getId()) {
                case R.id.searchBoxContainer:
                case R.id.footerSearchMoreRecommends:
                case R.id.recommendsEmptyText:
                case R.id.recommendsAdd:
                    if (eventListener != null) {
                        eventListener.searchPoi();
                    }
                    break;
            }
        }
    };
}
