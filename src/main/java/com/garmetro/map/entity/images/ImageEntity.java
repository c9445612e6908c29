/*
 * Media item with a name, an address, an account summary and a share flag.
 */
package com.garmetro.map.entity.images;

public class ImageEntity extends MediaEntity {
    public String name;
    public String address;
    public AccountBriefEntity account;
    public boolean can_share;
}
