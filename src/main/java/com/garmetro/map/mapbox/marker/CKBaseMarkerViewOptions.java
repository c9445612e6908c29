/*
 * Binds the Mapbox marker view options builder to CKMarker types and adds nothing of its own.
 */
package com.garmetro.map.mapbox.marker;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

public abstract class CKBaseMarkerViewOptions<U extends CKMarker, T extends CKBaseMarkerViewOptions<U, T>> extends BaseMarkerViewOptions<U, T> {

}
