/*
 * Measures network round-trip delay to a stats endpoint and reports it with each ping. Init builds
 * the single instance, which listens for config changes: a positive ping interval sends a "launch"
 * ping and subscribes to foreground and background events, while zero or less unsubscribes, clears
 * queued messages and cancels requests. After each ping completes, its callback schedules the next
 * "normal" ping on a main-looper handler after the configured interval, unless the app is in the
 * background. Going to the background sends "inactive", and returning to the foreground sends
 * "active". The delay counters are updated in the response callback and read by sendPing and
 * getPingStatus.
 */
package com.garmetro.map.manager;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.StatsApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import okhttp3.Request;

public final class PingMonitor implements Handler.Callback, EventObserver {

    private static PingMonitor instance;
    private static final int MSG_PING = 1;
    private static final String NO_NETWORK = "no_network";
    private Handler handler;
    private ConnectivityManager connectivityManager;

    private long lastDelay = 0;
    private long totalDelay = 0;

    /**
     * Starts at 1, so it is always one more than the number of successful pings, and averages
     * divide by pingCount - 1; after three successes it is 4 and the average is totalDelay / 3.
     */
    private int pingCount = 1;

    private PingMonitor() {
        EventPublisher.addObserver(this, "AppConfigChanged");
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.connectivityManager = (ConnectivityManager) CKMapApplication.getContext().getSystemService(CKMapApplication.getContext().CONNECTIVITY_SERVICE);
    }

    /**
     * getInstance returns null until this has run.
     */
    public static void Init() {
        PingMonitor.instance = new PingMonitor();
    }

    public static PingMonitor getInstance() {
        return PingMonitor.instance;
    }

    /**
     * Only the immediate "launch" ping is sent here; the repeating cycle continues from that
     * ping's callback.
     */
    private void startPing() {
        EventPublisher.addObserver(this, "ApplicationEntersForeground");
        EventPublisher.addObserver(this, "ApplicationEntersBackground");
        this.sendPing(new StatsApi.StatsEvent("launch", this.getNetworkType()));
    }

    private void stopPing() {
        EventPublisher.removeObserver(this, "ApplicationEntersForeground");
        EventPublisher.removeObserver(this, "ApplicationEntersBackground");
        // A null token removes every queued message on this handler, so no scheduled ping fires
        // after stopping; the monitor passed to cancelRequests is the same object given as the
        // first argument of StatsApi.ping.
        this.handler.removeCallbacksAndMessages(null);
        BaseRequest.cancelRequests(this);
    }

    @Override
    public final void onObserverEvent(String eventName, Object userInfo) {
        switch (eventName) {
            case "AppConfigChanged":
                int intervalMs = AppConfig.getPingIntervalMs();
                if (intervalMs > 0) {
                    this.startPing();
                } else {
                    this.stopPing();
                }
                break;
            case "ApplicationEntersForeground":
                // An "active" ping is sent only after at least one successful ping has been
                // counted.
                if (this.pingCount > 1) {
                    this.sendPing(new StatsApi.StatsEvent("active", this.getNetworkType()));
                }
                break;
            case "ApplicationEntersBackground":
                this.sendPing(new StatsApi.StatsEvent("inactive", this.getNetworkType()));
                break;
        }
    }

    private void sendPing(StatsApi.StatsEvent statsEvent) {
        // Drops any queued ping so that an event-triggered ping replaces the scheduled one; the
        // new ping's callback schedules a fresh one.
        this.handler.removeMessages(MSG_PING);
        if (this.pingCount > 1) {
            // Example: totalDelay 300 with pingCount 4 reports an average of 100.
            statsEvent.averageDelay(this.totalDelay / (this.pingCount - 1)).lastDelay(this.lastDelay);
        }
        statsEvent.requestCount(this.pingCount);
        statsEvent.youtubeStatus(YoutubeReachabilityChecker.getInstance().getLastCheckStatus());
        // The send time is stored as the callback's tag and read back in onResponse to measure
        // elapsed time.
        StatsApi.ping(this, statsEvent, new ResultCallback<CKHTTPJsonResponse>(System.currentTimeMillis()) {
            @Override
            public final void onError(Request request, Exception e) {
                // While in the background no further ping is queued; a later foreground event
                // restarts the cycle through sendPing.
                if (CKMapApplication.getInstance().isInBackground()) {
                    return;
                }
                PingMonitor.this.handler.sendEmptyMessageDelayed(MSG_PING, AppConfig.getPingIntervalMs());
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    long startMs = (long) tag;
                    long endMs = System.currentTimeMillis();
                    long serverCost = response.data.getLongValue("cost");
                    // Server processing time ("cost") is subtracted, e.g. sent at 1000, received
                    // at 1250, cost 50 gives lastDelay 200. Counters change only on OK responses,
                    // but a non-OK reply still schedules the next ping below.
                    PingMonitor.this.lastDelay = endMs - startMs - serverCost;
                    PingMonitor.this.totalDelay += PingMonitor.this.lastDelay;
                    PingMonitor.this.pingCount++;
                }
                if (CKMapApplication.getInstance().isInBackground()) {
                    return;
                }
                PingMonitor.this.handler.sendEmptyMessageDelayed(MSG_PING, AppConfig.getPingIntervalMs());
            }
        });
    }

    /**
     * Falls back to NO_NETWORK when there is no connectivity service or no active network;
     * otherwise returns Android's type name such as "WIFI" or "MOBILE".
     */
    private String getNetworkType() {
        if (this.connectivityManager == null) {
            return NO_NETWORK;
        }
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return NO_NETWORK;
        }
        return activeNetwork.getTypeName();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PING:
                this.sendPing(new StatsApi.StatsEvent("normal", this.getNetworkType()));
                break;
        }
        // Every message is reported as handled, including unknown what values.
        return true;
    }

    public final String getPingStatus() {
        // Before the first success the average is reported as 0, which also avoids dividing by
        // zero.
        long averageMs = this.pingCount <= 1 ? 0 : this.totalDelay / (this.pingCount - 1);
        return "Ping Count: " + this.pingCount + "\n"
                + "Last Delay MS: " + this.lastDelay + "\n"
                + "Average Delay MS: " + averageMs;
    }
}
