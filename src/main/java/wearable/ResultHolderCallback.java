package wearable;

import com.google.android.gms.wearable.internal.zza;

import internal.ResultSink;

/**
 * Implementation of {@link zza} that holds a result sink and delivers one result to it.
 */
public class ResultHolderCallback<T> extends zza {
  public ResultSink<T> resultHolder;

  public ResultHolderCallback(ResultSink<T> resultHolder) {
    this.resultHolder = resultHolder;
  }

  /**
   * Delivers at most once: the sink is cleared after use, so later or repeated responses are
   * ignored.
   */
  public final void deliverResult(T result) {
    ResultSink<T> resultHolder = this.resultHolder;
    if (resultHolder != null) {
      resultHolder.deliver(result);
      this.resultHolder = null;
    }
  }
}
