// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response to getting one capability.
package com.google.android.gms.wearable.internal;

public class GetCapabilityResponse {
    public final int statusCode;
    public final zzah capability;

    public GetCapabilityResponse(int statusCode, zzah capability) {
        this.statusCode = statusCode;
        this.capability = capability;
    }
}
