package com.garmetro.map.entity.posts;

import java.io.Serializable;

public class RegionPostsResultEntity extends PostsResultEntity implements Serializable {

    public RegionEntity region;

    /**
     * This is a different class from com.garmetro.map.entity.RegionEntity, which the surf tabs use.
     */
    public static class RegionEntity implements Serializable {
        public String citycode;
        public String areacode;
        public String img;
        public String name;
        public int browse_count;
        public int post_count;
    }

}
