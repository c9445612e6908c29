/*
 * Stands in for io.rong.imlib.model.GroupUserInfo of the Rong IM SDK 2.x, which can't be had (not
 * served, native, a cloud service): a user's nickname inside one group.
 */
package io.rong.imlib.model;

public class GroupUserInfo {

    private final String groupId;
    private final String userId;
    private final String nickname;

    public GroupUserInfo(String groupId, String userId, String nickname) {
        this.groupId = groupId;
        this.userId = userId;
        this.nickname = nickname;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }
}
