/*
 * Shared, stateless converter that takes the channel out of an OpenChannelResult, passes it
 * through zzao.d and returns what that gives.
 */
package wearable;

import com.google.android.gms.common.api.Result;

import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzao;

import com.google.android.gms.common.internal.PendingResultUtil;

/**
 * Converts the channel of a {@link ChannelApi.OpenChannelResult} with {@link zzao}.
 */
public final class ChannelResultExtractor implements PendingResultUtil.ResultConverter {
  public static final ChannelResultExtractor INSTANCE = new ChannelResultExtractor();
  @Override
  public Object convert(Result result) {
    // The result must be an OpenChannelResult, or the cast throws.
    return zzao.d(((ChannelApi.OpenChannelResult) result).getChannel());
  }
}
