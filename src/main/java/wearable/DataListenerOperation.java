/*
 * Wearable API call that sends one DataListener through zzhg.zza, passing itself as the result
 * holder. A failure is reported as the bare Status.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.internal.zzhg;

/**
 * Passes a {@link DataApi.DataListener} to the wearable service.
 */
public final class DataListenerOperation extends WearableOperation {
  public final DataApi.DataListener listener;

  public DataListenerOperation(GoogleApiClient apiClient, DataApi.DataListener listener) {
    super(apiClient);
    this.listener = listener;
  }

  @Override
  public Result createFailedResult(Status status) {
    // There is no payload beyond the status, so the failure Status is the whole result.
    return status;
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    // The operation itself is the ResultHolder that receives the service's reply.
    impl.zza(this, this.listener);
  }
}
