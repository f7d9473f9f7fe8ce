// Stand-in for the publisher SDK's bfgPlacements: each placement it is handed goes to the device log.
package com.telvator.bfglib;

import android.util.Log;

public class bfgPlacements {
    private static final bfgPlacements INSTANCE = new bfgPlacements();

    public static bfgPlacements sharedInstance() {
        return INSTANCE;
    }

    public void logPlacement(String placement) {
        Log.i("bfgPlacements", "placement: " + placement);
    }
}
