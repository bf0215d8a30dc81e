// Stand-in for Google Play services' wearable API (no Play services or watch on this host): data results and listener.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;

public interface DataApi {
    interface DeleteDataItemsResult extends Result {
        int getNumDeleted();
    }

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
