/*
 * Abstract base fragment whose subclasses must implement resetMap.
 */
package com.garmetro.map.activity.routes;

import com.garmetro.map.fragment.BaseFragment;

public abstract class RoutePlanningFragment extends BaseFragment {

    public abstract void resetMap();

}
