package wire;

public final class Quote extends ProtoMessage<Quote> {

  /**
   * A shared zero-length array, created lazily under ProtoUtils.LOCK.
   */
  public static volatile Quote[] emptyItems;

  public String label;

  public TypedValue detail;

  public static Quote[] emptyArray() {
    if (emptyItems == null) {
      synchronized (ProtoUtils.LOCK) {
        // Checked again inside the lock so that only one instance is ever published.
        if (emptyItems == null) {
          emptyItems = new Quote[0];
        }
      }
    }
    return emptyItems;
  }

  public Quote() {
    // Defaults to "" rather than null, because the label is always written.
    label = "";
    detail = null;
    unknownFields = null;
    cachedSize = -1;
  }

  @Override
  public final MessageBase mergeFrom(
          ProtoReader input) throws InvalidProtoException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Tag 10 is field 1 (label). Tag 18 is field 2 (detail), a nested message.
        case 10: {
          label = input.readString();
          break;
        }
        case 18: {
          if (detail == null) {
            // Repeated detail fields merge into the same instance instead of replacing it.
            detail = new TypedValue();
          }
          input.readMessage(detail);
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
    // The label is always counted, even when empty: tag, length prefix and UTF-8 bytes.
    size += ProtoWriter.computeTagSize(1);
    int dataSize = ProtoWriter.encodedLength(this.label);
    size += dataSize;
    size += ProtoWriter.computeRawVarint32Size(dataSize);
    if (detail != null) {
      size += ProtoWriter.computeMessageSize(2, detail);
    }
    return size;
  }

  @Override
  public final void writeTo(ProtoWriter output)
          throws ProtoWriteException {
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
    result = 31 * result + (label == null ? 0 : label.hashCode());
    result = 31 * result + (detail == null ? 0 : detail.hashCode());
    result = 31 * result + ((unknownFields == null || unknownFields.isEmpty()) ? 0 : unknownFields.hashCode());
    return result;
  }
}
