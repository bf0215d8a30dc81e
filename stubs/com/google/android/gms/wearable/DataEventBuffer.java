// Stand-in for Google Play services' wearable API (no Play services or watch on this host): data events held in a DataHolder.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.DataHolder;

public class DataEventBuffer {
    public final DataHolder dataHolder;

    public DataEventBuffer(DataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }
}
