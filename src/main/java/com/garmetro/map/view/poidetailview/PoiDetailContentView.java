package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.adapter.PoiDetailProductsAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailContentView extends LinearLayout implements BaseQuickAdapter.OnItemClickListener, PoiDetailMoreTextView.MoreTextLinesListener {
    /**
     * A fixed background image that is loaded behind the address at 269 by 80 dp.
     */
    private static final String DIRECTION_GUIDE_BG_URL = "http://static.cdn.example/image/misc/direction_guide_bg.jpg";

    private LinearLayout moreMessageContainer;
    private PoiDetailMoreTextView descriptionView;
    private View addressContainer;
    private SimpleDraweeView addressMapBg;
    private TextView addressView;
    private View directionCard;
    private LinearLayout textMessageContainer;

    private LinearLayout buttonsContainer;
    private CardView detailButton;
    private CardView weiboButton;

    private LinearLayout mapTipsContainer;
    private TextView mapTipsView;

    private View productContainer;
    private TextView openWxShoppingMallView;
    private TextAwesome openWxShoppingIcon;
    private SimpleRecyclerView productsList;

    private PoiDetailProductsAdapter productsAdapter;

    private PoiDetailView.PoiDetailEventListener actionListener;

    private PoiDetailMoreTextView.MoreTextLinesListener moreTextListener;

    public PoiDetailContentView(Context context) {
        this(context, null);
    }

    public PoiDetailContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiDetailContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_poi_detail_content, this);

        moreMessageContainer = findViewById(R.id.linearItemMoreMessage);
        textMessageContainer = findViewById(R.id.linearTextMessageContainer);
        descriptionView = findViewById(R.id.tvDescription);
        addressContainer = findViewById(R.id.layoutAddressContainer);
        addressMapBg = findViewById(R.id.ivAddressMapBg);
        addressView = findViewById(R.id.tvAddress);
        directionCard = findViewById(R.id.layoutDirectionCard);

        buttonsContainer = findViewById(R.id.linearItemButtons);
        detailButton = findViewById(R.id.cardDetailButton);
        weiboButton = findViewById(R.id.cardWeiboButton);

        mapTipsContainer = findViewById(R.id.linearItemMapTips);
        mapTipsView = findViewById(R.id.textMapTips);

        productContainer = findViewById(R.id.layoutProductContainer);
        openWxShoppingMallView = findViewById(R.id.tvOpenWxShoppingMall);
        openWxShoppingIcon = findViewById(R.id.taOpenWxShoppingMall);
        productsList = findViewById(R.id.lvProducts);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * For a custom location this returns false at once without refreshing any section, so those
     * views keep whatever state the previous entity left.
     */
    boolean shouldShowContent(FeatureEntity featureEntity) {
        if (featureEntity.isCustomLocation()) {
            return false;
        }

        refreshLinearItemMoreMessage(featureEntity);
        refreshLinearItemButtons(featureEntity);
        refreshProductView(featureEntity);

        // Only the message and button sections decide the result, so an entity with products alone
        // returns false even though its product container is visible.
        return (moreMessageContainer.getVisibility() == VISIBLE) || (buttonsContainer.getVisibility() == VISIBLE);
    }

    void refreshMapTips(String mapTips) {
        // Empty or null tips hide the whole tips container.
        if (TextUtils.isEmpty(mapTips)) {
            mapTipsContainer.setVisibility(GONE);
        } else {
            mapTipsContainer.setVisibility(VISIBLE);
            mapTipsView.setText(mapTips);
        }
    }

    private void refreshProductView(FeatureEntity featureEntity) {
        if (featureEntity.isProductsEmpty()) {
            productContainer.setVisibility(GONE);
        } else {
            productContainer.setVisibility(VISIBLE);

            // The adapter is created lazily once and then reused. Each refresh replaces its data
            // and sets it on the list again.
            if (productsAdapter == null) {
                productsAdapter = new PoiDetailProductsAdapter();
                productsAdapter.setOnItemClickListener(this);
            }

            productsAdapter.replaceData(featureEntity.getProducts());
            productsList.setAdapter(productsAdapter);
        }
    }

    private void refreshLinearItemMoreMessage(FeatureEntity featureEntity) {
        List<String> extraInfoKeys = AppConfig.getPoiExtraInfoKeys();
        // With no extra_info map the whole message section is hidden, and the description and
        // address views are left as they were.
        if (featureEntity.properties.extra_info == null) {
            moreMessageContainer.setVisibility(GONE);
            return;
        }

        List<String> extraInfoTitles = new ArrayList<>();
        List<String> extraInfoMessages = new ArrayList<>();
        String longestTitle = null;

        // The description and address are shown in their own views, and their keys are skipped in
        // the loop below so they are not listed twice.
        if (!TextUtils.isEmpty(featureEntity.properties.getDescription())) {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(featureEntity.properties.getDescription());
            descriptionView.setEventListener(this);
        } else {
            descriptionView.setVisibility(GONE);
            descriptionView.setEventListener(null);
        }

        if (!TextUtils.isEmpty(featureEntity.properties.getAddress())) {
            addressContainer.setVisibility(VISIBLE);
            addressView.setText(featureEntity.properties.getAddress());

            // Converts 269 by 80 dp to pixels for the image request, which matches the size of the
            // address background.
            int width = CKUtil.dip2px(269);
            int height = CKUtil.dip2px(80);
            FrescoManager.setImageUri(addressMapBg, DIRECTION_GUIDE_BG_URL, width, height, null);

        } else {
            addressContainer.setVisibility(GONE);
        }

        // Rows follow the order of the configured keys. A key is skipped when it has no configured
        // title or no value in extra_info, so titles and messages always grow together and share
        // indices.
        for (String key : extraInfoKeys) {
            if ("description".equals(key) || "address".equals(key))
                continue;

            String title = AppConfig.getPoiExtraInfoTitle(key);
            if (title == null)
                continue;

            Object message = featureEntity.properties.extra_info.get(key);
            if (message == null)
                continue;

            // A title only replaces longestTitle when it is strictly longer, so among equal
            // lengths the first one wins. For example, with titles of 2, 4 and 4 characters, the
            // first 4-character title is kept.
            if (longestTitle == null || longestTitle.length() < title.length()) {
                longestTitle = title;
            }

            // Array elements are joined one per line and the trailing newline is trimmed, e.g.
            // ["a","b"] becomes "a\nb". Any other value is converted with String.valueOf.
            if (message instanceof JSONArray) {
                StringBuilder stringBuilder = new StringBuilder();
                JSONArray array = (JSONArray) message;
                for (Object o : array) {
                    stringBuilder.append(o);

                    stringBuilder.append("\n");
                }
                // trim also drops spaces at the start of the first element and the end of the last
                // one, as well as the final newline.
                extraInfoMessages.add(stringBuilder.toString().trim());
            } else {
                extraInfoMessages.add(String.valueOf(message));
            }
            extraInfoTitles.add(title);
        }

        // With no extra rows, the section still shows when the description or the address is
        // visible.
        if (extraInfoMessages.isEmpty()) {
            textMessageContainer.setVisibility(GONE);

            if (descriptionView.getVisibility() == VISIBLE || addressContainer.getVisibility() == VISIBLE)
                moreMessageContainer.setVisibility(VISIBLE);
            else
                moreMessageContainer.setVisibility(GONE);

            return;
        } else {
            moreMessageContainer.setVisibility(VISIBLE);
        }

        textMessageContainer.setVisibility(VISIBLE);

        // Reuse the message views already in the container
        int existChildCount = textMessageContainer.getChildCount();
        List<poiDetailExtraMessageView> existMessageViews = new ArrayList<>(existChildCount);
        for (int i = 0; i < existChildCount; i++) {
            View childAt = textMessageContainer.getChildAt(i);
            if (childAt instanceof poiDetailExtraMessageView) {
                existMessageViews.add((poiDetailExtraMessageView) childAt);
            }
        }

        // All children are removed and the needed rows are added back below. Reused rows beyond
        // the number of messages are not added back.
        textMessageContainer.removeAllViews();

        // New rows are inflated without attaching, so that each row is added exactly once in the
        // loop below.
        if (extraInfoMessages.size() > existMessageViews.size()) {
            int extraSize = extraInfoMessages.size() - existMessageViews.size();
            for (int i = 0; i < extraSize; i++) {
                poiDetailExtraMessageView newView = (poiDetailExtraMessageView) LayoutInflater.from(getContext())
                        .inflate(R.layout.adapter_poi_detail_view_content_message, textMessageContainer, false);
                existMessageViews.add(newView);
            }
        }

        // Measure the longest title so all titles share its width
        poiDetailExtraMessageView longestTitleView;
        {
            // indexOf returns the first row whose title equals longestTitle. That row is filled
            // first so its title can be measured before any width is applied.
            int largestIndex = extraInfoTitles.indexOf(longestTitle);
            longestTitleView = existMessageViews.get(largestIndex);
            longestTitleView.setMessage(extraInfoTitles.get(largestIndex), extraInfoMessages.get(largestIndex));
        }
        // Every row gets this width, so the values line up. For example, if the widest title
        // measures 120 px, all title views are set to 120 px.
        final int titleTextViewWidth = longestTitleView.getTitleWidth();

        for (int i = 0; i < existMessageViews.size() && i < extraInfoMessages.size(); i++) {
            poiDetailExtraMessageView item = existMessageViews.get(i);
            item.setMessage(extraInfoTitles.get(i), extraInfoMessages.get(i));
            item.setTitleViewWidth(titleTextViewWidth);
            item.setMoreTextViewEventListener(this);
            textMessageContainer.addView(item);
        }
    }

    private void refreshLinearItemButtons(FeatureEntity featureEntity) {
        // hasDetail is evaluated twice, once here and once for the container below.
        detailButton.setVisibility(featureEntity.hasDetail() ? View.VISIBLE : View.GONE);
        boolean hasWeiboUrl = !TextUtils.isEmpty(featureEntity.getWeiboUrl());
        weiboButton.setVisibility(hasWeiboUrl ? View.VISIBLE : View.GONE);

        // The non-short-circuit | evaluates both conditions, and the container shows when at least
        // one of the two buttons is visible.
        buttonsContainer.setVisibility(featureEntity.hasDetail() | hasWeiboUrl ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener and entity are captured by the click handlers created here. Calling this again
     * replaces all handlers, and passing a null listener makes every click do nothing.
     */
    void updateAction(FeatureEntity featureEntity, PoiDetailView.PoiDetailEventListener listener) {
        this.actionListener = listener;

        // One handler serves both cards and decides the callback by comparing the clicked view
        // against each card.
        SingleClickListener buttonClickListener = new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null)
                    return;

                if (view == detailButton) {
                    listener.onDetailClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                } else if (view == weiboButton) {
                    listener.onWeiboClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                }
            }
        };

        // The operation counters on both buttons are reset each time new actions are bound, before
        // their click handlers are set.
        PoiDetailView.resetOperationCount(detailButton);
        PoiDetailView.resetOperationCount(weiboButton);
        detailButton.setOnClickListener(buttonClickListener);
        weiboButton.setOnClickListener(buttonClickListener);


        SingleClickListener wxShopClickListener = new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null)
                    return;

                listener.onShoppingMallClicked();
            }
        };
        // The text and the icon share one handler, so either one opens the shopping mall.
        openWxShoppingMallView.setOnClickListener(wxShopClickListener);
        openWxShoppingIcon.setOnClickListener(wxShopClickListener);

        addressMapBg.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null)
                    return;

                if (featureEntity == null)
                    return;

                listener.onAddressClicked(featureEntity);
            }
        });

        directionCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null)
                    return;

                if (featureEntity == null)
                    return;

                // A direction click also needs the entity's extra_info map to be present. Without
                // it, the click is ignored.
                if (featureEntity.properties.extra_info == null)
                    return;

                listener.onDirectionsCardsClicked(featureEntity);
            }
        });
    }

    /**
     * Sums three getTop values, each relative to its own parent. For example, 100 + 40 + 12 gives
     * 152.
     */
    int getProductsListTopOffset() {
        return getTop() + productContainer.getTop() + productsList.getTop();
    }

    /**
     * This is the same sum as above without the list's own offset. For example, 100 + 40 gives
     * 140.
     */
    int getProductsContainerTopOffset() {
        return getTop() + productContainer.getTop();
    }

    void setMoreTextViewEventListener(PoiDetailMoreTextView.MoreTextLinesListener listener) {
        this.moreTextListener = listener;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Product clicks are ignored until updateAction has set a listener.
        if (actionListener == null)
            return;

        // position indexes the adapter's current data, which refreshProductView last replaced.
        ProductEntity productEntity = (ProductEntity) adapter.getData().get(position);
        actionListener.onProductItemClicked(productEntity);
    }

    @Override
    public void onMoreTextLinesChanged() {
        // Forwards expansion events from the description and from every extra-info row to the
        // outer listener, if one is set.
        if (moreTextListener == null)
            return;

        moreTextListener.onMoreTextLinesChanged();
    }

}
