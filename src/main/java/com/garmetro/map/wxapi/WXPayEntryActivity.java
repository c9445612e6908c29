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
 * WeChat starts this activity with the outcome of a WeChat Pay order; it is published as
 * WECHAT_ON_PAY_RESP (a PayResp) for the charge screen, then it closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
    }

    @Override
    public void onResp(BaseResp resp) {
        EventPublisher.publishEvent(EventPublisher.WECHAT_ON_PAY_RESP, resp);
    }
}
