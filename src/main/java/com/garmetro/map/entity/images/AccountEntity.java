/*
 * Extends the brief account fields with a description and an official URL.
 */
package com.garmetro.map.entity.images;

public class AccountEntity extends AccountBriefEntity {
    public String desc;
    public String official_url;
}
