// Stand-in for Google Play services' wearable API (no Play services or watch on this host): an asset reference inside a data item.
package com.google.android.gms.wearable;

public interface DataItemAsset {
    String getId();
}
