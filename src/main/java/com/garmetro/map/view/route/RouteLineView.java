/*
 * Renders one transit step of a route as a card: a colored line and vehicle badge, the line name,
 * metadata rows, an optional strip of extra fares, the stop count with a collapsible list of
 * stations, and a link for more information. Callers set listeners and then call setStep, which
 * stores the StepModel and rebuilds everything in refreshView. Which station lists are expanded is
 * kept in the step's RouteSession by step index, not in this view, so switchStationsListView reads
 * and flips that shared state. A fare the user picks is written back to the DirectionStep, and a
 * tapped station name goes out through StationEventListener.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.adapter.RouteLineFareAdapter;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.directions.DirectionFareEntity;
import com.garmetro.map.entity.directions.DirectionStationEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionTimeEntity;
import com.garmetro.map.entity.directions.DirectionTransitDetail;
import com.garmetro.map.entity.directions.MoreInfoEntity;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Compound view inflated from view_route_line; every child reference is looked up once in the
 * constructor and reused on each refresh.
 */
public class RouteLineView extends FrameLayout {

    /**
     * Callback for a tap on a station name inside the expanded station list, relayed from
     * StationListAdapter.
     */
    public interface StationEventListener {

        void onStationNameClicked(DirectionStationEntity station);
    }

    private StationEventListener eventListener;
    /**
     * Stored by the setOnClickListener override below instead of being passed to FrameLayout, and
     * fired only when the line name is tapped.
     */
    private View.OnClickListener clickListener;

    private Guideline vV1;
    private View vLineV;
    private View vLineR;
    private View lineContainer;
    private TextAwesome txtVehicleType;
    private TextView textVehicleType;
    private TextView textName;
    private TextView textStopCount;
    private TextView textBnt;
    private SimpleDraweeView ivImage;
    private CardView nameContainer;
    private LinearLayout metadataContainer;
    private LinearLayout extraFareContainer;
    private SimpleRecyclerView extraFareListView;
    private TextView extraFareLabel;
    private RouteLineFareAdapter fareListAdapter;
    private View stopCountForegroundView;
    private ImageView stopCountIcon;
    private View viewIndicator;
    private View stationForegroundView;
    private RouteFareLabelView routeFareLabelView;
    private SimpleRecyclerView stationListView;
    private StationListAdapter stationListAdapter;
    /**
     * A single white oval shared by each refresh: only its stroke color is changed, and it is set
     * again as the badge background.
     */
    private GradientDrawable drawable;

    /**
     * Step currently shown; the station toggle and the fare click handler both read it, so they
     * assume setStep has already run.
     */
    private StepModel mStepModel;

    public RouteLineView(Context context) {
        this(context, null);
    }

    public RouteLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_route_line, this);

        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.WHITE);

        vV1 = findViewById(R.id.guideLineV1);
        vLineV = findViewById(R.id.viewLineV);
        lineContainer = findViewById(R.id.linearLayout2);
        vLineR = findViewById(R.id.vehicleTypeLeftLine);
        txtVehicleType = findViewById(R.id.awesomeVehicleType);
        textVehicleType = findViewById(R.id.textVehicleType);
        textName = findViewById(R.id.textName);
        nameContainer = findViewById(R.id.nameContainer);
        metadataContainer = findViewById(R.id.metadataContainer);
        extraFareContainer = findViewById(R.id.linearExtraFare);
        extraFareLabel = findViewById(R.id.labelExtraFare);
        extraFareListView = findViewById(R.id.extraFareListView);
        fareListAdapter = new RouteLineFareAdapter();
        extraFareListView.setAdapter(fareListAdapter);
        // Empty TextViews act as spacers at each end of the fare strip; the footer gets a fixed
        // width here, and the header width is recomputed on every refresh.
        fareListAdapter.addHeaderView(new TextView(getContext()));
        fareListAdapter.addFooterView(new TextView(getContext()));
        LinearLayout footerLayout = fareListAdapter.getFooterLayout();
        ViewGroup.LayoutParams layoutParams = footerLayout.getLayoutParams();
        layoutParams.width = CKUtil.dip2px(10);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footerLayout.setLayoutParams(layoutParams);
        stopCountForegroundView = findViewById(R.id.stopCountForegroundView);
        stopCountIcon = findViewById(R.id.stopCountIcon);
        textStopCount = findViewById(R.id.textStopCount);
        textBnt = findViewById(R.id.moreInfoBnt);
        ivImage = findViewById(R.id.moreInfoImage);
        viewIndicator = findViewById(R.id.viewIndicator);
        routeFareLabelView = findViewById(R.id.routeFareLabel);
        stationForegroundView = findViewById(R.id.stationForegroundView);
        stationListView = findViewById(R.id.stationListView);
        stationListAdapter = new StationListAdapter();
        stationListView.setAdapter(stationListAdapter);
    }

    public void setEventListener(StationEventListener l) {
        this.eventListener = l;
    }

    /**
     * Public entry point: keeps the model for later callbacks, then redraws every child from it.
     */
    public void setStep(StepModel step) {
        mStepModel = step;
        refreshView(step);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Rebuilds the card from scratch in a fixed order, because the metadata title width and the
     * fare label width must both be known before either group is laid out.
     */
    private void refreshView(StepModel stepModel) {
        DirectionStep step = stepModel.getStep();
        DirectionTransitDetail detail = step.transitDetail;
        int color = detail.getLine().getColor();

        // 设置乘车详情 URL
        MoreInfoEntity moreInfo = detail.getMore_info();
        // With no more-info entity the link and its image become INVISIBLE rather than GONE, so
        // they still take up their space in the layout.
        if (moreInfo == null) {
            textBnt.setVisibility(INVISIBLE);
            ivImage.setVisibility(INVISIBLE);
        } else {
            textBnt.setText(moreInfo.name);
            ivImage.setVisibility(VISIBLE);
            textBnt.setVisibility(VISIBLE);
            SingleClickListener listener = new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The path is appended to the base URL, and BaseRequest then adds the entity's
                    // params before the web activity opens.
                    String url = AppConstants.BASE_URL + moreInfo.path;

                    CKWebActivity.startGeneralActivity(getContext(), BaseRequest.getRequestUrl(url, moreInfo.params), true, null);
                }
            };
            ivImage.setOnClickListener(listener);
            textBnt.setOnClickListener(listener);
        }

        // The stroke color changes on each refresh, so a card reused for another line picks up the
        // new color.
        drawable.setStroke(CKUtil.dip2px(2), color);

        txtVehicleType.setBackground(drawable);
        txtVehicleType.setText(detail.getVehicleTypeIconIdentifier());
        txtVehicleType.setTextColor(color);

        textVehicleType.setText(detail.getVehicleTypeName());
        textVehicleType.setTextColor(color);

        textVehicleType.setTextColor(color);
        vLineV.setBackgroundColor(color);
        vLineR.setBackgroundColor(color);
        textName.setText(detail.getLine().getFullLineName());
        nameContainer.setCardBackgroundColor(detail.getLine().getColor());

        // Old metadata rows are removed first, so repeated calls don't stack rows.
        metadataContainer.removeAllViews();
        List<RouteLineMetadataView> list = null;
        int index = 0;
        int maxTextLength = 0;
        int titleWidth = 0;
        List<DirectionTransitDetail.MetadataEntity> metadataEntityList = detail.getMetadata();
        if (metadataEntityList != null && metadataEntityList.size() > 0) {
            list = new ArrayList<>(metadataEntityList.size());

            for (int i = 0; i < detail.getMetadata().size(); i++) {
                DirectionTransitDetail.MetadataEntity metadata = metadataEntityList.get(i);
                RouteLineMetadataView infoView = new RouteLineMetadataView(getContext());
                infoView.setText(metadata.key, metadata.value);
                list.add(infoView);
                // Finds the key with the most characters; the strict less-than keeps the first of
                // any tie, e.g. keys "Fare", "Operator", "Platform" give index 1.
                if (maxTextLength < metadata.key.length()) {
                    index = i;
                    maxTextLength = metadata.key.length();
                }
            }
        }
        if (list != null) {
            // The row with the longest key supplies the title width used to align all metadata
            // rows.
            RouteLineMetadataView metadataView = list.get(index);
            titleWidth = metadataView.getTitleWidth();
        }

        // extra fare
        List<DirectionFareEntity> extraFares = stepModel.getStep().getExtraFares();
        // The fare list and its click handler are cleared before the branch, so a step with no
        // extra fares keeps nothing from an earlier setStep.
        fareListAdapter.replaceData(new ArrayList<>(0));
        fareListAdapter.setOnItemClickListener(null);
        if (extraFares == null || extraFares.isEmpty()) {
            extraFareContainer.setVisibility(GONE);
        } else {
            DirectionFareEntity selectedFare = stepModel.getStep().getSelectedExtraFare();
            fareListAdapter.replaceData(extraFares);
            // A selected fare missing from the list gives -1, which becomes 0, so the first fare
            // is highlighted.
            int position = Math.max(extraFares.indexOf(selectedFare), 0);   // 可能为 -1，所以得保护一下
            fareListAdapter.setSelectedPosition(position);

            extraFareContainer.setVisibility(VISIBLE);
            int textViewWidth = CKUtil.getTextViewWidth(extraFareLabel);

            // 再靠左对齐
            int leftSpace = CKUtil.dip2px(10);
            textViewWidth = textViewWidth + leftSpace;

            // The shared title column takes the wider of the fare label (plus left space) and the
            // longest metadata title. For example, label 80px + space 20px = 100 and metadata 120
            // give titleWidth 120 and a 20px header; if the label is wider, the header becomes 0
            // and the metadata titles widen to match.
            titleWidth = Math.max(textViewWidth, titleWidth);

            fareListAdapter.setOnItemClickListener(itemClickListener);

            refreshFareListViewHeaderViewWidth(titleWidth - textViewWidth); //整个长度 减去 label 长度 = header 长度
        }

        // Route fare label
        routeFareLabelView.setStep(stepModel);

        // Rows are added only after the fare block may have widened titleWidth, so metadata and
        // fares share one column edge.
        if (list != null) {
            for (RouteLineMetadataView infoView : list) {
                infoView.setTitleViewWidth(titleWidth);
                metadataContainer.addView(infoView);
            }
        }

        // 设置途经站数
        int numberOfStops = detail.getNumberOfStops();
        // A zero or negative stop count hides the summary text and the indicator.
        if (numberOfStops > 0) {
            textStopCount.setVisibility(VISIBLE);
            updateTextStopCount(stepModel.getStep(), numberOfStops);
            viewIndicator.setVisibility(VISIBLE);
        } else {
            textStopCount.setVisibility(GONE);
            viewIndicator.setVisibility(GONE);
        }

        // Expansion is looked up by this step's position in the session's route, so it survives
        // rebuilding the view.
        int stepIndex = stepModel.session.getRoute().getSteps().indexOf(stepModel.getStep());
        boolean isExpand = stepModel.session.isStationExpand(stepIndex);
        stationListView.setVisibility(isExpand ? VISIBLE : GONE);
        stopCountIcon.setImageResource(isExpand ? R.drawable.station_expand_up_icon : R.drawable.station_expand_down_icon);

        // A new adapter listener is set on each refresh; a row tap toggles the list and a name tap
        // is sent to eventListener when one is set.
        stationListAdapter.setListener(new StationListAdapter.StationListAdapterListener() {
            @Override
            public void onItemClicked() {
                switchStationsListView();
            }

            @Override
            public void onStationNameClicked(DirectionStationEntity station) {
                if (eventListener != null) {
                    eventListener.onStationNameClicked(station);
                }
            }
        });

        // 设置途经站列表
        if (detail.getStations() != null && detail.getStations().size() > 1) {
            stopCountIcon.setVisibility(VISIBLE);
            stationListAdapter.setDetail(detail);

            SingleClickListener listener = new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    switchStationsListView();
                }
            };

            stopCountForegroundView.setVisibility(VISIBLE);
            stopCountForegroundView.setOnClickListener(listener);

            stationForegroundView.setVisibility(VISIBLE);
            stationForegroundView.setOnClickListener(listener);
        } else {
            stationListAdapter.setDetail(null);
            stopCountIcon.setVisibility(GONE);
            stopCountForegroundView.setVisibility(GONE);
            stationForegroundView.setOnClickListener(null);
        }

        // 设置指示器
        if (TextUtils.isEmpty(stepModel.getStep().getBasicFareId())) {
            viewIndicator.setVisibility(GONE);
        } else {
            viewIndicator.setVisibility(VISIBLE);
        }

        // 以下是处理线段位置

        DirectionTimeEntity timeEntity;
        // The time checked is the previous step's departure first, then the next step's, then this
        // step's own.
        if (stepModel.getPreStep() != null) {
            timeEntity = stepModel.getPreStep().transitDetail.getDepartureTime();
        } else if (stepModel.getNextStep() != null) {
            timeEntity = stepModel.getNextStep().transitDetail.getDepartureTime();
        } else {
            timeEntity = stepModel.getStep().transitDetail.getDepartureTime();
        }
        final int cMargin;
        // A non-blank time picks the wider center margin, leaving room for the time text beside
        // the line.
        if (timeEntity != null && !TextUtils.isEmpty(timeEntity.getTime().trim())) {
            cMargin = getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_center_margin_has_time);
        } else {
            cMargin = getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_center_margin);
        }

        ConstraintLayout.LayoutParams vLineVParams = (ConstraintLayout.LayoutParams) vLineV.getLayoutParams();
        // Subtracting half the width centers the vertical line on x = cMargin; e.g. cMargin 40 and
        // width 4 give a left margin of 38.
        vLineVParams.leftMargin = cMargin - vLineVParams.width / 2;
        vLineV.setLayoutParams(vLineVParams);

        ConstraintLayout.LayoutParams lineR1Params = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
        lineR1Params.leftMargin = cMargin - lineR1Params.width / 2;
        lineContainer.setLayoutParams(lineR1Params);

        // The content guideline starts past the right edge of the line plus dip2px(20), so all
        // text lines up to the right of the line.
        final int guideLineMargin = cMargin + vLineVParams.width / 2 + CKUtil.dip2px(20);
        vV1.setGuidelineBegin(guideLineMargin);

        ConstraintLayout.LayoutParams lineR3Params = (ConstraintLayout.LayoutParams) stationForegroundView.getLayoutParams();
        int minWidth = getResources().getDimensionPixelSize(R.dimen.station_show_id_view_size);
        // The station foreground view is centered on the same x as the line, using the station id
        // view size as its width.
        lineR3Params.leftMargin = cMargin - minWidth / 2;
        stationForegroundView.setLayoutParams(lineR3Params);

        textName.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                clickListener.onClick(v);
            }
        });
    }

    /**
     * Sets the empty header spacer so the first fare item starts at the shared title column.
     */
    private void refreshFareListViewHeaderViewWidth(int width) {
        // 宽度不能为负，所以做一个保护
        width = Math.max(width, 0);
        LinearLayout headerLayout = fareListAdapter.getHeaderLayout();
        ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerLayout.setLayoutParams(layoutParams);
    }

    /**
     * Flips the expanded state stored in the session for this step's index and keeps the arrow
     * icon and list visibility in step with it.
     */
    private void switchStationsListView() {
        RouteSession session = mStepModel.session;
        int index = session.getRoute().getSteps().indexOf(mStepModel.getStep());
        if (session.isStationExpand(index)) {
            stopCountIcon.setImageResource(R.drawable.station_expand_down_icon);
            stationListView.setVisibility(GONE);
            mStepModel.session.removeExpandStation(index);
        } else {
            stopCountIcon.setImageResource(R.drawable.station_expand_up_icon);
            stationListView.setVisibility(VISIBLE);
            mStepModel.session.addExpandStation(index);
        }
    }

    /**
     * Builds the stop text from the count and the formatted step duration, then colors the first
     * occurrence of the count's digits in taupe; e.g. count 12 colors the first "12" in the text.
     */
    private void updateTextStopCount(DirectionStep step, int count) {
        String time = TimeUtil.getFormattedTime(step.getDurationInSec());
        String stopCountText = getResources().getString(R.string.view_route_line_stop_count, count, time);
        String stopCountString = String.valueOf(count);
        int position = stopCountText.indexOf(stopCountString);
        SpannableString spannableString = CKUtil.getColorSpan(stopCountText, position, position + stopCountString.length(), ContextCompat.getColor(getContext(), R.color.taupe));
        textStopCount.setText(spannableString);
    }

    @SuppressWarnings({"unchecked"})
    public static class StationListAdapter extends BaseQuickAdapter {

        interface StationListAdapterListener {
            void onItemClicked();

            void onStationNameClicked(DirectionStationEntity station);
        }

        private StationListAdapterListener listener;
        private int lineColor;

        StationListAdapter() {
            super(R.layout.cell_direction_station_list);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            return new StationViewHolder(view);
        }

        void setListener(StationListAdapterListener listener) {
            this.listener = listener;
        }

        // A null detail or null stations clears the list; otherwise lineColor is set before
        // replaceData so the rebound rows use the new line's color.
        void setDetail(DirectionTransitDetail detail) {
            if (detail == null || detail.getStations() == null) {
                replaceData(new ArrayList(0));
                return;
            }
            lineColor = detail.getLine().getColor();
            replaceData(detail.getStations());
        }

        @Override
        public void convert(BaseViewHolder holder, Object item) {
            final StationViewHolder viewHolder = (StationViewHolder) holder;
            final DirectionStationEntity station = (DirectionStationEntity) item;
            // Stations with an empty show_id are drawn as plain stops; the rest show their id in
            // the line color.
            viewHolder.showIdView.setData(TextUtils.isEmpty(station.show_id) ? StationShowIdView.Type.Stop : StationShowIdView.Type.ShowId, station.show_id, lineColor);
            viewHolder.stationNameText.setText(station.name);
            // 长按复制
            viewHolder.stationNameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CKUtil.copyText(station.name, station.name);
                    return true;
                }
            });

            viewHolder.stationNameText.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        listener.onStationNameClicked(station);
                    }
                }
            });

            // 拦截热区的长按事件
            viewHolder.hotZone.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // A tap on the hot zone reaches RouteLineView, which collapses or expands the list.
            viewHolder.hotZone.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked();
                    }
                }
            });

            // The first row is labeled as the boarding station and the last as the alighting one;
            // middle rows hide the label but keep its space.
            int index = getData().indexOf(station);
            if (index == 0) {
                viewHolder.startOrEndText.setVisibility(View.VISIBLE);
                viewHolder.startOrEndText.setText("上车站");
            } else if (index == getData().size() - 1) {
                viewHolder.startOrEndText.setVisibility(View.VISIBLE);
                viewHolder.startOrEndText.setText("下车站");
            } else {
                viewHolder.startOrEndText.setVisibility(View.INVISIBLE);
            }
        }

        static final class StationViewHolder extends BaseViewHolder {

            private View hotZone;
            private StationShowIdView showIdView;
            private TextView stationNameText;
            private TextView startOrEndText;

            public StationViewHolder(View view) {
                super(view);
                hotZone = view.findViewById(R.id.clickHotZone);
                showIdView = view.findViewById(R.id.showIdView);
                stationNameText = view.findViewById(R.id.stationName);
                startOrEndText = view.findViewById(R.id.startOrEndStation);
            }
        }
    }

    /**
     * On a fare tap the highlight always moves, but the fare id is stored on the step only when it
     * is non-empty.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            DirectionFareEntity fareEntity = (DirectionFareEntity) (adapter.getData().get(position));
            String fareId = fareEntity.getFareId();
            if (!TextUtils.isEmpty(fareId)) { // 只有 fareId 非空，才存储
                mStepModel.getStep().setSelectedExtraFareId(fareId);
            }
            RouteLineFareAdapter routeLineFareAdapter = (RouteLineFareAdapter) adapter;
            routeLineFareAdapter.setSelectedPosition(position);
        }
    };
}
