/*
 * Top-level chat config holding all clusters. It derives two caches: a list of clusters that have
 * at least one visible group, and a map from group_id to each non-hidden group. Lookups by id,
 * bulletin reads and member-count updates all go through these caches. Both are built on first use
 * and kept, so they reflect the clusters as they were at that moment.
 */
package com.garmetro.map.entity.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatClustersConfig implements Serializable {

    public List<ChatClusterEntity> clusters = Collections.emptyList();

    private ArrayList<ChatClusterEntity> visibleClusters;
    private HashMap<String, ChatGroupEntity> visibleGroups;

    @JSONField(serialize = false)
    public List<ChatClusterEntity> getVisibleChatClusters() {
        if (visibleClusters == null) {
            visibleClusters = new ArrayList<>(clusters.size());
            for (ChatClusterEntity clusterEntity : clusters) {
                // A cluster whose groups are all hidden, or that has no groups, is left out, so
                // getChatClusterEntityById cannot return it either.
                if (clusterEntity.getVisibleChatGroups().size() > 0) {
                    visibleClusters.add(clusterEntity);
                }
            }
            visibleClusters.trimToSize();
        }
        return visibleClusters;
    }

    @JSONField(serialize = false)
    public @Nullable ChatClusterEntity getChatClusterEntityById(String id) {
        for (ChatClusterEntity chatClusterEntity : getVisibleChatClusters()) {
            // Returns the first visible cluster whose cluster_id equals the given id, or null when
            // none matches.
            if (chatClusterEntity.cluster_id.equals(id)) {
                return chatClusterEntity;
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public Map<String, ChatGroupEntity> getVisibleChatGroups() {
        if (visibleGroups == null) {
            visibleGroups = new HashMap<>();
            for (ChatClusterEntity chatClusterEntity : clusters) {
                // Reads each cluster's raw groups list and applies the same hidden test itself. If
                // a group_id appears in two clusters, the later cluster's group replaces the
                // earlier one in the map.
                for (ChatGroupEntity chatGroupEntity : chatClusterEntity.groups) {
                    if (!chatGroupEntity.hidden) {
                        visibleGroups.put(chatGroupEntity.group_id, chatGroupEntity);
                    }
                }
            }
        }
        return visibleGroups;
    }

    @JSONField(serialize = false)
    public @Nullable
    ChatGroupBulletinEntity getGroupBulletin(@NonNull String groupId) {
        ChatGroupEntity groupEntity = getVisibleChatGroups().get(groupId);
        if (groupEntity != null) {
            return groupEntity.bulletin;
        }
        return null;
    }

    public void updateGroupMemberCount(@NonNull String groupId, int count) {
        ChatGroupEntity groupEntity = getVisibleChatGroups().get(groupId);
        if (groupEntity != null) {
            // Changes the shared ChatGroupEntity in place, so the owning cluster's groups and
            // getTotalMembers see the new count; hidden or unknown ids are ignored.
            groupEntity.member_count = count;
        }
    }
}
