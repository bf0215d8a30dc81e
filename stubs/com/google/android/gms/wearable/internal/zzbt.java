// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response to closing a channel.
package com.google.android.gms.wearable.internal;

public class zzbt {
    public final int statusCode;

    public zzbt(int statusCode) {
        this.statusCode = statusCode;
    }
}
