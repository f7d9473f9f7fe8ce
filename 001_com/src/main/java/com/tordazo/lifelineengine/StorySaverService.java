/*
 * Runs save and load requests for the player data file on the IntentService worker thread, one
 * intent at a time. The request kind comes from the intent's data string and the file name from
 * its "assetPath" extra. A save first checks that the temp file deserializes as PlayerData, then
 * moves it onto save.bin. A load reads save.bin, falls back to a new PlayerData on failure, and
 * passes the result to StoryData.initWithSaveFile.
 */
package com.tordazo.lifelineengine;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Background service that saves and loads the player data file.
 */

public class StorySaverService extends IntentService {
    String TEMP_SAVE = "temp_save.bin";
    /**
     * Fixed name of the player's save in the app's private files directory; load always reads it
     * and save renames onto it.
     */
    String SAVE_FILE = "save.bin";
    /**
     * Android creates services through a public no-argument constructor, which names the worker
     * thread here.
     */
    public StorySaverService() {
        super("StorySaverService");
    }

    public StorySaverService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action starts out empty because switching on a null String throws a
        // NullPointerException. Intents without data then land in the empty case, and unknown
        // actions match no case, so both do nothing.
        String action = "";
        try{
            if(intent.getDataString() != null)
                action = intent.getDataString();
        }catch (Exception e){
            Log.d("SAVERSERVICE", "problem with intent action ");
            e.printStackTrace();
        }

        Log.d("SAVERSERVICE", "INTENT CALLED WITH:" + action);
        switch(action){
            case "save":
                // The extra holds a bare file name in the private files directory, because
                // openFileInput rejects names that contain path separators.
                String assetPath = intent.getStringExtra("assetPath");
                save(assetPath);
                break;
            case "load":
                assetPath = intent.getStringExtra("assetPath");
                load(assetPath);
                break;
            case "":
                break;
        }
    }

    /**
     * Reads the temp file back as PlayerData to check it deserializes before it replaces save.bin.
     * If that fails, or the rename onto save.bin fails, the existing save is left in place and
     * false is reported. The object read is discarded.
     */
    private void save(String tempPath){
        boolean result = true;
        Log.d("SAVERSERVICE", "SAVE PLAYER DATA BEGIN");
        try (FileInputStream fis = openFileInput(tempPath);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            PlayerData tempPlayerData = (PlayerData) is.readObject();
                /*Ensure we have reconstructed our data*/
        } catch (ClassNotFoundException | IOException e) {
            Log.d("SAVERSERVICE", "Problem on verifiying the playerdata");
            e.printStackTrace();
            result = false;
        }
        if(result){
            // Both files are resolved against getFilesDir(), the directory openFileInput read
            // from, so the checked file is the one that gets renamed.
            File dir = getFilesDir();
            File temp = new File(dir, tempPath);
            File save = new File(dir, SAVE_FILE);
            result = temp.renameTo(save);
        }
        if(result){
            deleteFile(tempPath);
        }

        Log.d("SAVERSERVICE", "SAVE PLAYER DATA END RESULT : " + result);
        sendSaveResultIntent(result);
    }
    private void sendSaveResultIntent(boolean result){
    }

    /**
     * Hands the loaded or newly created PlayerData to StoryData in every case, including after a
     * failed read.
     */
    private void sendPlayerDataIntent(boolean result, PlayerData data){
        StoryData.getInstance(this).initWithSaveFile(data);
    }

    private void load(String name){
        Log.d("SAVERSERVICE", "LOAD PLAYER DATA BEGIN");
        boolean result = true;
        PlayerData newPlayerData=null;
        // A missing save.bin is not counted as a failure: a fresh PlayerData is made and result
        // stays true. Any other read or class error also gives fresh data but sets result to
        // false.
        try (FileInputStream fis = openFileInput(SAVE_FILE);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            newPlayerData = (PlayerData) is.readObject();
        } catch (FileNotFoundException exception) {
            Log.d("SAVERSERVICE", "PROBLEM LOADING PLAYER DATA - FILE NOT FOUND");
            exception.printStackTrace();
            newPlayerData = new PlayerData(this);
        } catch (ClassNotFoundException | IOException e) {
            Log.d("SAVERSERVICE", "Problem Loading playerdata");
            e.printStackTrace();
            Log.d("SAVERSERVICE", "CREATING NEW PLAYER DATA DUE TO ERROR");
            newPlayerData = new PlayerData(this);
            result = false;
        }
        // On success, every other file in the files directory is deleted; the name check ignores
        // case, so any file named save.bin in any case is kept. After a read error, all files are
        // left as they were.
        if(result){
            File rootPath = getFilesDir();
            File[] fileList = rootPath.listFiles();
            for(File file : fileList){
                if(!file.getName().equalsIgnoreCase(SAVE_FILE)){
                    this.deleteFile(file.getName());
                }
            }
        }
        Log.d("SAVERSERVICE", "LOAD PLAYER DATA END RESULT : " + result);
        sendPlayerDataIntent(result, newPlayerData);
    }
}
