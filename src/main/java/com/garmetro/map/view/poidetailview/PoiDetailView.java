/*
 * Shows a detail panel for a tapped map point: a header board with icon, names, type, grade and
 * distance, a row of action buttons, a floating route card, and a scrollable content area. A
 * caller passes a map feature to update(). The header is filled from that lightweight feature
 * right away. For CK features the panel then fetches a full entity, or reads it from favorites,
 * and redraws with it; async replies for a POI that is no longer shown are dropped by comparing
 * ids. ScrollLayout callbacks drive the drag status, which is reported to a drag listener and also
 * controls the content area and a floating products button.
 */
package com.garmetro.map.view.poidetailview;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.entity.three_words.ThreeWordsEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.OSMTypeManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.manager.data.RecordType;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.mapbox.station.OsmPoiFeature;
import com.garmetro.map.mapbox.station.PoiFeature;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.SuggestApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.SmallBang;
import com.garmetro.map.view.scrolllayout.ContentScrollView;
import com.garmetro.map.view.scrolllayout.ScrollLayout;
import com.garmetro.map.view.threewords.ThreeWordsIntroductionView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import okhttp3.Request;

/**
 * Implements EventObserver for location and favorite events, the more-text listener so the
 * products button can follow content height changes, and ScrollLayoutListener to follow drag
 * progress and end positions.
 */
public class PoiDetailView extends FrameLayout implements EventObserver, PoiDetailMoreTextView.MoreTextLinesListener, ScrollLayout.ScrollLayoutListener {
    private static final String TAG = "PoiDetailView";

    /**
     * Header board; its measured natural height becomes the scroll layout's max offset and the
     * base of openHeight.
     */
    private RelativeLayout boardLayout;
    private SimpleDraweeView poiIconView;
    private TextView localNameText;
    private TextView chineseNameText;
    private LinearLayout poiTypeLayout;
    private PoiDetailGradeView gradeView;
    private View dividerTopAndGrade;
    private View dividerGradeAndDistance;
    private TextView poiTypeText;
    private TextView distanceText;
    private View moreDetailTips;
    private LinearLayout buttonsLayout;
    private PoiDetailButton assistantButton;
    private PoiDetailButton favoriteButton;
    private PoiDetailButton nearButton;
    private ScrollLayout scrollLayout;
    private CardView goCardView;
    private PoiDetailContentView contentView;
    private PoiDetailShowProductsBtnView showProductsBtnView;

    private View threeWordsContainer;
    private View threeWordsNameContainer;
    private View w3IntroductionIcon;
    private TextView threeWordsName;
    private View w3CopyIcon;
    private View w3CopyText;
    /**
     * Created lazily and reused; pulses the three-words label while the lookup request runs.
     */
    private ObjectAnimator threeWordsLoadingAnimator;

    private PoiDetailEventListener eventListener;
    private PoiDetailDragListener dragListener;
    /**
     * Full entity for the current POI; null until a fetch succeeds, and reset by update and clear,
     * so every use must check for null.
     */
    private FeatureEntity featureEntity;
    /**
     * Feature last passed to update; async callbacks compare their request id with it to ignore
     * replies for an earlier POI.
     */
    private PoiFeature mapItem;

    /**
     * Position of the current feature, paired with the device location for the distance label.
     */
    private LatLng latLng;
    /**
     * Changes only through updateDragStatus, and only while a drag listener is set, so it stays
     * null until one is registered and a status update follows.
     */
    private DragStatus dragStatus;
    private ThreeWordsEntity threeWordsEntity;
    /**
     * Set once the products-shown event has been sent, so a caller can follow it with a product
     * click report; cleared for each new entity.
     */
    private boolean needToReportClickedProduct;
    /**
     * True while a products-shown event is still owed for the current entity; cleared when it is
     * sent, so the event fires at most once per entity.
     */
    private boolean hasProducts;

    /**
     * Single animator reused for sliding the products button by translationY; its range is
     * replaced before each start.
     */
    ObjectAnimator productBtnAnimator;
    /**
     * Starts true, so the first request to hide the button runs the hide path.
     */
    private boolean productBtnVisible = true;
    /**
     * Last inner scroll offset from onChildScroll, reused when content text lines change.
     */
    private int childScrollY;
    private ContentScrollView contentScrollView;
    /**
     * Title size in dip above which the layout listener checks for overflow and shrinks the text.
     */
    int maxTextSizeDip = 15;
    /**
     * One of the ProductBtnState values; stops the same slide direction from being restarted.
     */
    private int productBtnState = ProductBtnState.NONE;
    private long productBtnAnimDuration = 100L;
    /**
     * Slide distance in px: button height plus bottom margin, so a button translated by this
     * amount sits fully below its resting spot.
     */
    private float productBtnHeight;

    /**
     * Panel height in px in the open position: header height plus route card offset plus the
     * buttons row when visible; reported to the drag listener.
     */
    private int openHeight;
    /**
     * Number of times the panel has reached CLOSE since the last entity with extra content; the
     * first time triggers a one-time analytics event.
     */
    private int expandedCount;
    /**
     * Source of the current POI, passed on to analytics events.
     */
    private PoiEventRecordManager.PoiSource poiSource;

    /**
     * Created on the first favorite burst and reused after that.
     */
    private SmallBang smallBang;

    public PoiDetailView(Context context) {
        this(context, null);
    }

    public PoiDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here; views are bound before listeners are attached because setAction
     * uses the bound fields.
     */
    public PoiDetailView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setAction();
    }

    /**
     * Inflates the layout into this view, binds the children, and places the scroll layout in the
     * open position with outer scrolling disabled; updateView enables scrolling later when there
     * is extra content.
     */
    private void init() {
        inflate(getContext(), R.layout.view_poi_detail, this);

        goCardView = (CardView) findViewById(R.id.cardGo);
        buttonsLayout = (LinearLayout) findViewById(R.id.linearButtons);
        assistantButton = (PoiDetailButton) findViewById(R.id.poiButtonAssistant);
        favoriteButton = (PoiDetailButton) findViewById(R.id.poiButtonFavorite);
        nearButton = (PoiDetailButton) findViewById(R.id.poiButtonNear);
        boardLayout = (RelativeLayout) findViewById(R.id.relativeBoard);
        poiIconView = (SimpleDraweeView) findViewById(R.id.draweePoiIcon);
        localNameText = (TextView) findViewById(R.id.textLocalName);
        chineseNameText = (TextView) findViewById(R.id.textChineseName);
        poiTypeLayout = (LinearLayout) findViewById(R.id.linearPoiType);
        gradeView = (PoiDetailGradeView) findViewById(R.id.poiDetailGradeView);
        dividerTopAndGrade = findViewById(R.id.dividerTopAndGrade);
        dividerGradeAndDistance = findViewById(R.id.dividerGradeAndDistance);
        poiTypeText = (TextView) findViewById(R.id.tvPoiType);
        distanceText = (TextView) findViewById(R.id.tvDistance);
        moreDetailTips = findViewById(R.id.viewMoreDetailTips);
        contentView = (PoiDetailContentView) findViewById(R.id.poiDetailContentView);

        showProductsBtnView = (PoiDetailShowProductsBtnView) findViewById(R.id.poiDetailShowProductsBtnView);
        // Built with a zero range; showProductBtnAnimationIn and showProductBtnAnimationOut set
        // the real range before each start.
        productBtnAnimator = ObjectAnimator.ofFloat(showProductsBtnView, "translationY", 0f, 0f);
        productBtnHeight = getResources().getDimensionPixelSize(R.dimen.view_poi_detail_show_product_btn_height) + getResources().getDimensionPixelSize(R.dimen.view_poi_detail_show_product_btn_margin_bottom);

        contentScrollView = (ContentScrollView) findViewById(R.id.contentScrollView);
        scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
        // Initial minimum offset of 200 dip; onLayout replaces it with a third of this view's
        // height once the view is laid out.
        scrollLayout.setMinOffset(CKUtil.dip2px(200f));
        // 关闭外部滚动
        scrollLayout.setEnabled(false);
        // 关闭横向滚动
        scrollLayout.setAllowHorizontalScroll(false);
        scrollLayout.setExitOffset(0);
        // 关闭滑出屏幕功能
        scrollLayout.setIsSupportExit(false);
        // Runs before any drag listener can be set, so it positions the layout but neither stores
        // nor reports a status.
        setScrollLayoutOpen();

        threeWordsContainer = findViewById(R.id.threeWordsContainer);
        threeWordsNameContainer = findViewById(R.id.threeWordsNameContainer);
        w3IntroductionIcon = findViewById(R.id.w3IntroductionIcon);
        threeWordsName = (TextView) findViewById(R.id.threeWordsName);
        w3CopyIcon = findViewById(R.id.w3CopyIcon);
        w3CopyText = findViewById(R.id.w3CopyText);
    }

    /**
     * Wires the listeners that do not depend on the current POI: title auto-shrink, long-press
     * copy, the three-words buttons and the event subscriptions.
     */
    private void setAction() {
        // Runs after every layout pass. A single-line title larger than maxTextSizeDip that
        // measures wider than its view loses 2 dip; setting the size lays it out again, so it
        // steps down until it fits or reaches the limit. Example: a 19 dip title that is too wide
        // goes to 17, then to 15 if still too wide, then stops because 15 is not above 15.
        chineseNameText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // 如果是多行, 则不做限制
                if (chineseNameText.getMaxLines() > 1) {
                    return;
                }

                int textSizeDip = CKUtil.px2dip(chineseNameText.getTextSize());
                // 大于 x sp 主动执行一次检测
                if (textSizeDip > maxTextSizeDip) {
                    int width = chineseNameText.getWidth();
                    // Width is 0 before the first measure; skip the check rather than compare
                    // against it.
                    if (width <= 0) {
                        return;
                    }
                    int textWidth = CKUtil.getTextWidth(chineseNameText);
                    if (textWidth <= 0) {
                        return;
                    }
                    // The extra two pixels make text that fits with less than 2 px to spare count
                    // as overflowing.
                    textWidth = textWidth + 2; //误差
                    if (textWidth > width) {
                        textSizeDip = textSizeDip - 2;
                        chineseNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDip);
                    }
                }
            }
        });

        contentView.setMoreTextViewEventListener(this);

        // Shared long-press handler; returning true consumes the press only when something was
        // copied, while false lets the default long-press handling run.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                switch (view.getId()) {
                    case R.id.textLocalName:
                        if (localNameText != null && !TextUtils.isEmpty(localNameText.getText())) {
                            copyText(localNameText.getText().toString());
                            return true;
                        }
                        break;
                    case R.id.textChineseName:
                        if (chineseNameText != null && !TextUtils.isEmpty(chineseNameText.getText())) {
                            String textToCopy;
                            // For a custom location that is not a favorite, the formatted
                            // coordinates are copied instead of the displayed title.
                            if (featureEntity != null && featureEntity.isCustomLocation() && !FavoriteManager.getInstance().isFavorite(featureEntity)) {
                                textToCopy = CKUtil.latLngToFormatString(featureEntity.getLatLng().getLatitude(), featureEntity.getLatLng().getLongitude());
                            } else {
                                textToCopy = chineseNameText.getText().toString();
                            }
                            copyText(textToCopy);
                            return true;
                        }
                        break;
                    case R.id.threeWordsNameContainer:
                        if (threeWordsEntity != null) {
                            // The words are copied with a triple-slash prefix.
                            copyText("///" + threeWordsEntity.words);
                            return true;
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        };

        chineseNameText.setOnLongClickListener(longClickListener);
        localNameText.setOnLongClickListener(longClickListener);
        threeWordsNameContainer.setOnLongClickListener(longClickListener);

        SingleClickListener singleClickListener = new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                switch (view.getId()) {
                    case R.id.w3IntroductionIcon:
                        ThreeWordsIntroductionView.showIntroduction();
                        break;
                    case R.id.w3CopyIcon:
                    case R.id.w3CopyText:
                        copyText("///" + threeWordsEntity.words);
                        break;
                    default:
                        break;
                }
            }
        };

        w3IntroductionIcon.setOnClickListener(singleClickListener);
        w3CopyIcon.setOnClickListener(singleClickListener);
        w3CopyText.setOnClickListener(singleClickListener);

        // onDetachedFromWindow removes both subscriptions, and onAttachedToWindow subscribes to
        // favorite changes again.
        EventPublisher.addObserver(this, "LocationChanged");
        EventPublisher.addObserver(this, "FavoritePoisChanged");
    }

    private void copyText(String text) {
        CKUtil.copyText(text, text);
    }

    public void setPoiDetailEventListener(PoiDetailEventListener listener) {
        eventListener = listener;
    }

    public void setPoiDetailDragEventListener(PoiDetailDragListener listener) {
        dragListener = listener;
    }

    /**
     * Maps the internal status to what callers see. A hidden view is CLOSE, and DRAGGING and OPEN
     * pass through. Any other status of a visible view, including internal CLOSE and null, is
     * reported as EXPANDED.
     */
    public DragStatus getCurrentDragStatus() {
        if (getVisibility() == VISIBLE) {
            if (dragStatus == DragStatus.DRAGGING || dragStatus == DragStatus.OPEN) {
                return dragStatus;
            }
            return DragStatus.EXPANDED;
        } else {
            return DragStatus.CLOSE;
        }
    }

    /**
     * Unlike setScrollLayoutOpen, this does not update dragStatus itself and leaves that to the
     * scroll layout callbacks.
     */
    public void setCurrentDragStatusToOpen() {
        scrollLayout.scrollToOpen();
    }

    /**
     * Quick fill from the lightweight map feature before a full entity exists. It clears the icon,
     * hides the action buttons, grade and more-details hint, disables dragging, and sizes the open
     * position to the header.
     */
    private void updateView(MapFeature mapFeature) {
        poiIconView.setImageURI("");
        buttonsLayout.setVisibility(GONE);
        String OSMType = null;
        String typeName = null;
        if (mapFeature instanceof OsmPoiFeature) {
            OsmPoiFeature item = (OsmPoiFeature) mapFeature;
            OSMType = item.getOSMType();
            typeName = OSMType != null ? OSMTypeManager.getInstance().getOSMPoiTypeName(OSMType) : null;
        } else if (mapFeature instanceof CkPoiFeature) {
            PoiTypesEntity typesEntity = PoiTypesConfig.getInstance().getConfigForType(((CkPoiFeature) mapFeature).getType());
            OSMType = typesEntity.type;
            typeName = typesEntity.getName();
        }
        // Passing null as the local name makes updatePoiName hide the local name row unless the
        // type is custom_poi.
        updatePoiName(mapFeature.getName(), null, OSMType);
        poiTypeText.setText(typeName);
        poiTypeText.setVisibility(TextUtils.isEmpty(typeName) ? GONE : VISIBLE);
        gradeView.setVisibility(GONE);
        updateTypeLinear();
        moreDetailTips.setVisibility(GONE);
        // Measure specs of 0 mean UNSPECIFIED, so the board reports its natural height whatever
        // its current size.
        boardLayout.measure(0, 0);
        int measuredHeight = boardLayout.getMeasuredHeight();
        scrollLayout.setEnabled(false);
        setMaxOffset(measuredHeight);
        setScrollLayoutOpen();
        // The route card floats above the board, so its margin follows the current scroll
        // position.
        updateGoCardTopOffset(-scrollLayout.getScrollY());
    }

    /**
     * Full fill from a fetched entity. It records the view in history, shows the buttons with the
     * favorite state, then fills the icon, names, type, grade and distance row. Dragging is
     * enabled only when the content view has extra content to show.
     */
    private void updateView(FeatureEntity featureEntity) {
        RecordManager.getManagerForType(RecordType.VIEWED_POI_RECORD).add(featureEntity);
        // favorite
        boolean isFavorite = FavoriteManager.getInstance().isFavorite(featureEntity);
        updateFavoriteButton(isFavorite, false);
        buttonsLayout.setVisibility(VISIBLE);
        // icon
        updatePoiIcon(featureEntity);
        // name
        updatePoiName(featureEntity.properties.title, featureEntity.getNameForLocal(), featureEntity.properties.type);
        // type
        updatePoiType(featureEntity);
        // 显示评分
        updatePoiGrade(featureEntity);
        // 显示 距离 和 IconTypeText
        updateTypeLinear();
        // 根据 是否有扩展内容 设置line状态和提示语
        if (contentView.shouldShowContent(featureEntity)) {
            moreDetailTips.setVisibility(VISIBLE);
            scrollLayout.setEnabled(true);
            // Resets the one-time expand analytics counter for this entity.
            this.expandedCount = 0;
            Analytics.onEvent("show_poi_info");
        } else {
            moreDetailTips.setVisibility(GONE);
            scrollLayout.setEnabled(false);
        }
        // Measures the whole view, not just the board, so the buttons row also gets a measured
        // height for setMaxOffset to add to openHeight.
        measure(0, 0);
        int measuredHeight = boardLayout.getMeasuredHeight();
        setMaxOffset(measuredHeight);
        setScrollLayoutOpen();
        updateGoCardTopOffset(-scrollLayout.getScrollY());
    }

    /**
     * The grade row is hidden when properties are missing or the grade text is empty.
     */
    private void updatePoiGrade(FeatureEntity featureEntity) {
        if (featureEntity.properties == null || TextUtils.isEmpty(featureEntity.properties.grade)) {
            gradeView.setVisibility(GONE);
        } else {
            gradeView.setVisibility(VISIBLE);
            gradeView.setGrade(featureEntity.properties.grade);
        }
    }

    /**
     * setScrollLayoutOpen and setScrollLayoutClose move the layout at once and update the status
     * in the same step.
     */
    private void setScrollLayoutOpen() {
        scrollLayout.setToOpen();
        updateDragStatus(DragStatus.OPEN);
    }

    private void setScrollLayoutClose() {
        scrollLayout.setToClosed();
        updateDragStatus(DragStatus.CLOSE);
    }

    /**
     * 更新 距离 和 IconTypeText
     */
    private void updateTypeLinear() {
        // The distance label shows only when both the POI position and the current device location
        // are known.
        LatLng currentLatLng = LocationMonitor.getInstance().getLatLng();
        boolean show = latLng != null && currentLatLng != null;
        distanceText.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            int distanceInMeter = CKUtil.getDistanceInMeter(currentLatLng, latLng);
            String distanceFormattedText = "\u8ddd\u6211 " + CKUtil.getFormattedDistance(distanceInMeter);
            distanceText.setText(distanceFormattedText);
        }

        // Dividers depend on which rows are visible: the first needs both type and grade, the
        // second needs distance plus type or grade. Example: type and distance only gives a hidden
        // first divider and a visible second one.
        boolean hasTypeText = poiTypeText.getVisibility() == VISIBLE;
        boolean hasGrade = gradeView.getVisibility() == VISIBLE;
        boolean hasDistance = distanceText.getVisibility() == VISIBLE;
        poiTypeLayout.setVisibility((hasTypeText || hasGrade || hasDistance) ? VISIBLE : GONE);

        dividerTopAndGrade.setVisibility(hasTypeText && hasGrade ? VISIBLE : GONE);

        int dividerGAD = View.GONE;
        if (hasTypeText || hasGrade) {
            if (hasDistance) {
                dividerGAD = View.VISIBLE;
            }
        }

        dividerGradeAndDistance.setVisibility(dividerGAD);
    }

    /**
     * Always shows the type row, unlike the map-feature path, which hides it when the type name is
     * empty.
     */
    private void updatePoiType(FeatureEntity featureEntity) {
        poiTypeText.setVisibility(VISIBLE);
        poiTypeText.setText(featureEntity.getPoiTypesEntity().getName());
    }

    /**
     * Resets the title to 19 dip each time because the layout listener may have shrunk it for the
     * previous POI. custom_poi gives a one-line title plus the three-words row. No local name
     * gives a title of up to two lines. Otherwise the local name row appears under a one-line
     * title.
     */
    private void updatePoiName(String poiName, String englishName, String type) {
        chineseNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

        if ("custom_poi".equals(type)) {
            localNameText.setVisibility(GONE);
            chineseNameText.setMaxLines(1);
            threeWordsContainer.setVisibility(VISIBLE);
            updateThreeWordsName();
        } else {
            if (TextUtils.isEmpty(englishName)) {
                localNameText.setVisibility(GONE);
                threeWordsContainer.setVisibility(GONE);
                chineseNameText.setMaxLines(2);
            } else {
                localNameText.setVisibility(VISIBLE);
                threeWordsContainer.setVisibility(GONE);
                localNameText.setText(englishName);
                chineseNameText.setMaxLines(1);
            }
        }

        chineseNameText.setText(poiName);
    }

    /**
     * Fills the three-words row for custom-location entities. A known result shows the words and
     * the copy controls. Otherwise the copy controls are hidden and the label shows an offline
     * message or starts a lookup with a pulsing placeholder. While only the map feature is known,
     * featureEntity is null, so the row stays hidden.
     */
    private void updateThreeWordsName() {
        // Ends any earlier pulse first so the label is not left half faded.
        stopThreeWordsLoadingAnimation();

        if (featureEntity != null && featureEntity.isCustomLocation()) {
            if (threeWordsEntity != null) {
                threeWordsName.setText(threeWordsEntity.words);
                threeWordsNameContainer.setBackgroundResource(R.color.color_edf7f6);
                w3CopyText.setVisibility(VISIBLE);
                w3CopyIcon.setVisibility(VISIBLE);
            } else {
                w3CopyText.setVisibility(GONE);
                w3CopyIcon.setVisibility(GONE);
                threeWordsNameContainer.setBackgroundResource(R.color.white);

                if (featureEntity == null) {
                    threeWordsName.setText(R.string.request_fail_msg);
                } else {
                    if (!NetworkMonitor.getInstance().isNetworkOK()) {
                        threeWordsName.setText(R.string.no_network_error_msg);
                    } else {
                        threeWordsName.setText(R.string.three_words_default_name);
                        startThreeWordsLoadingAnimation();
                        // The callback is tagged with the entity id so it can ignore replies once
                        // the POI has changed.
                        SuggestApi.convertCoordinateToWord(this, "main_map",
                                featureEntity.getLatLng().getLongitude(),
                                featureEntity.getLatLng().getLatitude(),
                                getCoordinateToWordCallBack(featureEntity.properties.id));
                    }
                }
            }
        } else {
            threeWordsContainer.setVisibility(GONE);
        }
    }

    /**
     * Builds a callback keyed by the POI id. Both paths return early when there is no entity or
     * the panel now shows a different POI, so a late reply cannot overwrite the current one.
     */
    private ResultCallback<CKHTTPJsonResponse> getCoordinateToWordCallBack(Object tag) {
        return new ResultCallback<CKHTTPJsonResponse>(tag) {
            @Override
            public final void onError(Request request, Exception exception) {
                if (!isStillValid()) {
                    return;
                }
                stopThreeWordsLoadingAnimation();
                CKUtil.logExceptionStacktrace("ResultCallback", exception);
                threeWordsName.setText(R.string.request_fail_msg);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                if (!isStillValid()) {
                    return;
                }
                stopThreeWordsLoadingAnimation();
                if (response.isRespOK()) {
                    // Storing the result before updateThreeWordsName makes it take the display
                    // branch instead of sending another request.
                    threeWordsEntity = response.data.toJavaObject(ThreeWordsEntity.class);
                    updateThreeWordsName();
                    // Copies the returned city code onto the custom location entity.
                    updateCustomPoiRegion();
                } else {
                    threeWordsName.setText(R.string.request_fail_msg);
                }
            }

            private boolean isStillValid() {
                return (tag == null || featureEntity == null || !tag.equals(featureEntity.properties.id)) ? false : true;
            }
        };
    }

    /**
     * Only custom locations take the city code from the three-words result.
     */
    private void updateCustomPoiRegion() {
        if (threeWordsEntity == null || featureEntity == null) {
            return;
        }
        if (featureEntity.isCustomLocation()) {
            featureEntity.setCityCode(threeWordsEntity.citycode);
        }
    }

    /**
     * Loops alpha 1 to 0 to 1 every 500 ms until stopped; a start while already running is
     * ignored.
     */
    private void startThreeWordsLoadingAnimation() {
        if (threeWordsLoadingAnimator == null) {
            threeWordsLoadingAnimator = ObjectAnimator.ofFloat(threeWordsName, "alpha", 1.0f, 0.0f, 1.0f);
            threeWordsLoadingAnimator.setDuration(500);
            threeWordsLoadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            threeWordsLoadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
        }

        if (threeWordsLoadingAnimator.isRunning()) {
            return;
        }
        threeWordsLoadingAnimator.start();
    }

    /**
     * end() jumps to the final value, alpha 1, so the label is left fully visible.
     */
    private void stopThreeWordsLoadingAnimation() {
        if (threeWordsLoadingAnimator == null) {
            return;
        }
        if (threeWordsLoadingAnimator.isRunning()) {
            threeWordsLoadingAnimator.end();
        }
    }

    /**
     * Icon source priority: a bundled resource for custom locations, then the entity image, then
     * the map feature's image URL. A null URI clears the icon. Passing the old controller lets
     * Fresco reuse it.
     */
    private void updatePoiIcon(FeatureEntity featureEntity) {
        String iconUrl = null;
        if (featureEntity.isCustomLocation()) {
            iconUrl = "res:///2131231141";
        } else if (!TextUtils.isEmpty(featureEntity.properties.image)) {
            iconUrl = featureEntity.properties.image;
        }
        if (TextUtils.isEmpty(iconUrl) && mapItem != null && mapItem instanceof CkPoiFeature) {
            iconUrl = ((CkPoiFeature) mapItem).getImageUrl();
        }

        PipelineDraweeControllerBuilder pipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder();
        PipelineDraweeControllerBuilder setUriBuilder = pipelineDraweeControllerBuilder.setUri(iconUrl == null ? null : Uri.parse(iconUrl));
        PipelineDraweeControllerBuilder setOldController = setUriBuilder.setOldController(poiIconView.getController());
        AbstractDraweeController build = setOldController.build();
        poiIconView.setController(build);
    }

    /**
     * Binds click handling for the given entity. Each handler reports a per-view tap count kept in
     * the view's tag, reset here so counting starts over for each POI. When clickToThreeWords is
     * true, as in the map-feature preview, the icon gets no click handler.
     */
    private void updateAction(final FeatureEntity featureEntity, final boolean clickToThreeWords) {
        final SingleClickListener clickListener = new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (eventListener == null) {
                    return;
                }
                if (view == goCardView) {
                    eventListener.onRouteClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                } else if (view == nearButton) {
                    eventListener.onNearClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                } else if (view == favoriteButton) {// 点击收藏
                    eventListener.onFavoriteClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                } else if (view == assistantButton) {// 点击帮助
                    eventListener.onAssistantClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                } else if (view == poiIconView) {
                    if (featureEntity.isCustomLocation()) {
                        ThreeWordsIntroductionView.showIntroduction();
                    } else {
                        eventListener.onImageClicked(featureEntity, PoiDetailView.recordOperationCount(view));
                    }
                } else if (view == boardLayout || view == chineseNameText || view == localNameText) {
                    // Tapping the header moves the panel to CLOSE, the position that shows the
                    // content; this happens only if it is not already there and scrolling is
                    // enabled.
                    if (dragStatus != DragStatus.CLOSE) {
                        if (scrollLayout.isEnabled()) {
                            setScrollLayoutClose();
                        }
                    }
                } else if (view == showProductsBtnView) {
                    // Scrolls the inner content so the products section comes into view.
                    contentScrollView.smoothScrollTo(0, contentView.getProductsContainerTopOffset());
                }
            }
        };

        PoiDetailView.resetOperationCount(goCardView);
        PoiDetailView.resetOperationCount(nearButton);
        PoiDetailView.resetOperationCount(favoriteButton);
        PoiDetailView.resetOperationCount(assistantButton);
        PoiDetailView.resetOperationCount(poiIconView);

        if (clickToThreeWords) {
            poiIconView.setOnClickListener(null);
        } else {
            poiIconView.setOnClickListener(clickListener);
        }

        goCardView.setOnClickListener(clickListener);
        nearButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        assistantButton.setOnClickListener(clickListener);
        boardLayout.setOnClickListener(clickListener);
        chineseNameText.setOnClickListener(clickListener);
        localNameText.setOnClickListener(clickListener);
        // The content view receives the same event listener for its own rows.
        contentView.updateAction(featureEntity, eventListener);
        showProductsBtnView.setOnClickListener(clickListener);
    }

    /**
     * The view's tag holds its tap counter; resetting to 0 restarts counting for a new POI.
     */
    static void resetOperationCount(View view) {
        view.setTag(0);
    }

    /**
     * Increments the tag counter, stores it and returns the new count: after a reset the first tap
     * returns 1 and the second returns 2. If the tag is not an Integer, it returns 0 and the tag
     * is left unchanged.
     */
    static int recordOperationCount(View view) {
        Object tagObj = view.getTag();
        if (tagObj instanceof Integer) {
            Integer tag = (Integer) tagObj;
            tag += 1;
            view.setTag(tag);
            return tag;
        } else {
            return 0;
        }
    }

    /**
     * Entry point for a new POI. featureEntity and mapItem are replaced before any request, so
     * late replies for the old POI fail their id checks. The header is filled from the feature at
     * once; CK features then load a full entity, and OSM features finish from their own fields.
     */
    public void update(PoiFeature poiFeature, PoiEventRecordManager.PoiSource poiSource, ThreeWordsEntity threeWordsEntity) {
        this.poiSource = poiSource;
        featureEntity = null;
        mapItem = poiFeature;
        this.threeWordsEntity = threeWordsEntity;
        this.latLng = new LatLng(poiFeature.getGeometry().latitude(), poiFeature.getGeometry().longitude());
        updateView(poiFeature);
        // Until a full entity arrives, the click handlers act on an entity built from the feature.
        updateAction(FeatureEntity.createFeatureEntity(poiFeature), true);
        if (poiFeature instanceof CkPoiFeature) {
            requestFeatureEntity((CkPoiFeature) poiFeature, poiSource);
        } else if (poiFeature instanceof OsmPoiFeature) {
            update((OsmPoiFeature) poiFeature);
        }
    }

    /**
     * OSM features never load an entity. This shows a no-data line when both names are empty, then
     * re-measures, resets the open position, and sets the icon directly from the feature.
     */
    private void update(OsmPoiFeature osmPoiFeature) {
        if (TextUtils.isEmpty(osmPoiFeature.getEnglishName()) && TextUtils.isEmpty(osmPoiFeature.getName())) {
            localNameText.setText(R.string.view_poi_detail_load_no_data);
            localNameText.setVisibility(View.VISIBLE);
            chineseNameText.setMaxLines(1);
        } else {
            localNameText.setVisibility(View.GONE);
            // The title gets two lines unless the three-words row is taking space.
            chineseNameText.setMaxLines(threeWordsContainer.getVisibility() == View.VISIBLE ? 1 : 2);
        }

        measure(0, 0);
        setMaxOffset(boardLayout.getMeasuredHeight());
        setScrollLayoutOpen();
        updateGoCardTopOffset(-scrollLayout.getScrollY());

        // icon
        String imageUrl = osmPoiFeature.getImageUrl();
        poiIconView.setImageURI(imageUrl);
    }

    /**
     * Sets the max offset to the header height and derives openHeight from it. Example: a 300 px
     * header, a 40 px card offset and a visible 120 px buttons row give openHeight 460, which is
     * reported to the drag listener.
     */
    private void setMaxOffset(int offset) {
        scrollLayout.setMaxOffset(offset);
        openHeight = offset + getGoCardOffset();
        if (buttonsLayout.getVisibility() == View.VISIBLE) {
            openHeight += buttonsLayout.getMeasuredHeight();
        }
        if (dragListener != null) {
            dragListener.onPoiDetailOpenHeightChange(openHeight);
        }
    }

    /**
     * How far the route card sits above the board; used in openHeight and, negated, as the card's
     * top margin.
     */
    public int getGoCardOffset() {
        return getResources().getDimensionPixelSize(R.dimen.view_card_route_button_offset);
    }

    public int getOpenHeight() {
        return openHeight;
    }

    /**
     * Custom-location favorites are read from FavoriteManager with no request. Other POIs show a
     * loading line and are fetched by pid and area code, with a callback tagged by the pid.
     */
    private void requestFeatureEntity(CkPoiFeature item, final PoiEventRecordManager.PoiSource poiSource) {
        if (item.isCustomLocationType() && FavoriteManager.getInstance().isFavorite(item.getPid())) {
            update(FavoriteManager.getInstance().getFavoriteEntity(item.getPid()), poiSource);
            return;
        }
        localNameText.setText(R.string.view_poi_detail_loading); // 会切换POI,需要重置
        localNameText.setVisibility(View.VISIBLE);
        chineseNameText.setMaxLines(1);

        String cityCode = item.getAreaCode();
        String pid = item.getPid();
        PoiManager.getInstance().getFeatureEntity(pid, cityCode, new ResultCallback<FeatureEntity>(pid) {
            @Override
            public final void onResponse(FeatureEntity featureEntity) {
                if (!isStillValid()) {
                    return;
                }
                update(featureEntity, poiSource);
            }

            @Override
            public final void onError(Request request, Exception exception) {
                if (!isStillValid()) {
                    return;
                }
                localNameText.setText(R.string.view_poi_detail_load_error);
                localNameText.setVisibility(View.VISIBLE);
                chineseNameText.setMaxLines(1);
                threeWordsContainer.setVisibility(GONE);
            }

            private boolean isStillValid() {
                // A reply counts only while the panel still shows a CK feature with the same pid.
                return (mapItem instanceof CkPoiFeature) && (((CkPoiFeature) mapItem).getPid().equals(this.tag)) ? true : false;
            }
        });
    }

    /**
     * Applies the entity only if its id matches the current CK feature's pid; otherwise it is
     * ignored. Product reporting state is reset before redrawing.
     */
    private void update(FeatureEntity featureEntity, PoiEventRecordManager.PoiSource poiSource) {
        if (mapItem instanceof CkPoiFeature && ((CkPoiFeature) mapItem).getPid().equals(featureEntity.properties.id)) {
            this.featureEntity = featureEntity;
            // Arms the one-time products-shown event for this entity.
            hasProducts = !featureEntity.isProductsEmpty();
            setNeedToReportClickedProduct(false);
            updateView(featureEntity);
            updateAction(featureEntity, false);
            Analytics.sendShowPoiInfoWithFeatureEntity(poiSource.getUmengSourceName(), featureEntity.getCityCode());
        }
    }

    /**
     * Cancels any running icon animation before restyling. The burst needs an Activity window to
     * attach to and is posted so it runs after the current pass.
     */
    private void updateFavoriteButton(boolean isFavorite, boolean showAnimation) {
        AnimatorUtil.cancelAnimator(favoriteButton.getIconView());
        if (isFavorite) {
            favoriteButton.setButtonName(R.string.view_poi_detail_button_favorite);
            favoriteButton.setButtonIcon(R.string.fa_star);
            final int color = ContextCompat.getColor(getContext(), R.color.color_view_poi_detail_button_icon_favorite);
            favoriteButton.setButtonIconColor(color);
            if (showAnimation && getContext() instanceof Activity) {
                favoriteButton.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (smallBang == null) {
                            smallBang = SmallBang.attach2Window((Activity) getContext());
                        }
                        smallBang.setColor(color);
                        smallBang.bang(favoriteButton.getIconView());
                    }
                });
            }
        } else {
            favoriteButton.setButtonIcon(R.string.fa_star_o);
            favoriteButton.setButtonName(R.string.view_poi_detail_button_un_favorite);
            favoriteButton.setButtonIconColor(ContextCompat.getColor(getContext(), R.color.color_view_poi_detail_button_icon));
            if (showAnimation) {
                AnimatorUtil.startPoiUnlikeAnimator(favoriteButton.getIconView());
            }
        }
    }

    /**
     * Cancels the pending request tagged with the entity id, drops the POI state, and leaves the
     * panel open with an empty icon.
     */
    public void clear() {
        if (featureEntity != null) {
            BaseRequest.cancelRequests(featureEntity.properties.id);
            featureEntity = null;
        }
        mapItem = null;
        setScrollLayoutOpen();
        poiIconView.setImageURI("");
    }

    public FeatureEntity getFeatureEntity() {
        return featureEntity;
    }

    public PoiFeature getProperties() {
        return mapItem;
    }

    /**
     * Window y coordinate of the header board's top edge.
     */
    public int getTopOffset() {
        int[] location = new int[2];
        boardLayout.getLocationInWindow(location);
        return location[1];
    }

    @Override
    public void onObserverEvent(String eventId, Object data) {
        if (eventId.equals("LocationChanged")) {
            updateTypeLinear();
        } else if (eventId.equals("FavoritePoisChanged")) {
            if (mapItem instanceof CkPoiFeature && ((CkPoiFeature) mapItem).getPid().equals(data)) {
                CkPoiFeature item = (CkPoiFeature) mapItem;
                boolean isFavorite = FavoriteManager.getInstance().isFavorite(item.getPid());
                updateFavoriteButton(isFavorite, true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventPublisher.removeObserver(this, "LocationChanged");
        EventPublisher.removeObserver(this, "FavoritePoisChanged");
        goCardView.setOnClickListener(null);
        nearButton.setOnClickListener(null);
        favoriteButton.setOnClickListener(null);
        assistantButton.setOnClickListener(null);
        boardLayout.setOnClickListener(null);
        chineseNameText.setOnClickListener(null);
        localNameText.setOnClickListener(null);
        showProductsBtnView.setOnClickListener(null);
        scrollLayout.setOnScrollChangedListener(null);

        w3IntroductionIcon.setOnClickListener(null);
        w3CopyIcon.setOnClickListener(null);
        w3CopyText.setOnClickListener(null);

        threeWordsNameContainer.setOnLongClickListener(null);
        localNameText.setOnLongClickListener(null);
        chineseNameText.setOnLongClickListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventPublisher.addObserver(this, "FavoritePoisChanged");
        scrollLayout.setOnScrollChangedListener(this); // attach listener
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            boardLayout.measure(0, 0);
            int measuredHeight = boardLayout.getMeasuredHeight();
            setMaxOffset(measuredHeight);
            scrollLayout.setMinOffset((bottom - top) / 3);
            if (dragStatus == DragStatus.CLOSE) {
                boardLayout.requestLayout();
                scrollLayout.setToClosed();
                updateDragStatus(DragStatus.CLOSE);
                updateGoCardTopOffset(-scrollLayout.getScrollY());
            } else if (dragStatus == DragStatus.OPEN) {
                boardLayout.requestLayout();
                setScrollLayoutOpen();
                updateGoCardTopOffset(-scrollLayout.getScrollY());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragStatus != DragStatus.OPEN) {
            scrollLayout.scrollToOpen();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollProgressChanged(float progress) {
        int scrollY = scrollLayout.getScrollY();
        if (progress >= 0) {
            float distance = progress * 255;
            distance = distance > 255 ? 255 : (distance < 0 ? 0 : distance);
            int alpha = (int) ((255 - distance) / 4f); // alpha 松开只有原来 1/4
            scrollLayout.getBackground().setAlpha(alpha);
        }
        updateGoCardTopOffset(-scrollY);
        // Only values strictly between 0 and 1 count as dragging; end positions arrive through
        // onScrollFinished.
        if (progress > 0 && progress < 1) {
            updateDragStatus(DragStatus.DRAGGING);
        }
    }

    /**
     * OPEN hides the content view and refreshes map tips; any other status shows it. Each pass
     * with CLOSE increments expandedCount, and the first one sends the expand event. The products
     * button is checked again afterwards.
     */
    private void updateDragStatus(DragStatus dragStatus) {
        if (dragListener != null && this.dragStatus != dragStatus) {
            this.dragStatus = dragStatus;
            dragListener.onPoiDetailDragStatusChange(this);
        }
        if (this.dragStatus == DragStatus.OPEN) {
            contentView.setVisibility(View.GONE);
            contentView.refreshMapTips(AppConfig.getMapTips());
        } else {
            if (this.dragStatus == DragStatus.CLOSE) {
                if (this.expandedCount == 0) {
                    Analytics.onEvent("expand_poi_info");
                }
                this.expandedCount++;
            }
            contentView.setVisibility(View.VISIBLE);
        }
        checkShowProductBtnVisible();
    }

    /**
     * The products button is wanted only for an entity with products, in the CLOSE position, while
     * the visible part of the scroll layout ends above the product list.
     */
    private void checkShowProductBtnVisible() {
        boolean visible = featureEntity != null
                && !featureEntity.isProductsEmpty()
                && this.dragStatus == DragStatus.CLOSE
                && getScrollLayoutVisibleHeight() < contentView.getProductsListTopOffset();
        setShowProductBtnVisible(visible);
    }

    private void setShowProductBtnVisible(boolean visible) {
        // Hiding because the product list is already within view counts as the products being
        // shown, so the event is reported.
        if (!visible && (getScrollLayoutVisibleHeight() >= contentView.getProductsListTopOffset())) {
            checkAndReportShowProductEvent();
        }
        if (productBtnVisible == visible) {
            return;
        }
        productBtnVisible = visible;
        if (productBtnVisible) {
            showProductBtnAnimationIn();
            showProductsBtnView.setVisibility(View.VISIBLE);
        } else {
            showProductBtnAnimationOut();
            showProductsBtnView.setVisibility(View.GONE);
        }
    }

    /**
     * Visible height is the layout height plus its current scroll offset, compared against the
     * product list's top offset.
     */
    private int getScrollLayoutVisibleHeight() {
        return scrollLayout.getHeight() + scrollLayout.getScrollY();
    }

    /**
     * Top margin equals the given value minus the card offset, so the card keeps that offset above
     * the board as it moves. Example: scroll 0 and offset 40 give a margin of -40.
     */
    private void updateGoCardTopOffset(int scrollY) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) goCardView.getLayoutParams();
        layoutParams.topMargin = scrollY - getGoCardOffset();
        goCardView.setLayoutParams(layoutParams);
    }

    @Override
    public void onScrollFinished(ScrollLayout.Status currentStatus) {
        if (currentStatus == ScrollLayout.Status.CLOSED) {
            updateDragStatus(DragStatus.CLOSE);
        } else if (currentStatus == ScrollLayout.Status.OPENED) {
            updateDragStatus(DragStatus.OPEN);
        }
    }

    @Override
    public void onChildScroll(int scrollY) {
        // Remembered for onMoreTextLinesChanged.
        childScrollY = scrollY;
        refreshShowProductBtnStatus(scrollY);
    }

    /**
     * While the button is wanted, slides it in when the product list is still below the visible
     * area, counting the inner scroll, and slides it out once the list is reached.
     */
    private void refreshShowProductBtnStatus(int scrollY) {
        if (productBtnVisible) {
            if ((scrollY + getScrollLayoutVisibleHeight()) < contentView.getProductsListTopOffset()) {
                showProductBtnAnimationIn();
            } else {
                showProductBtnAnimationOut();
            }
        }
    }

    /**
     * The state check keeps repeated scroll calls from restarting the slide; it moves from
     * productBtnHeight to 0 over productBtnAnimDuration.
     */
    private void showProductBtnAnimationIn() {
        if (productBtnState == ProductBtnState.IN) {
            return;
        }

        productBtnAnimator.cancel();
        productBtnState = ProductBtnState.IN;
        productBtnAnimator.setDuration(productBtnAnimDuration);
        productBtnAnimator.setFloatValues(productBtnHeight, 0f);
        productBtnAnimator.start();
    }

    /**
     * Slides down by productBtnHeight; sliding out also counts as the products being shown.
     */
    private void showProductBtnAnimationOut() {
        if (productBtnState == ProductBtnState.OUT) {
            return;
        }

        productBtnAnimator.cancel();
        productBtnState = ProductBtnState.OUT;
        productBtnAnimator.setDuration(productBtnAnimDuration);
        productBtnAnimator.setFloatValues(0f, productBtnHeight);
        productBtnAnimator.start();

        checkAndReportShowProductEvent();
    }

    /**
     * Sends the products-shown event at most once per entity, only in the CLOSE position, and
     * marks that a click report may follow.
     */
    private void checkAndReportShowProductEvent() {
        if (hasProducts && dragStatus == DragStatus.CLOSE) {
            hasProducts = false;
            needToReportClickedProduct = true;
            Analytics.sendPoiProductEvent("funnel_show_product_in_poi_info", poiSource.getUmengSourceName());
        }
    }

    public boolean isNeedToReportClickedProduct() {
        return needToReportClickedProduct;
    }

    public void setNeedToReportClickedProduct(boolean needToReportClickedProduct) {
        this.needToReportClickedProduct = needToReportClickedProduct;
    }

    @Override
    public void onMoreTextLinesChanged() {
        if (!productBtnVisible) {
            checkShowProductBtnVisible();
        }
        refreshShowProductBtnStatus(childScrollY);
    }

    /* =========================== WIDGET: poi detail 的几种展示状态 =========================== */
    public enum DragStatus {
        /**
         * OPEN is the compact header position where the content is hidden, CLOSE is the position
         * where the content is shown, and DRAGGING lies between them; EXPANDED comes only from
         * getCurrentDragStatus.
         */
        CLOSE,
        DRAGGING,
        OPEN,
        EXPANDED, // poi detail 上移时归属于这个状态
    }

    /* =========================== 对外提供的回调接口类 =========================== */
    public interface PoiDetailEventListener {
        /**
         * operationCount is the tap count for the clicked view since the current POI was bound,
         * starting at 1.
         */
        void onRouteClicked(FeatureEntity featureEntity, int operationCount);

        void onNearClicked(FeatureEntity featureEntity, int operationCount);

        void onFavoriteClicked(FeatureEntity featureEntity, int operationCount);

        void onAssistantClicked(FeatureEntity featureEntity, int operationCount);

        void onImageClicked(FeatureEntity featureEntity, int operationCount);

        void onDirectionsCardsClicked(FeatureEntity featureEntity);

        void onWeiboClicked(FeatureEntity featureEntity, int operationCount);

        void onDetailClicked(FeatureEntity featureEntity, int operationCount);

        void onAddressClicked(FeatureEntity featureEntity);

        void onShoppingMallClicked();

        void onProductItemClicked(ProductEntity productEntity);
    }

    /**
     * Receives status changes from updateDragStatus and openHeight changes from setMaxOffset.
     */
    public interface PoiDetailDragListener {
        void onPoiDetailDragStatusChange(PoiDetailView poiDetailView);

        void onPoiDetailOpenHeightChange(int openHeight);
    }

    /**
     * Integer states for the products button animator; NONE means no slide has run yet, so the
     * first slide in either direction always starts.
     */
    static final class ProductBtnState {
        public static final int NONE = 1;
        public static final int IN = 2;
        public static final int OUT = 3;
    }
}
