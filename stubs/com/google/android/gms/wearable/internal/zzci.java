// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the asset file-descriptor result.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import android.os.ParcelFileDescriptor;
import com.google.android.gms.common.api.Result;

public class zzci implements Result {
    public final Status status;
    public final ParcelFileDescriptor fd;

    public zzci(Status status, ParcelFileDescriptor fd) {
        this.status = status;
        this.fd = fd;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
