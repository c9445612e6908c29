// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk 3.x), which Maven Central does not serve
// and which talks to the Weibo app: creates the handle. The stand-in plays a phone with Weibo installed (setInstalled to change
// that); every request sent is kept in sentRequests() so a test can see what was shared.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class WeiboShareSDK {
    private static boolean installed = true;
    private static final List<BaseRequest> sent = new ArrayList<>();

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return installed;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return installed;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return installed;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                if (!installed || request == null) {
                    return false;
                }
                sent.add(request);
                return true;
            }
        };
    }

    public static void setInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    public static List<BaseRequest> sentRequests() {
        return sent;
    }
}
