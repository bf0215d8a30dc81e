// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a connected device.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
