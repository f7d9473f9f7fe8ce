package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * One entry of the story's history: a message, or a choice with its two options. firetime is when
 * it is shown, in milliseconds.
 */
public class LifeLineNotification implements Serializable {
    public String alertBody;
    public String markupText;
    public String wearBody;
    public long firetime;
    public long time;
    public String type = "text";
    public String category;
    public String waypoint;
    public String decision;
    public List<Action> choices;
    public int seed;
    public HashMap<String, Object> currentVariables;

    public LifeLineNotification(String alertBody, double firetime) {
        this.alertBody = alertBody;
        this.markupText = alertBody;
        this.firetime = (long) firetime;
        this.time = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public void updateChoices(Context context) {
        choices = StoryData.getInstance(context).getChoices(category);
    }
}
