/*
 * Base media record with id, type, url and ar; ImageEntity extends it.
 */
package com.garmetro.map.entity.images;

public class MediaEntity {
    public String id;
    public String type;
    public String url;
    public double ar;
}
