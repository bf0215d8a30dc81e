// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a channel between two nodes.
package com.google.android.gms.wearable;

public interface Channel {
}
