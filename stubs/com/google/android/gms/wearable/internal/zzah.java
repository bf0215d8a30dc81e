// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a capability as sent by the service.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.CapabilityInfo;
import java.util.Set;

public class zzah implements CapabilityInfo {
    private final String name;
    private final Set<String> nodeIds;

    public zzah(String name, Set<String> nodeIds) {
        this.name = name;
        this.nodeIds = nodeIds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getNodeIds() {
        return nodeIds;
    }
}
