/*
 * Calls zza on the zzaw given at construction with each ChannelListener that the ListenerHolder
 * passes to it.
 */
package wearable;

import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzaw;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Passes each {@link ChannelApi.ChannelListener} to the {@link zzaw}.
 */
public final class ChannelListenerRemover implements ListenerHolder.Notifier {
  public final zzaw client;

  public ChannelListenerRemover(zzaw client) {
    this.client = client;
  }

  @Override
  public void notifyListener(Object o) {
    ChannelApi.ChannelListener listener = (ChannelApi.ChannelListener) o;
    client.zza(listener);
  }

  /**
   * No cleanup is needed when notification fails.
   */
  @Override
  public void onNotifyListenerFailed() {}
}
