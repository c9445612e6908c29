/*
 * Polls whether YouTube answers an HTTP HEAD request and keeps the latest outcome with its time.
 * startCheck() checks at once, and every result, success or failure, schedules the next check 10
 * seconds later through a Handler message until stopCheck() clears the flag. While the app is in
 * the background, no request is sent and the check is only postponed.
 */
package com.garmetro.map.manager;

import android.os.Handler;
import android.os.Message;

import com.garmetro.map.activity.CKMapApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检查YouTube的可到达性
 */
public final class YoutubeReachabilityChecker {

    // 检查间隔 10秒
    private static final long CHECK_INTERVAL_MS = 10 * 1000;

    private static final int MSG_CHECK = 1;

    private static YoutubeReachabilityChecker instance = null;

    // 最后一次检测的结果
    private static CheckStatus lastCheckStatus;
    // 检测是否启动
    private static boolean checkRunning = false;

    private static String checkUrl = "https://www.youtube.com";

    /**
     * The no-argument constructor binds this handler to the Looper of the thread that first calls
     * getInstance().
     */
    private Handler handler = new Handler(){
        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK) {
                checkReachability();
            }
        }
    };

    // 用于验证YouTube可到达性的HTTP链接
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    public static YoutubeReachabilityChecker getInstance() {
        if (instance == null) {
            instance = new YoutubeReachabilityChecker();
        }
        return instance;
    }

    private YoutubeReachabilityChecker() {
    }

    /**
     * Null until the first request completes; after that the same object is updated in place on
     * each check.
     */
    public final CheckStatus getLastCheckStatus() {
        return lastCheckStatus;
    }

    private void checkReachability() {
        // 检测是否启动
        if (!checkRunning) return;

        // 检测APP是否退到了后台, 如果是就稍后再检测
        if (CKMapApplication.getInstance().isInBackground()) {
            handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL_MS);
            return;
        }

        Request req = new Request.Builder().url(checkUrl).head().build();
        // The callback runs on an OkHttp worker thread, so recordResult writes the shared status
        // from there.
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, IOException e) {
                recordResult(false);
            }

            @Override
            public final void onResponse(Call call, Response res) throws IOException {
                // Only 200, 301 and 302 count as reachable; any other status, such as 503, is
                // recorded as unreachable.
                int code = res.code();
                // 如果可以正常得到HTTP状态码back, 便为可以访问
                recordResult(
                    code == HttpURLConnection.HTTP_OK ||
                    code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_MOVED_TEMP
                );
            }

            private void recordResult(boolean reachable) {
                if (lastCheckStatus == null) {
                    lastCheckStatus = new CheckStatus();
                }
                lastCheckStatus.reachable = reachable;
                lastCheckStatus.timestamp = Calendar.getInstance().getTimeInMillis();
                // 10秒后重新检测
                handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL_MS);
            }
        });
    }

    public final void startCheck() {
        checkRunning = true;
        checkReachability();
    }

    /**
     * A request already in flight still schedules one message, but checkReachability then returns
     * at once because the flag is false.
     */
    public final void stopCheck() {
        checkRunning = false;
        handler.removeMessages(MSG_CHECK);
    }

    public static final class CheckStatus {

        protected boolean reachable;
        protected long timestamp;

        public final boolean isReachable() {
            return reachable;
        }

        public final long getTimestamp() {
            return timestamp;
        }
    }

}
