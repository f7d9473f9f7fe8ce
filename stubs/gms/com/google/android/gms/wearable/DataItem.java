// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    // The host of the Uri is the id of the node that wrote the item.
    public DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = new DataMap(dataMap);
    }

    public Uri getUri() {
        return uri;
    }
}
