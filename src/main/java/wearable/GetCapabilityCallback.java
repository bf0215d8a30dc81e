/*
 * Receives the wearable service's reply to a capability query and hands the caller a result. The
 * result holds the status, converted by zzgd.zzb from the reply's code, together with the
 * capability info.
 */
package wearable;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.internal.GetCapabilityResponse;
import com.google.android.gms.wearable.internal.zzgd;
import com.google.android.gms.wearable.internal.zzw;
import com.google.android.gms.wearable.internal.zzy;

/**
 * Translates a {@link GetCapabilityResponse} into a {@link CapabilityApi.GetCapabilityResult}; an
 * absent capability gives a null CapabilityInfo.
 */
public final class GetCapabilityCallback extends ResultHolderCallback<CapabilityApi.GetCapabilityResult> {
  public GetCapabilityCallback(ResultHolder<CapabilityApi.GetCapabilityResult> resultHolder) {
    super(resultHolder);
  }

  @Override
  public void zza(GetCapabilityResponse response) {
    // A null capability is passed on as null rather than wrapped, so a caller reading the info has
    // to check it first.
    deliverResult(new zzy(zzgd.zzb(response.statusCode),
        response.capability == null ? null : new zzw(response.capability)));
  }
}
