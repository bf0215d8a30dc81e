/*
 * Drives SignInCallbacksHandler through Binder transact with hand-built parcels. Code 8, with the
 * interface token and a zero marker, reaches onSignInComplete with a null response, while code 9
 * is not handled.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.google.android.gms.signin.internal.zaj;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInCallbacksHandlerTest {

    @Test
    public void deliversCompletedSignIn() throws Exception {
        List<String> calls = new ArrayList<>();
        SignInCallbacksHandler handler = new SignInCallbacksHandler() {
            @Override
            public void onSignInComplete(zaj response) {
                calls.add("complete " + response);
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        data.writeInt(0); // no response parcel follows
        assertTrue(handler.transact(8, data, reply, 0));
        assertEquals(List.of("complete null"), calls);
        // Writing leaves the reply positioned at its end, so it is rewound before readException,
        // which throws if the handler wrote an exception instead of a normal reply header.
        reply.setDataPosition(0);
        reply.readException();

        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        // For a code the handler does not recognise, transact returns false.
        assertFalse(handler.transact(9, unknown, Parcel.obtain(), 0));
    }
}
