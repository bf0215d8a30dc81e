/*
 * Parses a message with no declared fields by keeping every tag in its unknown-field data.
 * Messages are compared and hashed by that data alone.
 */
package wire;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * The value carried by a TypedValue. It declares no fields of its own: whatever it holds is kept
 * as unknown fields and written back unchanged.
 */
public final class Payload extends ExtendableMessageNano<Payload> {

  public Payload() {
    unknownFieldData = null;
    cachedSize = -1;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // readTag gives 0 at the end of input, and storeUnknownField returns false on a tag that
      // closes an enclosing group. Either one ends the parse.
      if (tag == 0 || !storeUnknownField(input, tag)) {
        return this;
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Payload)) {
      return false;
    }
    Payload other = (Payload) o;
    // Null and empty unknown-field data count as equal, so a freshly built Payload equals one
    // parsed from empty input.
    if (unknownFieldData == null || unknownFieldData.isEmpty()) {
      return (other.unknownFieldData == null || other.unknownFieldData.isEmpty());
    } else {
      return unknownFieldData.equals(other.unknownFieldData);
    }
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + getClass().getName().hashCode();
    // Null and empty data both hash to 0 here, which keeps hashCode in line with equals.
    result = 31 * result + ((unknownFieldData == null || unknownFieldData.isEmpty()) ? 0 : unknownFieldData.hashCode());
    return result;
  }
}
