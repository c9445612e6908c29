// Stand-in for the AMap (Gaode) 3D map SDK: AMap cannot be had from Maven Central. A camera change: applied to the current camera it gives the new one.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, float minZoom, float maxZoom);
}
