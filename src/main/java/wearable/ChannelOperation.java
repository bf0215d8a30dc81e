/*
 * Wearable API call built around one zzay. doExecute reads the channel id from its c field and
 * sends it through the service's zzc with a MultiTypeCallback of type 0, so a zzbt reply becomes a
 * Status.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzay;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzhg;

import common.ServiceClient;

/** Sends a request for a {@link zzay} channel to the wearable service. */
public final class ChannelOperation extends WearableOperation {
  public final zzay channel;

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    ServiceClient client = (zzhg) service;
    String channelId = channel.c;
    ((zzep) client.getService()).zzc(new MultiTypeCallback(this, 0), channelId);
  }

  public ChannelOperation(zzay channel, GoogleApiClient apiClient) {
    super(apiClient);
    this.channel = channel;
  }

  @Override
  public Result createFailedResult(Status status) {
    // A failure is reported as the Status itself, the same type the callback delivers.
    return status;
  }
}
