/*
 * Checks that BufferReader reads little-endian shorts at positions relative to its offset and
 * returns 0 for a slot at its limit.
 */
package buffer;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class BufferReaderTest {

    @Test
    public void readsShortsWithinLimitOnly() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(10, (short) 1234).putShort(12, (short) -5);
        BufferReader reader = new BufferReader();
        reader.buffer = buffer;
        // Offset 8 maps position 2 to buffer index 10, where 1234 was written.
        reader.offset = 8;
        reader.limit = 4;
        assertEquals(1234, reader.readShort(2));
        // Offset 4 lies at the limit: the slot is absent and reads as 0.
        assertEquals(0, reader.readShort(4));
    }
}
