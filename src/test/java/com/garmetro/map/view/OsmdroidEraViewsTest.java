package com.garmetro.map.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.AboutUsActivity;
import com.garmetro.map.activity.FeedBackActivity;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.activity.SearchTestSupport;
import com.garmetro.map.activity.WebActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The old POI card, account panel and progress dialog of the osmdroid-era screens. */
@RunWith(RobolectricTestRunner.class)
public class OsmdroidEraViewsTest {

    private Activity host;

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshAppInSeoul();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static FeatureEntity poi(String id, String type, String grade, String price, String openHour) {
        FeatureEntity entity = new FeatureEntity();
        entity.properties.id = id;
        entity.properties.title = "标题" + id;
        entity.properties.type = type;
        entity.properties.areacode = "kr";
        entity.properties.grade = grade;
        entity.properties.price = price;
        entity.properties.open_hour = openHour;
        return entity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void poiCardShowsGradePriceAndHoursOrThePlaceholderAndStationLines() {
        PoiDetailsLayout card = new PoiDetailsLayout(host, null);

        card.update(host, poi("a1", "sight", "4.5", null, "09:00-18:00"));
        assertEquals("4.5分 | 暂无价格", text(card, R.id.grade_price));
        assertEquals("开放时间：09:00-18:00", text(card, R.id.open_time));
        assertEquals(View.GONE, card.findViewById(R.id.tv_media).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.whiteline).getVisibility());

        FeatureEntity withVideo = poi("a2", "sight", null, null, null);
        withVideo.properties.extra_info = new JSONObject();
        withVideo.properties.extra_info.put("video", "http://127.0.0.1/v.mp4");
        card.update(host, withVideo);
        assertEquals("暂无信息", text(card, R.id.grade_price));
        assertEquals("视频", text(card, R.id.tv_media));
        assertEquals(View.VISIBLE, card.findViewById(R.id.whiteline).getVisibility());

        FeatureEntity station = poi("a3", "subway_station", null, null, null);
        station.properties.title_local = "명동역";
        station.properties.description = "4号线|2号线";
        card.update(host, station);
        assertEquals("명동역", text(card, R.id.poi_text));
        assertEquals("4号线，2号线", text(card, R.id.grade_price));
        assertEquals(View.GONE, card.findViewById(R.id.rl_checkdetails).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.open_time).getVisibility());
    }

    @Test
    public void poiCardWithoutAGradeShowsThePriceAlone() {
        PoiDetailsLayout card = new PoiDetailsLayout(host, null);

        card.update(host, poi("c1", "sight", null, "₩3,000", null));
        assertEquals("₩3,000", text(card, R.id.grade_price));

        card.update(host, poi("c2", "sight", "", null, "09:00-18:00"));
        assertEquals("暂无价格", text(card, R.id.grade_price));
        assertEquals("开放时间：09:00-18:00", text(card, R.id.open_time));
    }

    @Test
    public void poiCardFavouritesAtOnceAsksBeforeRemovingAndOpensItsPages() {
        PoiDetailsLayout card = new PoiDetailsLayout(host, null);
        FeatureEntity entity = poi("fav-b1", "sight", "4.0", "₩3,000", null);
        card.update(host, entity);

        card.findViewById(R.id.favorite_layout).performClick();
        assertTrue(FavoriteManager.getInstance().isFavorite(entity));
        assertEquals("取消收藏", text(card, R.id.tv_favorite));
        card.findViewById(R.id.favorite_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(FavoriteManager.getInstance().isFavorite(entity));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FavoriteManager.getInstance().isFavorite(entity));
        assertEquals("收藏", text(card, R.id.tv_favorite));

        card.findViewById(R.id.tv_checkdetails).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getStringExtra("url"), details.getStringExtra("url").contains("web/poi_detail/kr/fav-b1"));

        FeatureEntity withAudio = poi("b2", "sight", "4.0", null, null);
        withAudio.properties.extra_info = new JSONObject();
        withAudio.properties.extra_info.put("audio", "http://127.0.0.1/a.mp3");
        card.update(host, withAudio);
        assertEquals("讲解", text(card, R.id.tv_media));
        card.findViewById(R.id.tv_media).performClick();
        Intent media = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PoiWebActivity.class.getName(), media.getComponent().getClassName());
    }

    @Test
    public void accountPanelLoggedOutOffersWechatLoginOnlyWhenWechatIsThere() {
        WeChatStandIn.setInstalled(true);
        UserHomeLayout panel = new UserHomeLayout(host, null);
        assertEquals("微信登录", text(panel, R.id.user_name));
        assertEquals(View.GONE, panel.findViewById(R.id.logout).getVisibility());
        assertTrue(((TextView) panel.findViewById(R.id.about_us)).getCompoundDrawables()[0] instanceof ActionBarIcons);

        panel.findViewById(R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        panel.findViewById(R.id.about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        WeChatStandIn.setInstalled(false);
        UserHomeLayout noWechat = new UserHomeLayout(host, null);
        assertEquals("稀客", text(noWechat, R.id.user_name));
        assertEquals(View.GONE, noWechat.findViewById(R.id.icon_wexin).getVisibility());
    }

    @Test
    public void progressDialogReplaysItsMaxAndMessageAndShowsNumberAndPercent() {
        ProgressDialog dialog = new ProgressDialog(host);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(200);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, dialog.getMax());
        dialog.setProgress(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50/200", dialog.progressNumberView.getText().toString());
        assertEquals("25%", dialog.progressPercentView.getText().toString());

        ProgressDialog spinner = ProgressDialog.show(host, null, "正在加载");
        TextView message = (TextView) spinner.findViewById(R.id.message);
        assertEquals("正在加载", message.getText().toString());
    }

    @Test
    public void progressDialogShowsAProgressSetBeforeItIsShown() {
        ProgressDialog dialog = new ProgressDialog(host);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(200);
        dialog.setProgress(50);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, dialog.getProgress());
        assertEquals("50/200", dialog.progressNumberView.getText().toString());
    }
}
