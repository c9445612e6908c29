/*
 * Parcelable.Creator for JrmfRedPacketOpenedMessage: createFromParcel delegates to the class's
 * Parcel constructor, and newArray allocates a typed array of the requested size.
 */
package com.velnetor.rylib.rp.extend;

import android.os.Parcel;
import android.os.Parcelable;

final class JrmfRedPacketOpenedMessage$1 implements Parcelable.Creator<JrmfRedPacketOpenedMessage> {
    public final JrmfRedPacketOpenedMessage createFromParcel(Parcel parcel) {
        return new JrmfRedPacketOpenedMessage(parcel);
    }

    public final JrmfRedPacketOpenedMessage[] newArray(int size) {
        return new JrmfRedPacketOpenedMessage[size];
    }
}
