/*
 * Nano protobuf message with a string label as field 1 and a nested TypedValue as field 2.
 * mergeFrom reads tags until the input ends and keeps unrecognised fields so that writeTo can emit
 * them again. computeSerializedSize must count exactly what writeTo writes. equals and hashCode
 * treat null and empty unknown-field data alike.
 */
package wire;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class Quote extends ExtendableMessageNano<Quote> {

  /**
   * A shared zero-length array, created lazily under InternalNano.LAZY_INIT_LOCK.
   */
  public static volatile Quote[] emptyItems;

  public String label;

  public TypedValue detail;

  public static Quote[] emptyArray() {
    // Double-checked locking: the volatile field makes the array built inside the lock visible to
    // other threads, and the second check stops two threads from each creating one.
    if (emptyItems == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (emptyItems == null) {
          emptyItems = new Quote[0];
        }
      }
    }
    return emptyItems;
  }

  public Quote() {
    label = "";
    detail = null;
    unknownFieldData = null;
    // -1 marks the serialized size as not yet computed.
    cachedSize = -1;
  }

  @Override
  public final MessageNano mergeFrom(
          CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        // Tag 0 means the end of the input.
        case 0:
          return this;
        // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2), and 18 is field 2 in
        // the same way.
        case 10: {
          label = input.readString();
          break;
        }
        case 18: {
          // A repeated field 2 merges into the existing detail instead of replacing it.
          if (detail == null) {
            detail = new TypedValue();
          }
          input.readMessage(detail);
          break;
        }
        default: {
          // storeUnknownField returns false on an end-group tag, which ends this message.
          if (!storeUnknownField(input, tag)) {
            return this;
          }
          break;
        }
      }
    }
  }

  @Override
  public final int computeSerializedSize() {
    int size = super.computeSerializedSize();
    // The label is counted even when empty, matching writeTo, which always writes it.
    size += CodedOutputByteBufferNano.computeTagSize(1);
    size += CodedOutputByteBufferNano.computeStringSizeNoTag(this.label);
    if (detail != null) {
      size += CodedOutputByteBufferNano.computeMessageSize(2, detail);
    }
    return size;
  }

  @Override
  public final void writeTo(CodedOutputByteBufferNano output)
          throws IOException {
    output.writeString(1, this.label);
    if (detail != null) {
      output.writeMessage(2, detail);
    }
    super.writeTo(output);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Quote)) {
      return false;
    }
    Quote other = (Quote) o;
    if (label == null) {
      if (other.label != null) {
        return false;
      }
    } else if (!label.equals(other.label)) {
      return false;
    }
    if (detail == null) {
      if (other.detail != null) {
        return false;
      }
    } else if (!detail.equals(other.detail)) {
      return false;
    }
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
    result = 31 * result + (label == null ? 0 : label.hashCode());
    result = 31 * result + (detail == null ? 0 : detail.hashCode());
    result = 31 * result + ((unknownFieldData == null || unknownFieldData.isEmpty()) ? 0 : unknownFieldData.hashCode());
    return result;
  }
}
