/*
 * Adds a name, a description and a thumbnail to the preset id of its base class.
 */
package com.garmetro.map.entity.images;

public class PresetEntity extends PresetBriefEntity {
    public String name;
    public String desc;
    public String thumbnail;
}
