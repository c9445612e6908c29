/*
 * Adds to a posts page its user and a flag for whether that user has liked posts.
 */
package com.garmetro.map.entity.posts;

import java.io.Serializable;

public class PostsResultForUserEntity extends PostsResultEntity implements Serializable {

    public UploaderEntity user;
    public boolean has_liked_post;

}
