package wearable;

import com.google.android.gms.wearable.internal.zza;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Implementation of {@link zza} that holds a result sink and delivers one result to it.
 */
public class ResultHolderCallback<T> extends zza {
  public ResultHolder<T> resultHolder;

  public ResultHolderCallback(ResultHolder<T> resultHolder) {
    this.resultHolder = resultHolder;
  }

  /**
   * Delivers at most once: the sink is cleared after use, so later or repeated responses are
   * ignored.
   */
  public final void deliverResult(T result) {
    ResultHolder<T> resultHolder = this.resultHolder;
    if (resultHolder != null) {
      resultHolder.setResult(result);
      this.resultHolder = null;
    }
  }
}
