// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a channel, known by its token.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelClient;

public class zzay implements Channel, ChannelClient.Channel {
    public final String c;

    public zzay(String token) {
        this.c = token;
    }
}
