package wearable;

import android.os.RemoteException;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzfj;
import com.google.android.gms.wearable.internal.zzhg;

import java.util.ArrayList;

public final class GetNodesOperation extends WearableOperation {

  public GetNodesOperation(ApiClient apiClient) {
    super(apiClient);
  }

  /**
   * Result used when the call fails: an empty node list, not null.
   */
  @Override
  public ApiResult c(Status status) {
    return new zzfj(status, new ArrayList<>());
  }

  @Override
  public void m(ApiDefinition.BaseClient service) throws RemoteException {
    // The reply is handled by GetNodesCallback, which is given this operation.
    zzhg impl = (zzhg) service;
    zzep zzep = (zzep) impl.getService();
    zzep.zzc(new GetNodesCallback(this));
  }
}
