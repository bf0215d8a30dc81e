package wearable;

import android.os.RemoteException;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzhg;

import util.InvestUtils;

import javax.annotation.Nullable;

/**
 * Passes a {@link ChannelApi.ChannelListener} and an optional path to the wearable service.
 */
public final class OpenChannelOperation extends WearableOperation {
  public ChannelApi.ChannelListener listener;
  public final String path;

  public OpenChannelOperation(ApiClient apiClient, ChannelApi.ChannelListener listener, @Nullable String path) {
    super(apiClient);
    InvestUtils.checkNotNull(listener);
    this.listener = listener;
    this.path = path;
  }

  @Override
  public ApiResult c(Status status) {
    // Drops the listener on failure, so the operation stops holding it.
    this.listener = null;
    return status;
  }

  @Override
  public void m(ApiDefinition.BaseClient service)
      throws RemoteException {
    zzhg impl = (zzhg) service;
    impl.zza(this, this.listener, this.path);
    // Cleared once handed to the service; after m or c has run, the field is null.
    this.listener = null;
  }
}
