/*
 * Handles Wearable data-layer traffic for the story engine, working on the shared StoryData
 * singleton. A "watchLaunch" message only logs an event. For data changes it connects its own
 * client, waiting up to 30 seconds, and reads each changed "/simpleSequence" item: its settings,
 * its player name and a sequence asset parsed into SimpleSequenceNode entries. Items written by
 * another node have their settings applied, and their sequence replaces the local one only when it
 * is not older. The client is disconnected on every path out of onDataChanged.
 */
package com.tordazo.lifelineengine;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoryEngineListenerService extends WearableListenerService {
    private static final String TAG = "StoryEngineListenerService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent){
        // The path is matched ignoring case, so "watchlaunch" is logged too; every other message
        // path is ignored.
        if(messageEvent.getPath().equalsIgnoreCase("watchLaunch"))
        {
            StoryData.getInstance(this).logEvent("watchLaunch");
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents){
        // Frozen copies are taken so the events can still be read after the blocking connect
        // below.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // blockingConnect holds the calling thread for up to 30 seconds; when it fails, every
        // event in this batch is dropped.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            googleApiClient.disconnect();
            return;
        }

        // Events that arrive before StoryData has loaded its data are dropped, not queued.
        if(StoryData.getInstance(this).isDataLoaded()){

            for (DataEvent event : events) {

                // Only TYPE_CHANGED events whose URI path is exactly "/simpleSequence" are read;
                // deletions and other paths are skipped.
                if (event.getType() == DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().equals("/simpleSequence")) {
                    // Get the Map for the item at the given URI.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    String playerName = dataMapItem.getDataMap().getString("playerName");
                    boolean isFastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                    boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                    boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                    boolean superFast = dataMapItem.getDataMap().getBoolean("superFast");
                    String language = dataMapItem.getDataMap().getString("language");
                    Asset profileAsset = dataMapItem.getDataMap().getAsset("simpleSequence");
                    // The asset's file descriptor is fetched with await(), which blocks until the
                    // data layer hands it over; the stream is then parsed into sequence nodes.
                    InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                            googleApiClient, profileAsset).await().getInputStream();
                    ArrayList<SimpleSequenceNode> updateSequence = StoryData.getInstance(this).parseSimpleSequenceAsset(assetInputStream);
                    ArrayList<SimpleSequenceNode> currentSimpleSequence = new ArrayList<>();


                    // Without player data the local sequence stays empty, so the incoming sequence
                    // counts as newer below; copying the list keeps the comparison apart from
                    // later changes to the player's own list.
                    if(StoryData.getInstance(this).playerData != null && StoryData.getInstance(this).isDataLoaded()){
                        currentSimpleSequence = new ArrayList<>(StoryData.getInstance(this).playerData.getSimpleSequence());
                    }

                    // A data item URI's host is the id of the node that wrote it, so this tells
                    // items written by this device from those written by its peer.
                    String thisNode = getLocalNodeId(googleApiClient);
                    boolean isFromThisNode = thisNode.equalsIgnoreCase(dataMapItem.getUri().getHost());
                    boolean isCurrentMoreRecent = false;
                    // With 0 or 1 local nodes the incoming sequence wins; with an empty incoming
                    // one the local copy wins; otherwise the last nodes' times are compared and a
                    // tie keeps the local copy. Example: local last time 500 and incoming last
                    // time 480 give true and nothing is replaced; an incoming 520 gives false and
                    // the sequence is replaced.
                    if(currentSimpleSequence.size() <=1 ){
                        isCurrentMoreRecent = false;
                        Log.d("JRS", "SIZE 0 CURRENT MORE RECENT FALSE");
                    } else if (updateSequence.size() == 0) {
                        // Nothing was received, so the local copy is kept.
                        isCurrentMoreRecent = true;
                    } else {
                        isCurrentMoreRecent = currentSimpleSequence.get(currentSimpleSequence.size() - 1).time >= updateSequence.get(updateSequence.size() - 1).time;
                        Log.d("JRS", "CurrentSimpleSequence 1: " + currentSimpleSequence.get(currentSimpleSequence.size() - 1).time + " UpdateSequence 2: " + updateSequence.get(updateSequence.size() - 1).time);
                        Log.d("JRS", "CURRENT MORE RECENT IS : " + isCurrentMoreRecent);
                    }
                    // The settings and player name are applied whatever the recency result; only
                    // the sequence replacement depends on it.
                    if(!isFromThisNode) {
                        // The language is set only when it differs from the current one, ignoring
                        // case.
                        if (!StoryData.getInstance(this).getPlayerLanguage().equalsIgnoreCase(language))
                            StoryData.getInstance(this).setLanguage(language);
                        StoryData.getInstance(this).setRewindEnabled(resetEnabled);
                        StoryData.getInstance(this).setSuperFast(superFast);
                        StoryData.getInstance(this).setFastForwardEnabled(fastForwardEnabled);
                        StoryData.getInstance(this).setFastState(isFastForward);
                        StoryData.getInstance(this).playerData.setPlayerName(playerName);
                        if (!isCurrentMoreRecent){
                            Log.d("JRS", "CURRENT NOT MORE RECENT");
                            StoryData.getInstance(this).updateSimpleSequence(updateSequence);
                        }
                    }
                }
            }
        }
        // Reached whether or not the data was loaded, so the client opened above is always
        // released here.
        googleApiClient.disconnect();
    }

    /**
     * Blocks until the local node is known, so it is called only after the connect above has
     * succeeded.
     */
    private String getLocalNodeId(GoogleApiClient googleApiClient) {
        NodeApi.GetLocalNodeResult result = Wearable.NodeApi.getLocalNode(googleApiClient).await();
        Node node = result.getNode();
        return node.getId();
    }
}
