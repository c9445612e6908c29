// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk 3.x), which Maven Central does not serve
// and which talks to the Weibo app: the request that posts a message to Weibo.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
