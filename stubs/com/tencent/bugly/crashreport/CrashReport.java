/*
 * Stand-in for the Bugly crash-report SDK (an analytics service that uploads to its maker's
 * servers, and that ends the process on an uncaught exception): it keeps the strategy, the user id
 * and the user data in memory, and sends and installs nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class CrashReport {
    private static final Map<String, String> userData = new HashMap<>();
    private static String userId;
    private static UserStrategy strategy;
    private static boolean developmentDevice;

    private CrashReport() {
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy userStrategy) {
        strategy = userStrategy;
    }

    public static void setUserId(Context context, String id) {
        userId = id;
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static class UserStrategy {
        private boolean uploadProcess;
        private String appVersion;
        private String appPackageName;
        private String appChannel;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) { this.uploadProcess = uploadProcess; }

        public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

        public void setAppPackageName(String appPackageName) { this.appPackageName = appPackageName; }

        public void setAppChannel(String appChannel) { this.appChannel = appChannel; }
    }
}
