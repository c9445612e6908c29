/*
 * Public fields with no logic: a list of areas, each carrying its own list of CityEntity.
 */
package com.garmetro.map.entity;

import java.util.List;

public class AreasEntity {

    public List<Areas> areas;

    public static class Areas {
        public String area;
        public String areacode;
        public String tile;
        public String hdpi;
        public List<CityEntity> cities;
    }
}
