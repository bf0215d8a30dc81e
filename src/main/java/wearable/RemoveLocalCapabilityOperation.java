/*
 * Wearable API call that sends one name through the service's zzb with a LocalCapabilityCallback
 * that wraps this operation as its result holder.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzu;

/**
 * Operation that takes a String.
 */
public final class RemoveLocalCapabilityOperation extends WearableOperation {
  public final String name;

  public RemoveLocalCapabilityOperation(GoogleApiClient apiClient, String name) {
    super(apiClient);
    this.name = name;
  }

  @Override
  public Result createFailedResult(Status status) {
    // A failure is reported as a zzu built from the Status alone, the same result type that
    // StringOperation uses.
    return new zzu(status);
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    zzep zzep = impl.getService();
    zzep.zzb(new LocalCapabilityCallback(this), this.name);
  }
}
