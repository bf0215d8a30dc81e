/*
 * Checks that a TransactionBinder subclass receives the transaction code and the payload that
 * follows the interface token, and that what it writes to the reply reaches the caller.
 */
package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionBinderTest {

    @Test
    public void dispatchesCallsThatCarryItsDescriptor() throws Exception {
        TransactionBinder binder = new TransactionBinder("app.Echo") {
            @Override
            public boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
                reply.writeInt(data.readInt() + code);
                return true;
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token is written first. dispatchTransaction then reads 40 as its first int, which
        // shows the binder has already consumed the token, and it writes 40 + 2 = 42.
        data.writeInterfaceToken("app.Echo");
        data.writeInt(40);
        assertTrue(binder.transact(2, data, reply, 0));
        // Writing moved the reply's position to its end, so it is rewound before reading.
        reply.setDataPosition(0);
        assertEquals(42, reply.readInt());
    }
}
