// Stand-in for the YouTube Android Player API's YouTubePlayer (the library can't be had here).
// Only the members HomeBlogPost calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setFullscreen(boolean fullscreen);

    int getCurrentTimeMillis();
}
