/*
 * Defines the ckdata_type property key and the values MapFeature dispatches on.
 */
package com.garmetro.map.mapbox.station;

public interface CkDataType {
    String KEY_CKDATA_TYPE = "ckdata_type";
    String TYPE_PN = "pn";
    String TYPE_STATION = "station";
    String TYPE_POI = "poi";
    String TYPE_SL = "sl";

    String getCKDataType();
}
