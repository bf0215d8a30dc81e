/*
 * Receives sign-in callback calls that arrive over Binder under the interface descriptor set in
 * the constructor, and dispatches them by transaction code. onTransact first hands codes above the
 * call range to Binder and checks the interface token for the rest. It then reads each known
 * code's parcelled arguments. Only code 8 passes its argument on, to the subclass's
 * onSignInComplete.
 */
package signin.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

import signin.SignInCallbacks;
import signin.SignInCallbacksHandler;

public class SignInCallbacksStub extends Binder implements IInterface {

    public SignInCallbacksStub() {
        attachInterface(this, "com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean processed;
        // Codes beyond the last call transaction are left to Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            processed = super.onTransact(code, data, reply, flags);
        } else {
            // Throws if the caller wrote a different interface token, so a mismatched parcel is
            // rejected before any argument is read.
            data.enforceInterface(getInterfaceDescriptor());
            processed = false;
        }
        if (processed) {
            return true;
        }

        // The instance must be a SignInCallbacksHandler subclass, or this cast throws.
        SignInCallbacks callbacks = (SignInCallbacksHandler) this;
        if (code == 3) {
            ParcelHelper.readTyped(data, ConnectionResult.CREATOR);
            ParcelHelper.readTyped(data, zaa.CREATOR);
        } else if (code == 4 || code == 6) {
            ParcelHelper.readTyped(data, Status.CREATOR);
        } else if (code == 7) {
            Status status = ParcelHelper.readTyped(data, Status.CREATOR);
            GoogleSignInAccount account = ParcelHelper.readTyped(data, GoogleSignInAccount.CREATOR);
        } else if (code == 8) {
            callbacks.onSignInComplete(ParcelHelper.readTyped(data, zaj.CREATOR));
        } else {
            // Unknown codes return false so that Binder reports the transaction as not handled.
            return false;
        }
        // Reached for codes 3, 4, 6, 7 and 8 once their arguments are read, and tells the caller
        // that the call succeeded.
        reply.writeNoException();
        return true;
    }
}
