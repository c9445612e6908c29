/*
 * Deserialized route preference: name, id, description, and enabled and selected flags.
 */
package com.garmetro.map.entity.directions;

public class DirectionPreferenceEntity {
    public String name;
    public String id;
    public boolean enabled;
    public boolean selected;
    public String desc;
}
