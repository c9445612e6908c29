package com.garmetro.map.constants;

/**
 * Resting positions of the main content panel, from top to bottom.
 */
public enum MainContentViewStatus {
    Top,        // 界面在最上方
    HALF,       // 界面在中间
    BOTTOM,     // 界面在最下方
}
