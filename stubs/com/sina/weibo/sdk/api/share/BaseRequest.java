// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk 3.x), which Maven Central does not serve
// and which talks to the Weibo app: a request handed to the Weibo app.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
