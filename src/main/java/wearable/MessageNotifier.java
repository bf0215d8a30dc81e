/*
 * Hands one fixed zzfe, given at construction, to each MessageListener that the ListenerHolder
 * passes to it.
 */
package wearable;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.internal.zzfe;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Sends a {@link MessageApi.MessageListener#onMessageReceived} notification.
 */
public final class MessageNotifier implements ListenerHolder.Notifier {
  public final zzfe message;

  public MessageNotifier(zzfe message) {
    this.message = message;
  }

  @Override
  public void notifyListener(Object listener) {
    ((MessageApi.MessageListener) listener).onMessageReceived(this.message);
  }

  /**
   * Nothing is held that needs releasing when notification fails, so this does nothing.
   */
  @Override
  public void onNotifyListenerFailed() {}
}
