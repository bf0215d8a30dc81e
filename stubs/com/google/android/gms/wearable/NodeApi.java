// Stand-in for Google Play services' wearable API (no Play services or watch on this host): node results.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import java.util.List;

public interface NodeApi {
    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
