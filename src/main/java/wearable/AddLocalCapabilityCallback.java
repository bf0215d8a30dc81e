/*
 * Turns a zzf reply into an AddLocalCapabilityResult. It passes the reply's status code through
 * zzgd.zzb, wraps the outcome in a zzu and hands it to the held ResultHolder.
 */
package wearable;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.internal.zzf;
import com.google.android.gms.wearable.internal.zzgd;
import com.google.android.gms.wearable.internal.zzu;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Translates {@link zzf} into {@link CapabilityApi.AddLocalCapabilityResult}
 */
public final class AddLocalCapabilityCallback extends ResultHolderCallback<CapabilityApi.AddLocalCapabilityResult> {

  public AddLocalCapabilityCallback(ResultHolder<CapabilityApi.AddLocalCapabilityResult> resultHolder) {
    super(resultHolder);
  }

  @Override
  public void zza(zzf response) {
    // The result is delivered at most once, because deliverResult drops the holder after the first
    // result.
    deliverResult(new zzu(zzgd.zzb(response.statusCode)));
  }
}
