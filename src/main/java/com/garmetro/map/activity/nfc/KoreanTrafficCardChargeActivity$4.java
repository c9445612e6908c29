package com.garmetro.map.activity.nfc;

import com.garmetro.map.entity.WeChatPrepayEntity;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import okhttp3.Request;

/**
 * Prepay callback. Both paths dismiss the progress first so the back-blocking dialog never stays
 * up.
 */
final class KoreanTrafficCardChargeActivity$4 extends ResultCallback<CKHTTPJsonResponse> {
    final KoreanTrafficCardChargeActivity activity;

    KoreanTrafficCardChargeActivity$4(KoreanTrafficCardChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError(Request request, Exception e) {
        this.activity.setTranslucentStatusFlag();
        CKUtil.showCenterShortToast(this.activity, "充值失败，请稍后重试");
    }

    @Override
    public final void onResponse(CKHTTPJsonResponse resp) {
        this.activity.setTranslucentStatusFlag();
        if (resp.isRespOK()) {
            // The toast covers only a failed launch. The payment outcome arrives later as a
            // WechatOnPayResp event.
            if (!WeChatManager.launchWeChatPay(resp.data.toJavaObject(WeChatPrepayEntity.class))) {
                CKUtil.showCenterShortToast(this.activity, "充值失败，请稍后重试");
            }
        } else {
            // Shows the server's message as given.
            CKUtil.showCenterShortToast(this.activity, resp.msg);
        }
    }
}
