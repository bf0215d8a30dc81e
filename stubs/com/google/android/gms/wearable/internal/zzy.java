// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the one-capability result.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;

public class zzy implements CapabilityApi.GetCapabilityResult {
    public final Status status;
    public final CapabilityInfo capability;

    public zzy(Status status, CapabilityInfo capability) {
        this.status = status;
        this.capability = capability;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public CapabilityInfo getCapability() {
        return capability;
    }
}
