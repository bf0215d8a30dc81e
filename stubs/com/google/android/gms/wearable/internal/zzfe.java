// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a message received from a node.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.MessageEvent;

public class zzfe implements MessageEvent {
    private final String path;
    private final String sourceNodeId;

    public zzfe(String path, String sourceNodeId) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getSourceNodeId() {
        return sourceNodeId;
    }
}
