package com.telvator.lifelinesilentnight;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It counts its own resumed activities, so the audio engine and the notification
 * scheduler can tell whether the player is looking at the app.
 */
public class LifeLineApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static LifeLineApplication sInstance;
    private int mResumedActivities = 0;

    public static boolean isActivityVisible() {
        return sInstance != null && sInstance.mResumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
