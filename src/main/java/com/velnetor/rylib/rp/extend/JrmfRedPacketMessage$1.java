/*
 * Parcelable.Creator that rebuilds JrmfRedPacketMessage objects through their Parcel constructor
 * and allocates typed arrays of the requested size.
 */
package com.velnetor.rylib.rp.extend;

import android.os.Parcel;
import android.os.Parcelable;

final class JrmfRedPacketMessage$1 implements Parcelable.Creator {
    public final JrmfRedPacketMessage createFromParcel(Parcel parcel) {
        return new JrmfRedPacketMessage(parcel);
    }

    public final JrmfRedPacketMessage[] newArray(int size) {
        return new JrmfRedPacketMessage[size];
    }
}
