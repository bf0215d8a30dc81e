// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a channel listener registered through the task API.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.ChannelApi;

public abstract class zzas implements ChannelApi.ChannelListener {
}
