// Stand-in for Google Play services' wearable API (no Play services or watch on this host): data items held in a DataHolder.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public class DataItemBuffer implements Result {
    public final DataHolder dataHolder;

    public DataItemBuffer(DataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    @Override
    public Status getStatus() {
        return new Status(dataHolder.getStatusCode());
    }
}
