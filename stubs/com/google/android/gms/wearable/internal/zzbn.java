// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a channel open response.
package com.google.android.gms.wearable.internal;

public class zzbn {
    public final int statusCode;

    public zzbn(int statusCode) {
        this.statusCode = statusCode;
    }
}
