// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk 3.x), which Maven Central does not serve
// and which talks to the Weibo app: a Weibo post (text and picture).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
