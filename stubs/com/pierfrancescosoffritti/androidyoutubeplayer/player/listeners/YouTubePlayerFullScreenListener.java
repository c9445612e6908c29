/*
 * Stand-in for android-youtube-player 8.x (not served in that version; plays through a web
 * player): a plain player that keeps its state on the main looper clock and reports ready,
 * state changes, duration and seconds to the app's listeners. It loads and draws nothing.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerFullScreenListener {
    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
