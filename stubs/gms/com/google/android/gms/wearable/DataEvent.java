// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.wearable;

public class DataEvent {
    public static final int TYPE_CHANGED = 1;

    private final int type;
    private final DataItem dataItem;

    public DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
