/*
 * Holds per-asset figures, transaction dates and a float return rate as public fields, each with a
 * read-only getter. Every number starts at zero and both dates start at null until a caller fills
 * them.
 */
package app.model;

import java.util.Date;

/**
 * Nothing here derives one field from another.
 */
public final class Measurements {
    public double gain;
    public double realGain;
    public double value;
    public double dividends;
    public double bought;
    public double sold;
    public double fees;
    public double quantity;
    public double averagePrice;
    public int assetId;
    public float returnRate;
    public Date firstTransaction;
    public Date lastTransaction;

    public final int getAssetId() { return assetId; }
    public final double getAveragePrice() { return averagePrice; }
    public final double getBought() { return bought; }
    public final double getValue() { return value; }
    public final double getDividends() { return dividends; }
    public final double getFees() { return fees; }
    /**
     * The Date getters return the stored object itself, so a caller that mutates it also changes
     * this holder.
     */
    public final Date getFirstTransaction() { return firstTransaction; }
    public final double getGain() { return gain; }
    public final Date getLastTransaction() { return lastTransaction; }
    public final double getRealGain() { return realGain; }
    public final float getReturnRate() { return returnRate; }
    public final double getSold() { return sold; }
    public final double getQuantity() { return quantity; }
}
