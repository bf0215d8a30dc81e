/*
 * Registers capability listeners. It keeps the intent filters given at construction. When register
 * is called, it casts the listener to a CapabilityListener and sends it, the status holder, the
 * listener holder and those filters through zzhg.zza.
 */
package wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.internal.zzhg;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Sends a {@link zzhg} request to add a {@link CapabilityApi.CapabilityListener}.
 */
public final class CapabilityListenerRegistrar implements ListenerConverter {
  public final IntentFilter[] intentFilters;

  public CapabilityListenerRegistrar(IntentFilter[] intentFilters) {
    this.intentFilters = intentFilters;
  }

  @Override
  public void register(zzhg service, ResultHolder statusListener,
      Object capabilityListener, ListenerHolder listenerHolder)
      throws RemoteException {

    // A listener of any other type throws ClassCastException here.
    service.zza(statusListener, (CapabilityApi.CapabilityListener) capabilityListener, listenerHolder, intentFilters);
  }
}
