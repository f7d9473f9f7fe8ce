// Stand-in for Google Play services' wearable data layer (the host program and the paired device), kept to the members the project calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();

    private Wearable() {
    }
}
