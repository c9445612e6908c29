/*
 * Shows a set of computed directions as a pager of route summaries on top of a draggable sheet,
 * with a list of per-step rows below it. Callers hand in a result through setRouteResult, or show
 * the loading and failure states through setStartRequestRouteResult and setRouteResultFail.
 * Selecting a page calls onPageSelected, which builds a transit step adapter or a walking-style
 * step adapter for the RecyclerView and then reports the choice. While pages are swiped, the
 * pager's height follows the measured summary pages, and onLayoutChange feeds that height into the
 * ScrollLayout as its maximum offset. The transit adapter registers a data listener on its route,
 * which is removed when a new transit adapter replaces it and when the view detaches.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.nfc.KoreanTrafficCardMainActivity;
import com.garmetro.map.entity.DataChangeListener;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStationEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionStopEntity;
import com.garmetro.map.entity.directions.DirectionTimeEntity;
import com.garmetro.map.entity.directions.DirectionVehicleEntity;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.view.scrolllayout.ScrollLayout;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The view is its own click, layout-change, page-change and scroll-sheet listener, and setAction
 * registers it for all four, so each callback reads the shared fields below.
 */
public class RouteDetailView extends FrameLayout implements View.OnClickListener, View.OnLayoutChangeListener,
        ViewPager.OnPageChangeListener, ScrollLayout.ScrollLayoutListener {

    private ScrollLayout        scrollLayout;
    private ViewPager           viewPager;
    private FixedIndicatorView  indicatorView;
    private RecyclerView        recyclerView;
    private RouteLoadingView    loadingView;
    private TextView            previewButton;
    private TextView            numberTipView;
    private TextView            trafficCardButton;
    private RouteChangeListener routeChangeListener;
    private RoutePreviewListener previewListener;
    private HeaderPageHeightListener headerPageHeightListener;
    private DragStatusListener       dragStatusListener;

    /**
     * Null until the first setRouteResult call, so the pager callbacks check it before using it.
     */
    private RouteSummaryPagerAdapter pagerAdapter;
    /**
     * Holds only the latest transit adapter, so its route data listener can be unregistered later;
     * walking adapters are never stored here.
     */
    private RouteStepAdapter             stepAdapter;
    /**
     * Set only while a non-transit adapter is shown; transit pages remove it.
     */
    private StepSpacingDecoration        stepDecoration;
    /**
     * Read by nearly every callback; it stays null until setRouteResult or setRouteResultFail
     * stores a result.
     */
    private DirectionResultEntity        routeResult;

    public RouteDetailView(Context context) {
        this(context, null);
    }

    public RouteDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated into this view before initView, because findViewById only
        // searches existing children.
        inflate(context, R.layout.view_route_detail, this);
        initView();
        // Runs after initView because every registration uses a view that initView looked up.
        setAction();
    }

    private void initView() {
        scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        loadingView = (RouteLoadingView) findViewById(R.id.routeLoadingView);
        indicatorView = (FixedIndicatorView) findViewById(R.id.indicatorView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        previewButton = (TextView) findViewById(R.id.textPreviewButton);
        numberTipView = (TextView) findViewById(R.id.tvNumberTip);
        trafficCardButton = (TextView) findViewById(R.id.tvGetTrafficCard);
    }

    private void setAction() {
        trafficCardButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        // The layout manager is set once here; onPageSelected only swaps adapters.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Pager layout changes drive the sheet's maximum offset in onLayoutChange.
        viewPager.addOnLayoutChangeListener(this);
        scrollLayout.setOnScrollChangedListener(this);
    }

    public void setRouteResult(DirectionResultEntity results) {
        setRouteResult(results, 0);
    }

    public void setRouteResult(DirectionResultEntity results, DirectionRouteEntity entity) {
        // The page to select is the entity's index in the result's route list; for example, the
        // third route in the list selects page 2.
        setRouteResult(results, results.getRoutes().indexOf(entity));
    }

    /**
     * Stores the result, shows the indicator only for two or more routes, marks the loading view
     * as successful, rebuilds the pager adapter, sets the sheet's start state and then selects the
     * requested page.
     */
    private void setRouteResult(DirectionResultEntity results, int selectedPosition) {
        this.routeResult = results;
        indicatorView.setVisibility(results.getRoutes().size() > 1 ? View.VISIBLE : View.GONE);
        // A new helper is made on each call, so the indicator is bound to this result's adapter.
        IndicatorViewPager helper = new IndicatorViewPager(indicatorView, viewPager);
        loadingView.refreshStatus(results.getRequestParam().getRouteType(), RouteCacheManager.Status.SUCCESS,
                results.getRequestParam().getStartPoi().getLatLng(), results.getRequestParam().getEndPoi().getLatLng());

        // A tap on a summary page toggles the sheet only while it is enabled. A sheet that is
        // neither CLOSED nor OPENED is left as it is.
        pagerAdapter = new RouteSummaryPagerAdapter(results, new RouteSummaryPagerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int selectedPosition) {
                if (scrollLayout.isEnabled()) {
                    if (scrollLayout.getCurrentStatus() == ScrollLayout.Status.CLOSED) {
                        scrollLayout.scrollToOpen();
                    } else if (scrollLayout.getCurrentStatus() == ScrollLayout.Status.OPENED) {
                        scrollLayout.scrollToClose();
                    }
                }
            }
        });
        helper.setAdapter(pagerAdapter);

        // A transit result with a vague polyline starts with the sheet closed; every other result
        // starts open.
        if (results.getRequestParam().getRouteType() == RouteCacheManager.RouteType.Transit && results.isVaguePolyline()) {
            scrollLayout.setToClosed();
        } else {
            scrollLayout.setToOpen();
        }
        // Re-enables dragging, which refreshLoadingView turns off.
        scrollLayout.setEnabled(true);
        // The pager reports no page selection when it is set to the item it already shows, so the
        // step list is built here directly. For example, this happens when a new result arrives
        // while page 0 is shown and page 0 is requested.
        if (viewPager.getCurrentItem() == selectedPosition) {
            onPageSelected(selectedPosition);
        }
        helper.setCurrentItem(selectedPosition, false);
    }

    public void refreshTrafficCardBntVisibility(boolean visible) {
        trafficCardButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The result is kept so the loading view can still show its start and end points beside the
     * failure status.
     */
    public void setRouteResultFail(DirectionResultEntity results, RouteCacheManager.Status status) {
        this.routeResult = results;
        refreshLoadingView(results.getRequestParam().getRouteType(), status);
    }

    /**
     * Pins the pager to the fixed loading height, reports that height, and uses it as the sheet's
     * maximum offset. The sheet is then forced open and disabled, so it cannot be dragged until
     * setRouteResult enables it again.
     */
    private void refreshLoadingView(RouteCacheManager.RouteType routeType, RouteCacheManager.Status status) {
        final int height = getResources().getDimensionPixelSize(R.dimen.activity_route_step_bottom_loading_view_height);
        viewPager.getLayoutParams().height = height;
        viewPager.requestLayout();
        onHeaderViewPageHeightChanged(height);
        scrollLayout.setMaxOffset(height);
        scrollLayout.setToOpen();
        scrollLayout.setEnabled(false);
        // Before any result has been stored there are no coordinates to pass. After that,
        // routeResult still holds the previous result, so a new loading state shows that result's
        // start and end points.
        if (routeResult != null) {
            loadingView.refreshStatus(routeType, status, routeResult.getRequestParam().getStartPoi().getLatLng(), routeResult.getRequestParam().getEndPoi().getLatLng());
        } else {
            loadingView.refreshStatus(routeType, status, null, null);
        }
    }

    public void setStartRequestRouteResult(RouteCacheManager.RouteType routeType) {
        refreshLoadingView(routeType, RouteCacheManager.Status.LOADING);
    }

    public void setOnRoutePreviewListener(RoutePreviewListener listener) {
        previewListener = listener;
    }

    public void setOnRouteChangeListener(RouteChangeListener listener) {
        this.routeChangeListener = listener;
    }

    public void setOnHeaderViewPageHeightChangedListener(HeaderPageHeightListener l) {
        this.headerPageHeightListener = l;
    }

    /**
     * The click listener goes straight onto the loading view; isRouteLoadingView lets a shared
     * handler recognise it.
     */
    public void setOnRouteLoadingViewClickListener(OnClickListener listener) {
        this.loadingView.setOnClickListener(listener);
    }

    public void setOnDragStatusChangeListener(DragStatusListener listener) {
        this.dragStatusListener = listener;
    }

    /**
     * Compares by identity, so only the exact loading view instance matches.
     */
    public boolean isRouteLoadingView(View view) {
        return loadingView == view;
    }

    /**
     * Reports folded when the sheet status is OPENED, and setToFolded reaches the same state by
     * scrolling to OPENED.
     */
    public boolean isFolded() {
        return scrollLayout.getCurrentStatus() == ScrollLayout.Status.OPENED;
    }

    public void setToFolded() {
        scrollLayout.scrollToOpen();
    }

    /**
     * A touch that reaches this view while the sheet is not OPENED scrolls the sheet to OPENED and
     * is consumed. Once the sheet is OPENED, touches get the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollLayout.getCurrentStatus() != ScrollLayout.Status.OPENED) {
            scrollLayout.scrollToOpen();
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void onScrollProgressChanged(float currentProgress) {
        // The background fades as progress grows. Progress 0 gives 255, 0.5 gives 127.5, cast to
        // 127, and 1 gives 0. The clamp keeps values outside 0..1 within 0..255.
        float alpha = Math.max(0, Math.min(255 * (1 - currentProgress), 255));
        scrollLayout.getBackground().setAlpha((int) alpha);
    }

    @Override
    public void onScrollFinished(ScrollLayout.Status status) {
        // Drag changes are reported only once a result exists, with isFold true when the sheet
        // finished in OPENED.
        if (dragStatusListener != null && routeResult != null) {
            dragStatusListener.onDragStatusChanged(routeResult, status == ScrollLayout.Status.OPENED);
        }

        if (status == ScrollLayout.Status.OPENED) {
            // The vague-polyline tip is shown each time the sheet settles in OPENED.
            CKUtil.showRouteVaguePolyLineTips(routeResult, getContext());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            if (routeResult == null || previewListener == null) {
                return;
            }
            // The pager has one page per route, so the current item indexes the route list
            // directly.
            DirectionRouteEntity route = routeResult.getRoutes().get(viewPager.getCurrentItem());
            previewListener.onPreviewByButton(route, routeResult);
        } else if (v == trafficCardButton) {
            Intent intent = new Intent(getContext(), KoreanTrafficCardMainActivity.class);
            // The extra tells the started activity which screen opened it.
            intent.putExtra("from", "route_detail");
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager can report scrolling before any result is set, while pagerAdapter is still
        // null.
        if (pagerAdapter == null) {
            return;
        }
        // update number tip string
        numberTipView.setText(getContext().getResources().getString(R.string.activity_route_summary_index,
                CKUtil.formatIntToChinese(position + 1)));

        // update shizhefei header height
        View currentView = pagerAdapter.findViewByPosition(position);
        // The next page may have no view, for example on the last page or when it has not been
        // created yet.
        View nextView = pagerAdapter.findViewByPosition(position + 1);
        int height;
        if (currentView == null && nextView == null) {
            return;
        }
        // Width is capped at the pager's width. The height spec value 0 is
        // MeasureSpec.UNSPECIFIED, so each page measures to its natural height.
        int measureSpec = MeasureSpec.makeMeasureSpec(viewPager.getWidth(), MeasureSpec.AT_MOST);
        if (currentView != null && nextView != null) {
            currentView.measure(measureSpec, 0);
            nextView.measure(measureSpec, 0);
            // The two heights are blended by swipe progress. With a current page of 200px, a next
            // page of 300px and an offset of 0.25, the height is 200*0.75 + 300*0.25 = 225.
            height = (int) (currentView.getMeasuredHeight() * (1 - positionOffset) + nextView.getMeasuredHeight() * positionOffset);
        } else if (nextView != null) {
            nextView.measure(measureSpec, 0);
            height = nextView.getMeasuredHeight();
        } else {
            currentView.measure(measureSpec, 0);
            height = currentView.getMeasuredHeight();
        }
        // The height is written to the layout params immediately, but the layout request is not
        // made here.
        final ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        layoutParams.height = height;
        // Posting defers the layout request and the height notification until after this scroll
        // callback returns. The runnable reads the params when it runs, so it uses the latest
        // height written.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.requestLayout();
                onHeaderViewPageHeightChanged(layoutParams.height);
            }
        });
    }

    /**
     * Does nothing when no height listener is set.
     */
    private void onHeaderViewPageHeightChanged(int height) {
        if (headerPageHeightListener != null) {
            headerPageHeightListener.OnHeaderViewPageHeightChanged(height);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the transit adapter's route listener before the view leaves the window.
        releaseRouteStepTransitAdapter();
        super.onDetachedFromWindow();
    }

    /**
     * Only the transit adapter registers a listener, so a shown walking adapter needs no release.
     */
    private void releaseRouteStepTransitAdapter() {
        if (stepAdapter != null) {
            stepAdapter.unregisterDataListener();
        }
    }

    /**
     * Also called directly from setRouteResult. It swaps in a step adapter that matches the
     * result's route type, then notifies the route change listener.
     */
    @Override
    public void onPageSelected(int position) {
        if (routeResult == null) {
            return;
        }
        RouteCacheManager.DirectionRequest request = routeResult.getRequestParam();
        // The position comes from the pager, which has one page per route.
        DirectionRouteEntity route = routeResult.getRoutes().get(position);

        if (request.getRouteType() == RouteCacheManager.RouteType.Transit) {
            // The previous transit adapter is unregistered first. Otherwise it would stay
            // registered on its route and keep receiving its data changes after being replaced.
            releaseRouteStepTransitAdapter();
            RouteStepAdapter adapter = new RouteStepAdapter(route, routeResult);
            // Transit lists draw their own spacer rows, so a divider decoration left by a walking
            // list is removed.
            if (stepDecoration != null) {
                recyclerView.removeItemDecoration(stepDecoration);
                stepDecoration = null;
            }

            // The same preview listener handles the adapter's line and walking rows, and the stop
            // listener below forwards stop-row events to it.
            adapter.setPreviewListener(previewListener);
            adapter.setRouteStopListener(new RouteStopView.RouteStopListener() {
                @Override
                public void onRouteStopClick(DirectionRouteEntity route, DirectionStep step, boolean next) {
                    if (previewListener != null && routeResult != null) {
                        previewListener.onPreviewStep(route, routeResult, step, next);
                    }
                }

                @Override
                public void onRouteStopTipsClick(String tips) {
                    if (previewListener != null && routeResult != null) {
                        // A tips click is dropped when the result has no id.
                        if (TextUtils.isEmpty(routeResult.getResultId())) return;
                        previewListener.onRouteStopTipsClick(routeResult.getResultId(), tips);
                    }
                }

                @Override
                public void onRouteEndsClick(DirectionRouteEntity route, boolean isEndPoint) {
                    if (previewListener != null && routeResult != null) {
                        if (isEndPoint) {
                            previewListener.onPreviewEnd(route, routeResult);
                        } else {
                            previewListener.onPreviewStart(route, routeResult);
                        }
                    }
                }
            });
            // Stored so releaseRouteStepTransitAdapter can unregister it later.
            stepAdapter = adapter;
            recyclerView.setAdapter(adapter);
        } else {
            WalkingStepAdapter adapter = new WalkingStepAdapter(route, routeResult);
            // The decoration is created once and reused across non-transit pages, because adding
            // it again would draw a second set of dividers.
            if (stepDecoration == null) {
                stepDecoration = new StepSpacingDecoration(getContext());
                recyclerView.addItemDecoration(stepDecoration);
            }
            adapter.setPreviewListener(previewListener);
            recyclerView.setAdapter(adapter);
        }

        // Called after the adapter is set, for both route types.
        if (routeChangeListener != null) {
            routeChangeListener.onSelectedRouteChange(routeResult, position);
        }

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the pager's layout is handled here.
        if (v == viewPager) {
            int height = bottom - top;
            int oldHeight = oldBottom - oldTop;
            // An unchanged height is skipped, so ordinary relayouts do not reset the sheet.
            if (height != oldHeight) {
                scrollLayout.setMaxOffset(height);
                // Re-applying CLOSED or OPENED moves the sheet to its position for the new offset.
                // Any other status is left alone.
                ScrollLayout.Status currentStatus =  scrollLayout.getCurrentStatus();
                if (currentStatus == ScrollLayout.Status.CLOSED) {
                    scrollLayout.setToClosed();
                } else if (currentStatus == ScrollLayout.Status.OPENED) {
                    scrollLayout.setToOpen();
                }
            }
        }
    }

    /**
     * Builds the header text for a route, or returns null when the route or either time is
     * missing. The text is an optional fixed prefix, the departure date and time, a fixed middle
     * phrase, then either a next-day marker or the arrival date, then the arrival time and a fixed
     * suffix.
     */
    private static String getTimeZoneTips(DirectionRouteEntity route) {
        if (route == null) {
            return null;
        }
        DirectionTimeEntity departureTime = route.getDepartureTime();
        DirectionTimeEntity arrivalTime = route.getArrivalTime();
        if (departureTime == null || arrivalTime == null) {
            return null;
        }
        Calendar departureCalendar = TimeUtil.getCalendar(departureTime.getValue(), departureTime.getTimeZoneOffset());
        Calendar arrivalCalendar = TimeUtil.getCalendar(arrivalTime.getValue(), arrivalTime.getTimeZoneOffset());
        // Both times are formatted before the calendars are truncated below, because truncation
        // zeroes the hour and minute.
        String departureHourAndMin = getHourAndMinString(departureCalendar);
        String arrivalHourAndMin = getHourAndMinString(arrivalCalendar);
        // truncate both calendars to the start of their day so that only the dates are compared
        Calendar[] calendars = new Calendar[]{departureCalendar, arrivalCalendar};
        for (Calendar calendar : calendars) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        StringBuilder builder = new StringBuilder();
        // The offset is compared in seconds with the device zone's raw offset, which leaves
        // daylight saving out. For example, a device at UTC+8 has 28800, so a departure offset of
        // 32400 adds the prefix.
        if (departureTime.getTimeZoneOffset() != TimeZone.getDefault().getRawOffset() / 1000) {
            builder.append("\u5f53\u5730\u65f6\u95f4");
        }
        // Each value is the day's start in epoch seconds, in that calendar's own zone.
        long departureDay = departureCalendar.getTimeInMillis() / 1000L;
        long arrivalDay = arrivalCalendar.getTimeInMillis() / 1000L;
        int dayDiff = 0;
        if (departureDay != arrivalDay) {
            // Exactly one day later counts as the next day: a departure day of 1000000 and an
            // arrival day of 1086400 give dayDiff 1. Any other difference, including an arrival on
            // an earlier day, gives MAX_VALUE, and the arrival date is then written out.
            if (departureDay + 86400L == arrivalDay) {
                dayDiff = 1;
            } else {
                dayDiff = Integer.MAX_VALUE;
            }
        }
        builder.append(getMonthAndDayString(departureCalendar));
        builder.append(departureHourAndMin);
        builder.append(" \u51fa\u53d1\uff0c\u9884\u8ba1");
        if (dayDiff == 1) {
            builder.append("\u6b21\u65e5");
        } else if (dayDiff > 1) {
            builder.append(getMonthAndDayString(arrivalCalendar));
        }
        return builder.append(arrivalHourAndMin).append("\u5230\u8fbe").toString();
    }

    private static String getMonthAndDayString(Calendar calendar) {
        // The formatter uses the calendar's zone, so the date printed is in that zone rather than
        // the device's default. The pattern is month and day joined by fixed literal characters.
        SimpleDateFormat format = new SimpleDateFormat("MM\u6708dd\u65e5", Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    private static String getHourAndMinString(Calendar calendar) {
        // 24-hour hours and minutes, also printed in the calendar's own zone.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    @Override
    public void onChildScroll(final int top) {
    }

    public interface RouteChangeListener {
        void onSelectedRouteChange(DirectionResultEntity results, int selectedPosition);
    }

    /**
     * The three-argument onPreviewStep is used by line and walking rows. The four-argument form
     * comes from stop rows and carries their next-transfer flag.
     */
    public interface RoutePreviewListener {
        void onPreviewByButton(DirectionRouteEntity route, DirectionResultEntity results);

        void onPreviewStep(DirectionRouteEntity route, DirectionResultEntity results, DirectionStep step);

        void onPreviewStep(DirectionRouteEntity route, DirectionResultEntity results, DirectionStep step, boolean nextTransfer);

        void onPreviewStart(DirectionRouteEntity route, DirectionResultEntity results);

        void onPreviewEnd(DirectionRouteEntity route, DirectionResultEntity results);

        void onStationNameClick(DirectionStationEntity station);

        void onRouteStopTipsClick(String resultId, String tipsTitle);
    }

    public interface DragStatusListener {
        void onDragStatusChanged(DirectionResultEntity results, boolean isFold);
    }

    public interface HeaderPageHeightListener {
        void OnHeaderViewPageHeightChanged(int height);
    }

    /**
     * Supplies one summary page per route and one tab per route, and remembers which view
     * currently shows which position, so onPageScrolled can measure those views.
     */
    static final class RouteSummaryPagerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {

        DirectionResultEntity            resultEntity;
        ItemClickListener itemClickListener;
        /**
         * Maps each page view to the position it was last bound to; a reused view has its entry
         * overwritten when it is rebound.
         */
        private Map<View, Integer> viewPositions = new HashMap<>();

        private RouteSummaryPagerAdapter(@NonNull DirectionResultEntity results, ItemClickListener listener) {
            this.resultEntity = results;
            this.itemClickListener = listener;
        }

        /**
         * A linear scan of the map that returns null when no view is mapped to the position.
         * onPageScrolled treats that as a page it cannot measure.
         */
        View findViewByPosition(int position) {
            for (View view : viewPositions.keySet()) {
                Integer entryKey = viewPositions.get(view);
                if (entryKey != null && entryKey.intValue() == position) {
                    return view;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return resultEntity.getRoutes().size();
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // Tabs reuse the given view or inflate the indicator layout, and bind no route data.
            return convertView == null ? LayoutInflater.from(container.getContext()).inflate(R.layout.view_route_detail_indicator, container, false) : convertView;
        }

        @Override
        public View getViewForPage(final int position, View convertView, ViewGroup container) {
            View view;
            // The layout is chosen by the route type of the whole result, so every page in one
            // adapter uses the same layout.
            if (resultEntity.getRequestParam().getRouteType() == RouteCacheManager.RouteType.Transit) {
                view = buildTransitSummary(position, convertView, container);
            } else {
                view = buildSummary(position, convertView, container);
            }
            // The click listener is set again on each bind because it captures this position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });

            viewPositions.put(view, position);
            return view;
        }

        private View buildTransitSummary(int position, View convertView, ViewGroup container) {
            View view;
            TransitSummaryHolder holder;
            // The holder is kept in the view's tag. A reused view is expected to come from this
            // same method, so the tag casts to TransitSummaryHolder.
            if (convertView == null) {
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.adapter_route_transit_summary, container, false);
                holder = new TransitSummaryHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TransitSummaryHolder) view.getTag();
            }
            DirectionRouteEntity route = resultEntity.getRoutes().get(position);
            holder.summaryView.setRoute(route);
            return view;
        }

        private View buildSummary(int position, View convertView, ViewGroup container) {
            View view;
            RouteSummaryHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.adapter_route_summary, container, false);
                holder = new RouteSummaryHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RouteSummaryHolder) view.getTag();
            }
            DirectionRouteEntity route = resultEntity.getRoutes().get(position);
            holder.summaryView.setRoute(route);
            return view;
        }

        interface ItemClickListener {
            void onItemClick(int selectedPosition);
        }

        static final class RouteSummaryHolder {

            RouteSummaryView summaryView;

            private RouteSummaryHolder(View view) {
                summaryView = (RouteSummaryView) view.findViewById(R.id.summaryView);
            }
        }

        static final class TransitSummaryHolder {

            RouteTransitSummaryView summaryView;

            private TransitSummaryHolder(View view) {
                summaryView = (RouteTransitSummaryView) view.findViewById(R.id.summaryView);
            }
        }
    }

    /**
     * Flattens one route's steps into a mixed list of stop states, step models, a tips string and
     * spacer styles, built once in the constructor. Each row's view type follows from the class of
     * its item.
     */
    static final class RouteStepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_TIPS = 0;
        private static final int TYPE_STOP = 1;
        private static final int TYPE_WALKING = 2;
        private static final int TYPE_LINE = 3;
        private static final int TYPE_SPACE = 4;
        DirectionResultEntity      resultEntity;
        RoutePreviewListener       previewListener;
        RouteStopView.RouteStopListener   routeStopListener;
        RouteSession               routeModel;
        /**
         * Rebinds all rows only when the changed data is this adapter's own route instance. The
         * item list itself is not rebuilt.
         */
        DataChangeListener<DirectionRouteEntity>  dataListener = new DataChangeListener<DirectionRouteEntity>() {
            @Override
            public void dataChanged(DirectionRouteEntity data) {
                if (routeModel.getRoute() == data) {
                    notifyDataSetChanged();
                }
            }
        };
        private List<Object> items;

        private RouteStepAdapter(@NonNull DirectionRouteEntity route, @NonNull DirectionResultEntity results) {
            this.resultEntity = results;
            this.routeModel = new RouteSession(results, route);
            // This registration stays until unregisterDataListener runs, which the outer view does
            // on replacement or detach.
            this.routeModel.getRoute().addDataChangeListener(dataListener);
            this.items = buildItems(routeModel);
        }

        void setPreviewListener(RoutePreviewListener listener) {
            previewListener = listener;
        }

        void setRouteStopListener(RouteStopView.RouteStopListener listener) {
            this.routeStopListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every viewType that is not stop, walking, line or tips is inflated as a spacer row.
            if (viewType == TYPE_STOP) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_stop, parent, false);
                return new StopViewHolder(view);
            } else if (viewType == TYPE_WALKING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_step_walking, parent, false);
                return new WalkingViewHolder(view);
            } else if (viewType == TYPE_LINE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_line, parent, false);
                return new LineViewHolder(view);
            } else if (viewType == TYPE_TIPS) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_tips_transit, parent, false);
                return new TipsViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_item_space, parent, false);
                return new SpaceViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_STOP) {
                StopViewHolder stopViewHolder = (StopViewHolder) holder;
                // The stop listener is set on each bind, so recycled stop views report to this
                // adapter's listener.
                RouteStopView.StopState stopModel = (RouteStopView.StopState) items.get(position);
                stopViewHolder.stopView.setStep(stopModel);
                stopViewHolder.stopView.setRouteStopListener(routeStopListener);
            } else if (viewType == TYPE_LINE) {
                final LineViewHolder lineViewHolder = (LineViewHolder) holder;
                final StepModel lineModel = (StepModel) items.get(position);
                lineViewHolder.lineView.setStep(lineModel);
                // Both listeners are recreated on each bind, because they capture this row's
                // station data and step.
                lineViewHolder.lineView.setEventListener(new RouteLineView.StationEventListener() {
                    @Override
                    public void onStationNameClicked(DirectionStationEntity station) {
                        if (previewListener != null) {
                            previewListener.onStationNameClick(station);
                        }
                    }
                });
                lineViewHolder.lineView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (previewListener != null) {
                            DirectionStep step = lineModel.getStep();
                            DirectionRouteEntity route = routeModel.getRoute();
                            previewListener.onPreviewStep(route, resultEntity, step);
                        }
                    }
                });

            } else if (viewType == TYPE_WALKING) {
                final WalkingViewHolder walkingViewHolder = (WalkingViewHolder) holder;
                final StepModel stepModel = (StepModel) items.get(position);
                walkingViewHolder.walkingView.setStep(stepModel);
                walkingViewHolder.walkingView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (previewListener != null) {
                            DirectionStep step = stepModel.getStep();
                            DirectionRouteEntity route = routeModel.getRoute();
                            previewListener.onPreviewStep(route, resultEntity, step);
                        }
                    }
                });
            } else if (viewType == TYPE_TIPS) {
                TipsViewHolder tipsViewHolder = (TipsViewHolder) holder;
                String tips = (String) items.get(position);
                tipsViewHolder.tipsText.setText(tips);
            } else if (viewType == TYPE_SPACE) {
                SpaceViewHolder spaceViewHolder = (SpaceViewHolder) holder;
                // Spacer rows take their height and background color from the RouteLineStyle item;
                // the default style supplies its own values.
                ViewGroup.LayoutParams layoutParams = spaceViewHolder.itemView.getLayoutParams();
                RouteLineStyle routeLineStyle = (RouteLineStyle) items.get(position);
                layoutParams.height = routeLineStyle.getHeight();
                spaceViewHolder.itemView.setLayoutParams(layoutParams);
                holder.itemView.setBackgroundColor(routeLineStyle.getColor());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // StopState gives a stop row, a transit StepModel gives a line row, any other
            // StepModel gives a walking row, and a String gives a tips row. Everything else is
            // treated as a spacer.
            Object item = items.get(position);
            if (item instanceof RouteStopView.StopState) {
                return TYPE_STOP;
            } else if (item instanceof StepModel) {
                StepModel stepModel = (StepModel) items.get(position);
                if (stepModel.getType() == StepModel.Type.Transit) {
                    return TYPE_LINE;
                } else {
                    return TYPE_WALKING;
                }
            } else if (item instanceof String) {
                return TYPE_TIPS;
            } else {
                return TYPE_SPACE;
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void unregisterDataListener() {
            routeModel.getRoute().removeDataChangeListener(dataListener);
        }

        /**
         * Builds the rows in order: a header, a 16dp white spacer, stop and step rows for the
         * route, then two closing spacers. For a walk, transit, walk route the order is: header,
         * spacer, create(5), walk step, createWithStep(1, transit), transit step,
         * createWithStep(0, transit), walk step, create(7), white spacer, default spacer.
         */
        private static List<Object> buildItems(RouteSession routeModel) {
            final List<Object> dataList = new ArrayList<>();
            String tips = getTimeZoneTips(routeModel.getRoute());
            boolean isTransitRoute = routeModel.getResultEntity().getRequestParam().getRouteType()
                    == RouteCacheManager.RouteType.Transit;
            boolean isEkispertService = DirectionResultEntity.FromService.SERVICE_EKISPERT.getValue().equals(routeModel.getResultEntity().from_service);

            // A plain spacer replaces the tips row when there is no tip text, when the result came
            // from the service constant checked above, or when the route is not transit.
            if (TextUtils.isEmpty(tips) || isEkispertService || !isTransitRoute) {
                dataList.add(new RouteLineStyle());
            } else {
                dataList.add(tips);
            }
            dataList.add(new RouteLineStyle(CKUtil.dip2px(16),
                    CKMapApplication.getContext().getResources().getColor(R.color.white)));
            List<DirectionStep> steps = routeModel.getRoute().getSteps();
            final int stepSize = steps.size();
            if (stepSize > 0) {
                DirectionStep firstStep = steps.get(0);
                if ("TRANSIT".equals(firstStep.getTravelMode())) {
                    // When the first transit step does not depart from the origin, an extra stop
                    // row and a white spacer come before its departure stop.
                    if (!firstStep.transitDetail.isOriginDeparture()) {
                        dataList.add(RouteStopView.StopState.createWithStep(4, firstStep, routeModel));

                        RouteLineStyle spaceItem =
                                new RouteLineStyle(CKUtil.dip2px(16),
                                        CKMapApplication.getContext().getResources().getColor(R.color.white));
                        dataList.add(spaceItem);
                    }

                    dataList.add(RouteStopView.StopState.createWithStep(1, firstStep, routeModel));
                } else {
                    dataList.add(RouteStopView.StopState.create(5, routeModel));
                }
                dataList.add(new StepModel(routeModel, firstStep));

                // Walks consecutive step pairs from the second step on, so each boundary between
                // two steps gets its stop rows once.
                for (int i = 1; i < stepSize; i++) {
                    DirectionStep prevStep = steps.get(i - 1);
                    DirectionStep currentStep = steps.get(i);
                    // Between two transit steps, the previous step's arrival stop comes first.
                    // When its name equals the next departure stop's name, a walking-type row
                    // built from the current step is inserted. It carries a transfer tip when the
                    // vehicle names differ, for example a previous vehicle named X and a current
                    // one named Y. A null previous name gives no tip.
                    if ("TRANSIT".equals(prevStep.getTravelMode()) && "TRANSIT".equals(currentStep.getTravelMode())) {
                        dataList.add(RouteStopView.StopState.createWithStep(0, prevStep, routeModel));
                        DirectionStopEntity arrivalStop = prevStep.transitDetail.getArrivalStop();
                        DirectionStopEntity departureStop = currentStep.transitDetail.getDepartureStop();
                        if (arrivalStop.getName().equals(departureStop.getName())) {
                            DirectionVehicleEntity prevVehicle = prevStep.transitDetail.getLine().getVehicle();
                            DirectionVehicleEntity currentVehicle = currentStep.transitDetail.getLine().getVehicle();
                            String prevVehicleName = prevVehicle.getName();
                            String currentVehicleName = currentVehicle.getName();
                            String transferTips = null;
                            if (prevVehicleName != null && !prevVehicleName.equals(currentVehicleName)) {
                                transferTips = CKMapApplication.getContext().getResources()
                                        .getString(R.string.activity_route_stop_transfer_tips, prevVehicleName, currentVehicleName);
                            }
                            StepModel stepModel1 = new StepModel(routeModel, currentStep, transferTips, StepModel.Type.Walking);
                            dataList.add(stepModel1);
                        }

                        dataList.add(RouteStopView.StopState.createWithStep(1, currentStep, routeModel));
                        StepModel stepModel1 = new StepModel(routeModel, currentStep);
                        dataList.add(stepModel1);
                    } else if ("TRANSIT".equals(prevStep.getTravelMode())) {
                        dataList.add(RouteStopView.StopState.createWithStep(0, prevStep, routeModel));
                        StepModel stepModel = new StepModel(routeModel, currentStep);
                        dataList.add(stepModel);
                    } else if ("TRANSIT".equals(currentStep.getTravelMode())) {
                        dataList.add(RouteStopView.StopState.createWithStep(1, currentStep, routeModel));
                        StepModel stepModel = new StepModel(routeModel, currentStep);
                        dataList.add(stepModel);
                    } else {
                        StepModel stepModel = new StepModel(routeModel, currentStep);
                        dataList.add(stepModel);
                    }
                }

                // Closes the list with the last transit step's arrival stop, followed by a spacer
                // and one more stop when it does not arrive at the origin. A non-transit last step
                // gets a route-level stop instead.
                DirectionStep lastStep = steps.get(stepSize - 1);
                if ("TRANSIT".equals(lastStep.getTravelMode())) {
                    dataList.add(RouteStopView.StopState.createWithStep(0, lastStep, routeModel));
                    if (!lastStep.transitDetail.isOriginArrival()) {
                        RouteLineStyle spaceItem =
                                new RouteLineStyle(CKUtil.dip2px(16),
                                        CKMapApplication.getContext().getResources().getColor(R.color.white));
                        dataList.add(spaceItem);

                        dataList.add(RouteStopView.StopState.createWithStep(9, lastStep, routeModel));
                    }
                } else {
                    dataList.add(RouteStopView.StopState.create(7, routeModel));
                }
            } else {
                // A route with no steps gets only two route-level stop rows between the header and
                // the trailing spacers.
                dataList.add(RouteStopView.StopState.create(6, routeModel));
                dataList.add(RouteStopView.StopState.create(8, routeModel));
            }

            // The trailing white spacer and default spacer are added for every route, whether or
            // not it has steps.
            RouteLineStyle spaceItem =
                    new RouteLineStyle(CKUtil.dip2px(16),
                            CKMapApplication.getContext().getResources().getColor(R.color.white));
            dataList.add(spaceItem);

            spaceItem = new RouteLineStyle();
            dataList.add(spaceItem);

            return dataList;
        }

        static final class StopViewHolder extends RecyclerView.ViewHolder {

            RouteStopView stopView;

            StopViewHolder(View itemView) {
                super(itemView);
                // The inflated root itself must be a RouteStopView, or this cast throws
                // ClassCastException.
                stopView = (RouteStopView) itemView;
            }
        }

        static final class LineViewHolder extends RecyclerView.ViewHolder {

            RouteLineView lineView;

            LineViewHolder(View itemView) {
                super(itemView);
                // The adapter_route_line root must be a RouteLineView for this cast to succeed.
                lineView = (RouteLineView) itemView;
            }
        }

        static final class WalkingViewHolder extends RecyclerView.ViewHolder {

            RouteStepTransitWalkingView walkingView;

            WalkingViewHolder(View itemView) {
                super(itemView);
                // The walking layout's root must be this view class, because the holder casts
                // itself.
                walkingView = (RouteStepTransitWalkingView) itemView;
            }


        }
    }

    /**
     * Shows a start row, one row per step and an end row. For a route with 3 steps there are 5
     * rows: position 0 is the start, positions 1 to 3 are steps 0 to 2, and position 4 is the end.
     */
    static final class WalkingStepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ENDS = 1;
        private static final int TYPE_STEP = 2;
        RoutePreviewListener previewListener;
        DirectionRouteEntity     route;
        DirectionResultEntity    resultEntity;

        private WalkingStepAdapter(@NonNull DirectionRouteEntity route, @NonNull DirectionResultEntity results) {
            this.route = route;
            this.resultEntity = results;
        }

        void setPreviewListener(RoutePreviewListener listener) {
            this.previewListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ENDS) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_step_ends, parent, false);
                return new EndsViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_step, parent, false);
                return new StepViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Step rows look up their step through the holder's adapter position minus one, while
            // ends rows use the bind position.
            final int layoutPosition = holder.getAdapterPosition();
            final int viewType = getItemViewType(position);
            if (viewType == TYPE_ENDS) {
                EndsViewHolder endsHolder = (EndsViewHolder) holder;
                // An ends row that is not the last row is the start row. With zero steps there are
                // two rows: 0 is the start and 1 is the end.
                if (position != getItemCount() - 1) {
                    endsHolder.endsView.setStep(route, resultEntity.getRequestParam().getStartPoi(), true);
                    endsHolder.endsView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (previewListener != null) {
                                previewListener.onPreviewStart(route, resultEntity);
                            }
                        }
                    });
                } else {
                    endsHolder.endsView.setStep(route, resultEntity.getRequestParam().getEndPoi(), false);
                    endsHolder.endsView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (previewListener != null) {
                                previewListener.onPreviewEnd(route, resultEntity);
                            }
                        }
                    });
                }
            } else {
                StepViewHolder stepViewHolder = (StepViewHolder) holder;
                final DirectionStep step = route.getSteps().get(layoutPosition - 1);
                stepViewHolder.stepView.setStep(step);
                stepViewHolder.stepView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (previewListener != null) {
                            previewListener.onPreviewStep(route, resultEntity, step);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The first and last positions are ends; everything between them is a step.
            return position == 0 || position == getItemCount() - 1 ? TYPE_ENDS : TYPE_STEP;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            // The two extra rows are the start and end rows around the steps.
            return route.getSteps().size() + 2;
        }

        static final class EndsViewHolder extends RecyclerView.ViewHolder {

            RouteStepEndsView endsView;

            EndsViewHolder(View itemView) {
                super(itemView);
                // The ends layout's root must be a RouteStepEndsView.
                endsView = (RouteStepEndsView) itemView;
            }
        }

        static final class StepViewHolder extends RecyclerView.ViewHolder {

            RouteStepView stepView;

            StepViewHolder(View itemView) {
                super(itemView);
                // The step layout's root must be a RouteStepView.
                stepView = (RouteStepView) itemView;
            }
        }


    }

    /**
     * Holds a spacer row whose height and color are set during binding.
     */
    static final class SpaceViewHolder extends RecyclerView.ViewHolder {

        SpaceViewHolder(View itemView) {
            super(itemView);
        }

    }

    static final class TipsViewHolder extends RecyclerView.ViewHolder {

        TextView tipsText;

        TipsViewHolder(View itemView) {
            super(itemView);
            // The tips layout's root must be a TextView, because the holder casts it directly.
            tipsText = (TextView) itemView;
        }

    }

    /**
     * Draws gray bands of dividerHeight above and below each child. Only the first item reserves
     * space above itself, so between two rows the band above the lower row covers the same gap as
     * the band below the upper row.
     */
    static final class StepSpacingDecoration extends RecyclerView.ItemDecoration {

        private Paint dividerPaint  = new Paint();
        private int   dividerHeight;

        private StepSpacingDecoration(Context context) {
            dividerPaint.setColor(ContextCompat.getColor(context, R.color.activity_route_bg_gray));
            // The band thickness comes from a dimension resource, converted to pixels.
            dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.activity_route_step_item_decoration);
        }

        @Override
        public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // 上方
                int top = child.getTop() - params.topMargin;
                // Here bottom lies above top, so the rect call passes bottom as its top edge. The
                // band then sits just above the child.
                int bottom = top - dividerHeight;
                c.drawRect(left, bottom, right, top, dividerPaint);

                // The lower band starts at the child's bottom margin edge. For example, with a
                // height of 2px and a child bottom of 100, it covers 100 to 102.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + dividerHeight;
                c.drawRect(left, top, right, bottom, dividerPaint);


            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The layout position decides whether this is the first row.
            int position = params.getViewLayoutPosition();
            if (position == 0) {
                // The first row reserves one band above and one below.
                outRect.set(0, dividerHeight, 0, dividerHeight);
            } else {
                // Every other row reserves one band below only. For example, a height of 2px puts
                // the next row's top 2px under the previous row's bottom.
                int bottom = dividerHeight;
                outRect.set(0, 0, 0, bottom);
            }
        }
    }
}
