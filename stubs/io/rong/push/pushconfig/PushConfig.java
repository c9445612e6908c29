/*
 * Stands in for io.rong.push.pushconfig.PushConfig of the Rong push SDK, which can't be had (not
 * served by Maven Central): which vendor push channels are enabled, with their app ids.
 */
package io.rong.push.pushconfig;

public class PushConfig {

    private boolean hwPushEnabled;
    private String miAppId;
    private String miAppKey;

    public boolean isHWPushEnabled() {
        return hwPushEnabled;
    }

    public String getMiAppId() {
        return miAppId;
    }

    public String getMiAppKey() {
        return miAppKey;
    }

    public static class Builder {
        private final PushConfig config = new PushConfig();

        public Builder enableHWPush(boolean enable) {
            config.hwPushEnabled = enable;
            return this;
        }

        public Builder enableMiPush(String appId, String appKey) {
            config.miAppId = appId;
            config.miAppKey = appKey;
            return this;
        }

        public PushConfig build() {
            return config;
        }
    }
}
