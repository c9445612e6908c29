/*
 * Serializable customer-service profile with display fields and a list of WeChat groups, each
 * carrying an id, name, description, image and member count.
 */
package com.garmetro.map.entity.chat;

import java.io.Serializable;
import java.util.List;

public class ChatCsInfoEntity implements Serializable {
    public String                name;
    public String                portrait;
    public String                title;
    public String                desc;
    public String                cktrip_wechat_id;
    public List<WeChatGroupEntity> wechat_groups;

    /**
     * member_count is held as a String, not as a number.
     */
    public static class WeChatGroupEntity implements Serializable {
        public String wechat_id;
        public String member_count;
        public String name;
        public String desc;
        public String img;

    }

}
