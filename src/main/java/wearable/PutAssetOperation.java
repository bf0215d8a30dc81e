/*
 * Wearable API call that sends one Asset through zzhg.zza, passing itself as the result holder for
 * the service's reply.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.internal.zzci;
import com.google.android.gms.wearable.internal.zzhg;

/** Passes an {@link Asset} to the wearable service. */
public final class PutAssetOperation extends WearableOperation {
  public final Asset asset;

  public PutAssetOperation(GoogleApiClient apiClient, Asset asset) {
    super(apiClient);
    this.asset = asset;
  }

  @Override
  public Result createFailedResult(Status status) {
    // A failure yields a zzci that holds the Status and null where a payload would be, the same
    // shape GetAssetOperation uses.
    return new zzci(status, null);
  }

  @Override
  public void doExecute(Api.AnyClient service)
      throws RemoteException {
    zzhg impl = (zzhg) service;
    impl.zza(this, asset);
  }
}
