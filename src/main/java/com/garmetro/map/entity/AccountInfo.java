/*
 * Serializable account record with public fields and getters; getNickname and getAvatar turn a
 * null field into an empty string, while the other getters return the raw value, which may be
 * null.
 */
package com.garmetro.map.entity;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    public String avatar;
    public String nickname;

    public String ckid;

    public int sex;

    public int v_type;
    public String v_info;

    public String token;

    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    public static final int V_TYPE_NONE = 0;
    public static final int V_TYPE_NORMAL = 20;
    public static final int V_TYPE_OFFICIAL = 10;

    /**
     * Maps SEX_FEMALE and SEX_MALE to their labels; any other value, including the default 0 of an
     * unset field, gets the unknown label.
     */
    public String getSexName() {
        if (sex == SEX_FEMALE) {
            return "女";
        } else if (sex == SEX_MALE) {
            return "男";
        } else {
            return "未知";
        }
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public int getV_type() {
        return v_type;
    }

    public String getV_info() {
        return v_info;
    }

    public String getCkid() {
        return ckid;
    }

    public String getToken() {
        return token;
    }

}
