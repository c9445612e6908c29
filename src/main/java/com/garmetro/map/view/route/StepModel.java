/*
 * Pairs one route step with its session and a display type, Walking or Transit, plus optional tips
 * and a transfer label. The previous and next transit steps are looked up in the session route's
 * full step list on every call.
 */
package com.garmetro.map.view.route;

import com.garmetro.map.entity.directions.DirectionStep;

public final class StepModel {
    public enum Type {
        Walking, Transit
    }

    private DirectionStep step;
    RouteSession session;
    private Type type;
    private String tips;
    String transferLabel;

    /**
     * This constructor sets the transfer label to a fixed string; the other constructor leaves
     * both tips and the transfer label null.
     */
    StepModel(RouteSession session, DirectionStep step, String tips, Type type) {
        this.session = session;
        this.step = step;
        this.tips = tips;
        this.type = type;
        this.transferLabel = "站内换乘";
    }

    /**
     * The type comes from the travel mode: "TRANSIT" gives Transit, and any other value, null
     * included, gives Walking.
     */
    StepModel(RouteSession session, DirectionStep step) {
        this.session = session;
        this.step = step;
        type = "TRANSIT".equals(step.getTravelMode()) ? Type.Transit : Type.Walking;
    }

    final RouteSession getSession() {
        return this.session;
    }

    public final DirectionStep getStep() {
        return this.step;
    }

    final DirectionStep getPreStep() {
        return DirectionStep.getPreTransitStep(session.getRoute().getSteps(), step);
    }

    final DirectionStep getNextStep() {
        return DirectionStep.getNextTransitStep(session.getRoute().getSteps(), step);
    }

    public final String getTips() {
        return tips;
    }

    public final Type getType() {
        return type;
    }

    final String getTransferLabel() {
        return transferLabel;
    }
}
