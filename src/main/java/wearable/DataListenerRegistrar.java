/*
 * Registers data listeners. It keeps the intent filters from construction. On register, it casts
 * the listener to a DataListener and sends it with the callback, the listener holder and the
 * filters through zzhg.zza.
 */
package wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.internal.zzhg;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Sends a {@link zzhg} request to add a {@link DataApi.DataListener}.
 */
public final class DataListenerRegistrar implements ListenerConverter {
  public final IntentFilter[] filters;

  public DataListenerRegistrar(IntentFilter[] filters) {
    this.filters = filters;
  }

  @Override
  public void register(zzhg service, ResultHolder callback, Object listener, ListenerHolder listenerHolder)
      throws RemoteException {
    // A listener of another type throws ClassCastException.
    service.zza(callback, (DataApi.DataListener) listener, listenerHolder, this.filters);
  }
}
