/*
 * Forwards screen-off, screen-on and user-present broadcasts to the ScreenStateListener given at
 * construction. onReceive maps the action to a code and then calls the matching listener method.
 */
package com.garmetro.map.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockScreenBroadcastReceiver extends BroadcastReceiver {
    ScreenStateListener listener;

    public interface ScreenStateListener {
        void onScreenOff();

        void onScreenOn();

        void onUserPresent();
    }

    public LockScreenBroadcastReceiver(ScreenStateListener screenStateListener) {
        this.listener = screenStateListener;
    }

    public void onReceive(Context context, Intent intent) {
        int c = -1;
        String action = intent.getAction();
        int hashCode = action.hashCode();
        // The hash comparisons only pick a branch; each branch still confirms the action with
        // equals, because different strings can share a hash code. Unmatched actions leave c at -1
        // and fall to the default, which does nothing.
        if (hashCode == -2128145023) {
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                c = 1;
            }
        } else if (hashCode != -1454123155) {
            if (hashCode == 823795052 && action.equals(Intent.ACTION_USER_PRESENT)) {
                c = 2;
            }
        } else {
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                c = 0;
            }
        }
        switch (c) {
            case 0:
                this.listener.onScreenOn();
                return;
            case 1:
                this.listener.onScreenOff();
                return;
            case 2:
                this.listener.onUserPresent();
                return;
            default:
                return;
        }
    }
}
