/*
 * Holds one audio item's display fields and its audio resource. Two items are equal when their id
 * strings match, and hashing uses only id.
 */
package com.garmetro.map.entity.audio;

public class AudioEntity {

    public String id;
    public String name;
    public String subname;
    public String image;
    public String big_image;
    public AudioResourceEntity audio;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AudioEntity that = (AudioEntity) obj;
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
