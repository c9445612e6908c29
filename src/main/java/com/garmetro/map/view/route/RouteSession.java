/*
 * Wraps one route of a directions result together with the UI state for that route. Selected step
 * ids sit in a set that is created on the first add. Expanded steps sit in a set of decimal-string
 * indexes. Classes in this package read the route and selection fields directly, and
 * calculateExtraFare adds up the chosen extra fares of transit steps that share a basic fare id.
 */
package com.garmetro.map.view.route;

import com.garmetro.map.entity.directions.DirectionFareEntity;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;

import java.util.HashSet;

/**
 * Per-route UI state kept alongside the route: selected step ids and expanded step indexes.
 */
public final class RouteSession {
    private DirectionResultEntity resultEntity;
    /**
     * Created in the constructor, so unlike selectedStepIds it is never null.
     */
    private HashSet<String> expandedStepIndexes;

    DirectionRouteEntity route;
    /**
     * Stays null until the first addSelectedStep; the remove and check methods treat null as an
     * empty selection, so no step counts as selected before then.
     */
    HashSet<String> selectedStepIds;

    public RouteSession(DirectionResultEntity resultEntity, DirectionRouteEntity route) {
        this.resultEntity = resultEntity;
        this.route = route;
        expandedStepIndexes = new HashSet<>();
    }

    public final DirectionRouteEntity getRoute() {
        return route;
    }

    public final DirectionResultEntity getResultEntity() {
        return resultEntity;
    }

    final void addSelectedStep(String stepId) {
        if (selectedStepIds == null) {
            selectedStepIds = new HashSet<>();
        }
        selectedStepIds.add(stepId);
    }

    final void removeSelectedStep(String stepId) {
        if (selectedStepIds == null) return;
        selectedStepIds.remove(stepId);
    }

    final boolean isSelectedStep(String stepId) {
        return selectedStepIds != null && selectedStepIds.contains(stepId);
    }

    /**
     * Step indexes are stored as decimal strings, for example 42 becomes "42".
     */
    public final void addExpandStation(int stepIndex) {
        expandedStepIndexes.add(String.valueOf(stepIndex));
    }

    public final void removeExpandStation(int stepIndex) {
        expandedStepIndexes.remove(String.valueOf(stepIndex));
    }

    public final boolean isStationExpand(int stepIndex) {
        return expandedStepIndexes.contains(String.valueOf(stepIndex));
    }

    /**
     * Returns null rather than 0 when no matching step has a selected extra fare, so callers can
     * tell "no extra fare" from a zero total. For example, two transit steps with this basic fare
     * id and extra fares 2.0 and 3.0 give 5.0. groupBasicFareId must not be null, since equals is
     * called on it.
     */
    final Float calculateExtraFare(String groupBasicFareId) {
        boolean withoutFare = true;
        float total = 0;
        for (DirectionStep step : route.getSteps()) {
            // Only TRANSIT steps count, even when another step's basic fare id matches; with the
            // literal first, a null travel mode just fails the test.
            if ("TRANSIT".equals(step.getTravelMode())
                    && groupBasicFareId.equals(step.getBasicFareId())) {
                DirectionFareEntity fareEntity = step.getSelectedExtraFare();
                if (fareEntity != null) {
                    withoutFare = false;
                    total += fareEntity.getValue();
                }
            }
        }
        return withoutFare ? null : total;
    }
}
