package wearable;

import api.ApiResult;

import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzao;

import common.ResultMapping;

/**
 * Converts the channel of a {@link ChannelApi.OpenChannelResult} with {@link zzao}.
 */
public final class ChannelResultExtractor implements ResultMapping.Converter {
  public static final ChannelResultExtractor INSTANCE = new ChannelResultExtractor();
  /**
   * Other result types throw ClassCastException; a null channel is passed on unchanged.
   */
  @Override
  public Object convert(ApiResult result) {
    return zzao.d(((ChannelApi.OpenChannelResult) result).getChannel());
  }
}
