// Stand-in for Google Play services' wearable API (no Play services or watch on this host): a channel event that dispatches itself to a listener.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.wearable.ChannelApi;

public class zzaw {
    public static final int OPENED = 1;
    public static final int CLOSED = 2;
    public static final int INPUT_CLOSED = 3;
    public static final int OUTPUT_CLOSED = 4;

    public final zzay channel;
    public final int type;
    public final int closeReason;
    public final int errorCode;

    public zzaw(zzay channel, int type, int closeReason, int errorCode) {
        this.channel = channel;
        this.type = type;
        this.closeReason = closeReason;
        this.errorCode = errorCode;
    }

    public void zza(ChannelApi.ChannelListener listener) {
        switch (type) {
            case OPENED:
                listener.onChannelOpened(channel);
                break;
            case CLOSED:
                listener.onChannelClosed(channel, closeReason, errorCode);
                break;
            case INPUT_CLOSED:
                listener.onInputClosed(channel, closeReason, errorCode);
                break;
            case OUTPUT_CLOSED:
                listener.onOutputClosed(channel, closeReason, errorCode);
                break;
            default:
                break;
        }
    }
}
