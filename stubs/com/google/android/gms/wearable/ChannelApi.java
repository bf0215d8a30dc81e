// Stand-in for Google Play services' wearable API (no Play services or watch on this host): channel results and listener.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;

public interface ChannelApi {
    interface OpenChannelResult extends Result {
        Channel getChannel();
    }

    interface ChannelListener {
        void onChannelOpened(Channel channel);

        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }
}
