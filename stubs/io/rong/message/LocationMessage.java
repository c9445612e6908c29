/*
 * Stands in for io.rong.message.LocationMessage of the Rong IM SDK 2.x, which can't be had (not served by
 * Maven Central, native, tied to the RongCloud service): a location message ("RC:LBSMsg"): a point, a place name and a map thumbnail.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:LBSMsg")
public class LocationMessage extends MessageContent {

    private double lat;
    private double lng;
    private String poi;
    private Uri imgUri;
    private String extra;

    private LocationMessage() {
    }

    public LocationMessage(byte[] data) {
        super(data);
        JSONObject json = parse(data);
        lat = json.getDoubleValue("latitude");
        lng = json.getDoubleValue("longitude");
        poi = json.getString("poi");
        String img = json.getString("imgUri");
        imgUri = img == null ? null : Uri.parse(img);
        extra = json.getString("extra");
    }

    public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
        LocationMessage message = new LocationMessage();
        message.lat = lat;
        message.lng = lng;
        message.poi = poi;
        message.imgUri = imgUri;
        return message;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    public Uri getImgUri() {
        return imgUri;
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
        json.put("latitude", lat);
        json.put("longitude", lng);
        json.put("poi", poi);
        json.put("imgUri", imgUri == null ? null : imgUri.toString());
        json.put("extra", extra);
        return bytes(json);
    }

    public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {
        @Override
        public LocationMessage createFromParcel(Parcel source) {
            return new LocationMessage(source.createByteArray());
        }

        @Override
        public LocationMessage[] newArray(int size) {
            return new LocationMessage[size];
        }
    };
}
