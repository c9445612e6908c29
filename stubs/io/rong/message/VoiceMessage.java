/*
 * Stands in for io.rong.message.VoiceMessage of the Rong IM SDK 2.x, which can't be had (not served by
 * Maven Central, native, tied to the RongCloud service): a voice message ("RC:VcMsg"): the recording's uri and length.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:VcMsg")
public class VoiceMessage extends MessageContent {

    private Uri uri;
    private int duration;
    private String extra;

    private VoiceMessage() {
    }

    public VoiceMessage(byte[] data) {
        super(data);
        JSONObject json = parse(data);
        String u = json.getString("uri");
        uri = u == null ? null : Uri.parse(u);
        duration = json.getIntValue("duration");
        extra = json.getString("extra");
    }

    public static VoiceMessage obtain(Uri uri, int duration) {
        VoiceMessage message = new VoiceMessage();
        message.uri = uri;
        message.duration = duration;
        return message;
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public byte[] encode() {
        JSONObject json = baseJson();
        json.put("uri", uri == null ? null : uri.toString());
        json.put("duration", duration);
        json.put("extra", extra);
        return bytes(json);
    }

    public static final Creator<VoiceMessage> CREATOR = new Creator<VoiceMessage>() {
        @Override
        public VoiceMessage createFromParcel(Parcel source) {
            return new VoiceMessage(source.createByteArray());
        }

        @Override
        public VoiceMessage[] newArray(int size) {
            return new VoiceMessage[size];
        }
    };
}
