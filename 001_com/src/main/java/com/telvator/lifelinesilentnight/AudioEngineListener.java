package com.telvator.lifelinesilentnight;

import android.content.Context;

import com.tordazo.lifelineengine.AudioEngineInterface;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.StoryData;

import timber.log.Timber;

/**
 * Static Instance called with Audio Events
 * AudioEngineInterface - Allows us to pass audio requests to the LifeLine Engine.
 */

public class AudioEngineListener implements AudioEngineInterface {

    static AudioEngineListener audioEngineListener;
    public static Logger LOGGER = new AnswersLogger();

    /**
     * Lazily created singleton. Every call re-registers it with StoryData for the given context.
     */
    public static AudioEngineListener getInstance(Context context) {
        if (audioEngineListener == null) {
            audioEngineListener = new AudioEngineListener();
        }

        StoryData.getInstance(context).setAudioEngineListener(audioEngineListener);
        return audioEngineListener;
    }
    /**
     * Plays appropriate music according to waypoint.
     */
    @Override
    public void playMusicForWaypoint(String waypoint, Context context){

        Timber.d("playMusicForWaypoint from listener: " + waypoint);

        // These four waypoints also report a level start to analytics. Every non-null waypoint is
        // then passed on to the audio engine; a null one matches no case.
        switch(waypoint == null ? "" : waypoint) {
            case "first_encounter":
                LOGGER.logLevelStart("first_encounter");
                break;
            case "mari_confessional":
                LOGGER.logLevelStart("mari_confessional");
                break;
            case "suit_time":
                LOGGER.logLevelStart("suit_time");
                break;
            case "marine_check":
                LOGGER.logLevelStart("marine_check");
                break;
        }

        if(waypoint != null) {
            AudioEngine.sharedInstance(context).playMusicForWaypoint(waypoint, context);
        }
    }

    /**
     * Returns appropriate music according to waypoint.
     */
    @Override
    public String getAppropriateMusic(Context context){

        // Delegates to the shared engine, creating it with this context if needed.
        return AudioEngine.sharedInstance(context).getAppropriateMusic(context);
    }
}
