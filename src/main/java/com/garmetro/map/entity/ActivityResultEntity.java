/*
 * Result of an activity query: its configuration, plus how many users received the prize and which
 * users they were.
 */
package com.garmetro.map.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ActivityResultEntity {

    public ConfigEntity config;
    public long received_ts;
    public int received_count;
    public List<String> received_users;

    /**
     * Derived from received_ts: any positive timestamp counts as received, and 0 or a negative
     * value as not received; serialize = false keeps fastjson from writing it as a property.
     */
    @JSONField(serialize = false)
    public boolean isReceived() {
        return received_ts > 0;
    }

    @JSONField(serialize = false)
    public boolean isReceivedUsersEmpty() {
        return received_users == null || received_users.isEmpty();
    }

    public static class ConfigEntity {
        public String name;

        public String image;
        public List<String> steps;
        public String confirm_title;
        public String confirm_msg;

        public String login_title;
        public String login_msg;
        public String prize_id;
    }

}
