/*
 * Wraps a PostEntity as a list section item; equality and hashing consider only the wrapped post
 * and ignore the header flag and isExtra_post.
 */
package com.garmetro.map.entity;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.garmetro.map.entity.posts.PostEntity;

public class PostSectionEntity extends SectionEntity<PostEntity> {

    public boolean isExtra_post;

    /**
     * Header rows carry an empty header text.
     */
    public PostSectionEntity(boolean isHeader) {
        super(isHeader, "");
    }

    public PostSectionEntity(PostEntity postEntity) {
        super(postEntity);
    }

    public PostSectionEntity(PostEntity postEntity, boolean isExtra_post) {
        super(postEntity);
        this.isExtra_post = isExtra_post;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (obj instanceof PostSectionEntity) {
            PostSectionEntity postSectionEntity = (PostSectionEntity) obj;
            // Two items whose posts are both null compare equal, and hashCode gives both 0,
            // keeping the two methods consistent.
            if (this.t == null ? postSectionEntity.t == null : this.t.equals(postSectionEntity.t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.t == null ? 0 : this.t.hashCode();
    }
}
