/*
 * Immutable OpenChannelResult that pairs a non-null Status with a channel that may be null.
 */
package wearable;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzay;

import javax.annotation.Nullable;

public final class ChannelResult implements ChannelApi.OpenChannelResult {
  public final Status status;
  @Nullable
  public final Channel channel;

  public ChannelResult(Status status, @Nullable zzay channelImpl) {
    // A null status throws here rather than surfacing later from getStatus.
    Preconditions.checkNotNull(status);
    this.status = status;
    this.channel = channelImpl;
  }

  @Override
  @Nullable
  public Channel getChannel() {
    // Callers must check for null before using the channel.
    return this.channel;
  }

  @Override
  public Status getStatus() {
    return this.status;
  }
}
