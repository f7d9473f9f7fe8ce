package com.tordazo.lifelineengine;

import java.io.Serializable;

/**
 * One step of the compact history: a waypoint played with its seed, or a text the player typed.
 * i is the full history's index where the waypoint's items begin.
 */
public class SimpleSequenceNode implements Serializable {
    public String wayPoint;
    public int seed;
    public long time;
    public int i;
    public String textInput;
    public String line;

    public SimpleSequenceNode(String wayPoint, int seed, long time, int i) {
        this.wayPoint = wayPoint;
        this.seed = seed;
        this.time = time;
        this.i = i;
    }

    public SimpleSequenceNode(long time, String textInput, String line) {
        this.time = time;
        this.textInput = textInput;
        this.line = line;
    }
}
