// Stand-in for TedOnActivityResult (gun0912), not served by Maven Central in the version the code
// calls: the result listener.
package com.gun0912.tedonactivityresult.listener;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int resultCode, Intent data);
}
