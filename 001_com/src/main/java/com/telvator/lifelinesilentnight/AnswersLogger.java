/*
 * Forwards the story engine's Logger calls to Fabric: custom events and level starts become
 * Answers events, and exceptions go to Crashlytics as non-fatal reports. Each call goes straight
 * through to the shared Answers instance or the static Crashlytics method.
 */
package com.telvator.lifelinesilentnight;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.tordazo.lifelineengine.Logger;

/**
 * Fabric Answers logging implementation
 */
public class AnswersLogger implements Logger {

    @Override
    public void logCustomEvent(String eventId) {
        Answers.getInstance().logCustom(new CustomEvent(eventId));
    }

    @Override
    public void logLevelStart(String levelName) {
        LevelStartEvent levelStartEvent = new LevelStartEvent().putLevelName(levelName);
        Answers.getInstance().logLevelStart(levelStartEvent);
    }

    @Override
    public void logException(Exception e) {
        Crashlytics.logException(e);
    }
}
