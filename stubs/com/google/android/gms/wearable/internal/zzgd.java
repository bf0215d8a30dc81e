// Stand-in for Google Play services' wearable API (no Play services or watch on this host): status codes to Status.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;

public final class zzgd {
    public static Status zzb(int statusCode) {
        return new Status(statusCode);
    }
}
