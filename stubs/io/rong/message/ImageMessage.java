/*
 * Stands in for io.rong.message.ImageMessage of the Rong IM SDK 2.x, which can't be had (not served by
 * Maven Central, native, tied to the RongCloud service): an image message ("RC:ImgMsg") with its thumbnail and file.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.MessageTag;

@MessageTag("RC:ImgMsg")
public class ImageMessage extends MediaMessageContent {

    private Uri thumUri;

    private ImageMessage() {
    }

    public ImageMessage(byte[] data) {
        super(data);
        thumUri = uri(parse(data).getString("thumUri"));
    }

    public static ImageMessage obtain(Uri thumUri, Uri localUri) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.setLocalPath(localUri);
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return getLocalPath();
    }

    @Override
    public byte[] encode() {
        JSONObject json = mediaJson();
        json.put("thumUri", thumUri == null ? null : thumUri.toString());
        return bytes(json);
    }

    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel source) {
            return new ImageMessage(source.createByteArray());
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
}
