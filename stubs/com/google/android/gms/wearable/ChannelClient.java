// Stand-in for Google Play services' wearable API (no Play services or watch on this host): channel types of the task API.
package com.google.android.gms.wearable;

public interface ChannelClient {
    interface Channel {
    }

    abstract class ChannelCallback {
    }
}
