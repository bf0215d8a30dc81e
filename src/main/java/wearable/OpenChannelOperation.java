package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzhg;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.Nullable;

/**
 * Passes a {@link ChannelApi.ChannelListener} and an optional path to the wearable service.
 */
public final class OpenChannelOperation extends WearableOperation {
  public ChannelApi.ChannelListener listener;
  public final String path;

  public OpenChannelOperation(GoogleApiClient apiClient, ChannelApi.ChannelListener listener, @Nullable String path) {
    super(apiClient);
    Preconditions.checkNotNull(listener);
    this.listener = listener;
    this.path = path;
  }

  @Override
  public Result createFailedResult(Status status) {
    // Drops the listener on failure, so the operation stops holding it.
    this.listener = null;
    return status;
  }

  @Override
  public void doExecute(Api.AnyClient service)
      throws RemoteException {
    zzhg impl = (zzhg) service;
    impl.zza(this, this.listener, this.path);
    // Cleared once handed to the service; after doExecute or createFailedResult, the field is null.
    this.listener = null;
  }
}
