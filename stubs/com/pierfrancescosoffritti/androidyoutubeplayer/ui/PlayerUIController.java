/*
 * Stand-in for android-youtube-player 8.x (not served in that version; plays through a web
 * player): a plain player that keeps its state on the main looper clock and reports ready,
 * state changes, duration and seconds to the app's listeners. It loads and draws nothing.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

/** The player's own controls: the stand-in draws none, so it only keeps the flags. */
public class PlayerUIController {
    private boolean showUI = true;
    private boolean showMenuButton = true;
    private boolean showYouTubeButton = true;

    public void showUI(boolean show) { showUI = show; }

    public void showMenuButton(boolean show) { showMenuButton = show; }

    public void showYouTubeButton(boolean show) { showYouTubeButton = show; }
}
