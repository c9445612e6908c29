// Stand-in for bigkoo Android-PickerView 4.x: the library cannot be had from Maven Central. Called with the custom layout once it is inflated.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
