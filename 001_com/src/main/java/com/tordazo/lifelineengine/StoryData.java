/*
 * Runs an interactive text story. It parses per-language script assets into waypoints and
 * two-option categories, expands waypoints into timed LifeLineNotification entries, and keeps
 * history, variables and settings in one shared PlayerData. getInstance creates the singleton and
 * asks StorySaverService to load the save. initWithSaveFile then takes the PlayerData, parses the
 * assets and connects a GoogleApiClient, whose outcome ends loading through postDataLoaded. Each
 * decision goes through triggerWayPoint, which records it, appends a SimpleSequenceNode, parses,
 * appends, schedules and queues a save. The seeded compact history lets resets, language changes
 * and wearable sync rebuild the full history by replaying decisions.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * The GoogleApiClient callbacks land here. onConnectionFailed calls postDataLoaded directly, and
 * onConnected calls it once the stored wearable data items have been read, so a connection attempt
 * is what normally marks the story as loaded.
 */
public class StoryData implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds the full and compact history, the story variables and the settings. It is null until
     * initWithSaveFile runs, and most accessors below dereference it without a check.
     */
    public PlayerData playerData;
    /**
     * Prefix for the temporary file each save writes before handing it to StorySaverService; save
     * appends a random int and ".bin".
     */
    String TEMP_SAVE = "temp_save";
    /**
     * Name of the save file that load asks StorySaverService to read.
     */
    public static final String SAVEFILE = "save.bin";
    private static StoryData sSharedStoryData;
    /**
     * Set to true only by postDataLoaded. While it is false, handleMessage defers messages,
     * changeLanguage does nothing and onConnected does its work.
     */
    private boolean mLoaded = false;
    private String TAG = "StoryData";
    AudioEngineInterface audioEngineInterface;
    NotificationSchedulerInterface notificationScheduler;
    EmailSenderInterface emailSenderInterface;
    /**
     * Filled asynchronously by onConnected. While it is null, every received /simpleSequence item
     * is treated as coming from this node.
     */
    String mLocalNodeId = null;
    Logger answersLogger = null;
    /**
     * TRUE, FALSE and DONE are the if-block states used by parseWayPoint: TRUE emits lines, FALSE
     * waits for a branch that holds, and DONE means a branch was already taken.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String DONE = "done";
    public static final String GAMEOVER = "gameover";
    public static Locale mLocale;
    /**
     * Static single-thread executor shared by save and runWithExecutor, so queued tasks run one at
     * a time in submission order.
     */
    static Executor executor;


    /**
     * Callbacks run by postDataLoaded. Duplicates are kept, so a listener added twice runs twice.
     */
    private ArrayList<DataLoadedCallbackListener> listener = new ArrayList<>();

    /**
     * Creates the singleton on first use, starts StorySaverService and calls init, which only
     * sends the load request. The PlayerData arrives later through initWithSaveFile.
     */
    public static StoryData getInstance(Context context) {
        if (sSharedStoryData == null) {
            sSharedStoryData = new StoryData();
            // The context is set before init because load builds its Intent from it.
            sSharedStoryData.context = context;
            // Start the storage service
            Intent intent = new Intent(context, StorySaverService.class);
            context.startService(intent);
            sSharedStoryData.init();
        }
        // Every call replaces the stored context, so later asset reads, intents and handlers use
        // the context of the most recent caller.
        sSharedStoryData.context = context;
        return sSharedStoryData;
    }

    /**
     * Capability name that findWearNode looks up and listens for.
     */
    private String LIFELINE_STORY = "lifeline_story";

    /**
     * Replaces any executor that runWithExecutor created before the singleton existed.
     */
    private StoryData() {
        executor = Executors.newSingleThreadExecutor();
    }


    // 1) Where the story content lives
    HashMap<String, List<String>> wayPoints;
    // 2) What is avaliable next i.e. choices
    List<String> mCategories;
    // 3) What each choice means.
    HashMap<String, List<Action>> mCategoriesDict;

    /**
     * Raw map read from strings_<language>.xml; lookUpWord casts each value to String.
     */
    public HashMap localizedStrings;

    Context context;

    /**
     * mCurrentWaypoint and mLastWaypoint are overwritten at the start of every parseWayPoint call,
     * nested ones included. evalToken reads them for visited() and previous.
     */
    String mCurrentWaypoint;

    String mLastWaypoint;

    /**
     * Cached visited() count for the waypoint being parsed. parseWayPoint clears it on entry, so
     * the count is computed at most once per call.
     */
    String mCachedVisited;

    /**
     * Last notification built by any parseWayPoint call. A <<category>> macro falls back to it
     * when its own call has produced no entry yet, such as a category line at the top of a
     * displayed waypoint.
     */
    LifeLineNotification mCurrentLastNotification;

    /**
     * Built once in initWithSaveFile. sendUpdatedSimpleSequnce skips sending and
     * sendNotificationToWear logs an error while it is still null.
     */
    public GoogleApiClient mGoogleApiClient;

    /**
     * Starts the asynchronous load only; nothing is parsed here.
     */
    public void init() {


        load();

    }
    /**
     * playerData must be assigned first, because loadFromFile picks the asset files by its
     * language and extractSimpleSequence reads its sequence. The compact history is rebuilt from
     * the saved full sequence, not taken as stored.
     */
    public void initWithSaveFile(PlayerData data) {
        playerData = data;


        loadFromFile(playerData.getLanguage());

        Log.d("JRS", "EXTRACTING SIMPLE SEQUENCE CALLED INIT");
        playerData.setSimpleSequence(extractSimpleSequence());

        // An empty map lets getVariables().put and evalSet work on a save that has no variables.
        if(playerData.getVariables()==null) {
            playerData.setVariables(new HashMap<String, Object>());
        }

        // The client is built once per singleton. Later calls only reconnect it when it is not
        // connected, and connecting leads to onConnected or onConnectionFailed.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient..");
        }

    }

    /**
     * Shares the executor with save, so a runnable queued here runs only after any saves already
     * queued.
     */
    public static void runWithExecutor(Runnable r) {
        if(executor==null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(r);
    }

    public void setLogger(Logger logger) {
        answersLogger = logger;
    }

    public void logEvent(String eventname) {

        if(answersLogger != null) {
            answersLogger.logCustomEvent(eventname);
        }
    }

    public void setNotificationScheduler(NotificationSchedulerInterface x) {
        notificationScheduler = x;
    }

    public void setEmailSenderInterface(EmailSenderInterface x) {
        emailSenderInterface = x;
    }

    /**
     * Clears the scheduler whatever argument is passed.
     */
    public void removeNotificationScheduler(NotificationSchedulerInterface x) {
        notificationScheduler = null;
    }

    public void setAudioEngineListener(AudioEngineInterface x) {
        audioEngineInterface = x;
    }

    public void removeAudioEngineListener() {
        audioEngineInterface = null;
    }

    /**
     * Listeners stay registered until removeCallbackListener is called.
     */
    public void setDataCallbackListener(DataLoadedCallbackListener newCallback) {
        listener.add(newCallback);
    }

    public void removeCallbackListener(DataLoadedCallbackListener callbackListener) {
        listener.remove(callbackListener);
    }

    public boolean isDataLoaded() {
        return mLoaded;
    }

    public String getPlayerLanguage() {
        return playerData.getLanguage();
    }


    /**
     * Does nothing when the language is unchanged. The current language must be non-null, since
     * equals is called on it. The settings are saved first, then changeLanguage re-parses, replays
     * the history and saves again.
     */
    public void setLanguage(String lang) {
        if(!getPlayerLanguage().equals(lang)) {
            playerData.setLanguage(lang);
            save();
            changeLanguage(lang);
        }
    }

    public boolean getMusicState( ) {
        return playerData.isMusicEnabled();
    }

    public boolean getSoundState() {
        return playerData.isSoundEnabled();
    }

    /**
     * This setter and the ones below compare with the stored value and save only on a change, so
     * repeated calls queue no extra save work.
     */
    public void setSoundState(boolean state) {

        boolean old = playerData.isSoundEnabled();

        if(old != state) {
            playerData.setSoundEnabled(state);
            save();
        }

    }

    public void setMusicState(boolean state) {

        boolean old = playerData.isMusicEnabled();

        if(old != state) {
            playerData.setMusicEnabled(state);
            save();
        }

    }

    public boolean getRewindEnabled() {
        return playerData.isResetEnabled();
    }

    /**
     * The rewind flag is stored as the reset flag and sent to wearables as resetEnabled.
     */
    public void setRewindEnabled(boolean state) {

        boolean old = playerData.isResetEnabled();

        if(old != state) {
            playerData.setResetEnabled(state);
            save();
        }

    }

    public boolean getFastForwardEnabled() {
        return playerData.isFastForwardEnabled();
    }

    /**
     * The fast state (isFastForward) is the active mode and shortens per-line delays in
     * parseWayPoint and triggerWayPoint. Fast-forward enabled is a separate flag that only changes
     * parseWayPoint's default starting delay from 2.5 to 1.0 seconds.
     */
    public void setFastState(boolean fast) {
        boolean old = playerData.isFastForward();

        if(fast != old) {
            playerData.setFastForward(fast);
            save();
        }
    }

    public boolean getFastState() {
        return  playerData.isFastForward();
    }

    public void setFastForwardEnabled(boolean state) {

        boolean old = playerData.isFastForwardEnabled();

        if(state != old) {
            playerData.setFastForwardEnabled(state);
            save();
        }
    }

    public boolean getInboxStyleNotifications() {
        return  playerData.isInboxNotificationsEnabled();
    }

    public void setInboxStyleNotifications(boolean state) {

        boolean old = playerData.isInboxNotificationsEnabled();

        if(state != old) {
            playerData.setInboxNotificationsEnabled(state);
            save();
        }

    }

    /**
     * Super fast overrides parseWayPoint's starting delay and any <<delay>> link to 0.1 seconds.
     */
    public void setSuperFast(boolean state) {

        boolean old = playerData.isSuperFast();

        if(state != old) {
            playerData.setSuperFast(state);
            save();
        }

    }

    public boolean isSuperFast() {
        return playerData.isSuperFast();
    }


    /**
     * Returns the live map held by playerData. Changes to it are changes to the game state and are
     * written by the next save.
     */
    public HashMap<String, Object> getVariables() {
        return playerData.getVariables();
    }

    public Object getVariable(String key) {
        return playerData.getVariable(key);
    }

    /**
     * File names come from the language code, so "en" reads strings_en.xml and StoryData_en.txt.
     * The strings map is always replaced, but a missing story file leaves the previously parsed
     * waypoints and categories in place.
     */
    public void loadFromFile(String language) {


        localizedStrings = Utils.readLanguageFileFromAssets("strings_"+language+".xml", context);
        List<String> storyData = Utils.readFileFromAssets("StoryData_"+language+".txt", context);

        if(storyData != null) {
            parse(storyData);
        }

    }

    /**
     * Literal backslash-n pairs in the strings file become newlines. A missing key yields null,
     * and replace then throws NullPointerException.
     */
    public String lookUpWord(String key) {
        return (((String) localizedStrings.get(key)).replace("\\n", "\n"));
    }

    /**
     * Builds wayPoints, mCategoriesDict and mCategories from scratch on each call. A line starting
     * ":: " opens a waypoint, and lines before the first one are dropped. A line with two links
     * separated by " | " becomes a numbered category, whose macro replaces the links in the text.
     */
    public void parse(List<String> storyData) {

        wayPoints = new HashMap<String, List<String>>();

        mCategoriesDict = new HashMap<String, List<Action>>();

        List<String> notificationCategories = new ArrayList<String>();
        // Category ids run lifeline0, lifeline1 and so on in file order across all waypoints. They
        // restart at 0 on each parse, so the same file yields the same ids.
        Integer currentCategoryID = 0;

        String categoryPrefix = "lifeline";


        String currentWayPoint = null;

        for (int index = 0; index < storyData.size(); index++) {

            String temp = storyData.get(index);

            // Empty lines are skipped before the byte order mark is stripped. A line holding only
            // the mark therefore becomes an empty string and is still stored, since splitting it
            // gives a single element.
            if (temp.isEmpty()) {
                continue;
            }
            // Strip a leading byte order mark
            if (temp.length() > 0 && temp.charAt(0) == 65279) {
                temp = temp.substring(1);
            }
            // Only the first word after ":: " names the waypoint, so ":: Start [tag]" opens
            // "Start". A repeated name replaces the earlier line list.
            if (temp.length() > 3 && temp.substring(0, 3).equalsIgnoreCase(":: ")) {
                currentWayPoint = temp.substring(3).trim();
                String[] waypointTokens = currentWayPoint.split(" ");
                currentWayPoint = waypointTokens[0];
                wayPoints.put(currentWayPoint, new ArrayList < String >());
                continue;
            }
            //Skip this if it's a comment
            if(mRegexComment.matcher(temp).find()) {
                continue;
            }
            Matcher s = mRegexChoice.matcher(temp);
            // A pair of choices becomes a category
            if (s.find()) {
                // Worked example: "[[Go left|left_path]] | [[Stay^Wait here|stay]]". The first
                // link splits on | into "Go left" and "left_path"; "Go left" has no ^, so both of
                // its text parts are "Go left". The second link gives "Stay^Wait here" and "stay",
                // with "Stay" before the ^ and "Wait here" after it. A link without | has no index
                // 1 and throws ArrayIndexOutOfBoundsException.
                String[] choice1 = s.group(1).split("\\|");
                String[] choice1Temp = choice1[0].split("\\^");
                String[] choice2 = s.group(2).split("\\|");
                String[] choice2Temp = choice2[0].split("\\^");

                String choice1Text = choice1Temp[0];
                String choice2Text = choice2Temp[0];

                {
                    String currentCategory = categoryPrefix + currentCategoryID.toString();

                    currentCategoryID++;

                    List<Action> tempActionArray = new ArrayList<Action>();

                    // Each Action gets the full label, the part before ^, the part after ^ (or the
                    // part before when there is none), the target after |, and false.
                    Action choiceOne = new Action(choice1[0], choice1Temp[0], choice1Temp.length > 1?choice1Temp[1]:choice1Temp[0], choice1[1], false);
                    Action choiceTwo = new Action(choice2[0], choice2Temp[0], choice2Temp.length > 1?choice2Temp[1]:choice2Temp[0], choice2[1], false);

                    tempActionArray.add(choiceOne);
                    tempActionArray.add(choiceTwo);

                    notificationCategories.add(currentCategory);
                    mCategoriesDict.put(currentCategory, tempActionArray);

                    // The matched links are swapped for "<<category lifelineN>>", which
                    // parseWayPoint later attaches to the preceding notification.
                    temp = temp.replace(s.group(), "<<category " + currentCategory + ">>");
                }
            }

            // Put every macro (except textinput and print) on its own line
            String pattern = "(<<(?!textinput)(?!print)[^\\$][^>]+?>>)";
            temp = temp.replaceAll(pattern, "\n$1\n");

            String[] waypointlines =  temp.split("\n");

            if(currentWayPoint != null) {
                for(String line: waypointlines){
                    // A single piece is kept even if empty; among several pieces, empty ones are
                    // dropped. "<<endif>>" becomes "\n<<endif>>\n", which splits into "" and
                    // "<<endif>>" (split removes trailing empties), so only the macro is stored.
                    if(waypointlines.length == 1 || (line != null && line.length() > 0)) {
                        wayPoints.get(currentWayPoint).add(line);
                    }
                }

            }
        }



        // mCategories is swapped in only after the whole file is parsed.
        mCategories = notificationCategories;
    }

    public void setTextInput(String value, String line) {
        setTextInput(value, line, false);
    }

    /**
     * Handles the player's answer to a <<textinput>> line. The pattern's groups are the text
     * before the macro, the variable, the link label, the target waypoint and the rest. regex
     * returns the whole match and groups 1 to 4, so results[2] is the variable and results[4] the
     * target. The pending prompt is replaced by a response built from story_my_name_is and the
     * value, the value is stored, and a text-input node is added to the compact history.
     */
    public synchronized void setTextInput(String value, String line, boolean instant) {

        Timber.d("setTextInput() called with: value = [" + value + "], line = [" + line + "], instant = [" + instant + "]");

        Pattern textInputRegex = Pattern.compile("^(.+?)<<textinput (.+?) \\\"\\[\\[(.+?)\\|(.+?)\\]\\]\\\">>(.*?)$");

        // getInstance returns this same singleton, so this calls this object's regex. Example: for
        // 'Who are you?<<textinput $playername "[[OK|after_name]]">>' the array holds the whole
        // match, "Who are you?", "$playername", "OK" and "after_name".
        String[] results = StoryData.getInstance(context).regex(textInputRegex, line);


        // A line that does not match, or an empty history, falls to the else branch.
        if (results.length > 0 && getSequence().size() > 0) {
            String targetWaypoint = results[4];

            String inputVariable = results[2];

            LifeLineNotification lastItem = getSequence().get(getSequence().size() - 1);

            // Only a last entry still showing the textinput markup is replaced. A repeated call
            // with the same line therefore does not replace the response written earlier.
            if (lastItem.alertBody.contains("textinput")) {
                LifeLineNotification myNameIsText;

                // The removed entry's time goes into the text-input node and its firetime is
                // reused for the response, so the response takes the prompt's place in the
                // timeline.
                long lastItemTime = playerData.getSequence().get(playerData.getSequence().size() - 1).time;
                long lastItemFireTime = playerData.getSequence().get(playerData.getSequence().size() - 1).firetime;

                playerData.removeFromSequence(playerData.getSequence().size() - 1);

                // Japanese text ends with the ideographic full stop, and other languages end with
                // a period.
                if (playerData.getLanguage().equalsIgnoreCase("ja")) {
                    myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + value + "。", lastItemFireTime);
                } else {
                    myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + value + ".", lastItemFireTime);
                }


                // For $age or $email, the birth-year or email sentence replaces the name sentence.
                // If a variable name contained both, the email one would win, since it is checked
                // last.
                if (inputVariable.contains("$age")) {
                    if (playerData.getLanguage().equalsIgnoreCase("ja")) {
                        myNameIsText = new LifeLineNotification(lookUpWord("story_my_birth_year_is") + " " + value + "。", lastItemFireTime);
                    } else {
                        myNameIsText = new LifeLineNotification(lookUpWord("story_my_birth_year_is") + " " + value + ".", lastItemFireTime);
                    }
                }

                if (inputVariable.contains("$email")) {
                    if (playerData.getLanguage().equalsIgnoreCase("ja")) {
                        myNameIsText = new LifeLineNotification(lookUpWord("story_my_email_is") + " " + value + "。", lastItemFireTime);
                    } else {
                        myNameIsText = new LifeLineNotification(lookUpWord("story_my_email_is") + " " + value + ".", lastItemFireTime);
                    }
                }

                // The "response" type lets triggerWayPoint accept any next waypoint, and lets
                // extractSimpleSequence emit a text-input node for the entry.
                myNameIsText.type = "response";
                myNameIsText.time = System.currentTimeMillis();

                playerData.addToSequence(myNameIsText);
                // The value is stored under the macro's variable name, for example $playername =
                // "Sam".
                playerData.getVariables().put(inputVariable, value);
                playerData.setPlayerName(value);

                // The node records the prompt's time, the value and the full markup line.
                // updateSimpleSequence passes these back here with instant set.
                SimpleSequenceNode node = new SimpleSequenceNode(lastItemTime, value, line);
                playerData.addToSimpleSequence(node);
            }

            // With instant set, the target is not triggered; during a replay the next
            // compact-history node triggers it.
            if (!instant) {
                triggerWayPoint(targetWaypoint);
            }


        } else {
            // Without a matching line, the last entry is replaced only when a player name is
            // already stored. The response shows that stored name, while value is written to
            // $playername and becomes the new name.
            if(playerData.getPlayerName() != null) {
                LifeLineNotification myNameIsText;

                long lastItemTime = playerData.getSequence().get(playerData.getSequence().size() - 1).time;
                long lastItemFireTime = playerData.getSequence().get(playerData.getSequence().size() - 1).firetime;

                playerData.removeFromSequence(playerData.getSequence().size() - 1);

                if (playerData.getLanguage().equalsIgnoreCase("ja")) {
                    myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + "。", lastItemFireTime);
                } else {
                    myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + ".", lastItemFireTime);
                }

                myNameIsText.type = "response";
                myNameIsText.time = System.currentTimeMillis();

                playerData.getVariables().put("$playername", value);
                playerData.setPlayerName(value);

                playerData.addToSequence(myNameIsText);

                SimpleSequenceNode node = new SimpleSequenceNode(lastItemTime, value, line);
                playerData.addToSimpleSequence(node);
            }
        }
    }

    public void resetSimpleSequence() {
    }

    /**
     * Rewinds the history and restarts from the choice at or after index. Index 0 clears
     * everything and replays Start. An index below the last position truncates the history after
     * the next choice entry, reopens that choice and restores the variables saved on it. Larger
     * indices leave the history as it is. Every path then sends the compact history to wearables,
     * posts an update and restarts music.
     */
    public synchronized void resetToIndex(int index) {

        if(notificationScheduler != null) {
            notificationScheduler.cancelAllAlarms();
            notificationScheduler.cancelAllNotifications();
        }

        List<LifeLineNotification> sequence = getSequence();


        // With an empty new sequence, extractSimpleSequence returns an empty list. The Start node
        // therefore comes only from the triggerWayPoint call below, which also schedules and
        // saves.
        if(index == 0) {
            if(sequence != null) {
                playerData.setSequence(new ArrayList<LifeLineNotification>());

                if(playerData != null) {
                    playerData.setVariables(new HashMap<String, Object>());
                }

                playerData.setSimpleSequence(extractSimpleSequence());
            }
            triggerWayPoint("Start");

        }
        else if (index < (sequence.size() - 1)) {

            LifeLineNotification item = sequence.get(index);

            // If the item isn't a choice, move forward to the next choice
            if (item.alertBody == null || !item.type.equals("choice") || item.category == null || item.category.isEmpty()) {
                for (int i = index; i < sequence.size(); i++) {
                    if ((sequence.get(i).alertBody != null && sequence.get(i).alertBody.equals("CHOICE")) && sequence.get(i).category != null && !sequence.get(i).category.isEmpty()) {
                        index = i;
                        break;
                    }
                }
            }

            // Clearing the decision makes the choice pending again, so the next triggerWayPoint
            // accepts one of its options.
            sequence.get(index).decision = null;

            java.util.List<SimpleSequenceNode> temp = new ArrayList(playerData.getSimpleSequence());

            int arrayIndex = 0;
            for (SimpleSequenceNode node : temp) {
                if (node.wayPoint != null && node.wayPoint.equalsIgnoreCase(sequence.get(index).waypoint)) {
                }
                arrayIndex++;
            }


            // subList(0, index + 1) keeps the choice itself; for index 4, entries 0 to 4 remain.
            ArrayList<LifeLineNotification> newSequence = new ArrayList(sequence.subList(0, index + 1));

            sequence.get(sequence.size() - 1).decision = null;

            playerData.setSequence(newSequence);
            // The snapshot was copied when the CHOICE entry was created. Copying it again here
            // keeps the stored snapshot unchanged by later play.
            playerData.setVariables(new HashMap(sequence.get(index).currentVariables));

            // Rebuilt from the truncated history so the compact history matches what remains.
            playerData.setSimpleSequence(extractSimpleSequence());


        }

        // Reached on every path, so the wearable copy and the bus subscribers always see the
        // result.
        sendUpdatedSimpleSequnce();

        postStoryWasUpdated();

        if(audioEngineInterface != null) {
            audioEngineInterface.playMusicForWaypoint(audioEngineInterface.getAppropriateMusic(context), context);
        }

    }

    /**
     * Rebuilds the compact history from the full sequence. It emits a Start node at index 0, then
     * one node per choice entry that has a decision, holding the decision, the seed stored on it,
     * and the firetime and position of the next entry. That position matches the one
     * triggerWayPoint recorded, since it notes the sequence size before appending. Example: a
     * CHOICE at 5 decided "left" with seed 7 gives the node ("left", 7, firetime of entry 6, 6).
     */
    public ArrayList<SimpleSequenceNode> extractSimpleSequence() {

        Timber.d("StoryData - extractSimpleSequence() called");

        ArrayList<SimpleSequenceNode> results = new ArrayList<>();

        List<LifeLineNotification> sequence = new ArrayList(getSequence());

        // Read before the loop. A name equal to "player", in any case, counts as no custom name.
        String playerName = (String) playerData.getVariable("$playername");

        List<SimpleSequenceNode> existingNodes;

        if(playerData.getSimpleSequence() != null) {
            existingNodes = new ArrayList(playerData.getSimpleSequence());
        } else {
            existingNodes = new ArrayList<>();
        }



        if(existingNodes != null) {

            for(SimpleSequenceNode node : existingNodes) {
               if(node.textInput != null) {
               }
            }

        }

        // An empty history yields an empty list with no Start node.
        if(sequence.size() > 0) {
            results.add(new SimpleSequenceNode("Start", 0, sequence.get(0).firetime, 0));
        }

        // item is i - 1 and nextItem is i, so every entry but the last is examined as item. With 5
        // entries, entries 0 to 3 are checked.
        for (int i = 1; i < sequence.size(); i++) {
            LifeLineNotification item = sequence.get(i - 1);
            LifeLineNotification nextItem = sequence.get(i);

            if (item.type.equalsIgnoreCase("choice") && item.decision != null) {
                Timber.d("Add simple sequence from this node:  " + i + " " + item.decision);
                SimpleSequenceNode node = new SimpleSequenceNode(item.decision, item.seed, nextItem.firetime, i);
                results.add(node);
            } else if (playerName != null && !playerName.equalsIgnoreCase("player") && item.type.equalsIgnoreCase("response")) {
                Timber.d("Add simple sequence -- player name : " + i + " " + item.alertBody);
                results.add(new SimpleSequenceNode(nextItem.firetime, playerName, item.alertBody));
                SimpleSequenceNode node = new SimpleSequenceNode(item.decision, item.seed, nextItem.firetime, i);
                results.add(node);
            }

        }

        return results;
    }

    /**
     * The overloads fill in no forced decision, not instant, the current time and a fresh random
     * seed.
     */
    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint) {
        return triggerWayPoint(waypoint, false);
    }

    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint, boolean forceDecision) {
        return triggerWayPoint(waypoint, forceDecision, false);
    }

    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint, boolean forceDecision, boolean instant) {
        // Draws a new seed per call. Recording it in the compact history is what lets replays
        // reproduce either() and random() picks.
        return triggerWayPoint(waypoint, forceDecision, instant, -1, (new Random()).nextInt());
    }

    //Will create entries in the simple sequence and the real sequence for history.
    //If instant we still add to history to make it easier to have a linear list of history when doing language transitions, resets, and persistance
    public synchronized ArrayList<LifeLineNotification> triggerWayPoint(String waypoint, boolean forceDecision, boolean instant, long renderDate, int seed) {
        // Only live triggers cancel, since a fresh schedule is built below; instant replays leave
        // the schedule alone.
        if(notificationScheduler!= null && !instant) {
            notificationScheduler.cancelAllNotifications();
            notificationScheduler.cancelAllAlarms();
        }

        ArrayList<LifeLineNotification> newNotificationsList = new ArrayList<>();

        if(!instant) {
            try {
                // The analytics events split English from other languages. A logger failure is
                // logged and does not stop the trigger.
                if (waypoint.equalsIgnoreCase("no_thanks_to_email") && answersLogger != null) {
                    if (playerData.getLanguage().equalsIgnoreCase("en"))
                        answersLogger.logCustomEvent("no_thanks_to_email_EN");
                    else
                        answersLogger.logCustomEvent("no_thanks_to_email_OTHER");
                }

                if (waypoint.equalsIgnoreCase("email_successful") && answersLogger != null) {
                    if (playerData.getLanguage().equalsIgnoreCase("en"))
                        answersLogger.logCustomEvent("email_successful_EN");
                    else
                        answersLogger.logCustomEvent("email_successful_OTHER");
                }

            } catch (Exception e) {
                if(answersLogger != null) {
                    answersLogger.logException(e);
                }
            }

        }



        // With a non-empty history, the waypoint is accepted only when forced, when the last entry
        // is a response, or when the last entry is a choice whose first or second option targets
        // it. Example: with the last CHOICE offering "left" and "right", triggerWayPoint("up")
        // returns null and changes nothing.
        if (getSequence().size() > 0 ) {
            LifeLineNotification lastItem = playerData.getSequence().get(playerData.getSequence().size() - 1);

            if (forceDecision || lastItem.type.equalsIgnoreCase("response") || (lastItem.getType().equalsIgnoreCase("choice") && (lastItem.choices.get(0).identifier.equalsIgnoreCase(waypoint) || lastItem.choices.get(1).identifier.equalsIgnoreCase(waypoint)))) {
                lastItem.decision = waypoint;
            } else {
                return null;
            }

        }

        // The node's index is the sequence size before appending, which is where the first new
        // entry will go. extractSimpleSequence and updateSimpleSequence rely on this position.
        if(renderDate == -1) {
            SimpleSequenceNode simpleSequenceNode = new SimpleSequenceNode(waypoint, seed, System.currentTimeMillis(), getSequence().size());
            playerData.addToSimpleSequence(simpleSequenceNode);
        } else {
            SimpleSequenceNode simpleSequenceNode = new SimpleSequenceNode(waypoint, seed, renderDate, getSequence().size());
            playerData.addToSimpleSequence(simpleSequenceNode);
        }



        // Sent before parsing, with the new node already added.
        if(!instant) {
            sendUpdatedSimpleSequnce();
        }

        // Reseeding with the recorded seed makes the either and random draws repeat in the same
        // order when the same waypoint is replayed with the same seed.
        mGenerator = new Random(seed);

        List<LifeLineNotification> notificationArray;

        // A replay starts its delays at 0 from renderDate instead of the mode's default.
        // parseWayPoint still applies its Start and super fast overrides.
        if(renderDate != -1) {
            notificationArray = parseWayPoint(waypoint, 0, renderDate);
        } else {
            notificationArray = parseWayPoint(waypoint);
        }

        // The seed is stored on the last entry, the choice whose decision was just set, so
        // changeLanguage can replay it with the same draws.
        if(notificationArray.size() > 0) {
            if(playerData.getSequence().size() > 0) {
                LifeLineNotification lastItem = playerData.getSequenceLastItem();

                if(lastItem.type.equalsIgnoreCase("choice")) {
                    playerData.getSequenceLastItem().seed = seed;
                }

            }
        }

        if(notificationArray != null && notificationArray.size() > 0) {
            LifeLineNotification lastItem =  notificationArray.get(notificationArray.size() - 1);

            for(LifeLineNotification item : notificationArray) {
                newNotificationsList.add(item);

                // Instant entries get firetime 0, so they count as already shown.
                if(instant) {
                    item.firetime = 0;
                }

                //Save the variables at the start of the waypoint, so a rewind can restore the game state.
                if(item.waypoint != null) {
                    item.currentVariables = new HashMap<String, Object>(playerData.getVariables());
                }

                // An entry ending in a category is followed by a synthetic "CHOICE" entry that
                // holds the options. Its delay is 1 second in fast mode; otherwise it is 1 + 4 ×
                // (length / 120) seconds, truncated to whole seconds. A 180-character body gives 1
                // + 6 = 7 s, so the CHOICE fires 7000 ms after the entry.
                if(item.category != null) {
                    String category = item.category;

                    playerData.addToSequence(item);

                    long delta;

                    if(playerData.isFastForward()) {
                        delta = 1;
                    }
                    else {
                        delta = 1 + (long)(4 * (item.alertBody.length()/120.0));
                    }

                    long fireDate = item.firetime + (delta * 1000);

                    LifeLineNotification option;

                    if(instant) {
                        // Instant replays give the CHOICE a firetime of 0, like the other instant
                        // entries.
                        option = new LifeLineNotification("CHOICE", 0.0);
                    } else {
                        option = new LifeLineNotification("CHOICE", fireDate);
                    }


                    option.category = category;
                    option.waypoint = item.waypoint;
                    option.type = "choice";
                    option.updateChoices(context);

                    // This copy is what resetToIndex restores when rewinding to this choice.
                    option.currentVariables = new HashMap<String, Object>(playerData.getVariables());


                    playerData.addToSequence(option);

                    newNotificationsList.add(option);

                } else {

                    if(instant) {
                        item.firetime = 0;
                    }

                    playerData.addToSequence(item);

                }

            }
            postStoryWasUpdated();

            // && binds tighter than ||, so the test reads as (lastItem has a category) or
            // (lastItem is "gameover"). Either way the player is waiting, and three reminders are
            // built at 1 hour, 24 hours and 48 hours after the last entry. With firetime T, they
            // fire at T + 3,600,000, T + 86,400,000 and T + 172,800,000 ms.
            if(lastItem != null && lastItem.category != null || lastItem.alertBody.equalsIgnoreCase("gameover"))
            {
                // Waiting for a choice or at the end of the story: schedule reminders

                String item;

                // At game over, the reminder text asks the player to restart; otherwise the
                // waiting text is used.
                if(lastItem.alertBody.equalsIgnoreCase("gameover")) {
                    item = lookUpWord("story_restart_the_story");
                } else {
                    item = lookUpWord("story_taylor_is_waiting_for_you");
                }

                    long secondsToAdd[] = {3600, 24 * 3600, 48 * 3600};
                    for(long seconds : secondsToAdd) {
                        LifeLineNotification option;

                        if(instant) {
                            option = new LifeLineNotification(item, 0.0);
                        } else {
                            option = new LifeLineNotification(item, lastItem.firetime + (seconds * 1000));
                        }

                        option.wearBody = item;

                        // Reminders are only scheduled, never appended to the history, and instant
                        // replays drop them.
                        if(!instant) {
                            newNotificationsList.add(option);
                        }

                    }




            }



            // The scheduler gets the new entries, the CHOICE entries and the reminders together;
            // earlier ones were cancelled at the top.
            if(!instant && newNotificationsList != null && notificationScheduler != null) {
                notificationScheduler.scheduleNotifications(newNotificationsList);
            }
        }


        // Instant replays skip saving. Their callers either save once at the end, as
        // changeLanguage does, or finish with a non-instant trigger, as updateSimpleSequence does.
        if(!instant) {
            save();
        }

        return newNotificationsList;
    }


    /**
     * A delay of -1 asks parseWayPoint to choose the default for the current mode.
     */
    public List<LifeLineNotification> parseWayPoint(String waypoint) {
        return parseWayPoint(waypoint, -1);
    }

   /**
    * A renderDate of -1 means timing from the current time.
    */
   public List<LifeLineNotification> parseWayPoint(String waypoint, double delay) {
       return parseWayPoint(waypoint, delay, -1);
   }

    /**
     * Expands one waypoint into notifications whose firetimes are a base time plus delay seconds;
     * the base is renderDate or the current time, and delay grows line by line. It interprets
     * if/else blocks, silently, slow and fast sections, set, darken, display, links, variable and
     * print-either substitution, and the netcheck and sendemail macros, recursing for display and
     * links. The name must be one that parse found, since an unknown name gives a null line list.
     */
    public List<LifeLineNotification> parseWayPoint(String waypoint, double delay, long renderDate) {


        // The default start is 1.0 s with fast-forward enabled and 2.5 s otherwise. The Start
        // waypoint then uses 1 s, and super fast uses 0.1 s, overriding both and any delay passed
        // in.
        if(delay == -1) {
            if(getFastForwardEnabled()) {
                delay = 1.0;
            }
            else {
                delay = 2.5;
            }
        }

        if(waypoint.equalsIgnoreCase("start"))  {
            delay = 1;
        }


        if(playerData.isSuperFast()) {
            delay = .1;
        }

        // Called for nested waypoints too, so the music follows the most recently parsed waypoint.
        if (audioEngineInterface != null) {
            audioEngineInterface.playMusicForWaypoint(waypoint, context);
        }

        List<String> waypointData = getWayPoint(waypoint);

        List<LifeLineNotification> notificationArray = new ArrayList<>();

        LifeLineNotification lastItem = null;

        boolean silently = false;
        boolean slow = false;
        boolean fast = false;
        String ifState = null;
        String nestedIfState = null;
        String variable = null;

        // These shared fields are overwritten by nested calls and are not restored when those
        // calls return.
        mLastWaypoint = mCurrentWaypoint;
        mCurrentWaypoint = waypoint;

        mCachedVisited = null;

        for(String item : waypointData) {

            String currentText = item;

            if(item.trim().isEmpty()) {
                continue;
            }

            if(mRegexComment.matcher(item).find()) {
                continue;
            }

            // ifState is null outside blocks, TRUE while emitting, FALSE while waiting for a true
            // branch, and DONE once a branch has run. Opening a block inside another moves the
            // outer state to nestedIfState, which allows one level of nesting. Example: "<<if $a
            // is 1>>" with $a "1" sets TRUE; "<<else>>" turns it to DONE so its lines are skipped;
            // "<<endif>>" resets it to null.
            if(mRegexIf.matcher(item).find()) {
                Matcher m = mRegexIf.matcher(item);
                m.matches();
                boolean boolState = evalConditional(m.group(1));

                if(ifState != null) {
                    nestedIfState = ifState;
                    ifState = null;
                }

                if(ifState == null && boolState == true) {
                    ifState = TRUE;
                } else {
                    ifState = FALSE;
                }

                continue;
            } else if(mRegexElse.matcher(item).find()) {
                // An else turns a waiting block to TRUE and a running one to DONE; DONE stays
                // DONE.
                if(ifState != null && ifState.equalsIgnoreCase(FALSE)) {
                    ifState = TRUE;
                } else if(ifState != null && ifState.equalsIgnoreCase(TRUE)) {
                    ifState = DONE;
                }

                continue;
            } else if(mRegexElseIf.matcher(item).find()) {
                Matcher m = mRegexElseIf.matcher(item);
                m.matches();
                boolean boolState = evalConditional(m.group(1));

                // An elseif can open only a block that is still waiting; after a branch has been
                // taken it moves the block to DONE.
                if(ifState != null && ifState.equalsIgnoreCase(FALSE)) {
                    if(boolState == true) {
                        ifState = TRUE;
                    }
                } else if(ifState != null && ifState.equalsIgnoreCase(TRUE)) {
                    ifState = DONE;
                }

                continue;
            } else if(mRegexEndIf.matcher(item).find()) {

                // An endif restores the outer block's state, or leaves all blocks.
                if(nestedIfState != null) {
                    ifState = nestedIfState;
                    nestedIfState = null;
                } else {
                    ifState = null;
                }

                continue;
            }
            else if(mRegexInternetCheck.matcher(item).find()) {
                Matcher m = mRegexInternetCheck.matcher(item);
                m.matches();

                String stringAge = (String) playerData.getVariable("$age");

                int age = 0;
                try {
                    age = Integer.parseInt(stringAge);
                } catch (NumberFormatException e) {
                }

                if(age > 1900 && age < 2002) {
                    triggerWayPoint("enter_email");
                } else {
                    triggerWayPoint("under_age");
                }

                continue;

            }
            else if(mRegexSendEmail.matcher(item).find()) {
                Matcher m = mRegexInternetCheck.matcher(item);
                m.matches();
                if(emailSenderInterface != null) {
                    String emailAddress = (String) playerData.getVariable("$emailAddress");

                    emailSenderInterface.sendEmail(emailAddress);
                }

                continue;

            }

            // Content lines and the remaining macros apply only when the current block and the
            // saved outer block are each absent or TRUE.
            if((ifState == null || ifState.equalsIgnoreCase(TRUE)) && (nestedIfState == null || nestedIfState.equalsIgnoreCase(TRUE))) {

                // silently mutes only plain text, because the macro branches below are tested
                // before the !silently branch.
                if(item.equalsIgnoreCase("<<silently>>")) {
                    silently = true;
                    continue;
                }

                if(item.equalsIgnoreCase("<<endsilently>>")) {
                    silently = false;
                    continue;
                }

                // slow triples, and fast divides by three, the pause added after each text line.
                // Both may be on at once, and then they cancel out.
                if(item.equalsIgnoreCase("<<slow>>")) {
                    slow = true;
                    continue;
                }

                if(item.equalsIgnoreCase("<<endslow>>")) {
                    slow = false;
                    continue;
                }

                if(item.equalsIgnoreCase("<<fast>>")) {
                    fast = true;
                    continue;
                }

                if(item.equalsIgnoreCase("<<endfast>>")) {
                    fast = false;
                    continue;
                }

                // The category is set on the last entry and the localized "respond" text is
                // appended to its body, which also lengthens the CHOICE delay computed in
                // triggerWayPoint.
                if(mRegexCategory.matcher(item).find()) {
                    Matcher m = mRegexCategory.matcher(item);
                    m.matches();
                    if(lastItem == null) {
                        lastItem = mCurrentLastNotification;
                    }

                    lastItem.category = m.group(1);
                    lastItem.alertBody += lookUpWord("story_respond");


                }
                //Match the pattern of things like <<set $variable to something>>
                else if(mRegexSet.matcher(item).matches()) {
                    Matcher m = mRegexSet.matcher(item);
                    m.matches();
                    evalSet(m.group(1));
                }
                else if(mRegexDarken.matcher(item).matches()) {
                    Matcher m = mRegexDarken.matcher(item);
                    m.matches();
                    darken(Integer.parseInt(m.group(1)));
                } else if(mRegexDisplay.matcher(item).matches()) {
                    Matcher m = mRegexDisplay.matcher(item);
                    m.matches();
                    List<LifeLineNotification> notifications = parseWayPoint(m.group(1), delay, renderDate);

                    if(notifications.size() > 0) {
                        notificationArray.addAll(notifications);
                        lastItem = notifications.get(notifications.size() - 1);
                    }

                    delay = mCurrentDelay;
                }
                else if(!item.contains("textinput") && mRegexLink.matcher(item).find()) {

                    // Only the first link on the line is used; regex[1] is its content.
                    String regex[] = getArrayOfMatches(mRegexLink, item);

                    if(mRegexEither.matcher(regex[1]).find()) {

                        // Example: [[either("north","south")]] gives "\"north\",\"south\"", which
                        // is split on commas. mGenerator picks one, and stripQuotes removes the
                        // quotes. Spaces after commas are kept, so "north", "south" yields "
                        // south".
                        String words[] = getArrayOfMatches(mRegexEither, regex[1])[1].split(",");
                        int randIndex = mGenerator.nextInt(words.length);

                        String temp = stripQuotes(words[randIndex]);

                        List<LifeLineNotification> notifications= parseWayPoint(temp, delay, renderDate);
                        notificationArray.addAll(notifications);

                    } else {
                        String instructions[] = regex[1].split("\\|");
                        if(instructions.length == 2) {

                            // Example: "delay 2h^Sleeping|wake". The first part matches with "2",
                            // "h" and "^Sleeping"; getArrayOfMatches returns the whole match and
                            // groups 1 to 3 (group 3 may be null), stopping when group 4 is
                            // missing. The amount is in seconds unless the unit is h (× 3600) or m
                            // (× 60), so 2h is 7200 s.
                            Pattern pDelay = Pattern.compile("^delay (.+?)([m|s|h])(\\^.+?)?$");
                            String delayResults[] = getArrayOfMatches(pDelay, instructions[0]);
                            if(delayResults.length > 0) {
                                double delayFor = Double.parseDouble(delayResults[1]);
                                if(delayResults.length > 2 && delayResults[2].equalsIgnoreCase("h")) {
                                    delayFor = delayFor * 60 * 60;
                                }

                                if (delayResults.length > 2 && delayResults[2].equalsIgnoreCase("m")) {
                                    delayFor = delayFor * 60;
                                }

                                if(playerData.isSuperFast()) {
                                    delayFor = .1;
                                }

                                String jiggleText = null;

                                // The text after ^ becomes the placeholder's body in brackets,
                                // here "[Sleeping]"; without it, the localized busy text is used.
                                if(delayResults.length > 3 && delayResults[3]!=null) {
                                    jiggleText = "[" + delayResults[3].substring(1) + "]";
                                }

                                if(jiggleText == null) {
                                    jiggleText = lookUpWord("story_taylor_is_busy");
                                }

                                // The placeholder fires at the current delay and becomes
                                // mCurrentLastNotification, so a category macro in the target can
                                // attach to it.
                                if(renderDate != -1) {
                                    lastItem = new LifeLineNotification(jiggleText, renderDate + (delay * 1000));
                                    mCurrentLastNotification = lastItem;
                                    notificationArray.add(lastItem);
                                } else {
                                    lastItem = new LifeLineNotification(jiggleText, System.currentTimeMillis() + (delay * 1000));
                                    mCurrentLastNotification = lastItem;
                                    notificationArray.add(lastItem);
                                }

                                // The delay advances by the real wait normally, by 3 s in fast
                                // mode, or by 0.1 s in super fast mode. Example: in normal mode at
                                // delay 5.0, "delay 30m" continues at 1805.0 s, so the target's
                                // first line fires about 30 minutes later.
                                if(!playerData.isFastForward()) {
                                    delay += delayFor;
                                } else if(playerData.isSuperFast()) {
                                    delay += .1;
                                } else {
                                    delay += 3;
                                }
                            }

                            List<LifeLineNotification> notifications = parseWayPoint(instructions[1], delay, renderDate);
                            notificationArray.addAll(notifications);
                        } else {
                            List<LifeLineNotification> notifications= parseWayPoint(regex[1], delay, renderDate);
                            notificationArray.addAll(notifications);
                        }

                    }



                } else if(!silently) {
                    if(currentText.length() > 0) {
                        // Each <<$name>> is replaced by that variable's value. Because the pattern
                        // has one group, getArrayOfMatches gives pairs of whole match and name,
                        // hence the step of two. Example: "Hi <<$playername>>!" with "Sam" stored
                        // becomes "Hi Sam!". The value is cast to String, and a missing variable
                        // makes replace throw NullPointerException.
                        if(getNumberOfRegexMatches(mRegexVariable, currentText) > 0) {
                            String matches[] = getArrayOfMatches(mRegexVariable, currentText);

                            int x = 0;
                            while((x+1) < matches.length) {
                                variable = matches[x+1];
                                if(playerData.getVariables() != null) {
                                    currentText = currentText.replace(matches[x], (String)playerData.getVariables().get(variable));
                                }
                                x+=2;
                            }
                        }

                        // The macro must be spelled exactly "<<print either (...) >>", including
                        // the space before >>. One option is picked with mGenerator, its double
                        // quotes are removed and its spaces trimmed.
                        if(mRegexPrintEither.matcher(currentText).find()) {

                            String tokens[] = getArrayOfMatches(mRegexPrintEither, currentText);
                            String choices[] = tokens[1].split(",");
                            int index = mGenerator.nextInt(choices.length);

                            String choice = choices[index];

                            choice = choice.replaceAll("\"", "");
                            choice = choice.trim();

                            currentText = currentText.replace(tokens[0], choice);

                        }

                        // The firetime is the base time plus delay seconds; with delay 3.5 and no
                        // renderDate, the entry fires 3500 ms from now.
                        if(renderDate != -1) {
                            lastItem = new LifeLineNotification(currentText, renderDate + (delay * 1000));
                        } else {
                            lastItem = new LifeLineNotification(currentText, System.currentTimeMillis() + (delay * 1000));
                        }
                        mCurrentLastNotification = lastItem;

                        // The pause after a line is 1 s (0.1 s in super fast mode), plus, outside
                        // fast mode, 1 + 4 × (length / 120), with the length part tripled for
                        // Japanese. Example: a 60-character English line adds 1 + 1 + 2 = 4.0 s,
                        // and the same length in Japanese adds 1 + 1 + 6 = 8.0 s. slow then
                        // multiplies this by 3, and fast divides it by 3.
                        double dDelay = 1;

                        if(playerData.isSuperFast()) {
                            dDelay = .1;
                        }

                        if(!playerData.isFastForward()) {
                            dDelay += 1 + (4 * (currentText.length()/120.0)) * (playerData.getLanguage().equalsIgnoreCase("ja") ? 3 : 1);
                        }

                        if(slow) {
                            dDelay = dDelay * 3;
                        }

                        if(fast) {
                            dDelay = dDelay / 3.0;
                        }



                        delay += dDelay;
                        // Clearing the text stops the block below from adding the line a second
                        // time.
                        currentText = "";
                        notificationArray.add(lastItem);


                    }
                    else {
                        currentText += item;
                    }

                    if(currentText != null && currentText.length() > 0) {

                        lastItem = new LifeLineNotification(currentText, delay);
                        mCurrentLastNotification = lastItem;

                        notificationArray.add(lastItem);
                    }
                    // Recorded after every text line, so a caller handling <<display>> can
                    // continue from here.
                    mCurrentDelay = delay;
                }
            }

        }

        if(notificationArray.size() > 0) {
            // Only the first entry is tagged, marking where this waypoint starts. triggerWayPoint
            // snapshots variables on tagged entries, and indexOfWayPoint searches them.
            notificationArray.get(0).waypoint = waypoint;

        }

        return notificationArray;

    }

    /**
     * Removes every double and single quote, inside words too: "don't" becomes "dont".
     */
    public String stripQuotes(String temp) {
        temp = temp.replace("\"", "");
        temp = temp.replace("'", "");
        return temp;
    }

    /**
     * Flattens every match into the whole match and group 1, followed by groups 2 to 4 until the
     * first group the pattern lacks throws and is skipped. A one-group pattern therefore gives two
     * entries per match, and a three-group pattern four. A pattern with no group throws from
     * group(1), which is outside the try.
     */
    public String[] getArrayOfMatches(Pattern p, String matchesinString) {
        List<String> regexArray = new ArrayList<String>();
        Matcher m = p.matcher(matchesinString);
        while(m.find()) {
            regexArray.add(m.group());
            regexArray.add(m.group(1));
            try {
                regexArray.add(m.group(2));
                regexArray.add(m.group(3));
                regexArray.add(m.group(4));
            } catch (Exception e) {
            }

        }

        return regexArray.toArray(new String[regexArray.size()]);

    }

    /**
     * Moves $darkness, a string integer centred on 50, by intensity, damped by its distance from
     * 50. When intensity and the offset from 50 share a sign, floor is used; otherwise ceil is
     * used, and a positive intensity adds 1. Examples: 70 with +10 gives dIntensity 0.4 and
     * floor(6.0) = 6, so 76; 50 with +10 gives ceil(10.0) + 1, so 61; 70 with −10 gives
     * ceil(−6.0), so 64. $darkness must hold a parsable number.
     */
    public void darken(int intensity) {
        int darkness = Integer.parseInt((String)playerData.getVariables().get("$darkness"));


        double dIntensity = Math.abs((darkness - 50)*2/100.0);

        int darken = 0;

        int newDarkness = intensity * (darkness - 50);
        int modifier = 0;

        if(newDarkness > 0) {
            darken = (int) Math.floor(intensity * (1 - dIntensity));
        } else {
            darken = (int) Math.ceil(intensity * (1 - dIntensity));
            if (intensity > 0) {
                modifier = 1;
            } else {
                modifier = 0;
            }
        }

        darkness = darkness + darken + modifier;

        playerData.getVariables().put("$darkness", String.valueOf(darkness));

    }

    /**
     * Serializes playerData on the single save thread, as it stands when the task runs, holding
     * the lock that the methods changing the history hold, so no change lands mid-write. The file
     * is then handed to StorySaverService with data "save". Each call picks a random file name, so
     * it does not overwrite the file of an earlier queued request. A write failure is logged and
     * the service is still started.
     */
    public void save() {

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Random generator = new Random();

                // nextInt may be negative, giving names such as "temp_save-42.bin".
                String tempPath = (TEMP_SAVE + generator.nextInt()) + ".bin";

                try (FileOutputStream fileOut = context.openFileOutput(tempPath, Context.MODE_PRIVATE);
                     ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                    synchronized (StoryData.this) {
                        out.writeObject(playerData);
                    }
                    out.flush();
                } catch (Exception e) {
                    Log.d("SAVERSERVICE", "Problem on inital save");


                    e.printStackTrace();
                }


                Intent intent = new Intent(context, StorySaverService.class);

                // The "save" data URI and the assetPath extra tell StorySaverService which file to
                // take.
                Uri dataUri = Uri.parse("save");
                intent.setData(dataUri);
                intent.putExtra("assetPath", tempPath);

                context.startService(intent);


            }
        });

    }

    /**
     * Only sends the load request, with save.bin as the path; nothing here waits for the result.
     */
    public void load() {
        Intent intent = new Intent(context, StorySaverService.class);

        Uri dataUri = Uri.parse("load");
        intent.setData(dataUri);
        intent.putExtra("assetPath", SAVEFILE);
        context.startService(intent);


    }

    /**
     * Detects a history that stopped on an ordinary entry: one with no category that is not a
     * choice, "gameover" or a textinput prompt. It then rewinds to the last choice entry found
     * scanning back from the end down to position 1, or restarts from 0 when none is found. The
     * last entry's markupText must be non-null. Example: 12 entries with the last choice at 8 give
     * resetToIndex(8), which keeps entries 0 to 8 and reopens that choice.
     */
    public void checkForHungState() {

                List<LifeLineNotification> immediateSequence = playerData.getSequence();
                if (immediateSequence.size() > 0) {

                    int rewind = 0;

                    LifeLineNotification lastItem = immediateSequence.get(immediateSequence.size() - 1);

                    if(lastItem != null && lastItem.category == null && !lastItem.type.equalsIgnoreCase("choice") && !lastItem.alertBody.equalsIgnoreCase("gameover") && !lastItem.markupText.contains("textinput")) {
                        for (int i = immediateSequence.size() - 1; i > 0; i--) {
                            if (immediateSequence.get(i).type.equalsIgnoreCase("choice")) {
                                rewind = i;
                                break;
                            }
                        }

                        resetToIndex(rewind);
                    }
                }
    }

    /**
     * Day 1 restarts. Days 2 and 3 rewind to the first already-fired entry tagged "dawnofdaytwo"
     * or "dawnofdaythree". Other numbers do nothing.
     */
    public void resetToDay(int day) {
        if (day == 1) {
            resetToIndex(0);
        }
        else if (day == 2) {
            int waypointIndex = indexOfWayPoint("dawnofdaytwo");
            resetToIndex(waypointIndex);
        }
        else if (day == 3) {
            int waypointIndex = indexOfWayPoint("dawnofdaythree");
            resetToIndex(waypointIndex);
        }
    }

    /**
     * An index of -1, which indexOfWayPoint returns for a waypoint not reached, is ignored.
     */
    public void resetToWayPoint(Pair<String, Integer> resetEntry) {
        if (resetEntry.second != -1) {
            resetToIndex(resetEntry.second);
        }
    }

    /**
     * Counts as day 3 or day 2 once the dawn waypoint for that day has fired.
     */
    public int daysPlayed() {
        if (indexOfWayPoint("dawnofdaythree") != -1) {
            return 3;
        } else if (indexOfWayPoint("dawnofdaytwo") != -1) {
            return 2;
        }
        return 1;
    }

    /**
     * The first option always rewinds to 0. Label keys 2 to 5 follow the order of nameIDs and are
     * added only for waypoints already reached, so the numbering can have gaps. Example:
     * first_encounter at 14 and suit_time at 40 give keys _1 at 0, _2 at 14 and _4 at 40, sorted
     * by index.
     */
    public Pair<String, Integer>[] rewindOptions() {
        ArrayList<Pair<String, Integer>> options = new ArrayList<>();

        options.add(new Pair<String, Integer>("dialog_rewind_option_1", 0));

        // Other options for rewinding
        String nameIDs[] = {"first_encounter", "mari_confessional", "suit_time", "marine_check"};

        int nameIDIndex = 1;

        for (String nameID : nameIDs) {
            nameIDIndex++;
            int result = indexOfWayPoint(nameID);
            if (result != -1) {
                options.add(new Pair<String, Integer>("dialog_rewind_option_" + nameIDIndex, result));
            }
        }

        Collections.sort(options, new Comparator<Pair<String, Integer>>() {
            @Override
            public int compare(Pair<String, Integer> stringIntegerPair, Pair<String, Integer> t1) {
                // Orders options by index, ascending.
                if (stringIntegerPair.second > t1.second) return 1;
                else if (stringIntegerPair.equals(t1)) return 0;
                return -1;
            }
        });

        Pair<String, Integer>[] result = new Pair[options.size()];
        options.toArray(result);
        
        return result;
    }

    /**
     * Searches a copy of the history for the first entry tagged with nameID, ignoring case, whose
     * firetime has passed. Scheduled entries not yet shown are therefore not rewind targets.
     * Returns -1 when there is no such entry.
     */
    public int indexOfWayPoint(String nameID) {
        List<LifeLineNotification> immediateSequence = new ArrayList<LifeLineNotification>(playerData.getSequence());

        for (int i = 0; i < immediateSequence.size(); i++) {

            if((immediateSequence.get(i).firetime <= System.currentTimeMillis()) && immediateSequence.get(i).waypoint != null && immediateSequence.get(i).waypoint.equalsIgnoreCase(nameID)) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Counts non-overlapping matches.
     */
    public int getNumberOfRegexMatches(Pattern p, String matchesinString) {
            int count = 0;
            Matcher m = p.matcher(matchesinString);
            while(m.find()) {
                count++;
            }


            return count;
    }

    // Evaluates the body of a <<set>> macro: variable, operator, then value tokens
    public void evalSet(String condition) {

        // Example: "<<set $score to $score + 2>>" with $score "3". The body splits into $score,
        // to, $score, +, 2. The first token is the target, the second is skipped whatever it is,
        // and the rest evaluate to "3", "+", "2", which evalTokens turns into "5".
        String tokens[] = condition.split("\\s+");
        ArrayList<Object> newTokens = new ArrayList<>();

        int count = -1;
        String variable = null;

        for(String token : tokens) {
            count++;

            if(count == 0) {
                variable = token;
                continue;
            } else if(count == 1) { // The equal sign e.g. = or =='
                continue;
            }

            Object newToken = evalToken(token);

            // Tokens that evaluate to null, such as unset variables, are dropped before
            // evaluation.
            if(newToken != null) {
                newTokens.add(newToken);
            }

        }

        if(variable == null || variable.isEmpty()) {
            return;
        }

        HashMap<String, Object> gVariables = playerData.getVariables();
        String varTokens[] = variable.split("\\.");

        Pattern pUnshift = Pattern.compile("^unshift\\(\\\"?(.+?)\\\"?\\)$");

        // A target with exactly one dot is a list operation. "$seen.unshift("cave")" inserts
        // "cave" at the front of the $seen list, which is first created empty when it is missing
        // or not a List.
        if(varTokens.length == 2) {

            String regex[] = regex(pUnshift, varTokens[1]);

            if(gVariables.get(varTokens[0]) == null || !(playerData.getVariables().get(varTokens[0]) instanceof List)) {
                gVariables.put(varTokens[0], new ArrayList<Object>());
            }

            List<Object> dictionary = (List<Object>)gVariables.get(varTokens[0]);

            dictionary.add( 0, regex[1]);


        } else {

            // A null result, such as from two operators in a row, leaves the variable unchanged.
            Object result =  evalTokens(newTokens);

            if(result != null) {
                gVariables.put(variable, result);
            }

        }

        playerData.setVariables(gVariables);

    }

    /**
     * Evaluates strictly left to right with integer arithmetic and no precedence: "2 + 3 * 4"
     * gives "5", then "20". A single "[]" yields a new empty list. "not" before the first value
     * turns false, 0 or empty into "true", and anything else into "false". A second value with no
     * operator before it is ignored, and a Boolean token replaces the running value.
     */
    private Object evalTokens(List<Object> tokens) {

        if(tokens.size() == 1 && (tokens.get(0) instanceof  String) && ((String)tokens.get(0)).equalsIgnoreCase("[]")) {
            return new ArrayList<String>();
        }

        String leftString = null;
        String operation = null;
        boolean not = false;

        for(Object token : tokens) {
            if( token instanceof String) {
                String t = (String) token;

                if(leftString == null) {
                    if (t.equalsIgnoreCase("not")) {
                        not = true;
                        continue;
                    }

                    leftString = stripQuotes(t);

                    if (not) {

                        if (leftString.equalsIgnoreCase("false") || leftString.equalsIgnoreCase("0") || leftString.isEmpty()) {
                            leftString = "true";
                        } else {
                            leftString = "false";
                        }

                    }

                    not = false;
                }  else {

                    if (t.equalsIgnoreCase("+") || t.equalsIgnoreCase("-") || t.equalsIgnoreCase("*") || t.equalsIgnoreCase("/")) {
                        // Two operators in a row return null.
                        if (operation != null) {
                            return null;
                        } else {
                            operation = t;
                        }
                    }
                    // Only a single value may follow an operator

                    else if(operation != null) {
                        // Both sides must parse as int, or NumberFormatException is thrown.
                        // Division truncates toward zero, and a zero divisor throws
                        // ArithmeticException.
                        if(operation.equalsIgnoreCase("+")) {
                            int lVal = Integer.parseInt(leftString);
                            int rVal = Integer.parseInt(t);

                            leftString = "" + (lVal + rVal);
                        }
                        if(operation.equalsIgnoreCase("-")) {
                            int lVal = Integer.parseInt(leftString);
                            int rVal = Integer.parseInt(t);

                            leftString = "" + (lVal - rVal);
                        }
                        if(operation.equalsIgnoreCase("*")) {
                            int lVal = Integer.parseInt(leftString);
                            int rVal = Integer.parseInt(t);

                            leftString = "" + (lVal * rVal);
                        }
                        if(operation.equalsIgnoreCase("/")) {
                            int lVal = Integer.parseInt(leftString);
                            int rVal = Integer.parseInt(t);

                            leftString = "" + (lVal / rVal);
                        }
                        operation = null;

                    } else if (t.length() == 0) {
                    }
                }

            } else if (token instanceof Boolean) {
                leftString = token.toString();
            }
        }
        return leftString;
    }

    /**
     * Macro patterns used by parseWayPoint; each captures the macro's argument in group 1.
     */
    Pattern mRegexCategory = Pattern.compile("<<category (.+?)>>");
    Pattern mRegexSet = Pattern.compile("<<set (.+?)>>");
    Pattern mRegexDarken = Pattern.compile("<<darken (.+?)>>");
    Pattern mRegexIf = Pattern.compile("<<if (.+?)>>");
    /**
     * Accepts both "elseif" and "else if".
     */
    Pattern mRegexElseIf = Pattern.compile("<<(?:elseif|else if) (.+?)>>");
    Pattern mRegexElse = Pattern.compile("<<else>>");
    Pattern mRegexEndIf = Pattern.compile("<<endif>>");

    /**
     * Captures the content of a link, up to the first ].
     */
    Pattern mRegexLink = Pattern.compile("\\[\\[([^\\]]+)\\]\\]");
    /**
     * The display target may be wrapped in double or single quotes.
     */
    Pattern mRegexDisplay = Pattern.compile("<<display \\\"?'?(.+?)\\\"?'?>>");
    Pattern mRegexComment = Pattern.compile("^(\\s*)\\/\\/(.+?)$");
    /**
     * Captures a variable print such as <<$playername>>, $ included, which is the key looked up in
     * the variables.
     */
    Pattern mRegexVariable = Pattern.compile("<<(\\$.+?)>>");
    Pattern mTokenRegex = Pattern.compile("(<<[^\\$][^>]+?>>)");
    Pattern mTokenTextInput = Pattern.compile("(<<(?!textinput)(?!print)[^\\$][^>]+?>>)");
    Pattern mRegexEither = Pattern.compile("^either\\((.+?)\\)$");
    /**
     * The spacing is literal: one space before "(" and one before ">>".
     */
    Pattern mRegexPrintEither = Pattern.compile("<<print either \\((.+?)\\) >>");
    Pattern mRegexInternetCheck = Pattern.compile("<<netcheck>>");
    Pattern mRegexSendEmail= Pattern.compile("<<sendemail>>");
    /**
     * Matches two links separated by | with at least one whitespace character on each side, each
     * optionally wrapped in "<<choice ... >>". Example: "[[Yes|yes]] | [[No|no]]" captures
     * "Yes|yes" and "No|no".
     */
    Pattern mRegexChoice = Pattern.compile("(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)[\\s]+\\|[\\s]+(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)");

    /**
     * Delay in seconds reached after the latest text line in any parseWayPoint call.
     */
    double mCurrentDelay;

    /**
     * Reseeded by every triggerWayPoint; drives either(), print either and random().
     */
    Random mGenerator;

    /**
     * Turns one token into a value. A $ variable gives its stored object, with any modifiers after
     * dots applied, or null if unset. visited() gives one more than the number of history entries
     * tagged with the current waypoint, and previous gives the previous waypoint name. random(a,b)
     * gives an inclusive random integer as a string, and true or false give Booleans. Anything
     * else is returned as is. Example: random(1,6) gives nextInt(6) + 1, from 1 to 6.
     */
    private Object evalToken(String token) {
        Object newToken = token;

        if(!token.isEmpty()) {
            Pattern pattern = Pattern.compile("^random\\((.+?),(.+?)\\)$");

            if (token.startsWith("$")) {

                String tokens[] = token.split("\\.");

                if (tokens.length == 1) {
                    newToken = playerData.getVariable(token);
                } else {
                    newToken = playerData.getVariable(tokens[0]);
                }

                if (newToken == null) {
                    token = null;
                    newToken = null;
                } else {

                    for (int index = 1; index < tokens.length; index++) {
                        newToken = modifyToken(newToken, tokens[index]);
                    }

                }

            } else if(token.equalsIgnoreCase("visited()")) {
                    // visited() counts the history before this waypoint's entries are added, so a
                    // first visit gives "1" and a waypoint tagged twice before gives "3".
                    if(mCachedVisited != null) {
                        newToken = mCachedVisited;
                    } else {
                        int count = 1;
                        ArrayList<LifeLineNotification> sequence = new ArrayList<>(playerData.getSequence());
                        for(LifeLineNotification item : sequence) {
                            if(item.waypoint == null) {
                                continue;
                            }
                            if(!item.waypoint.equalsIgnoreCase(mCurrentWaypoint)) {
                                continue;
                            }
                            count++;
                        }

                        newToken = "" + count;
                        mCachedVisited = (String) newToken;
                    }

            } else if(token.equalsIgnoreCase("previous")) {
                newToken = mLastWaypoint;
             }else if (pattern.matcher(token).find()) {
                String[] tokens = regex(pattern, token);
                int low = Integer.parseInt(tokens[1].trim());
                int high = Integer.parseInt(tokens[2].trim());

                int finalInt = mGenerator.nextInt(high - low + 1) + low;
                newToken = "" + finalInt;
            } else if (token.equalsIgnoreCase("true")) {
                return true;
            } else if (token.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return newToken;
    }

    /**
     * Only tolowercase() changes the value; any other modifier just converts it to a string.
     */
    public String modifyToken(Object token, String tokenmodifier) {

        if (tokenmodifier.equalsIgnoreCase("tolowercase()")) {
            return token.toString().toLowerCase();
        }

        return token.toString();
    }


    /**
     * Splits on whitespace and evaluates each token, keeping Boolean, Integer and String values as
     * strings and turning anything else into "". Tokens gather into a left side until a comparison
     * word, then into a right side until and/or. Each clause is evaluated and folded into the
     * result with the previous logic word, left to right with no precedence. Example: "$a is 1 and
     * $b gt 2" with "1" and "5" stored gives true. A clause with no comparison word, such as
     * "$flag", evaluates false.
     */
    public boolean evalConditional(String condition) {

        boolean finalBool = true;

        String tokens[] = condition.split("\\s+");

        List<Object> leftSide = new ArrayList<Object>();
        List<Object> betweenSide = new ArrayList<Object>();
        String conditional = null;
        String logic = null;


        List<String> conditionals = Arrays.asList("=", "==", "eq", "is", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=");
        List<String> logics = Arrays.asList("&&", "and", "||", "or");


        for(String token : tokens) {

            Object ONewToken = evalToken(token);

            String newToken = "";

            if(ONewToken instanceof Boolean) {
                newToken = ONewToken.toString();
            }

            if(ONewToken instanceof Integer) {
                newToken = ONewToken.toString();
            }

            if(ONewToken instanceof String) {
                newToken = ONewToken.toString();
            }

            // Once a comparison word has been seen, later tokens join the right side until a logic
            // word closes the clause; a logic word seen before any comparison closes the clause
            // too.
            if(newToken == null || logics.contains(newToken) || conditional != null) {
                if(logics.contains(newToken)) {
                    boolean tempBoolTest = evalConditionalLeft(leftSide, betweenSide, conditional);
                    if (logic != null && (logic.equalsIgnoreCase("&&") || logic.equalsIgnoreCase("and"))) {
                        if (finalBool == false || tempBoolTest == false) {
                            finalBool = false;
                        } else {
                            finalBool = true;
                        }
                    } else if (logic != null && (logic.equalsIgnoreCase("||") || logic.equalsIgnoreCase("or"))) {
                        if (finalBool == true || tempBoolTest == true) {
                            finalBool = true;
                        } else {
                            finalBool = false;
                        }
                    } else {
                        finalBool = tempBoolTest;
                    }

                    // The logic word is remembered and applied when the next clause closes.
                    logic = newToken;
                    conditional = null;
                    leftSide.clear();
                    betweenSide.clear();
            } else {
                    betweenSide.add(newToken);
                }
            } else if(conditionals.contains(newToken)) {
                conditional = newToken;
            } else  {
                leftSide.add(newToken);
            }

        }

        // The last clause is closed the same way after the loop.
        boolean tempBoolTest = evalConditionalLeft(leftSide, betweenSide, conditional);

        if(logic != null && (logic.equalsIgnoreCase("&&") || logic.equalsIgnoreCase("and")) )
        {
            if(finalBool == false || tempBoolTest == false) {
                finalBool = false;
            } else {
                finalBool = true;
            }
        } else if(logic != null && (logic.equalsIgnoreCase("||") || logic.equalsIgnoreCase("or")) ) {
            if(finalBool == true || tempBoolTest == true) {
               finalBool = true;
            } else {
               finalBool = false;
            }
        } else {
            finalBool = tempBoolTest;
        }

        return finalBool;
    }


    /**
     * Needs tokens on both sides and a comparison word. The equality words compare
     * case-insensitively, and gt, gte, lt and lte parse both sides as int. When either side does
     * not evaluate to a String, such as a "[]" list, the result is true only if the left side is
     * "false", "f", "0" or empty.
     */
    private boolean evalConditionalLeft(List<Object> leftTokens, List<Object> rightTokens, String conditional) {

        boolean result = false;

        if(leftTokens.size() > 0 && rightTokens.size() > 0 && conditional != null) {

            Object OLeftObject = evalTokens(leftTokens);
            Object ORightObject = evalTokens(rightTokens);

            if (OLeftObject instanceof String && ORightObject instanceof String) {

                String leftObject = (String)OLeftObject;
                String rightObject = (String)ORightObject;


                if(conditional.equalsIgnoreCase("=") || conditional.equalsIgnoreCase("==") || conditional.equalsIgnoreCase("eq") || conditional.equalsIgnoreCase("is")) {
                    if(leftObject.equalsIgnoreCase(rightObject)) {
                        result = true;
                    }
                }else if(conditional.equalsIgnoreCase("gt") || conditional.equalsIgnoreCase(">")) {
                    if(Integer.parseInt(leftObject) > Integer.parseInt(rightObject)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }else if(conditional.equalsIgnoreCase("gte") || conditional.equalsIgnoreCase(">=")) {
                    if(Integer.parseInt(leftObject) >= Integer.parseInt(rightObject)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if(conditional.equalsIgnoreCase("lt") || conditional.equalsIgnoreCase("<")) {
                    if(Integer.parseInt(leftObject) < Integer.parseInt(rightObject)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }else if(conditional.equalsIgnoreCase("lte") || conditional.equalsIgnoreCase("<=")) {
                    if(Integer.parseInt(leftObject) <= Integer.parseInt(rightObject)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
            else  if (leftTokens.size() > 0 && conditional != null) {

                Object OLeft = evalTokens(leftTokens);

                if(OLeft instanceof String) {

                    String left = (String)OLeft;

                    if(left.equalsIgnoreCase("false") || left.equalsIgnoreCase("f") || left.equalsIgnoreCase("0") || left.isEmpty()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public List<String> getCategories() {

        return mCategories;
    }

    /**
     * Returns null for a name that parse did not find.
     */
    public List<String> getWayPoint(String category) {
        return wayPoints.get(category);
    }

    public List<LifeLineNotification> getSequence() {
        return playerData.getSequence();
    }

    /**
     * Returns the two Actions that parse built for a category, or null for an unknown one.
     */
    public List<Action> getChoices(String category) {

        return mCategoriesDict.get(category);
    }

    /**
     * Handles command paths of the form "/command/argument": "/resetToDay/2" splits into "",
     * "resetToDay" and "2". Paths with fewer than three parts, and unknown commands, are ignored;
     * non-numeric arguments make parseInt throw.
     */
    public void handleMessage(final String message) {

        Timber.d("onMessageReceived: " + message);

        // Until loading ends, the message is retried every 500 ms on a Handler bound to the
        // calling thread's Looper, so the caller's thread needs one.
        if (!mLoaded) {

            Timber.d(TAG, "onMessageReceived (DELAYING): " + message);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    handleMessage(message);
                }
            }, 500);
            return;
        }


        String[] params = message.split("/");

        if (params.length < 3) return;


        if (params[1].equals("triggerWayPoint")) {
            triggerWayPoint(params[2]);
        } else if (params[1].equals("resetToDay")) {

            int day = Integer.parseInt(params[2]);
            resetToDay(day);

        } else if (params[1].equals("resetToIndex")) {
            int index = Integer.parseInt(params[2]);
            resetToIndex(index);

        } else if (params[1].equals("setFast")) {
            setFastState(Boolean.parseBoolean(params[2]));
        } else if (params[1].equals("setFastEnabled")) {
            setFastForwardEnabled(Boolean.parseBoolean(params[2]));
        } else if (params[1].equals("setRewindEnabled")) {
            setRewindEnabled(Boolean.parseBoolean(params[2]));
        } else if (params[1].equals("firstLaunch")) {
            // firstLaunch starts the story only when there is no history.
            if(playerData.getSequence() == null || playerData.getSequence().size() == 0) {
                resetToIndex(0);
            }
        }
    }

    public void saveFontSize(int fontsize) {
        Utils.saveFontSize(fontsize,context);
    }

    /**
     * Uses the context passed in, not the stored one.
     */
    public int loadFontSize(Context context) {
        return Utils.loadFontSize(context);
    }

    /**
     * Posts StoryDataUpdated on the main thread, so it can be called from any thread while the
     * stored context is set.
     */
    public void postStoryWasUpdated() {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.StoryDataUpdated());
            }
        };
        mainHandler.post(myRunnable);


    }

    //This pokes the bus to let listeners know that the story is primed and ready to be used
    public void postDataLoaded() {

        // mLoaded is set before the bus event is delivered on the main thread, while the listeners
        // below run right away on the calling thread.
        mLoaded = true;

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.DataLoaded());
            }
        };
        mainHandler.post(myRunnable);

        // Iterating over a clone lets a listener remove itself while it runs. onConnected can call
        // this method more than once, and each call runs every listener again.
        List<DataLoadedCallbackListener> copyOfListeners = (List) listener.clone();

        if(copyOfListeners != null && copyOfListeners.size() > 0) {
            for(DataLoadedCallbackListener thisListener: copyOfListeners) {
                thisListener.execute();
            }
        }

    }

    public void changeLanguage(String language) {
        changeLanguage(language, true);
    }

    /**
     * Works only after loading. It re-parses the assets for the new language, then rebuilds the
     * history: it clears sequence and variables, replays Start instantly and replays each recorded
     * decision with its seed. Decisions whose entries have all fired are replayed instantly. Once
     * an entry not yet fired is seen, the next decision is replayed live, timed from its CHOICE's
     * firetime so the rest is rescheduled in the new language, and the loop stops. Finally the
     * compact history is rebuilt, sent if asked and saved.
     */
    public synchronized void changeLanguage(String language, boolean shouldSendMessage) {

        Timber.d("changeLanguage() called with: language = [" + language + "]");

        if(isDataLoaded()) {

            loadFromFile(language);

            ArrayList<LifeLineNotification> tempSequence = playerData.getSequence();

            if(tempSequence != null && tempSequence.size() > 0) {

                ArrayList<LifeLineNotification> entireStory = tempSequence;

                Boolean foundFutureDate = false;

                playerData.setSequence(new ArrayList<LifeLineNotification>());
                playerData.setVariables(new HashMap<String, Object>());

                // Start gets a new random seed here, so either and random picks within Start may
                // differ from the first run.
                triggerWayPoint("Start", false, true);

                // We already triggered waypoint but this tracks which item we're on
                LifeLineNotification lastChoiceResponse = null;
                long lastItemFireDate = -1;

                long nowDate = System.currentTimeMillis();

                // This is going to re-add the notifications *in order*
                LifeLineNotification finalItem = entireStory.get(entireStory.size() - 1);

                for (int i = 0; i < entireStory.size(); ++i) {

                    if(nowDate < entireStory.get(i).firetime) {
                        foundFutureDate = true;
                    }

                    // Decisions are replayed at each CHOICE entry and at the final entry: reaching
                    // one replays the decision stored on the previous CHOICE or response. Example:
                    // CHOICE entries at 3 ("left") and 9 ("cave") and a last entry at 14 replay
                    // "left" at 9 and "cave" at 14. A replay returns null and adds nothing when
                    // the re-parsed choice no longer offers that target.
                    if(entireStory.get(i).alertBody.equalsIgnoreCase("CHOICE") || entireStory.get(i) == finalItem) {

                        if (lastChoiceResponse != null && (lastChoiceResponse.alertBody.equalsIgnoreCase("CHOICE") || lastChoiceResponse.type.equalsIgnoreCase("response"))) {

                            if(lastChoiceResponse.decision != null) {

                                if (foundFutureDate) {
                                    triggerWayPoint(lastChoiceResponse.decision, false, !foundFutureDate, lastItemFireDate, lastChoiceResponse.seed);
                                }
                                else {
                                    triggerWayPoint(lastChoiceResponse.decision, false, !foundFutureDate, -1, lastChoiceResponse.seed);
                                }


                            }

                        }
                        // lastItemFireDate keeps this entry's firetime, so a live replay can start
                        // from it.
                        lastChoiceResponse = entireStory.get(i);
                        lastItemFireDate = entireStory.get(i).firetime;
                        if(foundFutureDate) {
                            break;
                        }
                    }

                }

            }

            playerData.setSimpleSequence(extractSimpleSequence());

            if(shouldSendMessage) {
                sendChangeLanguage(language);
            }

            save();

        }

    }


    /**
     * Returns each match followed by its capture groups.
     */
    public String[] regex(Pattern pattern, String matchesinString) {

        LinkedList<String> result = new LinkedList<String>();
        Matcher matcher = pattern.matcher(matchesinString);
        while (matcher.find()) {
            result.add(matcher.group());
            result.add(matcher.group(1));
            // The try stops adding at the first group the pattern lacks, as in getArrayOfMatches.
            try {
                result.add(matcher.group(2));
                result.add(matcher.group(3));
                result.add(matcher.group(4));
            } catch (Exception e) {
            }
        }
        String[] returnArray = new String[result.size()];
        result.toArray(returnArray);
        return returnArray;
    }


    /**
     * Applies mLocale as the default locale and to the app Resources configuration, using
     * setLocale from API 17 and the public locale field before it. mLocale must be set first.
     */
    private void updateConfig(Configuration config) {
        Locale.setDefault(mLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(mLocale);

        } else
        {
            config.locale = mLocale;
        }


        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }


    /**
     * Stores the name, then triggers nameID, which the decision check in triggerWayPoint may still
     * reject.
     */
    public void setPlayerName(String playername, String nameID) {
        playerData.setVariable("$playername", playername);
        triggerWayPoint(nameID);
    }

    /**
     * Writes each compact node as Gson JSON with writeUTF, one after another: a 2-byte length
     * followed by modified UTF-8. A node whose JSON exceeds 65535 encoded bytes makes writeUTF
     * throw UTFDataFormatException, which is logged, and that node is left out.
     */
    public Asset getSimpleSequenceAsset() {
        java.util.List<SimpleSequenceNode> simpleSequenceNodes = new ArrayList(playerData.getSimpleSequence());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        Gson gson = new Gson();

        for (SimpleSequenceNode element : simpleSequenceNodes) {
            try {
                out.writeUTF(gson.toJson(element));
            } catch (IOException e) {
                Timber.e("getSimpleSequenceAsset: Failed to write byte array");
            }
        }
        byte[] bytes = baos.toByteArray();

        return Asset.createFromBytes(bytes);
    }

    /**
     * Reads length-prefixed JSON strings until the end of the stream, the format
     * getSimpleSequenceAsset writes. On a read error, the nodes read so far are returned.
     */
    public ArrayList<SimpleSequenceNode> parseSimpleSequenceAsset(InputStream assetInputStream) {
        Gson gson = new Gson();
        ArrayList<SimpleSequenceNode> simpleSequenceNodes = new ArrayList<SimpleSequenceNode>();
        try (DataInputStream in = new DataInputStream(assetInputStream)) {

            // Reads until the end of the stream, mirroring getSimpleSequenceAsset.
            while (true) {
                String element = in.readUTF();
                SimpleSequenceNode node = gson.fromJson(element, SimpleSequenceNode.class);
                simpleSequenceNodes.add(node);
            }
        } catch (EOFException e) {
            // The stream has ended.
        } catch (IOException e) {
            Timber.e("parseSimpleSequenceAsset: Unable to convert input stream to byte array");
        }

        return simpleSequenceNodes;
    }

    public void sendUpdatedSimpleSequnce() {

        sendUpdatedSimpleSequnce(false);
    }

    /**
     * Publishes the compact history and the settings as the /simpleSequence data item. The
     * timestamp makes each request's content differ from the previous one. Without a client,
     * nothing is sent.
     */
    public void sendUpdatedSimpleSequnce(boolean force) {

        Asset asset = getSimpleSequenceAsset();

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/simpleSequence");

        DataMap dataMap = dataMapRequest.getDataMap();

        dataMap.putBoolean("force", force);
        dataMap.putString("playerName", playerData.getPlayerName());
        dataMap.putBoolean("fastForward", playerData.isFastForward());
        dataMap.putBoolean("fastForwardEnabled", playerData.isFastForwardEnabled());
        dataMap.putBoolean("resetEnabled", playerData.isResetEnabled());
        dataMap.putBoolean("superFast", playerData.isSuperFast());
        dataMap.putString("language", getPlayerLanguage());

        dataMap.putAsset("simpleSequence", asset);
        dataMap.putLong("timestamp", System.currentTimeMillis());
        PutDataRequest request = dataMapRequest.asPutDataRequest();

        if(mGoogleApiClient != null) {
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        }


    }

    /**
     * The language argument is not read; the data item already carries the current language.
     */
    public void sendChangeLanguage(String language) {
        sendUpdatedSimpleSequnce();
    }

    /**
     * Acts only before loading ends. It requests the local node id and reads every stored data
     * item; with none, loading ends at once. A /simpleSequence item from another node applies its
     * language and settings and, when the received history is newer, replays it. Loading ends
     * after each such item's asset is read, and once for each other item.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (!mLoaded) {
            PendingResult<NodeApi.GetLocalNodeResult> result = Wearable.NodeApi.getLocalNode(mGoogleApiClient);

            result.setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
                @Override
                public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                    mLocalNodeId = getLocalNodeResult.getNode().getId();
                }
            });

            PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi.getDataItems(mGoogleApiClient);
            pendingResult.setResultCallback(new ResultCallback<DataItemBuffer>() {
                @Override
                public void onResult(DataItemBuffer dataItems) {

                    if(dataItems.getCount() == 0) {
                        postDataLoaded();
                    }

                    for (int i = 0; i < dataItems.getCount(); i++) {
                        if(dataItems.get(i).getUri().getPath().compareTo("/simpleSequence") == 0) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItems.get(i));
                            try {

                                String playerName = dataMapItem.getDataMap().getString("playerName");
                                boolean fastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                                boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                                boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                                boolean superFast = dataMapItem.getDataMap().getBoolean("superFast");
                                final String language = dataMapItem.getDataMap().getString("language");

                                // A data item's URI host is the id of the node that wrote it. The
                                // id request above may not have answered yet, and a null id makes
                                // the item count as this node's, so its settings and history are
                                // not applied.
                                boolean fromThisNode = (mLocalNodeId == null) ? true : mLocalNodeId.equalsIgnoreCase(dataMapItem.getUri().getHost());

                                Asset profileAsset = dataMapItem.getDataMap().getAsset("simpleSequence");

                                PendingResult<DataApi.GetFdForAssetResult> pendingFD = Wearable.DataApi.getFdForAsset(mGoogleApiClient, profileAsset);
                                final boolean finalFromThisNode = fromThisNode;
                                pendingFD.setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
                                    @Override
                                    public void onResult(DataApi.GetFdForAssetResult getFdForAssetResult) {
                                        InputStream assetInputStream = getFdForAssetResult.getInputStream();
                                        final ArrayList<SimpleSequenceNode> updateSequence = parseSimpleSequenceAsset(assetInputStream);

                                        ArrayList<SimpleSequenceNode> currentSimpleSequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());

                                        boolean localNewer;

                                        // The local copy wins when its last node is at least as
                                        // recent, or when nothing was received. An empty local
                                        // history always takes the received one.
                                        localNewer = currentSimpleSequence.size() == 0 ? false : updateSequence.size() == 0 || currentSimpleSequence.get(currentSimpleSequence.size() -1).time  >= updateSequence.get(updateSequence.size() -1).time;

                                        if(!finalFromThisNode) {
                                            Timber.d("Not from this node.");

                                            if(getPlayerLanguage() != null && !getPlayerLanguage().equalsIgnoreCase(language)) {
                                                setLanguage(language);
                                            }

                                            setRewindEnabled(resetEnabled);
                                            setSuperFast(superFast);
                                            setFastForwardEnabled(fastForwardEnabled);
                                            setFastState(fastForward);
                                            playerData.setPlayerName(playerName);

                                            // Example: a local last node at time 1,000 and a
                                            // received one at 1,200 make localNewer false, so the
                                            // received history is replayed.
                                            if (!localNewer) {
                                                Timber.d("Current more recent in fist run.");
                                                updateSimpleSequence(updateSequence);
                                            }

                                        }

                                        postDataLoaded();

                                    }
                                });
                            } catch (Exception e) {
                                Timber.e("Hit exception in onResult for pendingResult callback: " + e);
                            }
                        } else {
                            postDataLoaded();
                        }

                    }

                    // The buffer is released once all its items have been read.
                    dataItems.release();
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Without a connection, loading still ends, just without wearable sync.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        postDataLoaded();
    }


    /**
     * Brings the local history in line with a received compact history. It finds the first
     * position where the received list runs past the local one or names a different waypoint; null
     * waypoints, as on text-input nodes, count as matching. The local history is rewound to the
     * choice before that local node, then the remaining received nodes are replayed with their
     * times and seeds.
     */
    public synchronized void updateSimpleSequence(ArrayList<SimpleSequenceNode> newSimpleSequence) {

        Timber.d("updateSimpleSequence() called with: newSimpleSequence = [" + newSimpleSequence + "]");

        java.util.List<SimpleSequenceNode> simpleSequence = new ArrayList(playerData.getSimpleSequence());

        int deltaIndex = newSimpleSequence.size();

        for (int i = 0; i < newSimpleSequence.size(); i++) {
            if (i >= simpleSequence.size() || (simpleSequence.get(i).wayPoint != null && newSimpleSequence.get(i).wayPoint != null && !simpleSequence.get(i).wayPoint.equals(newSimpleSequence.get(i).wayPoint))) {
                Timber.d("deltaIndex is: " + i);
                deltaIndex = i;
                break;
            }
        }

        // Example: local Start, a, b, c and received Start, a, x differ at 2, so the history is
        // reset to local b's index minus 1, the CHOICE where b was picked, and x is then
        // triggered. A received list that is a prefix of the local one rewinds the same way with
        // nothing to replay; identical lists change nothing.
        if (deltaIndex < simpleSequence.size()) {
            Timber.d("deltaIndex smaller than simpleSequence, rewinding");
            SimpleSequenceNode itemToRewind = simpleSequence.get(deltaIndex);
            Timber.d("Resetting to index: " + itemToRewind.i);
            // A node at index 0, the Start node, means a full restart.
            if(itemToRewind.i == 0) {
                resetToIndex(itemToRewind.i);
            } else {
                resetToIndex(itemToRewind.i - 1);
            }
        }

        if (deltaIndex < newSimpleSequence.size()) {
            Timber.d("Playing forward");
            for (int i = deltaIndex; i < newSimpleSequence.size(); i++) {
                SimpleSequenceNode newItem = newSimpleSequence.get(i);
                if (newItem.wayPoint != null) {
                    Timber.d("Trigger waypoint: " + newItem.wayPoint);
                    // Every node but the last replays instantly. The last one is triggered live
                    // with its recorded time, so it is scheduled and saved.
                    boolean instant = i != newSimpleSequence.size() - 1;
                    triggerWayPoint(newItem.wayPoint, false, instant, newItem.time, newItem.seed);
                }
                // Text-input nodes repeat the answer without triggering its target, which the next
                // node supplies.
                if (newItem.textInput != null) {
                    Timber.d("Set text input: " + newItem.textInput);
                    setTextInput(newItem.textInput, newItem.line, true);
                }
            }
        }

        postStoryWasUpdated();
    }

    /**
     * Sends message as the path of a Wearable message with no payload to every connected node.
     * With none connected, it registers a listener that sends to the first node that connects,
     * stores that node's id and removes itself.
     */
    public void sendNotificationToWear(final String message) {

        if (mGoogleApiClient == null) {
            Timber.e("Unable to send notification to wear");
            return;
        }

        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                boolean isPeerConnected = getConnectedNodesResult.getNodes().size() > 0;

                if (isPeerConnected) {
                    // Send the message to all connected nodes.
                    for (Node wearNode : getConnectedNodesResult.getNodes()) {
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, wearNode.getId(), message, null);
                    }
                } else {
                    // Create a listener to send the message to a new node that connects
                    Wearable.NodeApi.addListener(mGoogleApiClient, new NodeApi.NodeListener() {
                        @Override
                        public void onPeerConnected(Node node) {
                            mWearNodeID = node.getId();
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearNodeID, message, null);
                            Wearable.NodeApi.removeListener(mGoogleApiClient, this);
                        }

                        @Override
                        public void onPeerDisconnected(Node node) {
                        }
                    });
                }
            }
        });
    }

    private String mWearNodeID;

    /**
     * Queries reachable nodes advertising LIFELINE_STORY and registers a listener for later
     * changes; both paths end in updateWearNodeCapability. Each call registers another listener.
     */
    public void findWearNode() {
        PendingResult<CapabilityApi.GetCapabilityResult> result =
                Wearable.CapabilityApi.getCapability(
                        mGoogleApiClient, LIFELINE_STORY,
                        CapabilityApi.FILTER_REACHABLE);

        result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult result) {
                updateWearNodeCapability(result.getCapability());
            }
        });

        CapabilityApi.CapabilityListener mCapabilityListener =
                new CapabilityApi.CapabilityListener() {
                    @Override
                    public void onCapabilityChanged(
                            CapabilityInfo capabilityInfo) {
                        updateWearNodeCapability(capabilityInfo);
                    }
                };

        Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, mCapabilityListener, LIFELINE_STORY);
    }



    /**
     * The chosen id is null when no node advertises the capability.
     */
    private void updateWearNodeCapability(CapabilityInfo capabilityInfo) {
        Set<Node> connectedNodes = capabilityInfo.getNodes();

        mWearNodeID = pickBestNodeId(connectedNodes);
        Timber.d("found wearNodeID: " + mWearNodeID);
    }

    // Find a nearby node or pick one arbitrarily
    private String pickBestNodeId(Set<Node> nodes) {
        // A nearby node is returned at once; otherwise the last node iterated is kept, and an
        // empty set gives null.
        String bestNodeId = null;
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            }
            bestNodeId = node.getId();
        }
        return bestNodeId;
    }

}
