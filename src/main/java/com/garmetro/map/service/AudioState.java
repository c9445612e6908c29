package com.garmetro.map.service;

/**
 * The state of AudioManager2's player.
 */
public enum AudioState {
    Unknown, Preparing, Playing, Paused, PausedByLoseFocus, Stopped, Error
}
