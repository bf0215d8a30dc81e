/*
 * Wearable API call that sends its int count to the service's zza with a
 * GetAllCapabilitiesCallback. That callback turns the reply into a zzx keyed by capability name.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzx;

/** Operation that takes an int. */
public final class IntOperation extends WearableOperation {

  public final int count;

  public IntOperation(GoogleApiClient apiClient, int count) {
    super(apiClient);
    this.count = count;
  }

  @Override
  public Result createFailedResult(Status status) {
    // On failure the zzx gets null for the map, while a reply always produces a map, possibly
    // empty.
    return new zzx(status, null);
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    zzep zzep = impl.getService();
    zzep.zza(new GetAllCapabilitiesCallback(this), this.count);
  }
}
