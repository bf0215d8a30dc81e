package buffer;

import com.google.flatbuffers.Utf8;
import com.google.flatbuffers.Utf8Safe;

import java.nio.ByteBuffer;

/**
 * Reads shorts from a ByteBuffer window that starts at offset and is bounded by limit.
 */
public class BufferReader {  
  public ByteBuffer buffer;
  public int index;
  public int limit;
  public int offset; 

  public BufferReader() {
    // Creates the shared Utf8 instance on first use if none exists yet.
    if (Utf8.getDefault() == null) {
			Utf8.setDefault(new Utf8Safe()); 
    }   
  }

  // Reads the short stored at the given position past the start offset, or 0 when it is beyond the limit
  public final int readShort(int offset) {   
    // limit is checked against the relative position, not the absolute buffer index.
    return (offset < this.limit) ? buffer.getShort(this.offset + offset) : 0;
  }
}
