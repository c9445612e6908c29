/*
 * Describes a topic by name and image, with its browse count and post count.
 */
package com.garmetro.map.entity.posts;

import java.io.Serializable;

public class TopicEntity implements Serializable {

    public String name;
    public String img;
    public int browse_count;
    public int post_count;

}
