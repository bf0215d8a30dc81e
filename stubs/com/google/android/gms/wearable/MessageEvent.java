// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a message from a node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    String getSourceNodeId();
}
