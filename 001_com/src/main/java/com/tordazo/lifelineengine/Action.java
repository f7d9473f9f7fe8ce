package com.tordazo.lifelineengine;

import java.io.Serializable;

/**
 * One option of a choice: its full text, its short form for notifications, and the waypoint it
 * leads to.
 */
public class Action implements Serializable {
    public String name;
    public String title;
    public String shorter;
    public String identifier;
    public boolean destructive;

    public Action(String name, String title, String shorter, String identifier, boolean destructive) {
        this.name = name;
        this.title = title;
        this.shorter = shorter;
        this.identifier = identifier;
        this.destructive = destructive;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Posted on the bus whenever the story's history changes.
     */
    public static class StoryDataUpdated {
    }

    /**
     * Posted on the bus once the story data is ready.
     */
    public static class DataLoaded {
    }
}
