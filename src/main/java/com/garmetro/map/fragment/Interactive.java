/*
 * A readable and settable flag saying whether the implementer is interactive.
 */
package com.garmetro.map.fragment;

public interface Interactive {

    boolean isInteractive();

    void setInteractive(boolean interactive);
}
