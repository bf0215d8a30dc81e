package app.model;

import java.util.Date;

/**
 * Left non-final so Summary can extend it. Its getters are final and cannot be overridden.
 */
public class Timed {
    public Date timestamp;
    public double span;
    public double offset;
    public int sequence;

    public final Date getTimestamp() { return timestamp; }
    public final double getSpan() { return span; }
    public final double getOffset() { return offset; }
}
