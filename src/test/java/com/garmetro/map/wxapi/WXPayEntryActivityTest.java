package com.garmetro.map.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.entity.WeChatPrepayEntity;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    private final List<PayResp> answers = new ArrayList<>();
    private final EventObserver observer = (event, data) -> answers.add((PayResp) data);

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
        EventPublisher.addObserver(observer, EventPublisher.WECHAT_ON_PAY_RESP);
    }

    @After
    public void tearDown() {
        EventPublisher.removeObserver(observer);
    }

    private PayResp pay(String prepayId) {
        WeChatPrepayEntity order = new WeChatPrepayEntity();
        order.prepay_id = prepayId;
        order.price = 30000;
        WeChatManager.launchWeChatPay(order);
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        return answers.get(answers.size() - 1);
    }

    @Test
    public void weChatPayAnswersUnpaidUnlessTheTestSaysPaidAndTheOrderComesBack() {
        PayResp unpaid = pay("p_unpaid");
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, unpaid.errCode);

        WeChatStandIn.answerPaymentsAsPaid(true);
        PayResp paid = pay("p_paid");
        assertEquals(BaseResp.ErrCode.ERR_OK, paid.errCode);
        assertEquals("p_paid", JSONObject.parseObject(paid.extData).getString("prepay_id"));
        assertEquals(30000, JSONObject.parseObject(paid.extData).getIntValue("price"));
    }
}
