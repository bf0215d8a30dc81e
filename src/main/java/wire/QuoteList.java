package wire;

import common.InvestUtils;

import java.io.IOException;

public final class QuoteList extends ProtoMessage<QuoteList> {

  public Quote[] items;

  /**
   * Parses a complete QuoteList. All failures reach the caller unchecked.
   */
  public static QuoteList parseFrom(byte[] data) {
    try {
      QuoteList message = new QuoteList();
      int length = data.length;
      try {
        ProtoReader input = new ProtoReader(data, length);
        message.mergeFrom(input);
        // A nonzero last tag means parsing stopped at an end-group tag rather than at the end of
        // the input.
        if (input.lastTag != 0) {
          throw new InvalidProtoException(
              "Protocol message end-group tag did not match expected tag.");
        }
        return message;
      } catch (InvalidProtoException ex) {
        throw ex;
      } catch (IOException e) {
        throw new RuntimeException(
            "Reading from a byte array threw an IOException (should never happen).", e);
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  public QuoteList() {
    // Starts with the shared empty array, so items is never null after construction.
    items = Quote.emptyArray();
    unknownFields = null;
    cachedSize = -1;
  }

  @Override
  public final MessageBase mergeFrom(ProtoReader input) throws InvalidProtoException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;

        // Tag 10 is field 1 with length-delimited wire type, one Quote each.
        case 10: {
          // Counts how many consecutive tag-10 entries follow, so the array grows only once per
          // run.
          int arrayLength = InvestUtils.repeatedFieldLength(input, 10);
          int i = items == null ? 0 : items.length;
          Quote[] newArray = new Quote[i + arrayLength];
          if (i != 0) {
            System.arraycopy(items, 0, newArray, 0, i);
          }
          // Reads the tag between elements. The last element leaves the next tag to the outer
          // loop.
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
    // Null elements are skipped both in the size count and in writeTo, so the two stay consistent.
    if (items != null && items.length > 0) {
      for (int i = 0; i < items.length; i++) {
        Quote element = items[i];
        if (element != null) {
          size += ProtoWriter.computeMessageSize(1, element);
        }
      }
    }
    return size;
  }

  @Override
  public final void writeTo(ProtoWriter output)
      throws ProtoWriteException {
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
    if (!ProtoUtils.arraysEqual(items, other.items)) {
      return false;
    }
    // A null map of unknown fields and an empty one count as equal. hashCode treats both as 0.
    if (unknownFields == null || unknownFields.isEmpty()) {
      return (other.unknownFields == null || other.unknownFields.isEmpty());
    } else {
      return unknownFields.equals(other.unknownFields);
    }
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + getClass().getName().hashCode();
    result = 31 * result + ProtoUtils.arrayHashCode(items);
    result = 31 * result + ((unknownFields == null || unknownFields.isEmpty()) ? 0 : unknownFields.hashCode());
    return result;
  }

  // Rethrows any exception, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
