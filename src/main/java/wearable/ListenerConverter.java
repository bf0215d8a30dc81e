package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.wearable.internal.zzhg;

/**
 * Sends the wearable service the request that adds one kind of listener.
 *
 * @param <T> Listener type.
 */
public interface ListenerConverter<T> {
  void register(zzhg service, ResultHolder callback, Object listener, ListenerHolder listenerHolder)
      throws RemoteException;
}
