// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a capability handed to the app.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.CapabilityInfo;
import java.util.Set;

public class zzw implements CapabilityInfo {
    private final zzah capability;

    public zzw(zzah capability) {
        this.capability = capability;
    }

    @Override
    public String getName() {
        return capability.getName();
    }

    @Override
    public Set<String> getNodeIds() {
        return capability.getNodeIds();
    }
}
