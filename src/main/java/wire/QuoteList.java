/*
 * Nano protobuf message holding a repeated Quote as field 1. parseFrom decodes a whole byte array,
 * and mergeFrom appends each run of consecutive quote entries to items. computeSerializedSize and
 * writeTo both skip null entries, so the size matches the written bytes. A new list starts with
 * the shared empty Quote array rather than null.
 */
package wire;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class QuoteList extends ExtendableMessageNano<QuoteList> {

  public Quote[] items;

  public static QuoteList parseFrom(byte[] data) {
    try {
      QuoteList message = new QuoteList();
      int length = data.length;
      try {
        CodedInputByteBufferNano input = CodedInputByteBufferNano.newInstance(data, 0, length);
        message.mergeFrom(input);
        // Fails if parsing stopped at an end-group tag instead of at the end of the data.
        input.checkLastTagWas(0);
        return message;
      } catch (InvalidProtocolBufferNanoException ex) {
        // Passed on as is. Other IOExceptions are wrapped, since the data is already in memory.
        throw ex;
      } catch (IOException e) {
        throw new RuntimeException(
            "Reading from a byte array threw an IOException (should never happen).", e);
      }
    } catch (Throwable thrown) {
      // Both exceptions leave through rethrowUnchecked, so parseFrom declares no checked
      // exceptions.
      throw rethrowUnchecked(thrown);
    }
  }

  public QuoteList() {
    items = Quote.emptyArray();
    unknownFieldData = null;
    cachedSize = -1;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;

        case 10: {
          // Counts how many field-1 entries follow in a row from here, the current one included,
          // without moving past them.
          int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
          int i = items == null ? 0 : items.length;
          // New entries are appended to the existing ones. E.g. 2 held items and a run of 3 give
          // an array of 5, with the old 2 copied first.
          Quote[] newArray = new Quote[i + arrayLength];
          if (i != 0) {
            System.arraycopy(items, 0, newArray, 0, i);
          }
          // Each entry but the last is followed by reading the next tag, which is the next entry's
          // 10. The tag after the last entry is left for the outer loop.
          for (; i < newArray.length - 1; i++) {
            newArray[i] = new Quote();
            input.readMessage(newArray[i]);
            input.readTag();
          }
          newArray[i] = new Quote();
          input.readMessage(newArray[i]);
          items = newArray;
          break;
        }

        default:
          if (!storeUnknownField(input, tag)) {
            return this;
          }
          break;
      }
    }
  }

  @Override
  public final int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (items != null && items.length > 0) {
      for (int i = 0; i < items.length; i++) {
        Quote element = items[i];
        if (element != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(1, element);
        }
      }
    }
    return size;
  }

  @Override
  public final void writeTo(CodedOutputByteBufferNano output)
      throws IOException {
    if (items != null && items.length > 0) {
      for (int i = 0; i < items.length; i++) {
        Quote element = items[i];
        if (element != null) {
          output.writeMessage(1, element);
        }
      }
    }
    super.writeTo(output);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof QuoteList)) {
      return false;
    }
    QuoteList other = (QuoteList) o;
    if (!InternalNano.equals(items, other.items)) {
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
    result = 31 * result + InternalNano.hashCode(items);
    result = 31 * result + ((unknownFieldData == null || unknownFieldData.isEmpty()) ? 0 : unknownFieldData.hashCode());
    return result;
  }

  // Rethrows any exception, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The erased cast lets the original throwable propagate unchanged.
    throw (T) thrown;
  }
}
