/*
 * Shows one route as a row of swipeable pages over a Mapbox map: a start page, pages for the
 * steps, and an end page. It keeps the camera, route line, markers and a distance label in step
 * with the current page. showStart, showEnd and showStep store the route, the request and a
 * selection mode. renderRoute draws the line, point overlay and end markers only once the map
 * exists, then rebuilds the pager. The style callbacks clear and redraw those overlays around each
 * style load, so drawing works whether the route or the map arrives first. Non-transit routes get
 * one page per step; transit routes get three pages per transit step and one per other step.
 */
package com.garmetro.map.activity.routes;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.marker.RouteEndMarkerView;
import com.garmetro.map.mapbox.marker.RoutePointMarker;
import com.garmetro.map.mapbox.marker.TransitMarker;
import com.garmetro.map.mapbox.overlay.RouteLineManager;
import com.garmetro.map.mapbox.overlay.RoutePointOverlay;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.route.RouteStepEndsView;
import com.garmetro.map.view.route.RouteStepTransitView;
import com.garmetro.map.view.route.RouteStepView;
import com.garmetro.map.view.route.StepTransitIconView;
import com.garmetro.map.view.route.StepTransitLineEndsView;
import com.garmetro.map.view.route.StepTransitWalkingView;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteStepFragment extends BaseRouteMapFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, CKMapContainer.CKMapReadyListener,
        MapStyle.StyleLoadListener, EventObserver {
    private static final int STEP_ZOOM = 17;
    /**
     * Selection modes stored in selectionMode. setupPager turns them into the first page:
     * MODE_START picks page 0 and MODE_END the last page. The three step modes add an offset of 0,
     * 1 or 2 to the index returned by the adapter's indexOf.
     */
    private static final int MODE_START = 0;
    private static final int MODE_END = 1;
    private static final int MODE_STEP_START = 2;
    private static final int MODE_STEP = 3;
    private static final int MODE_STEP_END = 4;

    /**
     * selectionMode and initialStep are written only by showRoute and read only by setupPager, so
     * every pager rebuild returns to the same initial page.
     */
    @SelectionMode
    private int selectionMode;
    private DirectionStep initialStep;
    private View mapResetButton;

    private DirectionResultEntity directionResult;
    private DirectionRouteEntity route;
    private RouteCacheManager.DirectionRequest request;
    private BaseStepAdapter stepAdapter;

    private ViewPager viewPager;
    private TextView indicatorText;
    private TextAwesome distanceIcon;
    private ViewGroup bottomMapWidgetContainer;
    /**
     * Null until the first onPageSelected; getDistanceToStep treats null as "no page" and returns
     * -1.
     */
    private Integer currentPosition;

    private RouteLineManager lineManager;
    private RoutePointOverlay pointOverlay;
    /**
     * False while the pager is being dragged or is settling; updateDistanceLabel hides the label
     * in that state.
     */
    private boolean isScrollIdle = true;
    /**
     * Both animations are built lazily on first use and then reused. The show and hide methods
     * compare them by identity with the view's running animation so the same fade is not
     * restarted.
     */
    private AlphaAnimation hideAnimation;
    private AlphaAnimation showAnimation;

    /**
     * Pages for non-transit routes: page 0 is the start POI, pages 1 to n show steps[0] to
     * steps[n-1], and page n+1 is the end POI. With 3 steps, getCount is 5 and page 2 shows
     * steps[1].
     */
    static final class WalkingStepAdapter extends BaseStepAdapter {
        private static final int VIEW_TYPE_ENDS = 0;
        private static final int VIEW_TYPE_STEP = 1;

        /**
         * createView stores a holder as the view tag, and bindView casts the tag back to the
         * holder type it expects for the position's view type.
         */
        static final class EndsHolder {
            RouteStepEndsView endsView;

            private EndsHolder(View view) {
                this.endsView = (RouteStepEndsView) view;
            }
        }

        static final class StepHolder {
            RouteStepView stepView;

            private StepHolder(View view) {
                this.stepView = (RouteStepView) view;
            }
        }

        private DirectionRouteEntity route;
        private RouteCacheManager.DirectionRequest request;

        WalkingStepAdapter(OnItemClickListener onItemClickListener, DirectionRouteEntity directionRouteEntity, RouteCacheManager.DirectionRequest directionRequest) {
            super(onItemClickListener);
            this.route = directionRouteEntity;
            this.request = directionRequest;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            // The first and last pages share the ends layout; every page in between is a step
            // page.
            return (position == 0 || getCount() - 1 == position) ? VIEW_TYPE_ENDS : VIEW_TYPE_STEP;
        }

        /**
         * Rebinds a new or recycled view to position. The click handler captures this position;
         * ends pages show the start or end POI, and step pages show steps[position - 1]. The
         * view's latest position is then recorded for findViewAt.
         */
        private void bindView(final int position, View itemView) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    WalkingStepAdapter.this.listener.onItemClick(position);
                }
            });
            if (getItemViewType(position) == VIEW_TYPE_ENDS) {
                EndsHolder holder = (EndsHolder) itemView.getTag();
                if (position == 0) {
                    holder.endsView.setStep(this.route, this.request.getStartPoi(), true, true);
                } else {
                    holder.endsView.setStep(this.route, this.request.getEndPoi(), false, true);
                }
            } else {
                StepHolder holder = (StepHolder) itemView.getTag();
                holder.stepView.setStep(this.route.getSteps().get(position - 1));
            }
            // A recycled view overwrites its earlier entry, so the map holds the position each
            // view was last bound to.
            this.viewPositions.put(itemView, position);
        }

        /**
         * Inflates the layout for the position's view type and attaches the matching holder;
         * binding is left to bindView.
         */
        private View createView(int position, ViewGroup parent) {
            View itemView;
            if (getItemViewType(position) == VIEW_TYPE_ENDS) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_step_ends, parent, false);
                itemView.setTag(new EndsHolder(itemView));
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_step, parent, false);
                itemView.setTag(new StepHolder(itemView));
            }
            return itemView;
        }

        @Override
        final View findViewAt(int position) {
            for (View view : this.viewPositions.keySet()) {
                if (this.viewPositions.get(view).intValue() == position) {
                    return view;
                }
            }
            return null;
        }

        @Override
        final DirectionStep getStepAt(int position) {
            position--;
            if (position >= 0 && position < this.route.getSteps().size()) {
                return this.route.getSteps().get(position);
            }
            return null;
        }

        @Override
        final int indexOf(DirectionStep step) {
            // The result is an index into the route's step list, whose page is that index plus
            // one; -1 when the step is absent.
            int index = this.route.getSteps().indexOf(step);
            return index >= 0 ? index : -1;
        }

        @Override
        final void animateToPosition(MapboxMap mapboxMap, RouteLineManager routeLineManager, int position, int paddingRight, int paddingTop, int paddingLeft, int paddingBottom) {
            if (position == 0) {
                DirectionStep step = getStepAt(position + 1);
                if (step != null) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(step.startLocation, 17.0));
                }
            } else if (position + 1 == getCount()) {
                DirectionStep step = getStepAt(position - 1);
                if (step != null) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(step.endLocation, 17.0));
                }
            } else {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeLineManager.getBounds(position - 1), paddingRight, paddingTop, paddingLeft, paddingBottom));
            }
        }

        @Override
        public final int getCount() {
            // Two extra pages for the start and end POIs around the steps.
            return this.route.getSteps().size() + 2;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(position, parent);
            }
            bindView(position, convertView);
            return convertView;
        }
    }

    /**
     * Pages for transit routes, built from a flat items list: page 0 is the start, page i shows
     * items[i - 1], and the last page is the end. The boarding, ride and alighting items of one
     * transit step share one DirectionStep, so several pages map to the same step.
     */
    static final class TransitStepAdapter extends BaseStepAdapter {
        private static final int VIEW_TYPE_TRANSIT_LINE_ENDS = 0;
        private static final int VIEW_TYPE_TRANSIT = 1;
        private static final int VIEW_TYPE_WALKING = 2;
        private static final int VIEW_TYPE_ENDS = 3;
        /**
         * Kinds of item. Boarding and alighting items use the line-ends layout, rides use the
         * transit layout, and walking items use the walking layout.
         */
        private static final int ITEM_TRANSIT_START = 1;
        private static final int ITEM_TRANSIT_MIDDLE = 2;
        private static final int ITEM_TRANSIT_END = 3;
        private static final int ITEM_WALKING = 4;
        private static final int ITEM_EXTRA = 5;

        static final class TransitLineEndsHolder {
            StepTransitLineEndsView lineEndsView;

            private TransitLineEndsHolder(View view) {
                this.lineEndsView = (StepTransitLineEndsView) view;
            }
        }

        static final class TransitWalkingHolder {
            StepTransitWalkingView walkingView;

            private TransitWalkingHolder(View view) {
                this.walkingView = (StepTransitWalkingView) view;
            }
        }

        static final class TransitStepHolder {
            RouteStepTransitView stepView;

            private TransitStepHolder(View view) {
                this.stepView = (RouteStepTransitView) view;
            }
        }

        static final class TransitEndsHolder {
            RouteStepEndsView endsView;

            private TransitEndsHolder(View view) {
                this.endsView = (RouteStepEndsView) view;
            }
        }

        static final class TransitItem {
            DirectionStep step;
            int type;

            private TransitItem(int type, DirectionStep directionStep) {
                this.type = type;
                this.step = directionStep;
            }

            private int getViewType() {
                if (ITEM_TRANSIT_START == this.type || ITEM_TRANSIT_END == this.type) {
                    return VIEW_TYPE_TRANSIT_LINE_ENDS;
                }
                return ITEM_TRANSIT_MIDDLE == this.type ? VIEW_TYPE_TRANSIT : ITEM_WALKING == this.type ? VIEW_TYPE_WALKING : VIEW_TYPE_ENDS;
            }
        }

        private DirectionRouteEntity route;
        private RouteCacheManager.DirectionRequest request;
        /**
         * Filled once by the constructor and never changed, so getCount stays fixed for the
         * adapter's lifetime.
         */
        private List<TransitItem> items = new ArrayList<>();

        TransitStepAdapter(OnItemClickListener onItemClickListener, DirectionRouteEntity directionRouteEntity, RouteCacheManager.DirectionRequest directionRequest) {
            super(onItemClickListener);
            this.route = directionRouteEntity;
            this.request = directionRequest;
            // Each transit step is shown as three pages: boarding, ride and alighting
            for (DirectionStep step : directionRouteEntity.getSteps()) {
                // Any travel mode other than TRANSIT becomes one walking item. For example, steps
                // [WALKING, TRANSIT, WALKING] give items [WALK, START, MID, END, WALK], which is 5
                // items and 7 pages.
                if ("TRANSIT".equals(step.getTravelMode())) {
                    this.items.add(new TransitItem(ITEM_TRANSIT_START, step));
                    this.items.add(new TransitItem(ITEM_TRANSIT_MIDDLE, step));
                    this.items.add(new TransitItem(ITEM_TRANSIT_END, step));
                } else {
                    this.items.add(new TransitItem(ITEM_WALKING, step));
                }
            }
        }

        @Override
        public final int getViewTypeCount() {
            return 4;
        }

        /**
         * Converts a page to its item. Only pages 1 to items.size() map to an item; the two end
         * pages do not.
         */
        TransitItem getItem(int position) {
            return this.items.get(position - 1);
        }

        /**
         * Starts at items[position], the item after the one on this page, and returns the first
         * later transit step, or null. In the 5-item example, page 4 (END) scans only items[4], a
         * walk, and gets null.
         */
        private DirectionStep findNextTransit(int position) {
            for (int i = (position - 1) + 1; i < this.items.size(); i++) {
                TransitItem transitItem = this.items.get(i);
                if ("TRANSIT".equals(transitItem.step.getTravelMode())) {
                    return transitItem.step;
                }
            }
            return null;
        }

        /**
         * Returns the step of the item right after this page's own item. It returns null for page
         * 0 and for the page of the last item. In the 5-item example, page 4 gets the walking step
         * in items[4], and page 5 gets null.
         */
        private DirectionStep findNextStep(int position) {
            int i = (position - 1) + 1;
            if (i <= 0 || i >= this.items.size()) {
                return null;
            }
            return this.items.get(i).step;
        }

        /**
         * Sets the click handler, fills the view according to its layout and item kind, and
         * records the position for findViewAt.
         */
        private void bindView(final int position, View itemView) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    TransitStepAdapter.this.listener.onItemClick(position);
                }
            });
            int viewType = getItemViewType(position);
            if (VIEW_TYPE_TRANSIT_LINE_ENDS == viewType) {
                TransitLineEndsHolder holder = (TransitLineEndsHolder) itemView.getTag();
                TransitItem transitItem = getItem(position);
                boolean isTransitLineStart = ITEM_TRANSIT_START == transitItem.type;
                StepTransitIconView.Type iconType;
                String tips;
                // A boarding page names the vehicle type of its own step.
                if (isTransitLineStart) {
                    iconType = StepTransitIconView.Type.Start;
                    tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_start_tips, new Object[]{transitItem.step.transitDetail.getVehicleTypeName()});
                } else {
                    // An alighting page picks its tip from the item that follows: nothing, another
                    // transit ride, a walk, or another mode. For the last two it also looks
                    // further ahead for a later transit ride, so the tip can name that vehicle
                    // type.
                    DirectionStep nextStep = findNextStep(position);
                    iconType = StepTransitIconView.Type.End;
                    if (nextStep == null) {
                        tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_end_tips_next_step_is_null);
                    } else if ("TRANSIT".equals(nextStep.getTravelMode())) {
                        tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_end_tips_next_step_is_transit, new Object[]{nextStep.transitDetail.getVehicleTypeName()});
                    } else if ("WALKING".equals(nextStep.getTravelMode())) {
                        DirectionStep adjacentTransitStep = findNextTransit(position);
                        if (adjacentTransitStep == null) {
                            tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_end_tips_next_step_is_walking_no_transit);
                        } else {
                            tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_end_tips_next_step_is_walking_has_transit, new Object[]{adjacentTransitStep.transitDetail.getVehicleTypeName()});
                        }
                    } else {
                        DirectionStep adjacentTransitStep = findNextTransit(position);
                        if (adjacentTransitStep == null) {
                            tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_end_tips_next_step_is_not_walking_no_transit);
                        } else {
                            tips = itemView.getResources().getString(R.string.activity_route_step_transit_line_end_tips_next_step_is_not_walking_has_transit, new Object[]{adjacentTransitStep.transitDetail.getVehicleTypeName()});
                        }
                    }
                }
                holder.lineEndsView.setStep(transitItem.step, iconType, tips);
            } else if (VIEW_TYPE_TRANSIT == viewType) {
                ((TransitStepHolder) itemView.getTag()).stepView.setStep(getItem(position).step);
            } else if (VIEW_TYPE_WALKING == viewType) {
                TransitWalkingHolder holder = (TransitWalkingHolder) itemView.getTag();
                // A walking page shows where the walk leads. It shows a fixed label when no item
                // follows, the departure stop name when a transit ride follows, and empty text
                // otherwise.
                DirectionStep nextStep = findNextStep(position);
                if (nextStep == null) {
                    holder.walkingView.setStep(getItem(position).step, "目的地");
                } else if ("TRANSIT".equals(nextStep.getTravelMode())) {
                    holder.walkingView.setStep(getItem(position).step, nextStep.transitDetail.getDepartureStop().getName());
                } else {
                    holder.walkingView.setStep(getItem(position).step, "");
                }
            } else {
                TransitEndsHolder holder = (TransitEndsHolder) itemView.getTag();
                // The first and last pages show the request's start and end POIs.
                if (position == 0) {
                    holder.endsView.setStep(this.route, this.request.getStartPoi(), true, true);
                } else {
                    holder.endsView.setStep(this.route, this.request.getEndPoi(), false, true);
                }
            }
            this.viewPositions.put(itemView, position);
        }

        /**
         * Inflates one of four layouts by view type and attaches the matching holder for bindView.
         */
        private View createView(int position, ViewGroup parent) {
            int viewType = getItemViewType(position);
            View itemView;
            if (viewType == VIEW_TYPE_TRANSIT_LINE_ENDS) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_step_transit_line_ends, parent, false);
                itemView.setTag(new TransitLineEndsHolder(itemView));
            } else if (VIEW_TYPE_TRANSIT == viewType) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_step_transit, parent, false);
                itemView.setTag(new TransitStepHolder(itemView));
            } else if (VIEW_TYPE_WALKING == viewType) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_step_transit_walking, parent, false);
                itemView.setTag(new TransitWalkingHolder(itemView));
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_step_transit_ends, parent, false);
                itemView.setTag(new TransitEndsHolder(itemView));
            }
            return itemView;
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == 0 || getCount() - 1 == position) {
                return VIEW_TYPE_ENDS;
            }
            TransitItem item = this.items.get(position - 1);
            if (ITEM_TRANSIT_START == item.type || ITEM_TRANSIT_END == item.type) {
                return VIEW_TYPE_TRANSIT_LINE_ENDS;
            }
            return ITEM_TRANSIT_MIDDLE == item.type ? VIEW_TYPE_TRANSIT : ITEM_WALKING == item.type ? VIEW_TYPE_WALKING : VIEW_TYPE_ENDS;
        }

        @Override
        final View findViewAt(int position) {
            for (View view : this.viewPositions.keySet()) {
                if (this.viewPositions.get(view).intValue() == position) {
                    return view;
                }
            }
            return null;
        }

        @Override
        final DirectionStep getStepAt(int position) {
            position--;
            if (position >= 0 && position < this.items.size()) {
                return this.items.get(position).step;
            }
            return null;
        }

        @Override
        final int indexOf(DirectionStep step) {
            for (int i = 0; i < this.items.size(); i++) {
                TransitItem transitItem = this.items.get(i);
                if (transitItem.type == ITEM_TRANSIT_MIDDLE && transitItem.step.equals(step)) {
                    return i;
                }
                if (transitItem.type == ITEM_WALKING && transitItem.step.equals(step)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        final void animateToPosition(MapboxMap mapboxMap, RouteLineManager routeLineManager, int position, int paddingRight, int paddingTop, int paddingLeft, int paddingBottom) {
            if (position == 0) {
                DirectionStep step = getItem(position + 1).step;
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(step.startLocation, 17.0));
            } else if (position + 1 == getCount()) {
                DirectionStep step = getItem(position - 1).step;
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(step.endLocation, 17.0));
            } else {
                TransitItem item = getItem(position);
                int stepIndex;
                if (item.type == ITEM_TRANSIT_START) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(item.step.startLocation, 17.0));
                } else if (item.type == ITEM_TRANSIT_END) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(item.step.endLocation, 17.0));
                } else {
                    stepIndex = this.route.getSteps().indexOf(item.step);
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeLineManager.getBounds(stepIndex), paddingRight, paddingTop, paddingLeft, paddingBottom));
                }
            }
        }

        @Override
        public final int getCount() {
            return this.items.size() + 2;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(position, parent);
            }
            bindView(position, convertView);
            return convertView;
        }
    }

    /**
     * The contract the fragment relies on: move the camera for a page, find bound views for height
     * measuring, and map pages to steps and steps to index values. viewPositions maps each bound
     * view to the last position it was bound for. listener receives page clicks and is supplied by
     * createAdapter.
     */
    abstract static class BaseStepAdapter extends com.shizhefei.view.viewpager.RecyclingPagerAdapter {
        interface OnItemClickListener {
            void onItemClick(int position);
        }

        OnItemClickListener listener;
        Map<View, Integer> viewPositions = new HashMap<>();

        abstract void animateToPosition(MapboxMap mapboxMap, RouteLineManager routeLineManager, int position, int paddingRight, int paddingTop, int paddingLeft, int paddingBottom);

        abstract View findViewAt(int position);

        abstract DirectionStep getStepAt(int position);

        abstract int indexOf(DirectionStep step);

        /**
         * Private, yet callable from the nested subclasses because they share this outer class.
         */
        private BaseStepAdapter(OnItemClickListener onItemClickListener) {
            this.listener = onItemClickListener;
        }
    }

    /**
     * Source-only marker on int values that carry one of the MODE_* constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectionMode {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_route_step, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mapContainer = (CKMapContainer) view.findViewById(R.id.mapContainer);
        this.mapContainer.setPage("routes_detail");
        this.mapContainer.setShowRegionMarkers(false);
        this.mapContainer.setCkMapReadyEventListener(this);
        this.mapContainer.setOnCKMapStyleLoadedListener(this);
        this.mapContainer.setMapStyleId("route");
        this.mapContainer.setMapZoomButton((MapZoomButton) view.findViewById(R.id.mapZoomButton));
        this.mapContainer.setMyLocationButton((MyLocationButton) view.findViewById(R.id.myLocationButton));
        // Lets the map container follow this fragment's lifecycle events.
        getLifecycle().addObserver(this.mapContainer);
        ((TextAwesome) view.findViewById(R.id.awesomeTitleBack)).setOnClickListener(this);
        this.bottomMapWidgetContainer = (ViewGroup) view.findViewById(R.id.bottomMapWidgetContainer);
        this.mapResetButton = view.findViewById(R.id.mapResetButton);
        this.mapResetButton.setOnClickListener(this);
        this.distanceIcon = (TextAwesome) view.findViewById(R.id.awesomeDistance);
        this.indicatorText = (TextView) view.findViewById(R.id.textIndicator);
        this.viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        this.viewPager.addOnPageChangeListener(this);
        // Undone in onDestroyView, so location events reach the fragment only while its views
        // exist.
        EventPublisher.addObserver(this, "LocationChanged");
    }

    @Override
    public void onDestroyView() {
        // Drops the button listener and the event subscription before the views are released.
        this.mapResetButton.setOnClickListener(null);
        EventPublisher.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onCKMapReady(CKMapContainer container, MapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setLogoEnabled(true);
        container.setRulerEnable(true);
    }

    /**
     * Reports the back press as not handled here.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCKMapStyleLoaded(Style style, String styleId, boolean isAllStyleLoadDone) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            MapboxUtils.addRouteLineSpriteImageToMap(style);
            MapboxUtils.addRouteStationSpriteImageToMap(style);
            renderRoute();
        }
    }

    @Override
    public void onWillLoadCKMapStyle(String styleId, boolean isAllStyleLoadDone) {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            clearRouteOverlays();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.awesomeTitleBack) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.mapResetButton) {
            resetMap();
        }
    }

    @Override
    public void resetMap() {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            if (this.request == null) {
                return;
            }
            if (this.route == null) {
                return;
            }
            List<LatLng> latLngList = new ArrayList<>(2);
            LatLng neLatLng = this.route.getNortheastLatLng();
            LatLng swLatLng = this.route.getSouthwestLatLng();
            // When the route has no bounds, the start and end POIs span the camera box instead.
            if (neLatLng == null || swLatLng == null) {
                neLatLng = this.request.getStartPoi().getLatLng();
                swLatLng = this.request.getEndPoi().getLatLng();
            }
            latLngList.add(neLatLng);
            latLngList.add(swLatLng);
            int paddingSize = getResources().getDimensionPixelSize(R.dimen.map_padding_offset);
            // The bottom padding adds the pager's height so the route stays visible above the step
            // pages.
            int bottom = this.viewPager.getHeight() + paddingSize;
            this.mapContainer.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().includes(latLngList).build(), paddingSize, paddingSize, paddingSize, bottom));
        }
    }

    /**
     * Stores the route, result, request and initial-page choice, then draws. If the map is not
     * ready yet, renderRoute does nothing and onCKMapStyleLoaded draws later from the stored
     * fields.
     */
    private void showRoute(DirectionRouteEntity route, DirectionResultEntity directionResult, @SelectionMode int mode, DirectionStep step) {
        this.route = route;
        this.directionResult = directionResult;
        this.request = directionResult.getRequestParam();
        this.selectionMode = mode;
        this.initialStep = step;
        renderRoute();
    }

    private void renderRoute() {
        // Needs the route, the request and a map; without them nothing is drawn.
        if (this.route != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.request != null) {
            // Overlays are rebuilt only when none exist or they belong to a different route object
            // (a reference comparison). Calling again with the same route only rebuilds the pager.
            // The source is added before the line layer and markers.
            if (this.lineManager == null || this.lineManager.getRoute() != this.route) {
                clearRouteOverlays();
                // The last argument is true for routes longer than 100000 m.
                this.lineManager = RouteLineManager.createRouteLine(this.route, this.request, this.route.getDistanceInMeter() > 100000);
                addRouteSource(this.lineManager);
                addEndMarkers();
                addLineLayer(this.lineManager);
                addRoutePoint();
            }
            // The pager is rebuilt on every call, which also returns it to the page chosen by the
            // selection mode.
            setupPager();
            if (getContext() != null) {
                CKUtil.showRouteVaguePolyLineTips(this.directionResult, getContext());
            }
        }
    }

    private void addLineLayer(RouteLineManager lineManager) {
        // Draws the line manager's layers on the current map when both are present.
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && lineManager != null) {
            lineManager.addLineLayer(this.mapContainer.getMapboxMap());
        }
    }

    private void addRoutePoint() {
        // Transit routes use the overload with true as its extra argument; other route types use
        // the one-argument form.
        if (this.request != null && this.route != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            if (this.request.getRouteType() != RouteCacheManager.RouteType.Transit) {
                this.pointOverlay = RoutePointOverlay.createRoutePoint(this.route);
                this.pointOverlay.add(this.mapContainer.getMapboxMap());
            } else {
                this.pointOverlay = RoutePointOverlay.createRoutePoint(this.route, true);
                this.pointOverlay.add(this.mapContainer.getMapboxMap());
            }
        }
    }

    private void setupPager() {
        // Creates a fresh adapter each time, so the page count and contents follow the current
        // route and request.
        if (getView() != null && this.route != null && this.request != null) {
            this.stepAdapter = createAdapter(this.route, this.request);
            this.viewPager.setAdapter(this.stepAdapter);
            int pos = 0;
            int count = this.stepAdapter.getCount();
            // MODE_START leaves page 0. MODE_END takes the last page. Step modes start from the
            // adapter's indexOf and fall back to page 0 when the step is not found.
            if (this.selectionMode != MODE_START) {
                if (this.selectionMode == MODE_END) {
                    pos = count - 1;
                } else {
                    int target = this.stepAdapter.indexOf(this.initialStep);
                    if (target >= 0) {
                        // With the 5-item transit example, indexOf gives 2 for the transit step:
                        // MODE_STEP_START then picks page 2 (boarding), MODE_STEP page 3 (ride)
                        // and MODE_STEP_END page 4 (alighting). For a walking adapter, MODE_STEP
                        // turns step index k into page k + 1.
                        pos = this.selectionMode == MODE_STEP_START ? target : this.selectionMode == MODE_STEP_END ? target + 2 : target + 1;
                    }
                }
            }
            this.viewPager.setCurrentItem(pos);
            // Called directly because ViewPager does not report selecting the page that is already
            // current, such as 0 right after setAdapter.
            onPageSelected(pos);
        }
    }

    private void addEndMarkers() {
        // Places the start and end markers at the request's POIs. onPageSelected removes only step
        // marker types, so these stay while pages change.
        if (this.request != null) {
            if (this.mapContainer != null && this.mapContainer.getMarkerViewManager() != null) {
                LatLng startLocation = this.request.getStartPoi().getLatLng();
                LatLng endLocation = this.request.getEndPoi().getLatLng();
                RouteEndMarkerView startMarker = new RouteEndMarkerView(CKMapApplication.getContext(), startLocation);
                startMarker.setStartPoint(true);
                this.mapContainer.getMarkerViewManager().addMarker(startMarker);
                RouteEndMarkerView endMarker = new RouteEndMarkerView(CKMapApplication.getContext(), endLocation);
                endMarker.setStartPoint(false);
                this.mapContainer.getMarkerViewManager().addMarker(endMarker);
            }
        }
    }

    /**
     * A transit step gets two TransitMarker icons, one for boarding and one for alighting; any
     * other step gets plain point markers at its start and end. onPageSelected clears the previous
     * page's markers before calling this.
     */
    private void addStepMarkers(DirectionStep step) {
        if (this.request != null) {
            if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
                LatLng startLocation = step.startLocation;
                LatLng endLocation = step.endLocation;
                Context context = CKMapApplication.getContext();
                if ("TRANSIT".equals(step.getTravelMode())) {
                    TransitMarker startMarker = new TransitMarker(context, startLocation);
                    startMarker.setStep(step, StepTransitIconView.Type.Start);
                    TransitMarker endMarker = new TransitMarker(context, endLocation);
                    endMarker.setStep(step, StepTransitIconView.Type.End);
                    this.mapContainer.getMarkerViewManager().addMarker(startMarker);
                    this.mapContainer.getMarkerViewManager().addMarker(endMarker);
                    return;
                }
                RoutePointMarker startPointMarker = new RoutePointMarker(context, startLocation);
                RoutePointMarker endPointMarker = new RoutePointMarker(context, endLocation);
                this.mapContainer.getMarkerViewManager().addMarker(startPointMarker);
                this.mapContainer.getMarkerViewManager().addMarker(endPointMarker);
            }
        }
    }

    /**
     * The line source must exist before addLineLayer adds layers; renderRoute calls the two in
     * that order.
     */
    private void addRouteSource(RouteLineManager lineManager) {
        if (lineManager != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            lineManager.addSource(this.mapContainer.getMapboxMap());
        }
    }

    /**
     * Removes all three marker types, the line and the point overlay, and nulls the fields so
     * renderRoute rebuilds them. Without a map or marker manager it does nothing, and lineManager
     * keeps its old value.
     */
    private void clearRouteOverlays() {
        if (this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
            this.mapContainer.getMarkerViewManager().removeMarkers(RouteEndMarkerView.class);
            this.mapContainer.getMarkerViewManager().removeMarkers(TransitMarker.class);
            this.mapContainer.getMarkerViewManager().removeMarkers(RoutePointMarker.class);
            if (this.lineManager != null) {
                this.lineManager.clear(this.mapContainer.getMapboxMap());
                this.lineManager = null;
            }
            if (this.pointOverlay != null) {
                this.pointOverlay.remove(this.mapContainer.getMapboxMap());
                this.pointOverlay = null;
            }
        }
    }

    /**
     * Picks the adapter by route type. A page click moves the camera to that page without changing
     * the selected page.
     */
    private BaseStepAdapter createAdapter(DirectionRouteEntity route, RouteCacheManager.DirectionRequest request) {
        BaseStepAdapter.OnItemClickListener clickListener = new BaseStepAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                RouteStepFragment.this.moveToPosition(position);
            }
        };
        if (request.getRouteType() == RouteCacheManager.RouteType.Transit) {
            return new TransitStepAdapter(clickListener, route, request);
        }
        return new WalkingStepAdapter(clickListener, route, this.request);
    }

    /**
     * Opens the pager on the start page.
     */
    final void showStart(DirectionRouteEntity route, DirectionResultEntity directionResult) {
        showRoute(route, directionResult, MODE_START, null);
    }

    /**
     * Opens the pager on the end page.
     */
    final void showEnd(DirectionRouteEntity route, DirectionResultEntity directionResult) {
        showRoute(route, directionResult, MODE_END, null);
    }

    /**
     * Opens the pager on the step's own page: the ride page for a transit step, or the step page
     * for other steps.
     */
    final void showStep(DirectionRouteEntity route, DirectionResultEntity directionResult, DirectionStep step) {
        showRoute(route, directionResult, MODE_STEP, step);
    }

    /**
     * Opens a transit step's alighting page when isStepEnd is true, and its boarding page
     * otherwise.
     */
    final void showStep(DirectionRouteEntity route, DirectionResultEntity directionResult, DirectionStep step, boolean isStepEnd) {
        showRoute(route, directionResult, isStepEnd ? MODE_STEP_END : MODE_STEP_START, step);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.stepAdapter != null) {
            View firstView = this.stepAdapter.findViewAt(position);
            View secondView = this.stepAdapter.findViewAt(position + 1);
            if (firstView != null || secondView != null) {
                int height;
                // Integer.MIN_VALUE equals MeasureSpec.AT_MOST, so pages are measured no wider
                // than the pager. The height spec 0 is UNSPECIFIED, which gives each page its
                // natural height.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(this.viewPager.getWidth(), Integer.MIN_VALUE);
                if (firstView == null || secondView == null) {
                    // When only one of the two pages has a bound view, its height is used alone.
                    View targetView = secondView != null ? secondView : firstView;
                    targetView.measure(widthSpec, 0);
                    height = targetView.getMeasuredHeight();
                } else {
                    // Blend the heights of the two visible pages while swiping
                    firstView.measure(widthSpec, 0);
                    secondView.measure(widthSpec, 0);
                    // Linear blend by swipe offset. For example, with the first page 200 px, the
                    // second 300 px and an offset of 0.25, the height is 300 * 0.25 + 0.75 * 200 =
                    // 225 px.
                    height = (int) (((float) secondView.getMeasuredHeight()) * positionOffset + (1.0f - positionOffset) * ((float) firstView.getMeasuredHeight()));
                }
                height = (height + this.viewPager.getPaddingTop()) + this.viewPager.getPaddingBottom();
                this.viewPager.getLayoutParams().height = height;
                ((ViewGroup.MarginLayoutParams) this.bottomMapWidgetContainer.getLayoutParams()).bottomMargin = height;
                // Posted so the layout pass runs after this scroll callback returns, not during
                // it.
                this.viewPager.post(new Runnable() {
                    @Override
                    public final void run() {
                        RouteStepFragment.this.viewPager.requestLayout();
                        RouteStepFragment.this.bottomMapWidgetContainer.requestLayout();
                    }
                });
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored first, because updateDistanceLabel reads currentPosition below.
        this.currentPosition = Integer.valueOf(position);
        // The indicator is one-based: page 0 of 7 reads as 1 of the total.
        this.indicatorText.setText(getString(R.string.activity_route_step_index, new Object[]{Integer.valueOf(position + 1), Integer.valueOf(this.stepAdapter.getCount())}));
        if (this.request != null && this.lineManager != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null && this.mapContainer.getMarkerViewManager() != null) {
            this.mapContainer.setMapMode(0, true);
            // Removes the previous page's step markers; the start and end markers stay.
            this.mapContainer.getMarkerViewManager().removeMarkers(TransitMarker.class);
            this.mapContainer.getMarkerViewManager().removeMarkers(RoutePointMarker.class);
            updateDistanceLabel();
            DirectionStep step = this.stepAdapter.getStepAt(position);
            if (step != null) {
                // Converts the adapter's step to its index in the route's own list, which is the
                // index the line manager works with.
                int stepIndex = this.route.getSteps().indexOf(step);
                if (this.request.getRouteType() == RouteCacheManager.RouteType.Transit) {
                    this.lineManager.selectStep(this.mapContainer.getMapboxMap(), stepIndex);
                }
                addStepMarkers(step);
            }
            // Moves the camera last, after the markers for the new page are placed.
            moveToPosition(position);
        }
    }

    private void updateDistanceLabel() {
        // Shows the label only when the pager is idle and getDistanceToStep returns a distance;
        // otherwise it fades the label out.
        if (this.isScrollIdle) {
            int distance = getDistanceToStep();
            if (distance < 0) {
                hideDistanceLabel();
                return;
            }
            String arrowIcon = getString(R.string.fa_location_arrow);
            TextAwesome textAwesome = this.distanceIcon;
            // The location-arrow glyph, two spaces, then the formatted distance.
            textAwesome.setText(arrowIcon + "  " + CKUtil.getFormattedDistance(distance));
            showDistanceLabel();
            return;
        }
        hideDistanceLabel();
    }

    private void moveToPosition(int position) {
        // Uses the same padding as resetMap, with the pager's height added at the bottom.
        if (this.lineManager != null && this.mapContainer != null && this.mapContainer.getMapboxMap() != null) {
            int paddingSize = getResources().getDimensionPixelSize(R.dimen.map_padding_offset);
            int bottom = paddingSize + this.viewPager.getHeight();
            this.stepAdapter.animateToPosition(this.mapContainer.getMapboxMap(), this.lineManager, position, paddingSize, paddingSize, paddingSize, bottom);
        }
    }

    // Distance from the current location to the boarding/alighting point of the shown page, or -1
    private int getDistanceToStep() {
        // Only TransitStepAdapter pages have a distance. The start page, a missing page and a
        // missing location fix all return -1.
        if (this.stepAdapter == null) {
            return -1;
        }
        if (!(this.stepAdapter instanceof TransitStepAdapter)) {
            return -1;
        }
        if (this.currentPosition == null) {
            return -1;
        }
        if (this.currentPosition.intValue() == 0) {
            return -1;
        }
        Location currentLocation = LocationMonitor.getInstance().getCurrentLocation();
        if (currentLocation == null) {
            return -1;
        }
        int distance;
        // The end page measures to the last item's end point. With 5 items the count is 7, so page
        // 6 calls getStepAt(5), which gives items[4].
        if (this.currentPosition.intValue() == this.stepAdapter.getCount() - 1) {
            LatLng endLocation = this.stepAdapter.getStepAt(this.currentPosition.intValue() - 1).endLocation;
            distance = CKUtil.getDistanceInMeter(currentLocation.getLatitude(), currentLocation.getLongitude(), endLocation.getLatitude(), endLocation.getLongitude());
            // Distances of 100000 m or more are treated as unknown and hide the label.
            if (distance >= 100000) {
                return -1;
            }
            return distance;
        } else if (((TransitStepAdapter) this.stepAdapter).getItem(this.currentPosition).type == 1) {
            LatLng startLocation = ((TransitStepAdapter) this.stepAdapter).getItem(this.currentPosition).step.startLocation;
            distance = CKUtil.getDistanceInMeter(currentLocation.getLatitude(), currentLocation.getLongitude(), startLocation.getLatitude(), startLocation.getLongitude());
            return distance >= 100000 ? -1 : distance;
        } else if (((TransitStepAdapter) this.stepAdapter).getItem(this.currentPosition).type != 3) {
            return -1;
        } else {
            LatLng endLocation = ((TransitStepAdapter) this.stepAdapter).getItem(this.currentPosition).step.endLocation;
            distance = CKUtil.getDistanceInMeter(currentLocation.getLatitude(), currentLocation.getLongitude(), endLocation.getLatitude(), endLocation.getLongitude());
            if (distance >= 100000) {
                return -1;
            }
            return distance;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        boolean idle;
        // State 0 is ViewPager's idle state; dragging and settling count as not idle.
        if (state == 0) {
            idle = true;
        } else {
            idle = false;
        }
        this.isScrollIdle = idle;
        // Hides the label as soon as a drag starts and recomputes the distance when the pager
        // settles.
        updateDistanceLabel();
    }

    private void showDistanceLabel() {
        // Does nothing when the label is already fully visible or the show fade is running. The
        // view's alpha is set to 1 first, because the 0-to-1 fade is applied on top of the view's
        // own alpha.
        if (this.distanceIcon.getAlpha() != 1.0f) {
            if (this.distanceIcon.getAnimation() == null || this.distanceIcon.getAnimation() != this.showAnimation) {
                this.distanceIcon.setAlpha(1.0f);
                if (this.showAnimation == null) {
                    this.showAnimation = new AlphaAnimation(0.0f, 1.0f);
                    this.showAnimation.setDuration(200);
                    this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public final void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            // Confirms full opacity once the fade finishes.
                            RouteStepFragment.this.distanceIcon.setAlpha(1.0f);
                        }
                    });
                }
                this.distanceIcon.startAnimation(this.showAnimation);
            }
        }
    }

    private void hideDistanceLabel() {
        // Does nothing when the label is already hidden or the hide fade is running. The view's
        // alpha stays as it is during the fade and is set to 0 only when the fade ends.
        if (this.distanceIcon.getAlpha() != 0.0f) {
            if (this.distanceIcon.getAnimation() != null && this.distanceIcon.getAnimation() == this.hideAnimation) {
                return;
            }
            if (this.hideAnimation == null) {
                this.hideAnimation = new AlphaAnimation(1.0f, 0.0f);
                this.hideAnimation.setDuration(200);
                this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        // Without this, the label would reappear once the finished fade stops
                        // applying.
                        RouteStepFragment.this.distanceIcon.setAlpha(0.0f);
                    }
                });
            }
            this.distanceIcon.startAnimation(this.hideAnimation);
        }
    }

    @Override
    public void onObserverEvent(String event, Object argument) {
        if ("LocationChanged".equals(event)) {
            updateDistanceLabel();
        }
    }
}
