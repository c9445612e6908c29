package com.garmetro.map.activity;

import static com.garmetro.map.activity.SearchTestSupport.idle;
import static com.garmetro.map.activity.SearchTestSupport.tap;
import static com.garmetro.map.activity.SearchTestSupport.views;
import static com.garmetro.map.activity.SearchTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.fragment.FavoriteRecordFragment;
import com.garmetro.map.fragment.SearchHistoryFragment;
import com.garmetro.map.fragment.SearchProductFragment;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.google.android.material.tabs.TabLayout;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.fragment.PoiTypeSearchResultFragment;
import com.garmetro.map.fragment.ThreeWordsSearchFragment;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.CategoryItemView;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.List;

/** The search screen as the MAP tab's search box opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchboxActivityTest {

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshAppInSeoul();
    }

    /** Opened as MapModeFragment.openSearchBox does. */
    static SearchboxActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("reset", true);
        SearchboxActivity a = Robolectric.buildActivity(SearchboxActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static ListView resultList(SearchboxActivity a) {
        return ((ListViewWithPlaceHolderLayout) a.findViewById(R.id.poi_search_list_layout)).getOverScrollListView();
    }

    static int resultCount(SearchboxActivity a) {
        ListView list = resultList(a);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Types the keyword and presses the keyboard's search key. */
    static void typeAndSearch(SearchboxActivity a, String text) {
        EditText input = a.findViewById(R.id.edittext_searchbox_search_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    static int requestsTo(String path) {
        int n = 0;
        for (String line : StandinServer.requestLog()) {
            if (line.contains(" " + path + "?") || line.endsWith(" " + path)) n++;
        }
        return n;
    }

    static String path(String url) {
        return url.replaceFirst("^https?://[^/]+", "");
    }

    /** Searches the keyword and taps the result with that title; returns the intent sent to the map. */
    static Intent searchAndPick(SearchboxActivity a, String keyword, String title) throws Exception {
        typeAndSearch(a, keyword);
        ListView list = resultList(a);
        waitUntil("a result titled " + title, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof FeatureEntity && title.equals(((FeatureEntity) item).properties.title)) return true;
            }
            return false;
        });
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeatureEntity && title.equals(((FeatureEntity) item).properties.title)) {
                list.performItemClick(null, i, i);
                idle();
                return shadowOf(a).getNextStartedActivity();
            }
        }
        throw new AssertionError("no result titled " + title);
    }

    @SuppressWarnings("unchecked")
    static ArrayList<FeatureEntity> features(Intent mapIntent) {
        return (ArrayList<FeatureEntity>) mapIntent.getSerializableExtra(SearchboxActivity.EXTRA_FEATURE_ARRAY);
    }

    @Test
    public void aKeywordFindsTheMatchingPoisAndAPickPutsThemOnTheMap() throws Exception {
        SearchboxActivity a = open();
        Intent toMap = searchAndPick(a, "明洞", "明洞饺子");

        assertEquals(MainActivity.class.getName(), toMap.getComponent().getClassName());
        ArrayList<FeatureEntity> onMap = features(toMap);
        int target = toMap.getIntExtra(SearchboxActivity.EXTRA_TARGET_INDEX, -1);
        assertEquals("明洞饺子", onMap.get(target).properties.title);
        // and the pick is the first entry of the search history
        assertEquals("明洞饺子", RecordManager.searchRecordManager().getAllRecords().getFirst().properties.title);
    }

    @Test
    public void anAddressOfAnotherCityIsFoundByTheEscalatedSearches() throws Exception {
        SearchboxActivity a = open();
        // an address-like text (the address search is offered only for such text), in Busan
        typeAndSearch(a, "釜山 海云台区");
        String normalPath = path(com.garmetro.map.constants.AppConstants.URL_SEARCH_POI);
        waitUntil("the normal search", () -> requestsTo(normalPath) >= 1 && a.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        assertEquals(0, resultCount(a));

        tap(a.findViewById(R.id.tvSearchByName));
        assertEquals(BasePoiSearchActivity.KeySearchMode.NAME, a.searchMode);
        String namePath = path(com.garmetro.map.constants.AppConstants.URL_SEARCH_MORE_NAME_POI);
        waitUntil("the name search", () -> requestsTo(namePath) == 1 && a.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        assertTrue(a.findViewById(R.id.tvSearchByName).isShown());

        // the address names its city: the address search finds the beach in Busan
        tap(a.findViewById(R.id.tvSearchByName));
        assertEquals(BasePoiSearchActivity.KeySearchMode.ADDRESS, a.searchMode);
        waitUntil("the address search", () -> resultCount(a) == 1);
        assertEquals("海云台海水浴场", ((FeatureEntity) resultList(a).getAdapter().getItem(resultList(a).getHeaderViewsCount())).properties.title);
    }

    @Test
    public void theNameSearchFindsANameThatTheKeywordMissed() throws Exception {
        SearchboxActivity a = open();
        typeAndSearch(a, "景福宫 门票");
        waitUntil("the normal search", () -> requestsTo(path(com.garmetro.map.constants.AppConstants.URL_SEARCH_POI)) >= 1
                && a.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        assertEquals(0, resultCount(a));

        tap(a.findViewById(R.id.tvSearchByName));
        waitUntil("the name search", () -> resultCount(a) == 1);
        assertEquals("景福宫", ((FeatureEntity) resultList(a).getAdapter().getItem(resultList(a).getHeaderViewsCount())).properties.title);
    }

    @Test
    public void aLatLngTypedInBecomesAPointOnTheMap() throws Exception {
        SearchboxActivity a = open();
        EditText input = a.findViewById(R.id.edittext_searchbox_search_input);
        input.setText("37.5512,126.9882");
        idle();
        assertEquals(BasePoiSearchActivity.KeySearchMode.LATLNG, a.searchMode);

        tap(a.findViewById(R.id.tvSearchByName));

        Intent toMap = shadowOf(a).getNextStartedActivity();
        assertNotNull(toMap);
        assertEquals(MainActivity.class.getName(), toMap.getComponent().getClassName());
        FeatureEntity point = features(toMap).get(toMap.getIntExtra(SearchboxActivity.EXTRA_TARGET_INDEX, -1));
        assertEquals(37.5512, point.getLatLng().getLatitude(), 1e-4);
        assertEquals(126.9882, point.getLatLng().getLongitude(), 1e-4);
    }

    private ActivityController<SearchboxActivity> latLngScreen;

    @After
    public void closeLatLngScreen() {
        if (latLngScreen != null) {
            latLngScreen.pause().stop().destroy();
        }
    }

    @Test
    public void aLatLngSearchedFromTheKeyboardIsStillOpenedByTheButton() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchboxActivity.class);
        intent.putExtra("reset", true);
        latLngScreen = Robolectric.buildActivity(SearchboxActivity.class, intent).setup();
        SearchboxActivity a = latLngScreen.get();
        typeAndSearch(a, "37.5512,126.9882");
        assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());

        tap(a.findViewById(R.id.tvSearchByName));

        Intent toMap = shadowOf(a).getNextStartedActivity();
        assertNotNull(toMap);
        assertEquals(MainActivity.class.getName(), toMap.getComponent().getClassName());
    }

    private static Fragment pagerFragment(SearchboxActivity a, Class<? extends Fragment> type) {
        for (Fragment outer : a.getSupportFragmentManager().getFragments()) {
            for (Fragment f : outer.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) return f;
            }
        }
        return null;
    }

    private static void openRecordsTab(SearchboxActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        idle();
    }

    private static List<String> rowTitles(Fragment f) {
        List<String> titles = new ArrayList<>();
        for (TextView t : views(f.getView(), TextView.class)) {
            if (t.getId() == R.id.poi_name) titles.add(t.getText().toString());
        }
        return titles;
    }

    @Test
    public void historyRecordsASearchDeletesOneAndClearsAll() throws Exception {
        SearchboxActivity a = open();
        searchAndPick(a, "景福宫", "景福宫");
        searchAndPick(a, "首尔塔", "N首尔塔");

        // back on the search box from the map's search field
        a = open();
        openRecordsTab(a);
        Fragment history = pagerFragment(a, SearchHistoryFragment.class);
        assertNotNull(history);
        history.onResume();
        idle();
        assertEquals(2, rowTitles(history).size());
        assertTrue(rowTitles(history).contains("景福宫"));
        // the city header of the group
        boolean header = false;
        for (TextView t : views(history.getView(), TextView.class)) {
            header |= t.getId() == R.id.search_record_head && t.getText().toString().contains("首尔");
        }
        assertTrue(header);

        // delete one
        View delete = null;
        for (View v : views(history.getView(), View.class)) {
            if (v.getId() == R.id.delete) { delete = v; break; }
        }
        tap(delete);
        assertEquals(1, RecordManager.searchRecordManager().getAllRecords().size());
        assertEquals(1, rowTitles(history).size());

        // clear all through the footer and its confirm dialog
        TextView footer = history.getView().findViewById(R.id.tv_clean);
        tap((View) footer.getParent());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RecordManager.searchRecordManager().isEmpty());
        assertEquals(0, rowTitles(history).size());
        assertEquals(a.getString(R.string.no_history_record), footer.getText().toString());
    }

    @Test
    public void aFavouriteAppearsInTheFavouritesTabAndCanBeRemoved() throws Exception {
        SearchboxActivity a = open();
        typeAndSearch(a, "乐天酒店");
        waitUntil("results", () -> resultCount(a) > 0);
        FeatureEntity hotel = (FeatureEntity) resultList(a).getAdapter().getItem(resultList(a).getHeaderViewsCount());
        // as the POI panel's favourite button does
        FavoriteManager.getInstance().add(hotel);

        // back on the search box from the map's search field
        SearchboxActivity b = open();
        openRecordsTab(b);
        ViewPager inner = null;
        for (ViewPager p : views(b.getWindow().getDecorView(), ViewPager.class)) {
            if (p.getId() == R.id.viewPager) inner = p;
        }
        inner.setCurrentItem(1);
        idle();
        Fragment favourites = pagerFragment(b, FavoriteRecordFragment.class);
        favourites.onResume();
        idle();
        assertEquals(1, rowTitles(favourites).size());
        assertEquals("乐天酒店首尔", rowTitles(favourites).get(0));

        for (View v : views(favourites.getView(), View.class)) {
            if (v.getId() == R.id.delete) { tap(v); break; }
        }
        idle();
        assertFalse(FavoriteManager.getInstance().isFavorite(hotel));
        assertEquals(0, rowTitles(favourites).size());
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        float[] out = new float[1];
        android.location.Location.distanceBetween(lat1, lng1, lat2, lng2, out);
        return out[0];
    }

    @Test
    public void aCategorySearchSortsByDistanceFromALocationFix() throws Exception {
        LocationMonitor.getInstance();
        SearchTestSupport.gpsFix(37.5609, 126.9863); // at Myeongdong station
        waitUntil("the location fix", () -> LocationMonitor.getInstance().getLatLng() != null);
        SearchboxActivity a = open();
        CategoryItemView food = null;
        for (CategoryItemView c : views(a.getWindow().getDecorView(), CategoryItemView.class)) {
            for (TextView t : views(c, TextView.class)) {
                if (t.getText().toString().equals("美食")) food = c;
            }
        }
        assertNotNull("the food category", food);
        tap(food);
        PoiTypeSearchResultFragment results = (PoiTypeSearchResultFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.search_result_fragment_container);
        assertNotNull(results);
        ListView list = results.getView().findViewById(R.id.type_search_result);
        waitUntil("the recommended list", () -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() >= 2);

        tap(results.getView().findViewById(R.id.distance_priority));
        waitUntil("the list by distance", () -> results.getView().findViewById(R.id.type_search_progress).getVisibility() != View.VISIBLE
                && list.getAdapter().getCount() - list.getFooterViewsCount() >= 2);
        double last = -1;
        int n = list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
        for (int i = 0; i < n; i++) {
            FeatureEntity f = (FeatureEntity) list.getAdapter().getItem(i + list.getHeaderViewsCount());
            assertEquals("restaurant", f.properties.type);
            double d = metres(37.5609, 126.9863, f.getLatLng().getLatitude(), f.getLatLng().getLongitude());
            assertTrue("sorted by distance", d >= last);
            last = d;
        }
        assertTrue(results.getView().findViewById(R.id.distance_priority).isSelected());
    }

    @Test
    public void aProductNearTheUserShowsItsDistance() throws Exception {
        LocationMonitor.getInstance();
        SearchTestSupport.gpsFix(37.5850, 126.977); // 600 m north of 景福宫
        waitUntil("the location fix", () -> LocationMonitor.getInstance().getLatLng() != null);
        SearchboxActivity a = open();
        // the 分类 tab lists the city's products, each with its distance from the user
        Fragment products = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof SearchProductFragment) products = f;
        ListView list = ((ListViewWithPlaceHolderLayout) products.getView().findViewById(R.id.listViewWithPlaceHolderLayout)).getOverScrollListView();
        waitUntil("the products", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("景福宫韩服体验", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        String distance = ((TextView) row.findViewById(R.id.tvDistance)).getText().toString();
        assertTrue(distance, distance.matches("距我(59|60)\\dm"));
    }

    @Test
    public void aProductCellReboundSoonAfterItsFirstBindShowsTheNewProductsTags() throws Exception {
        SearchboxActivity a = open();
        Fragment products = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof SearchProductFragment) products = f;
        ListView list = ((ListViewWithPlaceHolderLayout) products.getView().findViewById(R.id.listViewWithPlaceHolderLayout)).getOverScrollListView();
        waitUntil("two products", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount() + 1);
        int first = list.getHeaderViewsCount();
        // A new row is bound before its first layout, so its tags wait for a width; once shown
        // and laid out, it is bound again to the next product.
        View row = list.getAdapter().getView(first, null, list);
        a.addContentView(row, new android.view.ViewGroup.LayoutParams(-1, -2));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertTrue(row.findViewById(R.id.tipsContainer).getWidth() > 0);
        list.getAdapter().getView(first + 1, row, list);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

        com.garmetro.map.entity.ProductEntity second = (com.garmetro.map.entity.ProductEntity) list.getAdapter().getItem(first + 1);
        List<String> expected = new ArrayList<>(second.price_tags);
        expected.addAll(second.tags);
        List<String> shown = new ArrayList<>();
        for (TextView tag : views(row.findViewById(R.id.tipsContainer), TextView.class)) shown.add(tag.getText().toString());
        assertEquals(expected, shown);
    }

    /** The words of the 3 m cell at a point, straight from the stand-in server. */
    private static String wordsAt(double lat, double lng) throws Exception {
        URL url = new URL(StandinServer.url() + path(com.garmetro.map.constants.AppConstants.API_COORDINATE_TO_WORD)
                + "?lat=" + lat + "&lng=" + lng);
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            JSONObject body = JSON.parseObject(scanner.useDelimiter("\\A").next());
            return body.getJSONObject("data").getString("words");
        }
    }

    /** Types "///" and the words, waits for the suggestions and taps the one with these words. */
    private static Intent pickThreeWords(SearchboxActivity a, String words) throws Exception {
        EditText input = a.findViewById(R.id.edittext_searchbox_search_input);
        input.setText("///" + words);
        idle();
        ThreeWordsSearchFragment w3 = (ThreeWordsSearchFragment) a.getSupportFragmentManager().findFragmentById(R.id.threeWordsFragmentContainer);
        assertNotNull(w3);
        ListView list = ((ListViewWithPlaceHolderLayout) w3.getView().findViewById(R.id.threeSearchListLayout)).getOverScrollListView();
        int[] row = {-1};
        waitUntil("the suggestion " + words, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item != null && words.equals(((com.garmetro.map.entity.three_words.SuggestThreeWordsItemEntity) item).words)) row[0] = i;
            }
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], row[0]);
        waitUntil("the map opens", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aThreeWordsQueryListsSuggestionsAndOpensTheMapAtTheChosenOne() throws Exception {
        SearchboxActivity a = open();
        String seoul = wordsAt(37.5796, 126.977);
        Intent toMap = pickThreeWords(a, seoul);
        assertEquals(MainActivity.class.getName(), toMap.getComponent().getClassName());
        FeatureEntity point = features(toMap).get(0);
        assertEquals(37.5796, point.getLatLng().getLatitude(), 1e-3);
        assertEquals(126.977, point.getLatLng().getLongitude(), 1e-3);

        // inside China the pick opens the AMap screen, with the words on a marker at the point
        String shanghai = wordsAt(31.24, 121.49);
        Intent toAmap = pickThreeWords(a, shanghai);
        assertEquals(AmapActivity.class.getName(), toAmap.getComponent().getClassName());
        AmapActivity amap = Robolectric.buildActivity(AmapActivity.class, toAmap).setup().get();
        idle();
        MapView mapView = amap.findViewById(R.id.amapView);
        List<Marker> markers = mapView.getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals(31.24, markers.get(0).getPosition().latitude, 1e-3);
        assertEquals(31.24, mapView.getMap().getCameraPosition().target.latitude, 1e-3);

        // a long press elsewhere asks for that point's words and moves the marker there
        float x = mapView.getWidth() / 2f + 60, y = mapView.getHeight() / 2f + 40;
        long down = android.os.SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        String pressPath = path(com.garmetro.map.constants.AppConstants.API_COORDINATE_TO_WORD);
        waitUntil("the words of the pressed point", () -> {
            List<Marker> now = mapView.getMap().getMapScreenMarkers();
            return requestsTo(pressPath) >= 1 && amap.threeWordsEntity != null && now.size() == 1 && now.get(0).getPosition().latitude < 31.2399;
        });
        Marker pressed = mapView.getMap().getMapScreenMarkers().get(0);
        String pressedWords = wordsAt(pressed.getPosition().latitude, pressed.getPosition().longitude);
        // a tap on the marker copies "///words"
        float cx = mapView.getWidth() / 2f, cy = mapView.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, cx, cy, 0));
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, cx, cy, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) amap.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("///" + pressedWords, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
