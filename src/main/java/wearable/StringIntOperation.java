/*
 * Wearable API call that sends a name and an int index to the service's zza. A
 * GetCapabilityCallback wraps this operation as the result holder for the reply.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzy;

/**
 * Operation that takes a String and an int.
 */
public final class StringIntOperation extends WearableOperation {

  public final int index;
  public final String name;

  /**
   * The constructor takes the name before the index, the same order the service call receives them
   * in.
   */
  public StringIntOperation(GoogleApiClient apiClient, String name, int index) {
    super(apiClient);
    this.name = name;
    this.index = index;
  }

  @Override
  public Result createFailedResult(Status status) {
    // A failure yields a zzy with the Status and null for its second value.
    return new zzy(status, null);
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    zzep zzep = impl.getService();
    zzep.zza(new GetCapabilityCallback(this), this.name, this.index);
  }
}
