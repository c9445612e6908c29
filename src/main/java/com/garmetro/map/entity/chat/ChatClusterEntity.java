/*
 * Serializable chat cluster holding its groups and its area and city code lists. The lists start
 * as empty lists, so a value that is never set still iterates. The visible groups are filtered
 * once and cached, and the member total is built from them.
 */
package com.garmetro.map.entity.chat;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatClusterEntity implements Serializable {

    public String cluster_id;
    public String ename;
    public String name;
    public String head_img;
    public String intro_img;
    public String intro;
    public int order;
    public boolean show_cluster;

    public List<ChatGroupEntity> groups = Collections.emptyList();
    public List<String> areacodes = Collections.emptyList();
    public List<String> citycodes = Collections.emptyList();

    /**
     * Built on the first getVisibleChatGroups call and never rebuilt, so later changes to groups
     * or hidden flags do not show up here.
     */
    private ArrayList<ChatGroupEntity> visibleGroups;

    /**
     * serialize = false keeps this derived getter out of fastjson output.
     */
    @JSONField(serialize = false)
    public List<ChatGroupEntity> getVisibleChatGroups() {
        if (visibleGroups == null) {
            visibleGroups = new ArrayList<>(groups.size());
            for (ChatGroupEntity chatGroupEntity : groups) {
                if (!chatGroupEntity.hidden) {
                    visibleGroups.add(chatGroupEntity);
                }
            }
            visibleGroups.trimToSize();
        }
        return visibleGroups;
    }

    @JSONField(serialize = false)
    public int getTotalMembers() {
        int total = 0;
        for (ChatGroupEntity groupEntity : getVisibleChatGroups()) {
            total += groupEntity.member_count;
        }
        return total;
    }
}
