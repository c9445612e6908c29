/*
 * Serializable extra for a chat location message, holding a city and a zoom level. toString
 * renders both; for example, city "Paris" with zoom 12 gives ChatLocationExtraEntity{city='Paris',
 * zoom=12}.
 */
package com.garmetro.map.entity.chat;

import java.io.Serializable;

public class ChatLocationExtraEntity implements Serializable {

    public String city;
    public int zoom;

    public ChatLocationExtraEntity() {
    }

    public ChatLocationExtraEntity(String city, int zoom) {
        this.city = city;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "ChatLocationExtraEntity{"    +
                "city='" + city + '\''     +
                ", zoom=" + zoom +
                '}';
    }
}
