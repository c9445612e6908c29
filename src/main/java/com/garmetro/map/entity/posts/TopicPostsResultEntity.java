/*
 * Adds to a posts page the TopicEntity that the posts belong to.
 */
package com.garmetro.map.entity.posts;

import java.io.Serializable;

public class TopicPostsResultEntity extends PostsResultEntity implements Serializable {

    public TopicEntity topic;

}
