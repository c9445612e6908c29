/*
 * Stand-in for ZXingLite 1.x (com.github.jenly1314, not served in the 1.x version the code
 * calls): the members the app calls. Album images are decoded for real with zxing core; this
 * stand-in has no camera preview (the device is Robolectric's), so camera results come only
 * through onResult.
 */
package com.king.zxing;

/** Whether a decoded code beeps and vibrates. */
public class BeepManager {
    private boolean playBeep = true;
    private boolean vibrate = true;

    public void setPlayBeep(boolean playBeep) { this.playBeep = playBeep; }

    public void setVibrate(boolean vibrate) { this.vibrate = vibrate; }

    public boolean isPlayBeep() { return playBeep; }

    public boolean isVibrate() { return vibrate; }
}
