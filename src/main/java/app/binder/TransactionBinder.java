/*
 * Base Binder for a local interface: the constructor registers this object under a descriptor,
 * onTransact lets Binder handle system codes, and every remaining or unhandled code goes to
 * dispatchTransaction, which subclasses override and which returns false here.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class TransactionBinder extends Binder implements IInterface
{
	public boolean dispatchTransaction(int code, Parcel data, Parcel reply)
	{
		return false;
	}

	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		boolean result = false;

		// codes above the user range are system transactions handled by Binder itself
		if (code > IBinder.LAST_CALL_TRANSACTION)
		{
			result = super.onTransact(code, data, reply, flags);
		}
		else
		{
			// enforceInterface throws SecurityException when the caller wrote a different
			// descriptor, so dispatchTransaction is never reached for that call.
			data.enforceInterface(this.getInterfaceDescriptor());
		}

		if (!result)
		{
			result = this.dispatchTransaction(code, data, reply);
		}

		return result;
	}

	public TransactionBinder(String descriptor)
	{
		this.attachInterface(this, descriptor);
	}

	public final IBinder asBinder()
	{
		return this;
	}
}
