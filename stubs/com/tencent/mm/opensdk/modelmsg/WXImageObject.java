// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which Maven Central does not serve:
// a picture shared to WeChat, kept as JPEG bytes.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public static final int TYPE_IMAGE = 2;
    public byte[] imageData;

    public WXImageObject() {
    }

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        this.imageData = out.toByteArray();
    }

    @Override
    public int type() {
        return TYPE_IMAGE;
    }
}
