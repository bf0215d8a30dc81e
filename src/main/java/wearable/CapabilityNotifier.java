package wearable;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.internal.zzah;

import internal.ListenerHandle;

/**
 * Sends {@link CapabilityApi.CapabilityListener#onCapabilityChanged} notification.
 */
public final class CapabilityNotifier implements ListenerHandle.Delivery {
  public final zzah capability;

  public CapabilityNotifier(zzah capability) {
    this.capability = capability;
  }

  /**
   * Every listener gets the same capability object; discard has nothing to release because nothing
   * is owned here.
   */
  @Override
  public void deliver(Object listener) {
    ((CapabilityApi.CapabilityListener) listener).onCapabilityChanged(capability);
  }

  @Override
  public void discard() {}
}
