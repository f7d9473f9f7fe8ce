package com.telvator.lifelinesilentnight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.StoryData;

/**
 * The launcher: waits until the story data is loaded, then opens StoryActivity and closes itself.
 */
public class SplashActivity extends Activity {

    boolean mLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // Called only to create the story data and start loading it.
        StoryData.getInstance(this);
    }

    @Subscribe
    public void openLifeline(Action.DataLoaded event) {
        // The loaded event can come more than once, so the story is opened only the first time.
        if (!mLaunched && StoryData.getInstance(this).isDataLoaded()) {
            mLaunched = true;
            startActivity(new Intent(this, StoryActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Checks right away, in case the data finished loading before registration.
        openLifeline(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
