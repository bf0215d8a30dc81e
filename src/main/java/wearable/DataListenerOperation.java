package wearable;

import android.os.RemoteException;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.internal.zzhg;

/**
 * Passes a {@link DataApi.DataListener} to the wearable service.
 */
public final class DataListenerOperation extends WearableOperation {
  public final DataApi.DataListener listener;

  public DataListenerOperation(ApiClient apiClient, DataApi.DataListener listener) {
    super(apiClient);
    this.listener = listener;
  }

  /**
   * On failure the status itself is the result; no result type specific to this call is built.
   */
  @Override
  public ApiResult c(Status status) {
    return status;
  }

  @Override
  public void m(ApiDefinition.BaseClient service) throws RemoteException {
    // The listener is still held after the call.
    zzhg impl = (zzhg) service;
    impl.zza(this, this.listener);
  }
}
