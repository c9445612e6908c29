/*
 * Serializable holder for a list of area entities, with version and default_city strings.
 */
package com.garmetro.map.manager;

import com.garmetro.map.entity.AreaEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class AreaData implements Serializable {
    public ArrayList<AreaEntity> areas;
    public String version;
    public String default_city;
}
