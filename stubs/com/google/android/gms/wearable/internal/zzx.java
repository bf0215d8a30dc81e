// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the all-capabilities result.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import java.util.Map;

public class zzx implements CapabilityApi.GetAllCapabilitiesResult {
    public final Status status;
    public final Map<String, CapabilityInfo> capabilities;

    public zzx(Status status, Map<String, CapabilityInfo> capabilities) {
        this.status = status;
        this.capabilities = capabilities;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Map<String, CapabilityInfo> getAllCapabilities() {
        return capabilities;
    }
}
