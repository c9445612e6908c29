// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk 3.x), which Maven Central does not serve
// and which talks to the Weibo app: the app's handle on the Weibo app.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, BaseRequest request);
}
