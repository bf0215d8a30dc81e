/*
 * Wearable API call with no arguments. It calls the service's zzc with a GetNodesCallback that
 * wraps this operation as its result holder.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzfj;
import com.google.android.gms.wearable.internal.zzhg;

import java.util.ArrayList;

public final class GetNodesOperation extends WearableOperation {

  public GetNodesOperation(GoogleApiClient apiClient) {
    super(apiClient);
  }

  @Override
  public Result createFailedResult(Status status) {
    // On failure the result is a zzfj with the Status and a fresh empty list, so the list is never
    // null.
    return new zzfj(status, new ArrayList<>());
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    zzep zzep = impl.getService();
    zzep.zzc(new GetNodesCallback(this));
  }
}
