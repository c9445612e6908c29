/*
 * Adds to a posts page the user it concerns and a flag for whether that user has uploaded posts.
 */
package com.garmetro.map.entity.posts;

import java.io.Serializable;

public class PostsResultForLikedEntity extends PostsResultEntity implements Serializable {

    public UploaderEntity user;
    public boolean has_upload_post;

}
