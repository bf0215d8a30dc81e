/*
 * Registers a channel listener and pairs with ChannelCallbackRegistration. It keeps the listener,
 * an optional path, the intent filters and a ListenerHolder. When registerListener runs, it passes
 * all of them to the zzhg service with a REGISTER-mode ResultForwarder that completes the task.
 */
package wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.internal.zzas;
import com.google.android.gms.wearable.internal.zzhg;

import dispatch.ResultForwarder;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RegisterListenerMethod;

import javax.annotation.Nullable;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Sends a request to register a ChannelListener, optionally for a path.
 */
public final class ChannelListenerRegistration extends RegisterListenerMethod<zzhg, ChannelClient.ChannelCallback> {

  /**
   * May be null; it is sent to the service as is.
   */
  @Nullable
  public final String path;
  
  public final ChannelApi.ChannelListener listener;
  
  public final IntentFilter[] filters;
  
  public final ListenerHolder<ChannelApi.ChannelListener> listenerHolder;

  /**
   * registrationHolder goes to the superclass as the registration key, while listenerHolder is the
   * one sent to the service, so the two need not be the same object.
   */
  public ChannelListenerRegistration(
      zzas listener, @Nullable String path, IntentFilter[] filters, ListenerHolder registrationHolder, ListenerHolder listenerHolder) {
    super(registrationHolder);
    this.listener = listener;
    this.filters = filters;
    this.path = path;
    this.listenerHolder = listenerHolder;
  }

  @Override
  public void registerListener(zzhg service, TaskCompletionSource<Void> callback) throws RemoteException {
    service.zza(new ResultForwarder(ResultForwarder.REGISTER, callback), this.listener, this.listenerHolder, this.path,
        this.filters);
  }
}
