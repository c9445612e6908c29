/*
 * Geocoding result naming an area and its city codes, with value equality over both fields.
 */
package com.garmetro.map.entity;

import java.util.List;

public class GeocodeAreaEntity {
     public String area;

    public List<String> cities;

    @Override
    public String toString() {
        return "GeocodeArea{" +
                "area='" + area + '\'' +
                ", cities=" + cities +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeocodeAreaEntity that = (GeocodeAreaEntity) o;

        // Null-safe: two null areas or two null city lists count as equal, and hashCode gives a
        // null field 0.
        if (area != null ? !area.equals(that.area) : that.area != null) return false;
        return cities != null ? cities.equals(that.cities) : that.cities == null;

    }

    @Override
    public int hashCode() {
        int result = area != null ? area.hashCode() : 0;
        result = 31 * result + (cities != null ? cities.hashCode() : 0);
        return result;
    }

    public String getFirstCityCode() {
        // Returns null for a null or empty list, otherwise the first entry.
        if (cities == null || cities.size() <= 0) {
            return null;
        }
        return cities.get(0);
    }
}
