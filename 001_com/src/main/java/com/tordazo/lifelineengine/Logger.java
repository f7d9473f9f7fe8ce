/*
 * Receives named custom events, started levels and exceptions for reporting.
 */
package com.tordazo.lifelineengine;

/**
 * Analytics for story events.
 */
public interface Logger {
    void logCustomEvent(String eventId);

    void logLevelStart(String levelName);

    void logException(Exception e);
}
