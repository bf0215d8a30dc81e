package app.model;

import java.util.Date;

/**
 * Nothing here derives one field from another. mean and average, and sum and total, are
 * independent fields.
 */
public final class Measurements {
    public double minimum;
    public double maximum;
    public double mean;
    public double average;
    public double sum;
    public double total;
    public double spread;
    public double variance;
    public double duration;
    public int count;
    public float weight;
    public Date start;
    public Date end;

    public final int getCount() { return count; }
    public final double getDuration() { return duration; }
    public final double getSum() { return sum; }
    public final double getMean() { return mean; }
    public final double getAverage() { return average; }
    public final double getSpread() { return spread; }
    public final Date getStart() { return start; }
    public final double getMinimum() { return minimum; }
    public final Date getEnd() { return end; }
    public final double getMaximum() { return maximum; }
    public final float getWeight() { return weight; }
    public final double getTotal() { return total; }
    public final double getVariance() { return variance; }
}
