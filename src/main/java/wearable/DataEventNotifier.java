/*
 * Wraps one DataHolder in a DataEventBuffer for a DataListener. The holder is closed afterwards,
 * whether the listener returns, throws or is never reached.
 */
package wearable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Sends {@link DataApi.DataListener#onDataChanged} to a {@link DataApi.DataListener}.
 */
public final class DataEventNotifier implements ListenerHolder.Notifier {
  public final DataHolder dataHolder;

  public DataEventNotifier(DataHolder data) {
    this.dataHolder = data;
  }

  @Override
  public void notifyListener(Object o) {
    DataHolder dataHolder = this.dataHolder;
    DataApi.DataListener listener = (DataApi.DataListener) o;
    try {
      listener.onDataChanged(new DataEventBuffer(dataHolder));
    } finally {
      // This runs even if onDataChanged throws, so the listener must not keep the buffer after it
      // returns.
      dataHolder.close();
    }
  }

  @Override
  public void onNotifyListenerFailed() {
    this.dataHolder.close();
  }
}
