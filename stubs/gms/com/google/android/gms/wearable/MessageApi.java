// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {
    MessageApi() {
    }

    // No other node is connected, so the message goes nowhere and gets no request id.
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<>(new SendMessageResult(-1));
    }

    public static class SendMessageResult {
        private final int requestId;

        SendMessageResult(int requestId) {
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }
    }
}
