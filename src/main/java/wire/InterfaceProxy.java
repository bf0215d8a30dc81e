/*
 * Client side of a binder interface. newRequestParcel starts a request with the interface token
 * that the receiving stub checks, and the two transact methods send it. Both recycle the request
 * parcel, so callers must not touch it afterwards.
 */
package wire;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceProxy implements IInterface {

  public final IBinder remote;
  public final String descriptor;

  public InterfaceProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  public final Parcel newRequestParcel() {
    Parcel out = Parcel.obtain();
    out.writeInterfaceToken(descriptor);
    return out;
  }

  public final void transactForReply(Parcel in, int code)
      throws RemoteException {
    Parcel out = Parcel.obtain();
    try {
      remote.transact(code, in, out, 0);
      // Rethrows an exception sent back by the remote side. Any other reply data is discarded when
      // the reply is recycled.
      out.readException();
    } finally {
      in.recycle();
      out.recycle();
    }
  }

  public final void transactOneway(Parcel in, int code) {
    try {
      try {
        // One-way calls return without waiting and get no reply parcel. A RemoteException escapes
        // unchecked.
        remote.transact(code, in, null, IBinder.FLAG_ONEWAY);
      } finally {
        in.recycle();
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows any exception, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
