// Stand-in for Google Play services' wearable API (no Play services or watch on this host): message listener.
package com.google.android.gms.wearable;

public interface MessageApi {
    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
