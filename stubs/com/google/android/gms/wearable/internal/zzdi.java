// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response listing all capabilities.
package com.google.android.gms.wearable.internal;

import java.util.List;

public class zzdi {
    public final int statusCode;
    public final List<zzah> zzdp;

    public zzdi(int statusCode, List<zzah> zzdp) {
        this.statusCode = statusCode;
        this.zzdp = zzdp;
    }
}
