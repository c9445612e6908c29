/*
 * One chat group inside a cluster; the visible-group getters drop groups whose hidden flag is set,
 * and member_count can be updated in place.
 */
package com.garmetro.map.entity.chat;

import java.io.Serializable;

public class ChatGroupEntity implements Serializable {
    public String group_id;
    public String group_name;
    public String group_ename;
    public String intro_img;
    public String thumbnail;
    public int member_count;
    public boolean hidden;
    public ChatGroupBulletinEntity bulletin;
}
