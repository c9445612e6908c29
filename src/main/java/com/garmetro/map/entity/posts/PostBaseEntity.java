/*
 * Shared fields of a post: its id, bound location, topics, creation time and text. Posts are equal
 * when their post_id values match.
 */
package com.garmetro.map.entity.posts;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class PostBaseEntity implements Serializable {

    public String post_id;
    public BindLocEntity bind_loc;
    public List<String> topics;
    public long create_ts;
    public String desc;

    @JSONField(serialize = false)
    public boolean hasPostLocation() {
        // Delegates to BindLocEntity, so a city or area without a POI also counts as a location.
        return bind_loc != null && bind_loc.hasLocation();
    }

    @JSONField(serialize = false)
    public boolean hasBoundTopics() {
        return topics != null && !topics.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof PostBaseEntity) {
            PostBaseEntity postDraftEntity = (PostBaseEntity) obj;
            // post_id must be non-null. Any two PostBaseEntity instances, including different
            // subclasses, are equal when their ids match.
            return post_id.equals(postDraftEntity.post_id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return post_id.hashCode();
    }
}
