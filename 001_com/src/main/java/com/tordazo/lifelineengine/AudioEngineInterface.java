package com.tordazo.lifelineengine;

import android.content.Context;

/**
 * The app's music player, told by the story which waypoint is playing.
 */
public interface AudioEngineInterface {
    void playMusicForWaypoint(String waypoint, Context context);

    String getAppropriateMusic(Context context);
}
