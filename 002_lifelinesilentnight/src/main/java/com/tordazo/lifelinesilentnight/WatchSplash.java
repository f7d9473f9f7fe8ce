/*
 * A splash activity that waits for the story data to load, then opens MainActivity once and
 * finishes. OpenLifeline runs from onResume and from DataLoaded bus events, which arrive only
 * while the activity is registered between onResume and onPause. Until the data is loaded it
 * retries itself every 500 ms, and misLaunched stops any second launch.
 */
package com.tordazo.lifelinesilentnight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.StoryData;

public class WatchSplash extends Activity {

    /**
     * Set when MainActivity is launched, so every later OpenLifeline call returns at once.
     */
    boolean misLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_splash_screen);
        // Makes sure the StoryData instance exists before OpenLifeline checks its load state.
        StoryData.getInstance(this);
    }

    @Subscribe
    public synchronized void OpenLifeline(Action.DataLoaded event) {
        if (misLaunched) return;

        if (!StoryData.getInstance(this).isDataLoaded()) {

            // The retry runs on this thread's looper and passes null, because the event argument
            // is never read.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OpenLifeline(null);
                }
            }, 500);
        } else {
            misLaunched = true;
            Thread background = new Thread() {
                @Override
                public void run() {

                    try {
                        // Redirect to the main activity
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(i);

                        //Remove activity
                        finish();

                    } catch (Exception e) {

                    }
                }
            };

            // start thread
            background.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();// Always call the superclass method first

        BusProvider.getInstance().register(this);

        OpenLifeline(null);

    }

    @Override
    public void onPause() {
        super.onPause();// Always call the superclass method first

        BusProvider.getInstance().unregister(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
