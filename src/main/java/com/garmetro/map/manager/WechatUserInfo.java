/*
 * Holds one user's profile fields as a serializable record, and offers a static helper that
 * rewrites a head image URL to a sized variant; the size constants are the values callers pass to
 * that helper.
 */
package com.garmetro.map.manager;

import java.io.Serializable;

/**
 * 微信用户信息格式
 */
public class WechatUserInfo implements Serializable {

    // 用于获取头像 Uri 的 size
    public static final int WX_HEAD_IMG_SIZE_ORIGINAL = 0;
    public static final int WX_HEAD_IMG_SIZE_132      = 132;
    public static final int WX_HEAD_IMG_SIZE_96       = 96;
    public static final int WX_HEAD_IMG_SIZE_64       = 64;
    public static final int WX_HEAD_IMG_SIZE_46       = 46;

    public String openid;
    public String nickname;
    public int    sex;
    public String province;
    public String country;
    public String headimgurl;
    public String unionid;

    public static String getHeadImgUrl(String url, int size) {
        if (url == null) {
            url = "";
        } else if (url.endsWith("/0")) {
            int tryIgnoreSize = 46;
            if (size <= 46) {
                tryIgnoreSize = 46;
            } else if (size <= 64) {
                tryIgnoreSize = 64;
            } else if (size <= 96) {
                tryIgnoreSize = 96;
            } else if (size <= 132) {
                tryIgnoreSize = 132;
            } else {
                tryIgnoreSize = 0;
            }

            if (tryIgnoreSize != 0) {
                url = url.substring(0, url.length() - 1) + tryIgnoreSize;
            }
        }
        return url;
    }
}
