/*
 * Hands one fixed zzah, given at construction, to each CapabilityListener that the ListenerHolder
 * passes to it.
 */
package wearable;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.internal.zzah;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Sends {@link CapabilityApi.CapabilityListener#onCapabilityChanged} notification.
 */
public final class CapabilityNotifier implements ListenerHolder.Notifier {
  public final zzah capability;

  public CapabilityNotifier(zzah capability) {
    this.capability = capability;
  }

  @Override
  public void notifyListener(Object listener) {
    ((CapabilityApi.CapabilityListener) listener).onCapabilityChanged(capability);
  }

  /**
   * Nothing needs releasing when notification fails, unlike DataEventNotifier, which closes its
   * DataHolder.
   */
  @Override
  public void onNotifyListenerFailed() {}
}
