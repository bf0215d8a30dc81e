// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response to deleting data items, with the count deleted.
package com.google.android.gms.wearable.internal;

public class zzdg {
    public final int statusCode;
    public final int zzdh;

    public zzdg(int statusCode, int zzdh) {
        this.statusCode = statusCode;
        this.zzdh = zzdh;
    }
}
