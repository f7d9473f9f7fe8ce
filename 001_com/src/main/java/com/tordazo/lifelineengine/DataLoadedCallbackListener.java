package com.tordazo.lifelineengine;

/**
 * Runs once the story data has loaded.
 */
public interface DataLoadedCallbackListener {
    void execute();
}
