// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a capability and the nodes that have it.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<String> getNodeIds();
}
