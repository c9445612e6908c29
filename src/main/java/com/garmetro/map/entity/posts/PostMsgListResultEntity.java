/*
 * Holds one page of post messages, each pairing a user with a post, a read flag and a timestamp,
 * along with paging fields and a count of unread messages still left.
 */
package com.garmetro.map.entity.posts;

import java.io.Serializable;
import java.util.List;

public class PostMsgListResultEntity implements Serializable {

    public List<PostMsgEntity> msgs;
    public boolean has_more;
    public int page;
    public int count;
    public int left_unread_count;

    public static class PostMsgEntity implements Serializable {

        public UploaderEntity user;
        public PostEntity post;
        public boolean is_read;
        public long ts;

    }

}
