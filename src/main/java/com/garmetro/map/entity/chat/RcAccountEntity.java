/*
 * Serializable chat account: id, name, portrait, token, an attached customer-service agent and
 * per-group settings; the helper getters are kept out of fastjson output.
 */
package com.garmetro.map.entity.chat;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;

public class RcAccountEntity implements Serializable {
    public String rcId;
    public String rcName;
    public String rcPortrait;
    public String rcToken;

    public ChatCustomServiceEntity customService;

    /**
     * Per-group chat settings of this account, keyed by group id.
     */
    public HashMap<String, GroupSettingEntity> groupSettings;

    @JSONField(serialize = false)
    public GroupSettingEntity getGroupSettingByGroupId(String groupId) {
        // Null when the map is unset or has no entry for the group id.
        return groupSettings == null ? null : groupSettings.get(groupId);
    }

    @JSONField(serialize = false)
    public boolean isValid() {
        // Needs id and token both non-null and non-empty; name and portrait are not checked.
        return !TextUtils.isEmpty(rcId) && !TextUtils.isEmpty(rcToken);
    }

}
