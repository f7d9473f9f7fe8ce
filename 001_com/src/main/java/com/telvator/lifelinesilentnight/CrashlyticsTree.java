package com.telvator.lifelinesilentnight;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Hands every Timber log line to Crashlytics, and the exception too when there is one.
 */
public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Crashlytics.log(priority, tag, message);
        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
