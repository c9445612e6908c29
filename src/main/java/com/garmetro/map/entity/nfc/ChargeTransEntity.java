/*
 * Adds a name, a type and a description to the base transaction fields.
 */
package com.garmetro.map.entity.nfc;

public class ChargeTransEntity extends BaseTcoTransEntity {
    public String name;
    public String type;
    public String desc;
}
