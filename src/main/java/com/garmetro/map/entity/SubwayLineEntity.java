/*
 * Serializable holder for one subway line: a line code and two name strings, set once by the
 * constructor and exposed as public fields.
 */
package com.garmetro.map.entity;

public class SubwayLineEntity implements java.io.Serializable {
    public String linecode;
    public String name;
    public String oName;
    public SubwayLineEntity(String linecode, String name, String oName) {
        this.linecode = linecode;
        this.name = name;
        this.oName = oName;
    }
}
