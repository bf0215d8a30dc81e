/*
 * Wearable API call that turns a DataItemAsset into an Asset by its id, using Asset.createFromRef.
 * It sends that Asset through zzhg.zza with itself as the result holder.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.internal.zzci;
import com.google.android.gms.wearable.internal.zzhg;

/**
 * Passes the {@link Asset} referenced by a {@link DataItemAsset} to the wearable service.
 */
public final class GetAssetOperation extends WearableOperation {
  public final DataItemAsset dataItemAsset;

  public GetAssetOperation(GoogleApiClient apiClient, DataItemAsset dataItemAsset) {
    super(apiClient);
    this.dataItemAsset = dataItemAsset;
  }

  @Override
  public Result createFailedResult(Status status) {
    // A failure yields a zzci that holds the Status and null where a payload would be.
    return new zzci(status, null);
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    // Only the asset's id is sent, not the DataItemAsset itself.
    impl.zza(this,
        Asset.createFromRef(this.dataItemAsset.getId())
    );
  }
}
