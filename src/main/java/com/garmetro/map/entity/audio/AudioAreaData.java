/*
 * Holds one area code together with the list of tabs under it.
 */
package com.garmetro.map.entity.audio;

import java.util.List;

public class AudioAreaData {
    public String areacode;
    public List<AudioTabEntity> tabs;
}
