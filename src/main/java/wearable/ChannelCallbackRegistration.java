package wearable;

import android.os.RemoteException;

import api.ApiDefinition;

import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.internal.zzas;
import com.google.android.gms.wearable.internal.zzhg;

import internal.ListenerHandle;
import internal.UnregisterMethod;

import javax.annotation.Nullable;

import tasks.TaskSource;

/**
 * Sends a request to add or remove a ChannelListener.
 */
public final class ChannelCallbackRegistration extends UnregisterMethod<zzhg, ChannelClient.ChannelCallback> {

  @Nullable
  public final String path;
  public final ChannelApi.ChannelListener listener;

  /**
   * The listener handle key goes to the superclass; the listener and the path, which may be null,
   * are kept for the service call.
   */
  public ChannelCallbackRegistration(zzas listener, @Nullable String path, ListenerHandle.Key listenerHolder) {
    super(listenerHolder);
    this.listener = listener;
    this.path = path;
  }

  /**
   * Sends the same listener and path given at construction; the task source is passed wrapped.
   */
  @Override
  public void unregister(ApiDefinition.BoundClient service, TaskSource callback) throws RemoteException {
    ((zzhg) service).zza(new androidx.lifecycle.n_2(6, callback), this.listener, this.path);
  }
}
