// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        // Callbacks run at once on the caller's thread, with a null hint, unlike Play services,
        // where connect returns first and onConnected comes later.
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    /**
     * The timeout is ignored and the result is always success.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<>(callbacks));
        }
    }
}
