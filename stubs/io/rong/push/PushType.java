/*
 * Stands in for io.rong.push.PushType of the Rong push SDK, which can't be had (not served by
 * Maven Central): the push channel a notification came through.
 */
package io.rong.push;

public enum PushType {
    RONG, HUAWEI, XIAOMI, MEIZU, FCM, OPPO, VIVO
}
