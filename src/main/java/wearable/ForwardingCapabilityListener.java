/*
 * Forwards each capability change to an inner listener. Equality is keyed on the pair of inner
 * listener and path, so one listener under two paths counts as two entries in hash-based
 * collections.
 */
package wearable;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;

/**
 * Forwards {@link #onCapabilityChanged(CapabilityInfo)} notifications to a listener; equality
 * also compares {@code path}.
 */
public final class ForwardingCapabilityListener implements CapabilityApi.CapabilityListener {
  public final CapabilityApi.CapabilityListener listener;
  public final String path;

  public ForwardingCapabilityListener(CapabilityApi.CapabilityListener listener,
      String path) {
    this.listener = listener;
    this.path = path;
  }

  @Override
  public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    this.listener.onCapabilityChanged(capabilityInfo);
  }

  @Override
  public int hashCode() {
    int result = this.listener.hashCode();
    // The path must not be null, or hashCode and equals throw NullPointerException. For example, a
    // listener hash of 7 and a path hash of 3 give 31*7+3 = 220.
    result = 31 * result + this.path.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object that) {
    if (this == that) {
      return true;
    }

    // This uses getClass rather than instanceof, so only exact ForwardingCapabilityListener
    // instances can be equal.
    if (that == null || getClass() != that.getClass()) {
      return false;
    }

    ForwardingCapabilityListener thatListener = (ForwardingCapabilityListener) that;

    if (!this.listener.equals(thatListener.listener)) {
      return false;
    }

    return this.path.equals(thatListener.path);
  }
}
