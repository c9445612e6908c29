/*
 * Lists the surf tabs for a city code and area code; each tab has a display name and a type
 * string, and string constants name the known type values.
 */
package com.garmetro.map.entity.surf;

import java.util.List;

public class SurfTabsResultEntity {

    public String areacode;
    public String citycode;
    public List<SurfTabEntity> tabs;

    public static class SurfTabEntity {

        public static final String POSTS = "posts";
        public static final String VIDEOS = "videos";
        public static final String HOT_TOPICS = "hot_topics";
        public static final String TOPIC = "topic";
        public static final String MORE_TOPIC = "more_topics";

        public String name;
        public String type;

        /**
         * Tabs are equal only when both name and type match; this instance's name and type must be
         * non-null or the call throws.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (obj instanceof SurfTabEntity) {
                SurfTabEntity o = (SurfTabEntity) obj;
                return this.name.equals(o.name) &&
                        this.type.equals(o.type);
            }
            return false;
        }

        /**
         * Hashes the name alone, which still agrees with equals because equal tabs share a name;
         * tabs that differ only in type share a hash.
         */
        @Override
        public int hashCode() {
            return this.name.hashCode();
        }
    }

}
