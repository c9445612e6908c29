// Stand-in for bigkoo Android-PickerView 4.x: the library cannot be had from Maven Central.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object o);
}
