package com.garmetro.map.entity.chat;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Serializable, so customService must stay Serializable as well.
 */
public class RcAccountEntity implements Serializable {
    public String rcId;
    public String rcName;
    public String rcPortrait;
    public String rcToken;

    public ChatCustomServiceEntity customService;

    /**
     * Kept out of fastjson serialization, so no extra key is written.
     */
    @JSONField(serialize = false)
    public boolean isValid() {
        return TextUtils.isEmpty(rcId) ||  TextUtils.isEmpty(rcToken);
    }

}
