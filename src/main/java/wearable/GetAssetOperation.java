package wearable;

import android.os.RemoteException;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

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

  public GetAssetOperation(ApiClient apiClient, DataItemAsset dataItemAsset) {
    super(apiClient);
    this.dataItemAsset = dataItemAsset;
  }

  /**
   * Result used when the call fails: the status with no asset.
   */
  @Override
  public ApiResult c(Status status) {
    return new zzci(status, null);
  }

  @Override
  public void m(ApiDefinition.BaseClient service) throws RemoteException {
    // The service gets a new Asset built from the item's id, not the DataItemAsset itself.
    zzhg impl = (zzhg) service;
    impl.zza(this,
        Asset.createFromRef(this.dataItemAsset.getId())
    );
  }
}
