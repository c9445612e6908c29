/*
 * Stands in for io.rong.message.TextMessage of the Rong IM SDK 2.x, which can't be had (not served by
 * Maven Central, native, tied to the RongCloud service): a text message ("RC:TxtMsg").
 */
package io.rong.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {

    private String content;
    private String extra;

    private TextMessage() {
    }

    public TextMessage(byte[] data) {
        super(data);
        JSONObject json = parse(data);
        content = json.getString("content");
        extra = json.getString("extra");
    }

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
        json.put("content", content);
        json.put("extra", extra);
        return bytes(json);
    }

    public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel source) {
            return new TextMessage(source.createByteArray());
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
