/*
 * Stands in for io.rong.imlib.model.MessageContent of the Rong IM SDK 2.x, which can't be had (not
 * served, native, a cloud service): the body of a message. Each type encodes itself to JSON for
 * the stand-in cloud and is rebuilt from those bytes by its (byte[]) constructor.
 */
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

public abstract class MessageContent implements Parcelable {

    private UserInfo userInfo;

    protected MessageContent() {
    }

    /** Rebuilds the sender's user info that travels with the content. */
    protected MessageContent(byte[] data) {
        JSONObject json = parse(data);
        JSONObject user = json.getJSONObject("user");
        if (user != null) {
            String portrait = user.getString("portrait");
            userInfo = new UserInfo(user.getString("id"), user.getString("name"), portrait == null ? null : Uri.parse(portrait));
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The content as the JSON bytes the cloud stores. */
    public abstract byte[] encode();

    protected JSONObject baseJson() {
        JSONObject json = new JSONObject(true);
        if (userInfo != null) {
            JSONObject user = new JSONObject(true);
            user.put("id", userInfo.getUserId());
            user.put("name", userInfo.getName());
            user.put("portrait", userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString());
            json.put("user", user);
        }
        return json;
    }

    protected static byte[] bytes(JSONObject json) {
        return json.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    protected static JSONObject parse(byte[] data) {
        if (data == null || data.length == 0) return new JSONObject();
        JSONObject json = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        return json == null ? new JSONObject() : json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }
}
