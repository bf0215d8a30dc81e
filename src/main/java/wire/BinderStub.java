/*
 * Base for the service side of a binder interface: it registers itself under a descriptor and
 * routes incoming transactions. System codes above LAST_CALL_TRANSACTION go to Binder first.
 * Application codes must carry the matching interface token, then reach dispatchTransaction, which
 * subclasses override.
 */
package wire;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

  public BinderStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  /**
   * The default returns false, meaning the code is not handled.
   */
  public boolean dispatchTransaction(int code, Parcel in, Parcel out) {
    return false;
  }

  @Override
  public boolean onTransact(int code, Parcel in, Parcel out, int flags)
      throws RemoteException {
    boolean parentHandled;
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      parentHandled = super.onTransact(code, in, out, flags);
    } else {
      in.enforceInterface(getInterfaceDescriptor());
      parentHandled = false;
    }

    if (parentHandled) {
      return true;
    }
    return dispatchTransaction(code, in, out);
  }
}
