/*
 * Receives the wearable service's reply to removing a local capability. It delivers a zzu that
 * carries only the status, converted by zzgd.zzb from the reply's code, to the result holder given
 * at construction.
 */
package wearable;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.internal.RemoveLocalCapabilityResponse;
import com.google.android.gms.wearable.internal.zzgd;
import com.google.android.gms.wearable.internal.zzu;

/**
 * Translates a {@link RemoveLocalCapabilityResponse} into a
 * {@link CapabilityApi.RemoveLocalCapabilityResult}.
 */
public final class LocalCapabilityCallback extends ResultHolderCallback<CapabilityApi.RemoveLocalCapabilityResult> {
  public LocalCapabilityCallback(ResultHolder<CapabilityApi.RemoveLocalCapabilityResult> resultHolder) {
    super(resultHolder);
  }

  @Override
  public void zza(RemoveLocalCapabilityResponse response) {
    deliverResult(new zzu(zzgd.zzb(response.statusCode)));
  }
}
