/*
 * The type field selects the one reply this callback answers. Type 0 turns a zzbt into a Status,
 * type 1 wraps a DataHolder in a DataItemBuffer, and type 2 turns a zzbp into a Status. Any other
 * pairing goes to the base handler.
 */
package wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.internal.zzbp;
import com.google.android.gms.wearable.internal.zzbt;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * Translates a {@link zzbp}, {@link zzbt} or {@link DataHolder} into a result, depending on
 * {@code type}.
 */
public final class MultiTypeCallback extends ResultHolderCallback {

  public final int type;

  public MultiTypeCallback(ResultHolder resultHolder, int type) {
    super(resultHolder);
    this.type = type;
  }

  @Override
  public void zza(zzbp zzbp) {
    switch (this.type) {
      case 2:
        deliverResult(new Status(zzbp.statusCode, null));
        break;
      default:
        super.zza(zzbp);
    }
  }

  @Override
  public void zzb(DataHolder dataHolder) {
    switch (this.type) {
      case 1:
        // The DataItemBuffer wraps the DataHolder as is, so whoever receives the result is
        // responsible for releasing it.
        deliverResult(new DataItemBuffer(dataHolder));
        break;
      default:
        super.zzb(dataHolder);
    }
  }

  @Override
  public void zza(zzbt m) {
    switch (this.type) {
      case 0:
        deliverResult(new Status(m.statusCode, null));
        break;
      default:
        super.zza(m);
    }
  }
}
