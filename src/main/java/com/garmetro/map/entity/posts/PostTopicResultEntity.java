/*
 * Holds one page of topic strings under a name, with has_more, page and count for paging.
 */
package com.garmetro.map.entity.posts;

import java.util.List;

public class PostTopicResultEntity {

    public String name;
    public List<String> topics;
    public boolean has_more;
    public int page;
    public int count;

}
