/*
 * Holds a page of posts and optional extra posts on top of the paging fields from
 * SurfResultBaseEntity. It offers one shared empty result and null-safe emptiness checks.
 */
package com.garmetro.map.entity.posts;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.entity.SurfResultBaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostsResultEntity extends SurfResultBaseEntity implements Serializable {

    private static PostsResultEntity emptyResultEntity;

    /**
     * Builds a single instance lazily on the first call, set to page 1, no more pages, an empty
     * mutable list and count 0. Every caller receives that same object, so a change to its fields
     * or list is seen by all later callers.
     */
    public static PostsResultEntity emptyResultEntity() {
        if (emptyResultEntity == null) {
            emptyResultEntity = new PostsResultEntity();
            emptyResultEntity.page = 1;
            emptyResultEntity.has_more = false;
            emptyResultEntity.posts = new ArrayList<>();
            emptyResultEntity.count = 0;
        }
        return emptyResultEntity;
    }

    public List<PostEntity> posts;
    public int extra_count;
    public List<PostEntity> extra_posts;

    /**
     * Null and empty lists both count as empty, here and in isExtraPostsEmpty.
     */
    @JSONField(serialize = false)
    public boolean isPostsEmpty() {
        return posts == null || posts.isEmpty();
    }

    @JSONField(serialize = false)
    public boolean isExtraPostsEmpty() {
        return extra_posts == null || extra_posts.isEmpty();
    }

}
