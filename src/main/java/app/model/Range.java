package app.model;

/**
 * The summed value, gain and daily change of the assets that sumTotals selects.
 */
public final class Range {
    public double value;
    public double gain;
    public double change;

    public final double getValue() { return value; }
}
