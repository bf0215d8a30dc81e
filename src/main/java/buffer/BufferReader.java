package buffer;

import common.InvestUtils;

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
    // Creates the shared InvestUtils instance on first use if none exists yet.
    if (InvestUtils.instance == null) {
			InvestUtils.instance = new InvestUtils(); 
    }   
  }

  // Reads the short stored at the given position past the start offset, or 0 when it is beyond the limit
  public final int readShort(int offset) {   
    // limit is checked against the relative position, not the absolute buffer index.
    return (offset < this.limit) ? buffer.getShort(this.offset + offset) : 0;
  }
}
