// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response to adding a local capability.
package com.google.android.gms.wearable.internal;

public class zzf {
    public final int statusCode;

    public zzf(int statusCode) {
        this.statusCode = statusCode;
    }
}
