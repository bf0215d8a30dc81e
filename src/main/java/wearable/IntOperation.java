package wearable;

import android.os.RemoteException;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzx;

/** Operation that takes an int. */
public final class IntOperation extends WearableOperation {

  public final int count;

  public IntOperation(ApiClient apiClient, int count) {
    super(apiClient);
    this.count = count;
  }

  /**
   * Result used when the call fails: the status with a null payload.
   */
  @Override
  public ApiResult c(Status status) {
    return new zzx(status, null);
  }

  @Override
  public void m(ApiDefinition.BaseClient service) throws RemoteException {
    // count goes to the service unchanged; GetAllCapabilitiesCallback turns the reply into this
    // operation's result.
    zzhg impl = (zzhg) service;
    zzep zzep = (zzep) impl.getService();
    zzep.zza(new GetAllCapabilitiesCallback(this), this.count);
  }
}
