package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        CKMapApplication.isDebugBuild = true;
    }

    private static View option(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static SettingActivity share(String optionText) {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
        StartTestSupport.tap(setting.findViewById(R.id.myItemShare));
        option(ShadowDialog.getLatestDialog(), optionText).performClick();
        return setting;
    }

    @Test
    public void sharingTheAppSendsItsPageToAWeChatFriendOrMomentsAndItsTextToWeibo() {
        share("微信好友");
        share("微信朋友圈");
        share("新浪微博");

        List<?> sent = WeChatStandIn.sentRequests();
        SendMessageToWX.Req friend = (SendMessageToWX.Req) sent.get(sent.size() - 2);
        SendMessageToWX.Req moments = (SendMessageToWX.Req) sent.get(sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals("https://maps.example", ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
        assertTrue(friend.message.thumbData.length > 0);

        SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest)
                WeiboShareSDK.sentRequests().get(WeiboShareSDK.sentRequests().size() - 1);
        assertTrue(weibo.multiMessage.textObject.text.length() > 0);
    }

    @Test
    public void withoutWeChatNothingIsShared() {
        WeChatStandIn.setInstalled(false);
        share("微信好友");
        assertTrue(WeChatStandIn.sentRequests().isEmpty());
    }
}
