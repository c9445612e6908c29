/*
 * Stand-in for ZXingLite 1.x (com.github.jenly1314, not served in the 1.x version the code
 * calls): the members the app calls. Album images are decoded for real with zxing core; this
 * stand-in has no camera preview (the device is Robolectric's), so camera results come only
 * through onResult.
 */
package com.king.zxing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

/** A scanning screen: shows the subclass's layout and hands each decoded code to onResult. */
public class CaptureActivity extends AppCompatActivity {
    private final BeepManager beepManager = new BeepManager();
    private boolean decoding = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
    }

    public int getLayoutId() {
        return 0;
    }

    public boolean isContinuousScan() {
        return false;
    }

    public BeepManager getBeepManager() {
        return beepManager;
    }

    /** Decoding resumes after a result when the scan is not continuous. */
    public void restartPreviewAndDecode() {
        decoding = true;
    }

    /** Hands a decoded code on while decoding; a non-continuous scan then waits for restart. */
    public void handleDecode(Result result) {
        if (!decoding) {
            return;
        }
        decoding = isContinuousScan();
        onResult(result);
    }

    public void onResult(Result result) {
    }
}
