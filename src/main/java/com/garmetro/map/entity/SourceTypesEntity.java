/*
 * A named source type, pairing a display name with its type value.
 */
package com.garmetro.map.entity;

import java.io.Serializable;

public class SourceTypesEntity implements Serializable {
    public String name;
    public String type;
}
