// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the add or remove local capability result.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;

public class zzu implements CapabilityApi.AddLocalCapabilityResult, CapabilityApi.RemoveLocalCapabilityResult {
    public final Status status;

    public zzu(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
