/*
 * Receives the wearable service's reply that lists connected nodes. It delivers a zzfj built from
 * the reply's status code, converted by zzgd.zzb, and the reply's node list.
 */
package wearable;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.internal.GetConnectedNodesResponse;
import com.google.android.gms.wearable.internal.zzfj;
import com.google.android.gms.wearable.internal.zzgd;

/**
 * Translates a {@link GetConnectedNodesResponse} into a {@link NodeApi.GetConnectedNodesResult}.
 */
public final class GetNodesCallback extends ResultHolderCallback<NodeApi.GetConnectedNodesResult> {
  public GetNodesCallback(ResultHolder<NodeApi.GetConnectedNodesResult> resultHolder) {
    super(resultHolder);
  }

  @Override
  public void zza(GetConnectedNodesResponse response) {
    // The node list is handed over as received, without a null check or a copy made here.
    deliverResult(new zzfj(zzgd.zzb(response.statusCode), response.nodes));
  }
}
