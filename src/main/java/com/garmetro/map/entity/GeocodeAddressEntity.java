/*
 * Geocoding result holding only the full address text.
 */
package com.garmetro.map.entity;

public class GeocodeAddressEntity {
    public String full_address;

}
