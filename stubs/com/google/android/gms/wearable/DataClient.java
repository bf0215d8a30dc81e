// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the data layer, data items kept in memory by path.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class DataClient {
    private final Map<String, PutDataRequest> items = new HashMap<>();

    // A later put to the same path replaces the item.
    public synchronized Task<PutDataRequest> putDataItem(PutDataRequest request) {
        items.put(request.path, request);
        return Tasks.forResult(request);
    }

    public synchronized PutDataRequest getDataItem(String path) {
        return items.get(path);
    }
}
