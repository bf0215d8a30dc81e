/*
 * Round-trips the nano protobuf messages QuoteList, Quote, TypedValue and Payload through
 * MessageNano bytes, checking sizes, equality, field values and byte-for-byte re-encoding. It also
 * shows that a type outside the accepted values decodes as 1 with the raw value kept. Finally, a
 * BinderStub subclass answers its own transaction code while the base class declines the others.
 */
package wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.google.protobuf.nano.MessageNano;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuoteListTest {

    /**
     * The payload is parsed from raw bytes only when bytes are given, so a null leaves
     * detail.payload unset, as for VALE3.
     */
    private static Quote quote(String label, int type, byte[] payloadBytes) throws Exception {
        Quote quote = new Quote();
        quote.label = label;
        quote.detail = new TypedValue();
        quote.detail.type = type;
        if (payloadBytes != null) {
            quote.detail.payload = MessageNano.mergeFrom(new Payload(), payloadBytes);
        }
        return quote;
    }

    @Test
    public void encodesAndDecodesQuoteList() throws Exception {
        QuoteList list = new QuoteList();
        // The payload carries field 1 = 150 (varint), which Payload keeps as an unknown field.
        list.items = new Quote[] {quote("PETR4", 3, new byte[] {8, (byte) 0x96, 1}), quote("VALE3", 15, null)};
        byte[] bytes = MessageNano.toByteArray(list);
        // getSerializedSize must agree with the number of bytes actually written.
        assertEquals(bytes.length, list.getSerializedSize());

        QuoteList decoded = QuoteList.parseFrom(bytes);
        assertEquals(list, decoded);
        assertEquals(2, decoded.items.length);
        assertEquals("VALE3", decoded.items[1].label);
        assertEquals(15, decoded.items[1].detail.type);
        assertNotNull(decoded.items[0].detail.payload);
        // Encoding the decoded list again gives the same bytes, so the unknown field inside the
        // first payload survives the round trip.
        assertArrayEquals(bytes, MessageNano.toByteArray(decoded));
    }

    @Test
    public void keepsOutOfRangeTypeAsUnknownField() throws Exception {
        byte[] bytes = MessageNano.toByteArray(quote("X", 20, null).detail);
        TypedValue decoded = MessageNano.mergeFrom(new TypedValue(), bytes);
        // 20 is not among the type values TypedValue accepts (3 and 15 are), so the field stays at
        // 1.
        assertEquals(1, decoded.type);
        // Written back, the default type comes first and the raw value 20 survives after it.
        assertArrayEquals(new byte[] {8, 1, 8, 20}, MessageNano.toByteArray(decoded));
    }

    @Test
    public void binderStubDeclinesUnhandledCodes() throws Exception {
        BinderStub stub = new BinderStub("wire.Test") {
            @Override
            public boolean dispatchTransaction(int code, Parcel in, Parcel out) {
                // Codes other than 1 go to BinderStub, which returns false for them, as the last
                // assertion shows.
                if (code != 1) {
                    return super.dispatchTransaction(code, in, out);
                }
                out.writeString("pong:" + in.readString());
                return true;
            }
        };
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        in.writeInterfaceToken("wire.Test");
        in.writeString("ping");
        assertTrue(stub.transact(1, in, out, 0));
        // The reply was left positioned at its end, so it is rewound before the string is read
        // back.
        out.setDataPosition(0);
        assertEquals("pong:ping", out.readString());

        Parcel other = Parcel.obtain();
        other.writeInterfaceToken("wire.Test");
        assertFalse(stub.transact(2, other, out, 0));
    }
}
