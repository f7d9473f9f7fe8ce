package com.telvator.lifelinesilentnight;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.SparseIntArray;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Instance of the Audio Engine responsible for all music and sound events and all music waypoints.
 */
public class AudioEngine {

    /**
     * Stores waypoints and which songs they'll load.
     */
    static public HashMap<String, Integer> mMusicWaypoints = new HashMap<String, Integer>();

    static public final String TAG = "AudioEngine";

    /**
     * Key of the waypoint whose track is current. playMusicForWaypoint ignores a request for this
     * same key. It starts at "default", which updateSoundLibrary maps.
     */
    static public String mCurrentMusicWaypoint = "default";
    static public final int BUTTON_TAP = R.raw.button_tap;
    static public final int LOOP = R.raw.loop;
    static public final int LOOP_CRYSTALS = R.raw.loop_crystals;
    static public final int CRYSTALS = R.raw.crystals;
    static public final int MESSAGE_INCOMING_A = R.raw.message_incoming_a;
    static public final int MESSAGE_INCOMING_C = R.raw.message_incoming_c;

    /**
     * Maps a raw resource id to the sound id returned by SoundPool.load. Only ids registered
     * through addSound can be played.
     */
    private SparseIntArray mSoundPoolMap;

    private static AudioEngine mSharedInstance;

    /**
     * Saved playback position in ms, with -1 meaning none. playMusic resumes only when it is above
     * 0, so a pause at position 0 starts fresh music instead.
     */
    public int pausePoint = -1;

    public MediaPlayer mMediaPlayer;
    public SoundPool mSoundPool;

    /**
     * Maps waypoint keys to looping tracks. Waypoints not listed here never change the music.
     */
    static public void updateSoundLibrary() {
        mMusicWaypoints.put("default", LOOP);
        mMusicWaypoints.put("leave_bay", LOOP_CRYSTALS);
        mMusicWaypoints.put("into_bay", CRYSTALS);
    }

    public AudioEngine(Context context) {

        // Must run before MediaPlayer.create below, which looks up the current waypoint in this
        // map.
        updateSoundLibrary();

        // Up to 10 effects can sound at once, on the music stream.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new SparseIntArray();

        addSound(context, MESSAGE_INCOMING_A);
        addSound(context, MESSAGE_INCOMING_C);
        addSound(context, BUTTON_TAP);

        // The player is created but not started; playMusic starts it.
        mMediaPlayer =  MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
    }


    /**
     * Grabs shared instance of the Audio Engine so that we can min audio
     * code in one place/one instance.
     */
    public static AudioEngine sharedInstance(Context context){

        // Built once with the first caller's context; contexts passed later are ignored.
        if(mSharedInstance == null){

            mSharedInstance = new AudioEngine(context);

        }

        return mSharedInstance;

    }

    public void addSound(Context context, int SFX) {
        mSoundPoolMap.put(SFX, mSoundPool.load(context, SFX, 1));
    }

    /**
     * Playes the track that corresponds to the selected waypoint.
     */

    public synchronized void playMusicForWaypoint(String waypoint, Context context){

        // Unknown waypoints and the waypoint already current are ignored.
        if(mMusicWaypoints.get(waypoint) != null && !waypoint.equals(mCurrentMusicWaypoint)){

            // With the activity hidden, the track is swapped at once, without fading or starting.
            // The old player is released, and its saved position, which belongs to the old track,
            // is dropped.
            if(!LifeLineApplication.isActivityVisible()) {
                mCurrentMusicWaypoint = waypoint;
                mMediaPlayer.release();
                pausePoint = -1;
                mMediaPlayer = MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
                mMediaPlayer.setLooping(true);
            } else {

                // The waypoint is recorded even with music off, so repeating it later does
                // nothing.
                mCurrentMusicWaypoint = waypoint;
                if (StoryData.getInstance(context).playerData.isMusicEnabled()) {
                    FadeOutTask fot = new FadeOutTask(waypoint, context);
                    fot.execute();
                }

            }
        }

    }

    /**
     * Worker class that fade out music and then back in.
     *
     */
    public class FadeOutTask extends AsyncTask<Void, Void, String> {

        Context mcontext;
        String nextMusic;

        FadeOutTask(String music, Context context) {
            nextMusic = music;
            mcontext = context;
        }

        /**
         * Runs off the main thread. Twenty steps of 0.05 at 100 ms fade the music out over about 2
         * s, then the next track fades in over about 2 s.
         */
        @Override
        protected String doInBackground(Void... params) {


            for (double i = 1.0; i > 0; i -= .05) {
                mMediaPlayer.setVolume((float) i, (float) i);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Timber.e("Couldn't fade out music: " + e.toString());
                }

            }

            // The old player is released before its replacement exists. The swap holds the
            // engine's lock, as pauseMusic and playMusic do, so the main thread never meets the
            // released player. A failure to create or start the new one is only logged.
            try {
                synchronized (AudioEngine.this) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = MediaPlayer.create(mcontext, mMusicWaypoints.get(nextMusic));
                    mMediaPlayer.setLooping(true);
                    // Starts silent so the fade-in rises from zero.
                    mMediaPlayer.setVolume(0.0f, 0.0f);
                    mMediaPlayer.start();
                }

                for (double i = 0; i <= 1.0; i += .05) {
                    mMediaPlayer.setVolume((float) i, (float) i);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Timber.e("Couldn't fade in music: " + e.toString());
                    }

                }

            } catch (Exception e) {
                Timber.e("doInBackground hit exception: " + e.toString());
            }

            return null;


        }

    }

    /**
     * Checks the array of lineNotifications to see which one is the most recent line to have sound.
     * Then finds the appropriate track that matches that line.
     */
    public String getAppropriateMusic(Context context){

        // Returned when no sequence line has a mapped waypoint, including when the sequence is
        // empty.
        String returnString = "default";

        ArrayList<LifeLineNotification> sequence = StoryData.getInstance(context).playerData.getSequence();


        // Scans newest line first, so the latest waypoint that has a track wins.
        for(int i = sequence.size() - 1; i >= 0; i--){

            if(mMusicWaypoints.get(sequence.get(i).waypoint) != null){
                returnString =  sequence.get(i).waypoint;
                break;
            }
        }


        Timber.d("getAppropriateMusic() returned: " + returnString);
        return returnString;

    }

    /**
     * Does nothing while music is already playing.
     */
    public synchronized void playMusic(Context context){

        if(!mMediaPlayer.isPlaying()) {

            // A saved position resumes the current player. Otherwise a new player is built for the
            // waypoint derived from the story so far.
            if (pausePoint > 0) {
                mMediaPlayer.seekTo(pausePoint);
                mMediaPlayer.start();
                pausePoint = -1;
            } else {

                mCurrentMusicWaypoint = getAppropriateMusic(context);
                mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();

            }
        }

    }

    public synchronized void pauseMusic(Context context, Boolean turnMusicOff){

        if (mMediaPlayer != null) {

            mMediaPlayer.pause();
            // Saved so that playMusic can resume from here.
            pausePoint = mMediaPlayer.getCurrentPosition();

            if(turnMusicOff){
                // Music is persisted as off only when asked; a plain pause leaves the setting
                // alone.
                StoryData.getInstance(context).setMusicState(false);
            }
        }


    }

    public void playSound(int SFX, Context context){

        // Plays only when sound is enabled and the effect was registered.
        if(StoryData.getInstance(context).getSoundState() && mSoundPoolMap.indexOfKey(SFX) >= 0) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            mSoundPool.play(mSoundPoolMap.get(SFX), 1, 1, 1, 0, 1f);
        }
    }

}
