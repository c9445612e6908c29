package com.garmetro.map.activity.routes;

import static com.garmetro.map.activity.SearchTestSupport.idle;
import static com.garmetro.map.activity.SearchTestSupport.tap;
import static com.garmetro.map.activity.SearchTestSupport.views;
import static com.garmetro.map.activity.SearchTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.contrarywind.view.WheelView;
import com.garmetro.map.R;
import com.garmetro.map.activity.SearchTestSupport;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.fragment.PoiLocationConfirmFragment;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.route.RouteDetailView;
import com.garmetro.map.view.route.RouteStopView;
import com.garmetro.map.view.route.RouteTransitSchemeView;
import com.garmetro.map.view.route.StationShowIdView;
import com.shizhefei.view.indicator.FixedIndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Route planning as the map's route button opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshAppInSeoul();
    }

    /** Opened as RoutesActivity.startActivity does (no ends: the user picks them). */
    static RoutesActivity open(String type, FeatureEntity start, FeatureEntity end, boolean trigger) {
        RoutesActivity a = Robolectric.buildActivity(RoutesActivity.class, intent(type, start, end, trigger)).setup().get();
        idle();
        return a;
    }

    /** The intent RoutesActivity.startActivity sends. */
    static Intent intent(String type, FeatureEntity start, FeatureEntity end, boolean trigger) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutesActivity.class);
        intent.putExtra(RoutesActivity.EXTRA_ROUTE_TYPE, type);
        if (start != null) intent.putExtra(RoutesActivity.EXTRA_START_ENTITY, start);
        if (end != null) intent.putExtra(RoutesActivity.EXTRA_END_ENTITY, end);
        intent.putExtra(RoutesActivity.EXTRA_TRIGGER_SEARCH, trigger);
        return intent;
    }

    /** Taps the start or end input, searches the keyword in the picker and taps the result titled so. */
    static void pick(RoutesActivity routes, int inputId, String keyword, String title) throws Exception {
        routes.findViewById(inputId).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(routes).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(SearchRoutePoiActivity.class.getName(), request.intent.getComponent().getClassName());

        SearchRoutePoiActivity picker = Robolectric.buildActivity(SearchRoutePoiActivity.class, request.intent).setup().get();
        idle();
        ((EditText) picker.findViewById(R.id.edittext_searchbox_search_input)).setText(keyword);
        ListView list = ((ListViewWithPlaceHolderLayout) picker.findViewById(R.id.poi_search_for_route_list)).getOverScrollListView();
        waitUntil("route POI results", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        int row = -1;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeatureEntity && title.equals(((FeatureEntity) item).properties.title)) row = i;
        }
        assertTrue("no result " + title, row >= 0);
        list.performItemClick(null, row, row);
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(routes).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int directionRequests() {
        String path = AppConstants.URL_GET_DIRECTION.replaceFirst("^https?://[^/]+", "");
        int n = 0;
        for (String line : StandinServer.requestLog()) if (line.contains(" " + path)) n++;
        return n;
    }

    static String lastDirectionRequest() {
        String path = AppConstants.URL_GET_DIRECTION.replaceFirst("^https?://[^/]+", "");
        String last = null;
        for (String line : StandinServer.requestLog()) if (line.contains(" " + path)) last = line;
        return last;
    }

    static Fragment fragment(RoutesActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    static List<RouteTransitSchemeView> schemes(RoutesActivity a) {
        Fragment direction = fragment(a, RoutesDirectionFragment.class);
        return direction == null || direction.getView() == null ? new ArrayList<>() : views(direction.getView(), RouteTransitSchemeView.class);
    }

    /** Seoul Station to Dongdaemun by transit, asked at once as a POI panel's route button does. */
    static RoutesActivity plannedTransit() throws Exception {
        FeatureEntity a = FeatureEntity.CustomLocationPoiEntity(37.5547f, 126.9707f, "shouer");
        FeatureEntity b = FeatureEntity.CustomLocationPoiEntity(37.5712f, 127.0110f, "shouer");
        RoutesActivity routes = open("transit", a, b, true);
        waitUntil("the transit schemes", () -> !schemes(routes).isEmpty());
        return routes;
    }

    /** As from the main screen's 路线: 首尔站 → 明洞站 picked by search, 公交, 搜索路线. */
    static RoutesActivity seoulStationToMyeongdong() throws Exception {
        RoutesActivity routes = open(null, null, null, false);
        pick(routes, R.id.start_point, "首尔站", "首尔站");
        pick(routes, R.id.end_point, "明洞", "明洞站");
        tap(routes.findViewById(R.id.textButtonPublicTransit));
        tap(routes.findViewById(R.id.searchBnt));
        waitUntil("the transit schemes", () -> !schemes(routes).isEmpty());
        return routes;
    }

    /** The texts shown under root, each followed by "|". */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView t : views(root, TextView.class)) out.append(t.getText()).append('|');
        return out.toString();
    }

    /** The metres walked that a scheme's summary reads ("… · 步行237米 · …"). */
    static int walked(String scheme) {
        return Integer.parseInt(scheme.replaceAll("(?s).*步行(\\d+)米.*", "$1"));
    }

    @Test
    public void pickingStartAndEndBySearchReturnsBothAndSwapExchangesThem() throws Exception {
        RoutesActivity routes = open("transit", null, null, false);
        pick(routes, R.id.start_point, "首尔站", "首尔站");
        pick(routes, R.id.end_point, "明洞", "明洞站");

        assertTrue(text(routes, R.id.start_point), text(routes, R.id.start_point).endsWith("首尔站"));
        assertTrue(text(routes, R.id.end_point), text(routes, R.id.end_point).endsWith("明洞站"));
        RoutesFragment main = (RoutesFragment) fragment(routes, RoutesFragment.class);
        assertEquals("首尔站", main.getStartEntity().properties.title);
        // both picks are kept for the picker's history tab
        assertEquals(2, RecordManager.poiForRouteRecordManager().getAllRecords().size());

        routes.findViewById(R.id.switch_sequence).performClick();
        idle();
        assertEquals("明洞站", main.getStartEntity().properties.title);
        assertEquals("首尔站", main.getEndEntity().properties.title);
        assertTrue(text(routes, R.id.start_point).endsWith("明洞站"));
        assertTrue(text(routes, R.id.end_point).endsWith("首尔站"));
    }

    @Test
    public void aTransitRequestDrawsTheSchemeListAndItsDetailSheet() throws Exception {
        // Seoul Station to Dongdaemun's west side, a route no other test asks (so not answered from the
        // cache): until the answer is in, the list loads without the 更改 of its time and preference
        FeatureEntity a = FeatureEntity.CustomLocationPoiEntity(37.5547f, 126.9707f, "shouer");
        FeatureEntity b = FeatureEntity.CustomLocationPoiEntity(37.5710f, 127.0090f, "shouer");
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class, intent("transit", a, b, true)).setup().get();
        assertTrue(routes.findViewById(R.id.llTransitContainer).isShown());
        assertFalse(routes.findViewById(R.id.transitUpdateTime).isShown());
        waitUntil("the transit schemes", () -> !schemes(routes).isEmpty());
        assertTrue(routes.findViewById(R.id.transitUpdateTime).isShown());
        assertTrue(lastDirectionRequest(), lastDirectionRequest().contains("mode=transit"));

        schemes(routes).get(0).performClick();
        idle();
        RouteDetailView detail = routes.findViewById(R.id.routeDetailView);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.GONE, routes.findViewById(R.id.llTransitContainer).getVisibility());
        TextView number = routes.findViewById(R.id.tvNumberTip);
        assertTrue(number.getText().toString(), number.getText().toString().startsWith("方案"));
    }

    @Test
    public void aTransitPlanShowsTheFareOfItsLine() throws Exception {
        RoutesActivity routes = seoulStationToMyeongdong();
        assertTrue(texts(schemes(routes).get(0)), texts(schemes(routes).get(0)).contains("₩1,400"));
        schemes(routes).get(0).performClick();
        idle();
        assertTrue(texts(routes.findViewById(R.id.routeDetailView)).contains("₩1,400"));
    }

    @Test
    public void anArrivalTimeGivesAPlanThatArrivesByIt() throws Exception {
        RoutesActivity routes = seoulStationToMyeongdong();
        int asked = directionRequests();
        tap(routes.findViewById(R.id.transitUpdateTime));
        FixedIndicatorView modes = routes.findViewById(R.id.indicator);
        assertEquals("出发|到达|", texts(modes));
        modes.getItemView(1).performClick();
        ((WheelView) routes.findViewById(R.id.hour)).setCurrentItem(12);
        routes.findViewById(R.id.tvFinish).performClick();
        waitUntil("a request for the arrival time", () -> directionRequests() == asked + 1);
        assertTrue(lastDirectionRequest(), lastDirectionRequest().contains("time_mode=arrival"));
        waitUntil("the plan for the arrival time", () -> text(routes, R.id.tvTransitTime).endsWith("到达"));
        idle();

        String by = text(routes, R.id.tvTransitTime).replaceAll(".*(12:\\d\\d)到达$", "$1");
        schemes(routes).get(0).performClick();
        idle();
        String detail = texts(routes.findViewById(R.id.routeDetailView));
        assertTrue(by + " in " + detail, detail.contains("出发，预计" + by + "到达"));
    }

    @Test
    public void lessWalkingChoosesTheSchemeWithTheLeastWalking() throws Exception {
        RoutesActivity routes = seoulStationToMyeongdong();
        int asked = directionRequests();
        String quickest = texts(schemes(routes).get(0));
        tap(routes.findViewById(R.id.transitUpdatePref));
        View lessWalk = null;
        for (TextView t : views(fragment(routes, PrefPickerFragment.class).getView(), TextView.class)) {
            if (t.getId() == R.id.preName && t.getText().toString().equals("少步行")) lessWalk = (View) t.getParent().getParent();
        }
        lessWalk.performClick();
        waitUntil("a request with the preference", () -> directionRequests() == asked + 1);
        assertTrue(lastDirectionRequest(), lastDirectionRequest().contains("pref_id=less_walk"));
        waitUntil("the plan for the preference", () -> text(routes, R.id.transitPref).equals("少步行"));
        idle();
        String lessWalking = texts(schemes(routes).get(0));
        assertTrue(quickest + " / " + lessWalking, walked(lessWalking) < walked(quickest));
    }

    @Test
    public void aPlannedRouteIsRecordedInHistoryAndCanBeDeleted() throws Exception {
        RoutesActivity routes = plannedTransit();
        assertEquals(1, RecordManager.routeRecordManager().getAllRecords().size());

        routes.onBackPressed();
        idle();
        ListView records = routes.findViewById(R.id.routes_record);
        assertEquals(1, records.getAdapter().getCount());
        View delete = null;
        for (View v : views(records, View.class)) if (v.getId() == R.id.delete_route_record) delete = v;
        assertNotNull(delete);
        delete.performClick();
        idle();
        assertTrue(RecordManager.routeRecordManager().isEmpty());
        assertEquals(0, records.getAdapter().getCount());
    }

    @Test
    public void stepPagesMoveThroughTheSteps() throws Exception {
        RoutesActivity routes = plannedTransit();
        schemes(routes).get(0).performClick();
        idle();
        routes.findViewById(R.id.textPreviewButton).performClick();
        idle();

        RouteStepFragment steps = (RouteStepFragment) fragment(routes, RouteStepFragment.class);
        assertNotNull(steps);
        assertTrue(steps.isVisible());
        ViewPager pager = steps.getView().findViewById(R.id.viewPager);
        int count = pager.getAdapter().getCount();
        assertTrue(count >= 3);
        TextView indicator = steps.getView().findViewById(R.id.textIndicator);
        assertEquals("1/" + count, indicator.getText().toString());
        pager.setCurrentItem(1);
        idle();
        assertEquals("2/" + count, indicator.getText().toString());
        pager.setCurrentItem(count - 1);
        idle();
        assertEquals(count + "/" + count, indicator.getText().toString());
    }

    @Test
    public void stationsShowTheirNumbersAndReadTheirNamesOnce() throws Exception {
        RoutesActivity routes = seoulStationToMyeongdong();
        schemes(routes).get(0).performClick();
        idle();
        String numbers = "";
        for (StationShowIdView v : views(routes.findViewById(R.id.routeDetailView), StationShowIdView.class)) numbers += texts(v);
        assertTrue(numbers, numbers.contains("426|") && !numbers.contains("s_"));

        routes.findViewById(R.id.textPreviewButton).performClick();
        idle();
        ViewPager pager = fragment(routes, RouteStepFragment.class).getView().findViewById(R.id.viewPager);
        String pages = "";
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle();
            pages += texts(pager);
        }
        assertTrue(pages, pages.contains("上车|首尔站|") && pages.contains("下车|明洞站|") && !pages.contains("站站"));
    }

    /** The question mark on the alighting stop's row opens that stop's tips, not the boarding stop's. */
    @Test
    public void theAlightingStopsQuestionMarkOpensItsOwnTips() throws Exception {
        RoutesActivity routes = seoulStationToMyeongdong();
        schemes(routes).get(0).performClick();
        idle();
        RecyclerView list = views(routes.findViewById(R.id.routeDetailView), RecyclerView.class).get(0);
        String boarding = tipOfStopRow(routes, 0);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        String alighting = tipOfStopRow(routes, -1);
        assertNotNull(boarding);
        assertNotNull(alighting);
        assertFalse(boarding, boarding.equals(alighting));
    }

    /** Taps the question mark of the first (0) or last (-1) stop row showing one; the tip_id of the page it opens. */
    static String tipOfStopRow(RoutesActivity routes, int which) {
        List<View> marks = new ArrayList<>();
        for (RouteStopView row : views(routes.findViewById(R.id.routeDetailView), RouteStopView.class)) {
            if (row.findViewById(R.id.awesomeQuestion1).getVisibility() == View.VISIBLE) marks.add(row.findViewById(R.id.awesomeQuestion1));
        }
        if (marks.isEmpty()) return null;
        while (shadowOf(routes).getNextStartedActivity() != null) { }
        marks.get(which < 0 ? marks.size() - 1 : which).performClick();
        idle();
        Intent web = shadowOf(routes).getNextStartedActivity();
        return web == null ? null : Uri.parse(web.getData().getQueryParameter("url")).getQueryParameter("tip_id");
    }

    @Test
    public void endsTooCloseTogetherShowTheTooCloseTipInsteadOfSchemes() throws Exception {
        FeatureEntity a = FeatureEntity.CustomLocationPoiEntity(37.5547f, 126.9707f, "shouer");
        FeatureEntity b = FeatureEntity.CustomLocationPoiEntity(37.5548f, 126.9707f, "shouer");
        RoutesActivity routes = open("transit", a, b, true);
        Fragment direction = fragment(routes, RoutesDirectionFragment.class);
        waitUntil("the direction answer", () -> {
            for (TextView t : views(direction.getView(), TextView.class)) {
                if (t.getId() == R.id.textTips && t.getText().toString().contains("太近")) return true;
            }
            return false;
        });
        assertTrue(schemes(routes).isEmpty());
    }

    @Test
    public void clearingTheHistoryKeepsFavouriteRoutesUntilOnlyFavouritesAreLeft() throws Exception {
        FeatureEntity station = FeatureEntity.CustomLocationPoiEntity(37.5547f, 126.9707f, "shouer");
        FeatureEntity myeongdong = FeatureEntity.CustomLocationPoiEntity(37.5636f, 126.9827f, "shouer");
        FeatureEntity tower = FeatureEntity.CustomLocationPoiEntity(37.5512f, 126.9882f, "shouer");
        RecordManager.routeRecordManager().add(new RouteRecordEntity(station, myeongdong));
        RecordManager.routeRecordManager().add(new RouteRecordEntity(station, tower));
        RoutesActivity routes = open("transit", null, null, false);
        ListView records = routes.findViewById(R.id.routes_record);
        assertEquals(2, records.getAdapter().getCount());

        View star = null;
        for (View v : views(records, View.class)) if (v.getId() == R.id.awesomeStar) { star = v; break; }
        tap(star);
        tap(routes.findViewById(R.id.taClearRecord));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, RecordManager.routeRecordManager().getAllRecords().size());
        assertTrue(RecordManager.routeRecordManager().getAllRecords().getFirst().isFavorite());
        assertEquals(1, records.getAdapter().getCount());

        // with only favourites left, clearing asks about the favourites and removes them too
        tap(routes.findViewById(R.id.taClearRecord));
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        boolean asksAboutFavourites = false;
        for (TextView t : views(second.getWindow().getDecorView(), TextView.class)) {
            asksAboutFavourites |= t.getText().toString().equals(routes.getString(R.string.confirm_clear_favorite_record));
        }
        assertTrue(asksAboutFavourites);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RecordManager.routeRecordManager().isEmpty());
    }

    @Test
    public void aClosedLocationConfirmationNoLongerFollowsTheLocation() throws Exception {
        RoutesActivity routes = open("transit", null, null, false);
        routes.findViewById(R.id.start_point).performClick();
        idle();
        SearchRoutePoiActivity picker = Robolectric.buildActivity(SearchRoutePoiActivity.class, shadowOf(routes).getNextStartedActivityForResult().intent).setup().get();
        idle();
        ((EditText) picker.findViewById(R.id.edittext_searchbox_search_input)).setText("首尔站");
        ListView list = ((ListViewWithPlaceHolderLayout) picker.findViewById(R.id.poi_search_for_route_list)).getOverScrollListView();
        waitUntil("route POI results", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // the row's confirm button opens the confirmation over the list; its back closes it again
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tvLocationConfirmedBtn).performClick();
        idle();
        PoiLocationConfirmFragment confirm = null;
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) if (f instanceof PoiLocationConfirmFragment) confirm = (PoiLocationConfirmFragment) f;
        assertNotNull(confirm);
        TextView distance = confirm.getView().findViewById(R.id.tvDistance);
        tap(confirm.getView().findViewById(R.id.awesomeTitleBack));
        assertNull(confirm.getView());
        String shown = distance.getVisibility() + distance.getText().toString();

        LocationMonitor.getInstance();
        SearchTestSupport.gpsFix(37.5547, 126.9707);
        waitUntil("the location fix", () -> LocationMonitor.getInstance().getLatLng() != null
                && Math.abs(LocationMonitor.getInstance().getLatLng().getLatitude() - 37.5547) < 1e-4);
        // the closed confirmation's views are no longer updated
        assertEquals(shown, distance.getVisibility() + distance.getText().toString());
    }
}
