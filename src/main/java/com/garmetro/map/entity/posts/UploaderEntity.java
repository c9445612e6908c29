/*
 * Identifies a post's user by ckid, with a nickname, an avatar, and the v_info and v_type fields.
 */
package com.garmetro.map.entity.posts;

import java.io.Serializable;

public class UploaderEntity implements Serializable {
    public String ckid;
    public String nickname;
    public String avatar;
    public String v_info;
    public int v_type;
}
