package com.garmetro.map.fragment.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CKWebPageTest {
    private static final String PAGE = "http://127.0.0.1/help/faq.html";

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
    }

    /** A page opened as the app opens one (CKWebActivity.startGeneralActivity), with the more menu. */
    private static CKWebActivity openPage() {
        return openPage(PAGE);
    }

    private static CKWebActivity openPage(String url) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CKWebActivity.startGeneralActivity(from, url, true,
                new ArrayList<>(Arrays.asList(CkWebMoreOptionView.Type.Refresh, CkWebMoreOptionView.Type.CopyUrl)), "帮助");
        Intent intent = shadowOf(from).getNextStartedActivity();
        CKWebActivity page = Robolectric.buildActivity(CKWebActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The page follows a link: the app's WebViewClient sees it first. */
    private static void follow(CKWebActivity page, String url) {
        WebView webView = find(page.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ckCommandsFromThePageCopyTextAndShareToWeChat() {
        CKWebActivity page = openPage();
        assertEquals(PAGE, shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        follow(page, "http://127.0.0.1/ck_command?command=copy_text&text=%25E4%25BC%259A%25E5%2591%2598%25E7%25A0%2581%2520A12");
        assertEquals("会员码 A12", clipboard());

        WeChatStandIn.setInstalled(true);
        follow(page, "http://127.0.0.1/ck_command?command=share_wechat&to=timeline&title=T&desc=D&url=http%3A%2F%2F127.0.0.1%2Fe");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatStandIn.sentRequests().get(WeChatStandIn.sentRequests().size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://127.0.0.1/e", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void aPageFromAnotherSiteRunsNoCkCommand() {
        // e.g. a link from a chat message: the page is not one of the app's server
        CKWebActivity page = openPage("https://example.com/topic.html");

        follow(page, "https://example.com/ck_command?command=copy_text&text=A12");
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(cm.hasPrimaryClip());
    }

    @Test
    public void theMoreMenuCopiesThePagesUrl() {
        CKWebActivity page = openPage();
        View more = page.findViewById(R.id.ckWebMoreOptionView);
        page.findViewById(R.id.textMoreOperation).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());

        RecyclerView list = more.findViewById(R.id.listView);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        int copy = adapter.getData().indexOf(CkWebMoreOptionView.Type.CopyUrl);
        adapter.getOnItemClickListener().onItemClick(adapter, null, copy);
        assertEquals(PAGE, clipboard());
        assertEquals(View.GONE, more.getVisibility());
    }
}
