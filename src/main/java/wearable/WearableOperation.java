package wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.internal.zzhg;

/**
 * A convenience abstract class for Tasks that act on a wearable service.
 * @param <R> Result type of the API
 */
public abstract class WearableOperation<R extends Result>
    extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<R, zzhg> {

  /**
   * Every subclass is bound to Wearable.API, so its client is the wearable service.
   */
  public WearableOperation(GoogleApiClient apiClient) {
    super(Wearable.API, apiClient);
  }
}
