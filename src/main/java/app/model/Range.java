package app.model;

/**
 * Nothing enforces lower <= upper or a positive step.
 */
public final class Range {
    public double lower;
    public double upper;
    public double step;

    public final double getLower() { return lower; }
}
