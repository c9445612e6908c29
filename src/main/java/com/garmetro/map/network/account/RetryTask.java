/*
 * Timer task that re-sends the device report when DeviceReporter.scheduleRetry fires.
 */
package com.garmetro.map.network.account;

import java.util.TimerTask;

final class RetryTask extends TimerTask {
    RetryTask() {
    }

    public final void run() {
        DeviceReporter.sendRequest();
    }
}
