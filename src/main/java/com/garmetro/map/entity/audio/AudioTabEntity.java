/*
 * Holds one tab with its city codes and audio sets. Two tabs are equal when their tab_id strings
 * match, and hashCode gives 0 for a null tab_id.
 */
package com.garmetro.map.entity.audio;

import java.util.List;

public class AudioTabEntity {
    public String tab_id;
    public String name;
    public List<String> citycodes;
    public List<AudioSetEntity> audio_set;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AudioTabEntity that = (AudioTabEntity) obj;
        return this.tab_id.equals(that.tab_id);
    }

    @Override
    public int hashCode() {
        return tab_id == null ? 0 : tab_id.hashCode();
    }
}
