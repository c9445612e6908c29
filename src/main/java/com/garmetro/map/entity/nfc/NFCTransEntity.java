/*
 * Adds a ride kind and a transfer flag to the base transaction fields.
 */
package com.garmetro.map.entity.nfc;

public class NFCTransEntity extends BaseTcoTransEntity {
    public int ride_kind;
    public boolean is_transfer;
}
