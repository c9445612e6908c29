/*
 * Hosts the route planning screen. A map fragment holds the start, end and preference id. A
 * directions fragment shows results. Overlay fragments for step details, departure time and
 * preferences each sit in their own container. Route type buttons, history clicks and the search
 * button all lead to searchRouteBetween, which checks the ends, resolves "my location", records
 * history and hands a DirectionRequest to the directions fragment. Each fragment is found by its
 * class-name tag or created on demand, and shown or hidden with immediate commits so the
 * is...Shown checks see the new state at once. The back key closes the topmost overlay first, and
 * app foreground/background events decide when the visible map is reset.
 */
package com.garmetro.map.activity.routes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.nfc.KoreanTrafficCardMainActivity;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.entity.directions.DirectionPreferenceEntity;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStationEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionTimeModeEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.nfc.KoreanTrafficCardRouteReminderView;
import com.garmetro.map.view.route.RouteDetailView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RoutesActivity extends BaseStatelessActivity implements View.OnClickListener, PrefPickerFragment.PrefPickerListener, RoutesDirectionFragment.OptionClickListener, RoutesFragment.RoutesListener, TransitTimePickerFragment.TimePickerListener, EventObserver, KoreanTrafficCardRouteReminderView.RouteReminderListener, RouteDetailView.DragStatusListener, RouteDetailView.RoutePreviewListener {
    /**
     * Intent extra keys written by startActivity; the route type and trigger-search flag are read
     * back in onInternalCreate and updateTrafficCardReminder.
     */
    public static final String EXTRA_START_ENTITY = "startEntity";
    public static final String EXTRA_END_ENTITY = "endEntity";
    public static final String EXTRA_ROUTE_TYPE = "key_route_type";
    public static final String EXTRA_TRIGGER_SEARCH = "key_trigger_search";
    public static final String EXTRA_PREF_ID = "key_pref_id";
    private static final String TAG = "RoutesActivity";
    /**
     * Minimum background stay, in milliseconds, before a return to the foreground resets the map;
     * for example 9 s away does nothing, while 12 s away resets.
     */
    private static final int RESUME_INTERVAL_MS = 10_000;

    /**
     * Name of the private SharedPreferences file that holds the traffic card reminder flag.
     */
    private String SP_NAME = "RoutesActivity_SpName";
    /**
     * Set when a drag of the route options ends; logStepDetailsEvent clears it, so at most one
     * step-details funnel event is logged per drag.
     */
    private boolean hasDraggedRouteOptions = false;
    /**
     * Wall-clock time of the last background event; it stays 0 until the first one, and while it
     * is 0 a foreground event does nothing.
     */
    private long lastBackgroundTime;

    //region Tag Control
    private static String KEY_TRAFFIC_CARD_REMINDER = "key_traffic_card_reminder_v3.9.9_3990";
    //endregion

    //region Views
    private TextView textPublicTransit;
    private TextView textDrive;
    private TextView textWalk;
    private View titleRightLayout;
    private KoreanTrafficCardRouteReminderView trafficCardReminderView;
    /**
     * Currently highlighted route type, compared by identity in selectRouteType so that choosing
     * the type already selected is ignored.
     */
    private RouteCacheManager.RouteType routeType;
    //endregion

    //region Static methods
    public static void startActivity(Context context,
                                     String type,
                                     FeatureEntity start,
                                     FeatureEntity end,
                                     boolean triggerSearch
    ) {
        // Delegates with a null preference id, so EXTRA_PREF_ID is left out of the intent.
        startActivity(context,
                type,
                start,
                end,
                null, triggerSearch
        );
    }

    public static void startActivity(Context context,
                                     String type,
                                     FeatureEntity start,
                                     FeatureEntity end,
                                     String pref,
                                     boolean triggerSearch
    ) {
        // Each optional extra is written only when present, so readers fall back to their defaults
        // when it is missing; the trigger-search flag is always written.
        Intent intent = new Intent(context, RoutesActivity.class);
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra(EXTRA_ROUTE_TYPE, type);
        }
        if (start != null) {
            intent.putExtra(EXTRA_START_ENTITY, start);
        }
        if (end != null) {
            intent.putExtra(EXTRA_END_ENTITY, end);
        }
        if (!TextUtils.isEmpty(pref)) {
            intent.putExtra(EXTRA_PREF_ID, pref);
        }
        intent.putExtra(EXTRA_TRIGGER_SEARCH, triggerSearch);
        context.startActivity(intent);
    }
    //endregion

    //region Super class lifecycle callbacks
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        // Views are bound before any listener is set and before the reminder logic below uses
        // trafficCardReminderView.
        setContentView(R.layout.activity_routes);
        textWalk = findViewById(R.id.textButtonWalk);
        textPublicTransit = findViewById(R.id.textButtonPublicTransit);
        textDrive = findViewById(R.id.textButtonDrive);
        titleRightLayout = findViewById(R.id.titleRightLayout);
        trafficCardReminderView = findViewById(R.id.koreanTrafficCardRouteReminderView);
        textWalk.setOnClickListener(this);
        textPublicTransit.setOnClickListener(this);
        textDrive.setOnClickListener(this);
        titleRightLayout.setOnClickListener(this);
        trafficCardReminderView.setEventListener(this);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this);
        // getMapFragment creates and commits the RoutesFragment synchronously if it is absent, so
        // its listener can be set right away.
        getMapFragment().listener = this;
        // Registers for the app lifecycle events handled in onObserverEvent; onInternalDestroy
        // removes the registration again.
        EventPublisher.addObserver(this, "ApplicationEntersForeground");
        EventPublisher.addObserver(this, "ApplicationEntersBackground");
        // The reminder is shown only when no search was requested at launch, the map city's area
        // code is "kr", the reminder was not dismissed before and the device has an NFC reader; in
        // every other case it is hidden.
        if (getIntent().getBooleanExtra(EXTRA_TRIGGER_SEARCH, false)) {
            hideTrafficCardReminder();
        } else if ("kr".equals(MainMapStatusManager.getMapModeCityEntity().areacode) && !isTrafficCardReminderShown() && NfcUtil.hasNFCReader()) {
            showTrafficCardReminder();
        } else {
            hideTrafficCardReminder();
        }
        // Resolves the route type by matching the intent string against each enum's string form; a
        // missing or unknown string falls back to the preferred type stored in AppPreferences.
        RouteCacheManager.RouteType route = null;
        String routeTypeString = getIntent().getStringExtra(EXTRA_ROUTE_TYPE);
        if (!TextUtils.isEmpty(routeTypeString)) {
            if (routeTypeString.equals(RouteCacheManager.RouteType.Driving.getString())) {
                route = RouteCacheManager.RouteType.Driving;
            } else if (routeTypeString.equals(RouteCacheManager.RouteType.Walking.getString()))  {
                route = RouteCacheManager.RouteType.Walking;
            } else if (routeTypeString.equals(RouteCacheManager.RouteType.Transit.getString())) {
                route = RouteCacheManager.RouteType.Transit;
            }
        }
        if (route == null) {
            route = RouteCacheManager.RouteType.getValueByString(AppPreferences.getPreferRouteType());
        }
        // If the directions fragment is not visible, this only highlights the matching button; if
        // it is visible, it searches with the new type.
        selectRouteType(route);
    }

    /**
     * Applies the same listener and observer registrations as onInternalCreate; removeListeners
     * undoes them but does not cancel requests.
     */
    private void addListeners() {
        textWalk.setOnClickListener(this);
        textPublicTransit.setOnClickListener(this);
        textDrive.setOnClickListener(this);
        titleRightLayout.setOnClickListener(this);
        trafficCardReminderView.setEventListener(this);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this);
        getMapFragment().listener = this;
        EventPublisher.addObserver(this, "ApplicationEntersForeground");
        EventPublisher.addObserver(this, "ApplicationEntersBackground");
    }

    private void removeListeners() {
        textWalk.setOnClickListener(null);
        textPublicTransit.setOnClickListener(null);
        textDrive.setOnClickListener(null);
        titleRightLayout.setOnClickListener(null);
        trafficCardReminderView.setEventListener(null);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(null);
        getMapFragment().listener = null;
        EventPublisher.removeObserver(this);
    }

    /**
     * Rebinds the view fields from the current layout by id.
     */
    private void findViews() {
        textWalk = findViewById(R.id.textButtonWalk);
        textPublicTransit = findViewById(R.id.textButtonPublicTransit);
        textDrive = findViewById(R.id.textButtonDrive);
        titleRightLayout = findViewById(R.id.titleRightLayout);
        trafficCardReminderView = findViewById(R.id.koreanTrafficCardRouteReminderView);
    }

    /**
     * Uses the same visibility rule as onInternalCreate: show only if no search was triggered, the
     * area code is "kr", the reminder was not yet dismissed and NFC is present; otherwise hide.
     */
    private void updateTrafficCardReminder() {
        if (!getIntent().getBooleanExtra(EXTRA_TRIGGER_SEARCH, false) && "kr".equals(MainMapStatusManager.getMapModeCityEntity().areacode)
                && !isTrafficCardReminderShown() && NfcUtil.hasNFCReader()) {
            showTrafficCardReminder();
            return;
        }
        hideTrafficCardReminder();
    }

    @Override
    public final void onInternalDestroy() {
        textWalk.setOnClickListener(null);
        textPublicTransit.setOnClickListener(null);
        textDrive.setOnClickListener(null);
        titleRightLayout.setOnClickListener(null);
        trafficCardReminderView.setEventListener(null);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(null);
        getMapFragment().listener = null;
        EventPublisher.removeObserver(this);
        BaseRequest.cancelRequests(this);
    }

    @Override
    public void onBackPressed() {
        // While the traffic card reminder is visible, back is swallowed; in this class only geiIt
        // and openTrafficCard hide it.
        if (trafficCardReminderView.getVisibility() == View.VISIBLE) {
            return;
        }
        // Overlays close in a fixed order: step detail, then time picker, then preferences, then
        // directions; each back press closes just one layer.
        if (isStepDetailFragmentShown()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(getStepDetailFragment())
                    .commitNowAllowingStateLoss();
            return;
        }
        if (isTimePickerShown()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(getTimePickerFragment())
                    .commitNowAllowingStateLoss();
            return;
        }

        if (isPrefsFragmentShown()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(getPrefsFragment())
                    .commitNowAllowingStateLoss();
            return;
        }
        if (isDirectionFragmentShown()) {
            RoutesDirectionFragment directionFragment = getDirectionFragment();
            // The directions fragment may handle back itself; it is hidden only when its
            // onBackPressed returns false.
            if (!directionFragment.onBackPressed()) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .hide(directionFragment)
                        .commitNowAllowingStateLoss();
            }
            return;
        }
        // Nothing is open over the map, so the screen closes.
        finish();
    }
    //endregion

    //region Search method
    private void searchRouteBetween(FeatureEntity start,
                                    FeatureEntity end,
                                    RouteCacheManager.RouteType type,
                                    String pref
    ) {
        if (isDirectionFragmentShown()) {
            // 如果当前修改的起终点、路线类型，和前一结果一致，仅切换途径显示
            RoutesDirectionFragment directionFragment = getDirectionFragment();
            // routeOf returns the request cached for that type; it is reused only when both ends
            // equal the new ones, which skips validation, history and a fresh request.
            RouteCacheManager.DirectionRequest cache = directionFragment.routeOf(type);
            if (cache != null) {
                if (cache.getStartPoi().equals(start) && cache.getEndPoi().equals(end)) {
                    updateRouteTypeSelection(type);
                    directionFragment.setStartRouteCache(cache);
                    return;
                }
            }
        }
        // Missing end points stop the search with a hint toast; this check comes after the cache
        // shortcut, so a cached result can still be switched to.
        if (start == null || end == null) {
            CKUtil.showCenterShortToast(this, getString(R.string.route_search_end_point_input_hint));
            return;
        }
        // Identical ends, as judged by FeatureEntity.equals, are rejected with a toast.
        if (start.equals(end)) {
            Toast.makeText(CKMapApplication.getContext(), "起点与终点位置重复", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a current location fix, the search stops. Otherwise the start is replaced with a
        // concrete entity at the fix when it is "my location"; the end is replaced only when the
        // start is not.
        if (start.isMyLocation() || end.isMyLocation()) {
            Location loc = LocationMonitor.getInstance().getCurrentLocation();
            if (loc == null) {
                Toast.makeText(CKMapApplication.getContext(), R.string.toast_cannot_use_my_location, Toast.LENGTH_SHORT).show();
                return;
            }
            if (start.isMyLocation()) {
                start = FeatureEntity.MyLocationEntity(loc.getLatitude(), loc.getLongitude());
            } else {
                end = FeatureEntity.MyLocationEntity(loc.getLatitude(), loc.getLongitude());
            }
        }
        // Final copies of the resolved ends, used for the history record and the request below.
        final FeatureEntity final_start = start;
        final FeatureEntity final_end = end;
        // 记住偏好的路线类型
        AppPreferences.setPreferRouteType(type.getString());
        // 路线搜索历史记录
        RouteRecordEntity entity = new RouteRecordEntity(final_start, final_end);
        RecordManager<RouteRecordEntity> recordManager = RecordManager.routeRecordManager();
        LinkedList<RouteRecordEntity> routeRecords = recordManager.getAllRecords();
        // indexOf relies on RouteRecordEntity.equals; when this route is already in history, its
        // favorite timestamp is copied over so re-adding it keeps the favorite mark.
        int idx = routeRecords.indexOf(entity);
        if (idx >= 0) {
            entity.favoriteTimestamp = routeRecords.get(idx).favoriteTimestamp;
        }
        // Adds the record, then makes the map fragment reload its history list.
        recordManager.add(entity);
        getMapFragment().refreshRecords();

        // The fourth argument is null, and pref may also be null, as it is for a history record
        // click.
        RouteCacheManager.DirectionRequest cache = new RouteCacheManager.DirectionRequest(type, final_start, final_end, null, pref);
        updateRouteTypeSelection(type);
        RoutesDirectionFragment directionFragment = getDirectionFragment();
        // Shows the directions fragment if it is hidden, before handing it the request.
        if (directionFragment.isHidden()) {
            showFragment(directionFragment);
        }
        directionFragment.setStartRouteCache(cache);
    }
    //endregion

    //region Select methods
    private void selectRouteType(RouteCacheManager.RouteType selectedRouteType) {
        // The identity check against the current type makes repeated taps on the selected button
        // do nothing.
        if (routeType == selectedRouteType) {
            return;
        }
        // While results are visible and the step detail overlay is closed, a type change runs a
        // search (or reuses a cached one); otherwise only the button highlight changes.
        if (isDirectionFragmentShown() && !isStepDetailFragmentShown()) {
            searchRoute(selectedRouteType);
        } else {
            updateRouteTypeSelection(selectedRouteType);
        }
    }

    private void updateRouteTypeSelection(RouteCacheManager.RouteType selectedRouteType) {
        // At most one of the three buttons ends up selected; a null type deselects all of them.
        routeType = selectedRouteType;
        textPublicTransit.setSelected(routeType == RouteCacheManager.RouteType.Transit);
        textWalk.setSelected(routeType == RouteCacheManager.RouteType.Walking);
        textDrive.setSelected(routeType == RouteCacheManager.RouteType.Driving);
    }

    /**
     * Search the route between the current route ends using given type.
     * @param type route type
     */
    private void searchRoute(RouteCacheManager.RouteType type) {
        // Reads the ends and preference id held by the map fragment, so button-driven searches
        // always use what that fragment currently shows.
        RoutesFragment fragment = getMapFragment();
        FeatureEntity startEntity = fragment.startEntity;
        FeatureEntity endEntity = fragment.endEntity;
        String pref = fragment.prefId;
        searchRouteBetween(startEntity, endEntity, type, pref);
    }
    //endregion

    //region Fragment transaction methods
    private RoutesFragment getMapFragment() {
        // Looks the fragment up by its class-name tag and creates it on demand with a synchronous
        // commit, so callers can use it at once. The map fragment replaces the main container; the
        // other fragments are added to their own containers.
        FragmentManager fm = getSupportFragmentManager();
        String tag = RoutesFragment.class.getName();
        RoutesFragment fragment = (RoutesFragment)fm.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new RoutesFragment();
            ft.replace(R.id.fragmentMain, fragment, tag);
            ft.commitNowAllowingStateLoss();
        }
        return fragment;
    }
    private RoutesDirectionFragment getDirectionFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = RoutesDirectionFragment.class.getName();
        RoutesDirectionFragment fragment = (RoutesDirectionFragment)fm.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new RoutesDirectionFragment();
            ft.add(R.id.fragmentDirection, fragment, tag);
            ft.commitNowAllowingStateLoss();
        }
        // Listeners are reassigned on every lookup, so a fragment restored by the FragmentManager
        // is wired back to this activity; routeDetailView is touched only once the fragment's view
        // exists.
        fragment.previewListener = this;
        if (fragment.getView() != null) {
            fragment.routeDetailView.setOnRoutePreviewListener(this);
        }
        fragment.dragStatusListener = this;
        fragment.optionListener = this;
        return fragment;
    }
    private RouteStepFragment getStepDetailFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = RouteStepFragment.class.getName();
        RouteStepFragment fragment = (RouteStepFragment)fm.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new RouteStepFragment();
            ft.add(R.id.fragmentStepDetail, fragment, tag);
            ft.commitNowAllowingStateLoss();
        }
        return fragment;
    }
    private TransitTimePickerFragment getTimePickerFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = TransitTimePickerFragment.class.getName();
        TransitTimePickerFragment fragment = (TransitTimePickerFragment)fm.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new TransitTimePickerFragment();
            ft.add(R.id.fragmentTimePicker, fragment, tag);
            ft.commitNowAllowingStateLoss();
        }
        // The time picker's listener is reset on each lookup, so its callbacks always reach this
        // activity.
        fragment.listener = this;
        return fragment;
    }
    private PrefPickerFragment getPrefsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = PrefPickerFragment.class.getName();
        PrefPickerFragment fragment = (PrefPickerFragment)fm.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new PrefPickerFragment();
            ft.add(R.id.fragmentPrefsPicker, fragment, tag);
            ft.commitNowAllowingStateLoss();
        }
        // The preference picker's listener is reset on each lookup, like the other overlay
        // getters.
        fragment.listener = this;
        return fragment;
    }
    private void showFragment(BaseRouteMapFragment fragment) {
        // A null fragment is ignored; the commit is immediate, so isHidden reflects the change
        // right away.
        if (fragment == null) return;
        getSupportFragmentManager()
                .beginTransaction()
                .show(fragment)
                .commitNowAllowingStateLoss();
    }
    private boolean isDirectionFragmentShown() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = RoutesDirectionFragment.class.getName();
        RoutesDirectionFragment fragment = (RoutesDirectionFragment)fm.findFragmentByTag(tag);
        // A fragment counts as shown only if it exists and is not hidden; these checks never
        // create a fragment.
        return fragment != null && !fragment.isHidden();
    }
    private boolean isStepDetailFragmentShown() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = RouteStepFragment.class.getName();
        RouteStepFragment fragment = (RouteStepFragment)fm.findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden();
    }
    private boolean isTimePickerShown() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = TransitTimePickerFragment.class.getName();
        TransitTimePickerFragment fragment = (TransitTimePickerFragment)fm.findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden();
    }
    private boolean isPrefsFragmentShown() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = PrefPickerFragment.class.getName();
        PrefPickerFragment fragment = (PrefPickerFragment)fm.findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden();
    }
    //endregion

    //region Interaction event callbacks
    @Override
    public void onClick(View v) {
        // The route type buttons go through selectRouteType, and the title back button reuses the
        // layered handling in onBackPressed.
        switch (v.getId()) {
            case R.id.awesomeTitleBack: {
                onBackPressed();
                break;
            }
            case R.id.textButtonDrive: {
                selectRouteType(RouteCacheManager.RouteType.Driving);
                break;
            }
            case R.id.textButtonPublicTransit: {
                selectRouteType(RouteCacheManager.RouteType.Transit);
                break;
            }
            case R.id.textButtonWalk: {
                selectRouteType(RouteCacheManager.RouteType.Walking);
                break;
            }
            case R.id.titleRightLayout: {
                // Opens the assistant chat with the route screen given as its origin.
                ChatManager.getInstance().startAssistantChat(this, ChatManager.ChatFrom.ROUTE);
                break;
            }
        }
    }

    @Override
    public void onSearchBntCLicked() {
        // routeType is null only before any type has been chosen; in that case the click is
        // ignored.
        if (routeType == null) return;
        searchRoute(routeType);
    }

    @Override
    public void onRouteSearchRecordClicked(FeatureEntity startEntity, FeatureEntity endEntity) {
        if (routeType == null) return;
        // A history click searches with the current type and no preference id.
        searchRouteBetween(startEntity, endEntity, routeType, null);
    }

    @Override
    public void onRouteEndsChanged(FeatureEntity start, FeatureEntity end) {

    }

    /** 按下展开详情的预览回调
     *  @param currentRoute 当前路径
     *  @param request 路径请求结果
     */
    @Override
    public void onPreviewByButton(DirectionRouteEntity currentRoute, DirectionResultEntity request) {
        // getStepDetailFragment creates the fragment if needed before showStart loads the route;
        // the fragment is then shown only if it is hidden.
        RouteStepFragment stepDetailFragment = getStepDetailFragment();
        stepDetailFragment.showStart(currentRoute, request);
        if (stepDetailFragment.isHidden()) {
            showFragment(stepDetailFragment);
        }
        // Logged with "overview" only if the options sheet was dragged since the last logged
        // event.
        logStepDetailsEvent(request.getRequestParam().getRouteType(), "overview");
    }

    /** 点击起点的预览回调
     *  @param currentRoute 当前路径
     *  @param request 路径请求结果
     */
    @Override
    public void onPreviewStart(DirectionRouteEntity currentRoute, DirectionResultEntity request) {
        RouteStepFragment stepDetailFragment = getStepDetailFragment();
        stepDetailFragment.showStart(currentRoute, request);
        if (stepDetailFragment.isHidden()) {
            showFragment(stepDetailFragment);
        }
        // Start and end previews both log with "endpoints".
        logStepDetailsEvent(request.getRequestParam().getRouteType(), "endpoints");
    }

    /** 点击终点的预览回调
     *  @param currentRoute 当前路径
     *  @param request 路径请求结果
     */
    @Override
    public void onPreviewEnd(DirectionRouteEntity currentRoute, DirectionResultEntity request) {
        RouteStepFragment stepDetailFragment = getStepDetailFragment();
        stepDetailFragment.showEnd(currentRoute, request);
        if (stepDetailFragment.isHidden()) {
            showFragment(stepDetailFragment);
        }
        logStepDetailsEvent(request.getRequestParam().getRouteType(), "endpoints");
    }

    /** 点击步骤的预览回调
     * @param currentRoute 当前路径
     * @param request 路径请求结果
     * @param step 当前点击的step
     */
    @Override
    public void onPreviewStep(DirectionRouteEntity currentRoute, DirectionResultEntity request, DirectionStep step) {
        RouteStepFragment stepDetailFragment = getStepDetailFragment();
        // Step previews log with "steps"; the rest follows the same create, load and show pattern.
        stepDetailFragment.showStep(currentRoute, request, step);
        if (stepDetailFragment.isHidden()) {
            showFragment(stepDetailFragment);
        }
        logStepDetailsEvent(request.getRequestParam().getRouteType(), "steps");
    }

    /** 点击步骤的预览回调
     * @param currentRoute 当前路径
     * @param request 路径请求结果
     * @param step 当前点击的step
     */
    @Override
    public void onPreviewStep(DirectionRouteEntity currentRoute, DirectionResultEntity request, DirectionStep step, boolean isStepEnd) {
        RouteStepFragment stepDetailFragment = getStepDetailFragment();
        // Same as the three-argument version, but passes isStepEnd on to showStep.
        stepDetailFragment.showStep(currentRoute, request, step, isStepEnd);
        if (stepDetailFragment.isHidden()) {
            showFragment(stepDetailFragment);
        }
        logStepDetailsEvent(request.getRequestParam().getRouteType(), "steps");
    }

    @Override
    public void onRouteStopTipsClick(String paramUrl, String tag) {
        // Builds the tips page URL with the result id and tip id as query parameters and opens it
        // in the in-app web activity.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("result_id", paramUrl);
        paramMap.put("tip_id", tag);

        String url = BaseRequest.getRequestUrl(AppConstants.ROUTE_TIPS_PATH, paramMap);
        CKWebActivity.startGeneralActivity(this, url, true, null);
    }

    /** 车站名称点击
     */
    @Override
    public void onStationNameClick(DirectionStationEntity station) {
        // A station without coordinates only gets a toast.
        if (station.loc == null) {
            CKUtil.showCenterShortToast(getApplicationContext(), "暂无位置信息");
            return;
        }
        // Moves the camera to the station at zoom 17, then folds the detail panel if it is
        // expanded.
        getDirectionFragment().moveCamera(station.loc.lat, station.loc.lng, 17.0);
        RoutesDirectionFragment routesDirectionFragment = getDirectionFragment();

        if (routesDirectionFragment.routeDetailView != null && !routesDirectionFragment.routeDetailView.isFolded()) {
            routesDirectionFragment.routeDetailView.setToFolded();
        }
    }

    /** 切换Drag的开关状况
     */
    @Override
    public void onDragStatusChanged(DirectionResultEntity request, boolean isDraggingNow) {
        // A drag start clears the flag; a drag end sets it and logs a route-options view with the
        // mode of the request's route type.
        if (isDraggingNow) {
            hasDraggedRouteOptions = false;
        } else {
            hasDraggedRouteOptions = true;
            HashMap<String, String> params = new HashMap<>();
            String mode = routeTypeToMode(request.getRequestParam().getRouteType());
            params.put("mode", mode);
            Analytics.onEvent("funnel_view_route_options", params);
        }
    }

    /**
     * Maps Transit to "transit" and Driving to "driving"; every other value, null included, maps
     * to "walking".
     */
    private static String routeTypeToMode(RouteCacheManager.RouteType type) {
        if (type == RouteCacheManager.RouteType.Transit) {
            return "transit";
        } else if (type == RouteCacheManager.RouteType.Driving) {
            return "driving";
        } else {
            return "walking";
        }
    }

    /** 时间模式点击
     */
    @Override
    public void onClickTimeMode(DirectionTimeModeEntity mode) {
        // Does nothing for a null mode or one with no valid modes; the picker opens and loads the
        // mode only when it is not already visible.
        if (mode == null) return;
        if (mode.valid_modes == null) return;
        if (mode.valid_modes.isEmpty()) return;
        if (!isTimePickerShown()) {
            TransitTimePickerFragment fragment = getTimePickerFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragment)
                    .commitNowAllowingStateLoss();
            fragment.showPicker(mode);
        }
    }

    /** Pref点击
     * @param prefs pref的内容
     */
    @Override
    public void onClickPref(List<DirectionPreferenceEntity> prefs) {
        // Ignored when the picker is already open. Otherwise the picker's list is cleared first,
        // so null leaves it empty, then filled with the given preferences and its cells refreshed.
        if (!isPrefsFragmentShown()) {
            PrefPickerFragment prefPickerFragment = getPrefsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(prefPickerFragment)
                    .commitNowAllowingStateLoss();

            prefPickerFragment.prefs.clear();
            if (prefs != null) {
                prefPickerFragment.prefs.addAll(prefs);
            }
            prefPickerFragment.updateCells();
        }
    }

    /** 时间选择最后的返回回调
     * @param mode 模式
     * @param timestamp 时间
     */
    @Override
    public void onCompleteTimeSelection(RouteCacheManager.TimeMode mode, long timestamp) {
        // Hides the picker first, then passes the chosen mode and timestamp to the directions
        // fragment only if that fragment is visible.
        if (isTimePickerShown()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(getTimePickerFragment())
                    .commitNowAllowingStateLoss();
        }
        if (isDirectionFragmentShown()) {
            getDirectionFragment().updateTimeMode(mode, timestamp);
        }
    }

    /** Pref选择最后的返回回调
     */
    @Override
    public void onSelectPref(DirectionPreferenceEntity pref) {
        // A selection closes the picker and applies the preference only to visible results.
        hidePrefsFragment();
        if (isDirectionFragmentShown()) {
            getDirectionFragment().updatePreference(pref);
        }
    }

    @Override
    public void onCancelPrefSelection() {
        hidePrefsFragment();
    }

    /**
     * Hides the picker only when it is currently shown, so repeated calls leave it hidden and do
     * nothing more.
     */
    private void hidePrefsFragment() {
        if (isPrefsFragmentShown()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(getPrefsFragment())
                    .commitNowAllowingStateLoss();
        }
    }

    /** 时间选择控件隐藏回调
     */
    @Override
    public void onCancelTimeSelection() {
        // Closing the time picker changes nothing in the directions fragment.
        if (isTimePickerShown()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(getTimePickerFragment())
                    .commitNowAllowingStateLoss();
        }
    }
    //endregion
    /** 记录输出step详情事件
     */
    private void logStepDetailsEvent(RouteCacheManager.RouteType type, String clickBy) {
        // Clears the drag flag as it logs, so only the first step-detail view after a drag is
        // recorded; for example, a drag followed by two step taps logs one event.
        if (hasDraggedRouteOptions) {
            hasDraggedRouteOptions = false;
            HashMap<String, String> params = new HashMap<>();
            String mode = routeTypeToMode(type);
            params.put("mode", mode);
            params.put("clicked_by", clickBy);
            Analytics.onEvent("funnel_view_step_details", params);
        }
    }

    //region Traffic card reminder
    @Override
    public void geiIt() {
        // Both reminder buttons write the dismissal flag before hiding the reminder, so it does
        // not appear on later launches.
        markTrafficCardReminderShown();
        hideTrafficCardReminder();
    }

    @Override
    public void openTrafficCard() {
        markTrafficCardReminderShown();
        hideTrafficCardReminder();
        // Opens the card screen with "route_prompt" as its "from" extra.
        Intent intent = new Intent(this, KoreanTrafficCardMainActivity.class);
        intent.putExtra("from", "route_prompt");
        startActivity(intent);
    }
    private void showTrafficCardReminder() {
        trafficCardReminderView.setVisibility(View.VISIBLE);
        // The listener is set again here because hideTrafficCardReminder clears it.
        trafficCardReminderView.setEventListener(this);
        trafficCardReminderView.setImageUrl("http://static.routes.example/image/tco/intro.png");
    }

    private void hideTrafficCardReminder() {
        // Clears the listener and image so a hidden reminder no longer calls back.
        trafficCardReminderView.setVisibility(View.GONE);
        trafficCardReminderView.setEventListener(null);
        trafficCardReminderView.setImageUrl("");
    }

    private boolean isTrafficCardReminderShown() {
        // Defaults to false, so the reminder can show until markTrafficCardReminderShown writes
        // true.
        return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(KEY_TRAFFIC_CARD_REMINDER, false);

    }

    private void markTrafficCardReminderShown() {
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_TRAFFIC_CARD_REMINDER, true).apply();
    }
    //endregion

    @Override
    public void onObserverEvent(String eventName, Object param) {
        // On foreground, the map of the visible fragment is reset (step detail first, else
        // directions) only after a background stay of at least RESUME_INTERVAL_MS; for example, 15
        // s away resets, while 5 s away or no recorded background does nothing.
        switch (eventName) {
            case "ApplicationEntersForeground": {
                // 长期在后台的情况
                if (lastBackgroundTime <= 0) {
                    return;
                } else if (System.currentTimeMillis() - lastBackgroundTime < RESUME_INTERVAL_MS) {
                    return;
                } else {
                    // 恢复地图的展示
                    if (isStepDetailFragmentShown()) {
                        getStepDetailFragment().resetMap();
                    } else if (isDirectionFragmentShown()) {
                        getDirectionFragment().resetMap();
                    }
                }
                break;
            }
            case "ApplicationEntersBackground": {
                // Stored for comparison on the next foreground event.
                lastBackgroundTime = System.currentTimeMillis();
                break;
            }
        }
    }
}
