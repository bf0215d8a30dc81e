package wearable;

import api.ApiClient;
import api.ApiResult;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.internal.zzhg;

/**
 * A convenience abstract class for Tasks that act on a wearable service.
 * @param <R> Result type of the API
 */
public abstract class WearableOperation<R extends ApiResult>
    extends com.google.android.gms.common.api.internal.a_2<R, zzhg> {

  /**
   * Every subclass is bound to Wearable.API, so its client is the wearable service.
   */
  public WearableOperation(ApiClient apiClient) {
    super(Wearable.API, apiClient);
  }
}
