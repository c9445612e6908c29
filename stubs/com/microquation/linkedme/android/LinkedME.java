// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme), which Maven Central does not
// serve and which needs the LinkedME service: the SDK entry class; only its log tag is used here.
package com.microquation.linkedme.android;

public final class LinkedME {
    public static final String TAG = "LinkedME";

    private LinkedME() {
    }
}
