// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a data item to be put.
package com.google.android.gms.wearable;

public class PutDataRequest {
    public final String path;
    public final DataMap dataMap;

    public PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
