// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapabilityApi {
    public static final int FILTER_REACHABLE = 1;

    private final List<CapabilityListener> listeners = new CopyOnWriteArrayList<>();

    CapabilityApi() {
    }

    // No other node is known, so no node provides any capability.
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        return new PendingResult<>(new GetCapabilityResult(new CapabilityInfo(new HashSet<Node>())));
    }

    public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        listeners.add(listener);
    }

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public static class GetCapabilityResult {
        private final CapabilityInfo capability;

        GetCapabilityResult(CapabilityInfo capability) {
            this.capability = capability;
        }

        public CapabilityInfo getCapability() {
            return capability;
        }
    }
}
