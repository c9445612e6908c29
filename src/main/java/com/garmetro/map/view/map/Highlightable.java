package com.garmetro.map.view.map;

/**
 * A map overlay that can be shown highlighted (the focused one).
 */
public interface Highlightable {
    void setHighlightState(boolean isHighlighted);
}
