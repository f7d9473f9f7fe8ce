// Stand-in for Fabric's Answers analytics: a level-start event with its level name.
package com.crashlytics.android.answers;

public class LevelStartEvent {
    String levelName;

    public LevelStartEvent putLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }
}
