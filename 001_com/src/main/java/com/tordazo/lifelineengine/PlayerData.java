/*
 * Holds one game's saved state: settings flags, the player's name, a map of story variables, the
 * full history of entries and the compact list of steps. Only the constructor has logic, choosing
 * the language; every other member is a plain getter or setter. The collection getters return the
 * live map and lists, so changes made through them alter this object directly.
 */
package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Everything saved about a game: settings, variables and both histories.
 */
public class PlayerData implements Serializable {
    /**
     * The language codes a new game may start in; any other device language keeps en.
     */
    private static final String[] LANGUAGES = {"en", "de", "fr", "ja", "ru"};

    private String language = "en";
    private boolean musicEnabled = true;
    private boolean soundEnabled = true;
    private boolean resetEnabled;
    private boolean fastForwardEnabled;
    private boolean fastForward;
    private boolean inboxNotificationsEnabled;
    private boolean superFast;
    private String playerName;
    private HashMap<String, Object> variables = new HashMap<>();
    private ArrayList<LifeLineNotification> sequence = new ArrayList<>();
    private ArrayList<SimpleSequenceNode> simpleSequence = new ArrayList<>();

    /**
     * A new game, in the device's language when the story ships it.
     */
    public PlayerData(Context context) {
        // Locale.getLanguage gives the bare code without region, so a device set to German in
        // Austria yields de and matches, while Spanish yields es, which is not listed, so the game
        // stays in en.
        String deviceLanguage = context.getResources().getConfiguration().locale.getLanguage();
        if (Arrays.asList(LANGUAGES).contains(deviceLanguage)) {
            language = deviceLanguage;
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public void setMusicEnabled(boolean musicEnabled) {
        this.musicEnabled = musicEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isResetEnabled() {
        return resetEnabled;
    }

    public void setResetEnabled(boolean resetEnabled) {
        this.resetEnabled = resetEnabled;
    }

    public boolean isFastForwardEnabled() {
        return fastForwardEnabled;
    }

    public void setFastForwardEnabled(boolean fastForwardEnabled) {
        this.fastForwardEnabled = fastForwardEnabled;
    }

    public boolean isFastForward() {
        return fastForward;
    }

    public void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
    }

    public boolean isInboxNotificationsEnabled() {
        return inboxNotificationsEnabled;
    }

    public void setInboxNotificationsEnabled(boolean inboxNotificationsEnabled) {
        this.inboxNotificationsEnabled = inboxNotificationsEnabled;
    }

    public boolean isSuperFast() {
        return superFast;
    }

    public void setSuperFast(boolean superFast) {
        this.superFast = superFast;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public HashMap<String, Object> getVariables() {
        return variables;
    }

    /**
     * Replaces the map reference itself, so later setVariable calls write into the map passed
     * here.
     */
    public void setVariables(HashMap<String, Object> variables) {
        this.variables = variables;
    }

    /**
     * Returns null both for a key never set and for one stored with a null value, since HashMap
     * allows null values.
     */
    public Object getVariable(String key) {
        return variables.get(key);
    }

    /**
     * A second put under the same key replaces the earlier value.
     */
    public void setVariable(String key, Object value) {
        variables.put(key, value);
    }

    public ArrayList<LifeLineNotification> getSequence() {
        return sequence;
    }

    public void setSequence(ArrayList<LifeLineNotification> sequence) {
        this.sequence = sequence;
    }

    /**
     * Appends at the end, which is the position getSequenceLastItem reads.
     */
    public void addToSequence(LifeLineNotification notification) {
        sequence.add(notification);
    }

    /**
     * Removes by position and shifts later entries down by one; an index outside zero to size
     * minus one throws IndexOutOfBoundsException.
     */
    public void removeFromSequence(int index) {
        sequence.remove(index);
    }

    /**
     * On an empty history the index is -1, so this throws IndexOutOfBoundsException.
     */
    public LifeLineNotification getSequenceLastItem() {
        return sequence.get(sequence.size() - 1);
    }

    public ArrayList<SimpleSequenceNode> getSimpleSequence() {
        return simpleSequence;
    }

    public void setSimpleSequence(ArrayList<SimpleSequenceNode> simpleSequence) {
        this.simpleSequence = simpleSequence;
    }

    public void addToSimpleSequence(SimpleSequenceNode node) {
        simpleSequence.add(node);
    }
}
