package com.garmetro.map.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.utils.EventPublisher;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity to hand back its requests and answers (sign-in, share). They are
 * published as WECHAT_ON_REQ / WECHAT_ON_RESP events for whoever waits on them, then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatManager.getWxAPI().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeChatManager.getWxAPI().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        EventPublisher.publishEvent(EventPublisher.WECHAT_ON_REQ, req);
    }

    @Override
    public void onResp(BaseResp resp) {
        EventPublisher.publishEvent(EventPublisher.WECHAT_ON_RESP, resp);
    }
}
