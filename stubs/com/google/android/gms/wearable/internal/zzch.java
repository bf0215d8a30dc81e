// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the delete-data-items result.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;

public class zzch implements DataApi.DeleteDataItemsResult {
    public final Status status;
    public final int count;

    public zzch(Status status, int count) {
        this.status = status;
        this.count = count;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getNumDeleted() {
        return count;
    }
}
