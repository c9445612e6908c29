// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme), which Maven Central does not
// serve and which needs the LinkedME service: the content object carried by a deep link, passed in the
// "lmUniversalObject" intent extra.
package com.microquation.linkedme.android.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class LMUniversalObject implements Parcelable {
    private String title;
    private HashMap<String, String> metadata = new HashMap<>();

    public LMUniversalObject() {
    }

    public LMUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public LMUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public HashMap<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeSerializable(metadata);
    }

    @SuppressWarnings("unchecked")
    protected LMUniversalObject(Parcel in) {
        title = in.readString();
        metadata = (HashMap<String, String>) in.readSerializable();
    }

    public static final Creator<LMUniversalObject> CREATOR = new Creator<LMUniversalObject>() {
        @Override
        public LMUniversalObject createFromParcel(Parcel in) {
            return new LMUniversalObject(in);
        }

        @Override
        public LMUniversalObject[] newArray(int size) {
            return new LMUniversalObject[size];
        }
    };
}
