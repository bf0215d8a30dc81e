/*
 * Unregisters a channel listener. It stores the listener, an optional path and the listener key.
 * When unregisterListener runs, it asks the zzhg service to drop that listener for that path and
 * reports the outcome to the task through a ResultForwarder in UNREGISTER mode.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.internal.zzas;
import com.google.android.gms.wearable.internal.zzhg;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.UnregisterListenerMethod;

import javax.annotation.Nullable;

import com.google.android.gms.tasks.TaskCompletionSource;
import dispatch.ResultForwarder;

/**
 * Sends a request to add or remove a ChannelListener.
 */
public final class ChannelCallbackRegistration extends UnregisterListenerMethod<zzhg, ChannelClient.ChannelCallback> {

  /**
   * May be null; it is passed to the service unchanged.
   */
  @Nullable
  public final String path;
  public final ChannelApi.ChannelListener listener;

  public ChannelCallbackRegistration(zzas listener, @Nullable String path, ListenerHolder.ListenerKey listenerHolder) {
    super(listenerHolder);
    this.listener = listener;
    this.path = path;
  }

  @Override
  public void unregisterListener(zzhg service, TaskCompletionSource<Boolean> callback) throws RemoteException {
    service.zza(new ResultForwarder(ResultForwarder.UNREGISTER, callback), this.listener, this.path);
  }
}
