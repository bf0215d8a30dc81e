/*
 * Turns a zzdi reply into a GetAllCapabilitiesResult. The status code goes through zzgd.zzb, and
 * each zzah in the reply's zzdp list is wrapped in a zzw and keyed by its name. The status and the
 * map then go to the holder as a zzx.
 */
package wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzdi;
import com.google.android.gms.wearable.internal.zzgd;
import com.google.android.gms.wearable.internal.zzw;
import com.google.android.gms.wearable.internal.zzx;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

import java.util.HashMap;
import java.util.List;

/**
 * Creates {@link CapabilityApi.GetAllCapabilitiesResult} from the {@link com.google.android.gms.wearable.internal.zzdi}
 * which is received.
 */
public final class GetAllCapabilitiesCallback extends
    ResultHolderCallback<CapabilityApi.GetAllCapabilitiesResult> {
  @Override
  public void zza(zzdi response) {
    final Status status = zzgd.zzb(response.statusCode);
    final List<zzah> capabilities = response.zzdp;
    final HashMap<String, CapabilityInfo> capabilityInfoMap = new HashMap<>();
    // A null list yields an empty map rather than an error.
    if (capabilities != null) {
      for (zzah capability : capabilities) {
        // If two entries share a name, the later one replaces the earlier in the map.
        capabilityInfoMap.put(capability.getName(), new zzw(capability));
      }
    }
    deliverResult(new zzx(status, capabilityInfoMap));
  }

  public GetAllCapabilitiesCallback(ResultHolder<CapabilityApi.GetAllCapabilitiesResult> resultHolder) {
    super(resultHolder);
  }
}
