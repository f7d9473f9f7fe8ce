// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {
    // The data items of this device, by Uri; shared by every client in the process.
    private static final Map<String, DataItem> ITEMS = new LinkedHashMap<>();

    DataApi() {
    }

    // The item replaces any earlier one at wear://<local node id><path>.
    public PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Uri uri = Uri.parse("wear://" + NodeApi.LOCAL_NODE.getId() + request.path);
        DataItem item = new DataItem(uri, request.dataMap);
        synchronized (ITEMS) {
            ITEMS.put(uri.toString(), item);
        }
        return new PendingResult<>(item);
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        synchronized (ITEMS) {
            return new PendingResult<>(new DataItemBuffer(new ArrayList<>(ITEMS.values())));
        }
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset.data));
    }

    public static class GetFdForAssetResult {
        private final InputStream inputStream;

        GetFdForAssetResult(byte[] data) {
            inputStream = new ByteArrayInputStream(data);
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
