package wearable;

import api.ApiResult;

import com.google.android.gms.wearable.DataItemBuffer;

import common.ResultMapping;

/**
 * Casts an {@link ApiResult} to a {@link DataItemBuffer}
 */
public final class DataItemBufferCaster3 implements ResultMapping.Converter {
  public static final DataItemBufferCaster3 INSTANCE = new DataItemBufferCaster3();

  /**
   * Only a cast: no copy is made, and other result types throw ClassCastException.
   */
  @Override
  public Object convert(ApiResult result) {
    return (DataItemBuffer) result;
  }
}
