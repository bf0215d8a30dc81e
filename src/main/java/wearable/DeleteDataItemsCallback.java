/*
 * Builds a DeleteDataItemsResult. It passes the reply's status code through zzgd.zzb and pairs the
 * outcome with the reply's zzdh value in a zzch.
 */
package wearable;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.internal.zzch;
import com.google.android.gms.wearable.internal.zzdg;
import com.google.android.gms.wearable.internal.zzgd;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Translates a {@link zzdg} into a {@link zzch}.
 */
public final class DeleteDataItemsCallback
    extends ResultHolderCallback<DataApi.DeleteDataItemsResult> {
  public DeleteDataItemsCallback(ResultHolder<DataApi.DeleteDataItemsResult> resultHolder) {
    super(resultHolder);
  }

  @Override
  public void zza(zzdg response) {
    // Once the holder has taken one result, later replies are dropped.
    deliverResult(
        new zzch(zzgd.zzb(response.statusCode), response.zzdh));
  }
}
