/*
 * Stands in for io.rong.message.MediaMessageContent of the Rong IM SDK 2.x, which can't be had (not served by
 * Maven Central, native, tied to the RongCloud service): the base of messages that carry a file (local and remote uri).
 */
package io.rong.message;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.model.MessageContent;

public abstract class MediaMessageContent extends MessageContent {

    private Uri localPath;
    private Uri mediaUrl;
    private String extra;

    protected MediaMessageContent() {
    }

    protected MediaMessageContent(byte[] data) {
        super(data);
        JSONObject json = parse(data);
        localPath = uri(json.getString("localPath"));
        mediaUrl = uri(json.getString("mediaUrl"));
        extra = json.getString("extra");
    }

    protected static Uri uri(String s) {
        return s == null ? null : Uri.parse(s);
    }

    protected JSONObject mediaJson() {
        JSONObject json = baseJson();
        json.put("localPath", localPath == null ? null : localPath.toString());
        json.put("mediaUrl", mediaUrl == null ? null : mediaUrl.toString());
        json.put("extra", extra);
        return json;
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Uri localPath) {
        this.localPath = localPath;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
