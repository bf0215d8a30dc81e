/*
 * The type field picks which reply becomes a Status. Type 1 answers a zzbn and type 0 answers a
 * zzbt; each Status is built from the reply's status code with a null message.
 */
package wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.internal.zzbn;
import com.google.android.gms.wearable.internal.zzbt;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Translates a {@link zzbn} or {@link zzbt} into a {@link Status}, depending on {@code type}.
 */
public final class ChannelStatusCallback extends ResultHolderCallback {

  public final int type;

  public ChannelStatusCallback(ResultHolder resultHolder, int type) {
    super(resultHolder);
    this.type = type;
  }

  @Override
  public void zza(zzbn response) {
    switch (this.type) {
      case 1:
        deliverResult(new Status(response.statusCode, null));
        break;
      // Any other type falls back to the inherited zza handling.
      default:
        super.zza(response);
    }
  }

  @Override
  public void zza(zzbt m) {
    switch (this.type) {
      case 0:
        deliverResult(new Status(m.statusCode, null));
        break;
      // Any type other than 0 falls back to the base class.
      default:
        super.zza(m);
    }
  }
}
