// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which Maven Central does not serve:
// creates the handle that talks to the stand-in WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatStandIn.Api(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }
}
