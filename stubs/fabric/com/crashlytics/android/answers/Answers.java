// Stand-in for Fabric's Answers analytics: each event it is handed goes to the device log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom: " + event.name);
    }

    public void logLevelStart(LevelStartEvent event) {
        Log.i(TAG, "levelStart: " + event.levelName);
    }
}
