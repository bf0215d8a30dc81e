// Stand-in for Google Play services' wearable API (no Play services or watch on this host): channel conversion for the task API.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelClient;

public final class zzao {
    public static ChannelClient.Channel d(Channel channel) {
        return (ChannelClient.Channel) channel;
    }
}
