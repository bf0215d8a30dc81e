/*
 * Nano protobuf message with an enum-like int type as field 1 and a nested Payload as field 2.
 * mergeFrom accepts types 1 to 15 and keeps any other number as an unknown field, so it is written
 * back unchanged. writeTo always writes the type, and computeSerializedSize mirrors the varint
 * length it uses, including the ten-byte form for negatives.
 */
package wire;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class TypedValue extends ExtendableMessageNano<TypedValue> {

  public static volatile TypedValue[] emptyItems;

  public int type;

  public Payload payload;

  public TypedValue() {
    // Starts at 1, the lowest accepted type, and stays there if the input carries no valid type.
    type = 1;
    payload = null;
    unknownFieldData = null;
    cachedSize = -1;
  }

  @Override
  public final MessageNano mergeFrom( CodedInputByteBufferNano input)
      throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Tag 8 is field 1 with the varint wire type.
        case 8: {
          // The position before the varint, so that a rejected value can be read again as an
          // unknown field.
          int offset = input.getPosition();
          try {
            int value = input.readInt32();
            // valid types are 1 to 15; anything else is kept as an unknown field
            if (value <= 0 || value > 15) {
              throw new IllegalArgumentException(value
                  + " is not a valid enum Type");
            }
            type = value;
          } catch (IllegalArgumentException e) {
            // The type keeps its earlier value, and the raw field is stored so that it
            // round-trips.
            input.rewindToPosition(offset);
            storeUnknownField(input, tag);
          }
          break;
        }
        case 18: {
          // A repeated field 2 merges into the existing payload.
          if (payload == null) {
            payload = new Payload();
          }
          input.readMessage(payload);
          break;
        }
        default: {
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
    int computedSize = CodedOutputByteBufferNano.computeTagSize(1);
    // negative values take ten bytes as varints
    computedSize += type >= 0 ? CodedOutputByteBufferNano.computeRawVarint32Size(type) : 10;
    size += computedSize;
    if (payload != null) {
      size += CodedOutputByteBufferNano.computeMessageSize(2, payload);
    }
    return size;
  }

  @Override
  public final void writeTo( CodedOutputByteBufferNano output) throws IOException {
    // Field 1 with wire type 0, which is the tag 8 that mergeFrom reads.
    output.writeTag(1, 0);
    if (type < 0) {
      // negative values are sign-extended to a ten-byte varint
      long value = type;
      // E.g. type -1 widens to 64 one-bits: nine bytes of 0xFF with the continuation bit set, then
      // a final 0x01, ten bytes in all, as computeSerializedSize assumes.
      while ((~0x7fL & value) != 0L) {
        output.writeRawByte((int) value & 0x7f | 0x80);
        value >>>= 7;
      }
      output.writeRawByte((int) value);
    } else {
      output.writeRawVarint32(type);
    }
    if (payload != null) {
      output.writeMessage(2, payload);
    }
    super.writeTo(output);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue other = (TypedValue) o;
    if (type != other.type) {
      return false;
    }
    if (payload == null) {
      if (other.payload != null) {
        return false;
      }
    } else if (!payload.equals(other.payload)) {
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
    result = 31 * result + type;
    result = 31 * result + (payload == null ? 0 : payload.hashCode());
    result = 31 * result + ((unknownFieldData == null || unknownFieldData.isEmpty()) ? 0 : unknownFieldData.hashCode());
    return result;
  }
}
