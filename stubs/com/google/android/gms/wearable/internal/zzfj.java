// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the connected-nodes result.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import java.util.List;

public class zzfj implements NodeApi.GetConnectedNodesResult {
    public final Status status;
    public final List<Node> nodes;

    public zzfj(Status status, List<Node> nodes) {
        this.status = status;
        this.nodes = nodes;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public List<Node> getNodes() {
        return nodes;
    }
}
