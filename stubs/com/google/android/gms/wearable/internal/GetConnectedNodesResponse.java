// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response listing the connected nodes.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.Node;
import java.util.List;

public class GetConnectedNodesResponse {
    public final int statusCode;
    public final List<Node> nodes;

    public GetConnectedNodesResponse(int statusCode, List<Node> nodes) {
        this.statusCode = statusCode;
        this.nodes = nodes;
    }
}
