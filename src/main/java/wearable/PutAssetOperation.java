package wearable;

import android.os.RemoteException;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.internal.zzci;
import com.google.android.gms.wearable.internal.zzhg;

/** Passes an {@link Asset} to the wearable service. */
public final class PutAssetOperation extends WearableOperation {
  public final Asset asset;

  public PutAssetOperation(ApiClient apiClient, Asset asset) {
    super(apiClient);
    this.asset = asset;
  }

  /**
   * Result used when the call fails: it carries the status and no payload.
   */
  @Override
  public ApiResult c(Status status) {
    return new zzci(status, null);
  }

  @Override
  public void m(ApiDefinition.BaseClient service)
      throws RemoteException {
    // The service is cast to zzhg, so any other client type throws ClassCastException.
    zzhg impl = (zzhg) service;
    impl.zza(this, asset);
  }
}
