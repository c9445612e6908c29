/*
 * Abstract base for route map fragments: keeps a map container reference that subclasses use and
 * requires each subclass to implement resetMap.
 */
package com.garmetro.map.activity.routes;

import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.mapbox.CKMapContainer;

public abstract class BaseRouteMapFragment extends BaseFragment {
    protected CKMapContainer mapContainer;

    public abstract void resetMap();
}
