/*
 * Wearable API call that registers one listener. submit wraps the listener in a ListenerHolder
 * through the client and enqueues a ListenerOperation. doExecute then hands the listener, the
 * holder and this operation, as result holder, to the ListenerConverter. Both references are
 * dropped once sent or once the call fails.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzhg;

import com.google.android.gms.common.api.internal.ListenerHolder;

import javax.annotation.Nullable;

/**
 * Registers a listener with the wearable service through a {@link ListenerConverter}.
 *
 * @param <T> Listener type.
 */
public final class ListenerOperation<T> extends WearableOperation {

  @Nullable
  public ListenerHolder<T> callback;
  public final ListenerConverter<T> converter;

  @Nullable
  public T value;

  public ListenerOperation(GoogleApiClient apiClient, T value, ListenerHolder<T> callback, ListenerConverter<T> converter) {
    super(apiClient);
    // value and callback must be non-null at construction; they become null only after the call
    // runs or fails.
    Preconditions.checkNotNull(value);
    this.value = value;
    Preconditions.checkNotNull(callback);
    this.callback = callback;
    this.converter = converter;
  }

  public static com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl submit(GoogleApiClient apiClient, ListenerConverter converter, Object value) {
    ListenerHolder callback = apiClient.registerListener(value);
    return apiClient.enqueue(new ListenerOperation<>(apiClient, value, callback, converter)
    );
  }

  @Override
  public Result createFailedResult(Status status) {
    this.value = null;
    this.callback = null;
    return status;
  }

  @Override
  public void doExecute(Api.AnyClient service) throws RemoteException {
    zzhg impl = (zzhg) service;
    T localValue = this.value;
    ListenerHolder<T> localCallback = this.callback;
    // The fields are copied to locals first and nulled only after the converter has them.
    this.converter.register(impl, this, localValue, localCallback);
    this.value = null;
    this.callback = null;
  }
}
