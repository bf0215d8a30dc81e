// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a channel file-transfer response.
package com.google.android.gms.wearable.internal;

public class zzbp {
    public final int statusCode;

    public zzbp(int statusCode) {
        this.statusCode = statusCode;
    }
}
