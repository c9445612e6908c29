/*
 * Public data holder for an account's id, name, thumbnail and type.
 */
package com.garmetro.map.entity.images;

public class AccountBriefEntity {
    public String account_id;
    public String name;
    public String thumbnail;
    public String type;
}
