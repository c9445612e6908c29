/*
 * Static helpers that read the logged-in user's ID from the RongIMClient singleton, and look up a
 * user's name or portrait URI through RongUserInfoManager. The four name and portrait methods
 * start from an empty string and return it unchanged when the cached UserInfo, its name or its
 * portrait is missing, so they never return null.
 */
package com.velnetor.rylib.rp.extend;

import com.velnetor.rylib.common.util.q;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class CurrentUser {
    /**
     * @return 当前用户的ID
     */
    public static String getUserId(){
        return RongIMClient.getInstance().getCurrentUserId();
    }
    /**
     * @return 当前用户的昵称
     */
    public static String getName(){
        // The lookup uses the current user's ID, so the result depends on what RongIMClient
        // reports as logged in.
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(getUserId());
        // An empty string is returned when no UserInfo or no name is cached for the current user.
        String name = "";
        if (userInfo != null) {
            if (userInfo.getName() != null) {
                name = userInfo.getName();
            }
        }
        return name;
    }
    /**
     * @return 当前用户的头像
     */
    public static String getUserIcon() {
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(getUserId());
        String userIcon = "";
        if (userInfo != null) {
            if (userInfo.getPortraitUri() != null) {
                // The portrait Uri is turned into its string form, so callers get a plain URI
                // string.
                userIcon =userInfo.getPortraitUri().toString();
            }
        }
        return userIcon;
    }

    /**
     * 根据ID查询用户昵称
     */
    public static String getNameById(String uid) {
        String userName="";
        // Unlike getName, the ID-based lookups return early when the q.a check on uid holds or
        // when RongUserInfoManager has no instance, before anything is queried.
        if(q.a(uid)) return userName;
        if(RongUserInfoManager.getInstance()==null) return userName;
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(uid);
        if (userInfo != null) {
            if (userInfo.getName() != null) {
                userName =userInfo.getName();
            }
        }
        return userName;
    }

    /**
     * 根据ID查询用户头像
     */
    public static String getUserIconById(String uid) {
        String userIcon="";
        if(q.a(uid)) return userIcon;
        // The same two guards as getNameById apply, each returning the empty string.
        if(RongUserInfoManager.getInstance()==null) return userIcon;
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(uid);
        if (userInfo != null) {
            if (userInfo.getPortraitUri() != null) {
                userIcon =userInfo.getPortraitUri().toString();
            }
        }
        return userIcon;
    }
}
