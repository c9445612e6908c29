/*
 * Serializable like summary for one POI: a count, a liked flag, the users who liked it and two
 * ids. The copy constructor gives the copy its own users list, so that list can change without
 * touching the source's list.
 */
package com.garmetro.map.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class PoiLikeEntity implements Serializable {

    public String pid;

    public int count;

    public boolean liked;

    public ArrayList<PoiLikeUserEntity> users;

    public String ckid;

    public PoiLikeEntity() {

    }

    public PoiLikeEntity(int countParam, boolean likedParam, ArrayList<PoiLikeUserEntity> usersParam,
                         String pidParam) {
        count = countParam;
        liked = likedParam;
        users = usersParam;
        pid = pidParam;
    }

    public PoiLikeEntity(PoiLikeEntity entity) {
        count = entity.count;
        liked = entity.liked;
        // Copies the list but not the PoiLikeUserEntity objects, which stay shared between the two
        // entities; a null users list in the source throws NullPointerException here.
        users = new ArrayList<>(entity.users);
        pid = entity.pid;
        ckid = entity.ckid;
    }

    public static class PoiLikeUserEntity {
        public String ckid;

        public String ckname;

        public String ckheadimgurl;

        public PoiLikeUserEntity() {

        }

        public PoiLikeUserEntity(String ckid, String ckname, String ckheadimgurl) {
            this.ckid = ckid;
            this.ckname = ckname;
            this.ckheadimgurl = ckheadimgurl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PoiLikeUserEntity that = (PoiLikeUserEntity) o;

            // Two users are equal only when ckid is non-null and matches, and hashCode uses ckid
            // too. List and set lookups such as contains or remove therefore find users by ckid
            // alone, and a user with a null ckid equals only itself.
            return ckid != null ? ckid.equals(that.ckid) : false;
        }

        @Override
        public int hashCode() {
            return ckid != null ? ckid.hashCode() : 0;
        }
    }
}
