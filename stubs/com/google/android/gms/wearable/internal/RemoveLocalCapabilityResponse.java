// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the response to removing a local capability.
package com.google.android.gms.wearable.internal;

public class RemoveLocalCapabilityResponse {
    public final int statusCode;

    public RemoveLocalCapabilityResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
