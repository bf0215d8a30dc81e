/*
 * Forwards all four channel callbacks unchanged to an inner listener tagged with a path. Hashing
 * and equality use both the inner listener and the path, so one listener under two paths yields
 * two distinct wrappers.
 */
package wearable;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;

/**
 * Forwards all notifications.
 */
public final class ForwardingChannelListener implements ChannelApi.ChannelListener {
  public final ChannelApi.ChannelListener listener;
  public final String path;

  public ForwardingChannelListener(String path, ChannelApi.ChannelListener listener) {
    // Both arguments are checked for null up front, so hashCode and equals can use them without
    // checks.
    Preconditions.checkNotNull(path);
    this.path = path;
    Preconditions.checkNotNull(listener);
    this.listener = listener;
  }

  @Override
  public void onChannelClosed(final Channel channel, int closeReason, int errorCode) {
    this.listener.onChannelClosed(channel, closeReason, errorCode);
  }

  @Override
  public void onChannelOpened(final Channel channel) {
    this.listener.onChannelOpened(channel);
  }

  @Override
  public void onInputClosed(final Channel channel, int closeReason, int errorCode) {
    this.listener.onInputClosed(channel, closeReason, errorCode);
  }

  @Override
  public void onOutputClosed(
      Channel channel,
      int closeReason,
      int errorCode) {
    this.listener.onOutputClosed(channel, closeReason, errorCode);
  }

  @Override
  public int hashCode() {
    int hash = this.path.hashCode();
    // The path comes first here: a path hash of 3 and a listener hash of 7 give 31*3+7 = 100, the
    // reverse of ForwardingCapabilityListener's order.
    return 31 * hash + this.listener.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof also returns false for null.
    if (!(o instanceof ForwardingChannelListener)) {
      return false;
    }

    ForwardingChannelListener that = (ForwardingChannelListener) o;

    if (!this.listener.equals(that.listener)) {
      return false;
    }

    return path.equals(that.path);
  }
}
