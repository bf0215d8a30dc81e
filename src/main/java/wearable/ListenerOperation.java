package wearable;

import android.os.RemoteException;

import util.InvestUtils;

import api.ApiClient;
import api.ApiDefinition;
import api.ApiResult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzhg;

import internal.ListenerHandle;

import javax.annotation.Nullable;

/**
 * Registers a listener with the wearable service through a {@link ListenerConverter}.
 *
 * @param <T> Listener type.
 */
public final class ListenerOperation<T> extends WearableOperation {

  @Nullable
  public ListenerHandle<T> callback;
  public final ListenerConverter<T> converter;

  @Nullable
  public T value;

  /**
   * value and callback must be non-null; converter is not checked.
   */
  public ListenerOperation(ApiClient apiClient, T value, ListenerHandle<T> callback, ListenerConverter<T> converter) {
    super(apiClient);
    InvestUtils.checkNotNull(value);
    this.value = value;
    InvestUtils.checkNotNull(callback);
    this.callback = callback;
    this.converter = converter;
  }

  /**
   * Creates the listener handle from the client first, then enqueues the operation and returns
   * whatever enqueue returns.
   */
  public static com.google.android.gms.common.api.internal.a_2 submit(ApiClient apiClient, ListenerConverter converter, Object value) {
    ListenerHandle callback = apiClient.createListenerHandle(value);
    return apiClient.enqueue(new ListenerOperation<>(apiClient, value, callback, converter)
    );
  }

  /**
   * On failure both references are dropped, so the operation no longer holds the listener.
   */
  @Override
  public ApiResult c(Status status) {
    this.value = null;
    this.callback = null;
    return status;
  }

  @Override
  public void m(ApiDefinition.BaseClient statusListener) throws RemoteException {
    zzhg impl = (zzhg) statusListener;
    T localValue = this.value;
    ListenerHandle<T> localCallback = this.callback;
    // Locals keep the values for the call; the fields are cleared afterwards, so a second run
    // would pass nulls.
    this.converter.register(impl, this, localValue, localCallback);
    this.value = null;
    this.callback = null;
  }
}
