/*
 * Stateless converter with the same behaviour as DataItemBufferCaster: it returns a Result cast to
 * DataItemBuffer, and any other type throws ClassCastException.
 */
package wearable;

import com.google.android.gms.common.api.Result;

import com.google.android.gms.wearable.DataItemBuffer;

import com.google.android.gms.common.internal.PendingResultUtil;

/**
 * Casts an {@link Result} to a {@link DataItemBuffer}
 */
public final class DataItemBufferCaster2 implements PendingResultUtil.ResultConverter {
  public static final DataItemBufferCaster2 INSTANCE = new DataItemBufferCaster2();

  @Override
  public Object convert(Result result) {
    // No new object is made; the argument is returned as is.
    return (DataItemBuffer) result;
  }
}
