package com.garmetro.map.fragment;

import static com.garmetro.map.activity.SearchTestSupport.idle;
import static com.garmetro.map.activity.SearchTestSupport.tap;
import static com.garmetro.map.activity.SearchTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.SearchTestSupport;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.data.RecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The old record pages (favourites, search history, route-point history) in a host activity. */
@RunWith(RobolectricTestRunner.class)
public class OldRecordFragmentsTest {

    private final List<Object> clicked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshAppInSeoul();
    }

    private static FeatureEntity poi(String id, String title, String city) {
        return JSON.parseObject("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[126.98,37.56]},"
                + "\"properties\":{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"citycode\":\"" + city
                + "\",\"areacode\":\"kr\",\"type\":\"sight\"}}", FeatureEntity.class);
    }

    private <F extends RecordFragment> F attach(F fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment.setOnRecordItemClickedListener(new RecordFragment.RecordFragmentListener() {
            @Override
            public void onRecordFragmentScrolled(RecordFragment f) {
            }

            @Override
            public void onRecordItemClicked(RecordFragment f, Object object) {
                clicked.add(object);
            }
        });
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    private static List<String> titles(RecordFragment f) {
        List<String> titles = new ArrayList<>();
        for (TextView t : views(f.getView(), TextView.class)) {
            if (t.getId() == R.id.poi_name) titles.add(t.getText().toString());
        }
        return titles;
    }

    private static List<String> headers(RecordFragment f) {
        List<String> headers = new ArrayList<>();
        for (TextView t : views(f.getView(), TextView.class)) {
            if (t.getId() == R.id.search_record_head) headers.add(t.getText().toString());
        }
        return headers;
    }

    /** The delete button of the row showing the title. */
    private static View deleteOf(RecordFragment f, String title) {
        for (TextView t : views(f.getView(), TextView.class)) {
            if (t.getId() == R.id.poi_name && t.getText().toString().equals(title)) {
                return ((View) t.getParent()).findViewById(R.id.delete);
            }
        }
        return null;
    }

    /** The clear dialogs the footer opened, oldest first (other parts of the app may show dialogs too). */
    private static List<AlertDialog> clearDialogs() {
        List<AlertDialog> dialogs = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.tv_confirm_clear_record) != null) dialogs.add((AlertDialog) d);
        }
        return dialogs;
    }

    private static String footer(RecordFragment f) {
        return ((TextView) f.getView().findViewById(R.id.tv_clean)).getText().toString();
    }

    @Test
    public void favouritesAreListedByCityAndOneIsDeleted() throws Exception {
        FeatureEntity palace = poi("p_sh_001", "景福宫", "shouer");
        FeatureEntity beach = poi("p_fs_001", "海云台海水浴场", "fushan");
        FavoriteManager.getInstance().add(palace);
        FavoriteManager.getInstance().add(beach);
        FavoriteFragment fragment = attach(new FavoriteFragment());

        // the map's city (Seoul) comes first, then Busan
        assertEquals(List.of("景福宫", "海云台海水浴场"), titles(fragment));
        assertEquals(2, headers(fragment).size());
        assertTrue(headers(fragment).toString(), headers(fragment).get(0).contains("首尔"));
        assertTrue(headers(fragment).get(1).contains("釜山"));
        assertEquals(fragment.getString(R.string.clear_favorite_record), footer(fragment));

        tap(deleteOf(fragment, "景福宫"));
        assertFalse(FavoriteManager.getInstance().isFavorite(palace));
        assertTrue(RecordManager.favoriteRecordManager().getAllRecords().contains(beach));
        assertEquals(List.of("海云台海水浴场"), titles(fragment));

        tap(deleteOf(fragment, "海云台海水浴场"));
        assertTrue(FavoriteManager.getInstance().isEmpty());
        assertEquals(fragment.getString(R.string.no_favorite_record), footer(fragment));
    }

    @Test
    public void searchHistoryIsClearedThroughTheFooterAfterConfirming() throws Exception {
        RecordManager.searchRecordManager().add(poi("p_sh_002", "明洞购物街", "shouer"));
        RecordManager.searchRecordManager().add(poi("p_sh_008", "N首尔塔", "shouer"));
        HistoryFragment fragment = attach(new HistoryFragment());
        // newest first
        assertEquals(List.of("N首尔塔", "明洞购物街"), titles(fragment));
        View footerRow = (View) fragment.getView().findViewById(R.id.tv_clean).getParent();

        // cancelling keeps everything
        tap(footerRow);
        AlertDialog dialog = clearDialogs().get(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, RecordManager.searchRecordManager().getAllRecords().size());

        tap(footerRow);
        dialog = clearDialogs().get(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RecordManager.searchRecordManager().isEmpty());
        assertEquals(0, titles(fragment).size());
        assertEquals(fragment.getString(R.string.no_history_record), footer(fragment));

        // with nothing stored the footer asks nothing
        tap(footerRow);
        assertEquals(2, clearDialogs().size());
    }

    @Test
    public void routePointHistoryReportsTheTappedRecordOfItsCityAndDeletesOne() throws Exception {
        FeatureEntity station = poi("p_sh_007", "首尔站", "shouer");
        FeatureEntity tower = poi("p_sh_008", "N首尔塔", "shouer");
        FeatureEntity market = poi("p_fs_002", "札嘎其市场", "fushan");
        RecordManager.poiForRouteRecordManager().add(market);
        RecordManager.poiForRouteRecordManager().add(station);
        RecordManager.poiForRouteRecordManager().add(tower);
        HistoryForRouteFragment fragment = attach(new HistoryForRouteFragment());
        assertEquals(List.of("N首尔塔", "首尔站", "札嘎其市场"), titles(fragment));

        // list rows: header Seoul, tower, station, header Busan, market
        android.widget.ListView list = fragment.getView().findViewById(R.id.history_item_listview);
        list.performItemClick(null, 4, 0);
        list.performItemClick(null, 2, 0);
        // a header row reports nothing
        list.performItemClick(null, 3, 0);
        assertEquals(2, clicked.size());
        assertSame(market, clicked.get(0));
        assertSame(station, clicked.get(1));

        tap(deleteOf(fragment, "首尔站"));
        assertEquals(List.of(tower, market), new ArrayList<>(RecordManager.poiForRouteRecordManager().getAllRecords()));
        assertEquals(List.of("N首尔塔", "札嘎其市场"), titles(fragment));
        assertEquals(fragment.getString(R.string.clear_history_record), footer(fragment));
    }
}
