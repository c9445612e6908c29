/*
 * Serializable bulletin for a chat group, reached through ChatGroupEntity.bulletin; desc, url,
 * thumbnail and issueDate may be null.
 */
package com.garmetro.map.entity.chat;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class ChatGroupBulletinEntity implements Serializable {

    public String title;

    public @Nullable String desc;

    public @Nullable String url;

    public @Nullable String thumbnail;

    public @Nullable Long issueDate;

    public Integer version;
}
