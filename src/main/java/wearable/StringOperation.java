/*
 * Wearable API call that sends one name to the service's zza with an AddLocalCapabilityCallback,
 * which delivers the reply's status as a zzu.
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
public final class StringOperation extends WearableOperation {
  public final String name;

  public StringOperation(GoogleApiClient apiClient, String name) {
    super(apiClient);
    this.name = name;
  }

  @Override
  public Result createFailedResult(Status status) {
    // A failure yields a zzu built from the Status alone, matching the type the callback delivers
    // on a reply.
    return new zzu(status);
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    zzep zzep = impl.getService();
    zzep.zza(new AddLocalCapabilityCallback(this), this.name);
  }
}
