/*
 * Holds only a preset id; PresetEntity extends it with display fields.
 */
package com.garmetro.map.entity.images;

public class PresetBriefEntity {
    public String preset_id;
}
