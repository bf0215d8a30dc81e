package app.model;

import java.util.Date;

/**
 * Also carries date, previousPrice, price and assetId from Timed. Nothing checks that low <= high or
 * that bid <= ask.
 */
public final class Summary extends Timed {
    public double open;
    public double high;
    public double low;
    public double close;
    public double volume;
    public double spreadRate;
    public double mid;
    public double bid;
    public double ask;
    public double vwap;
    public double last;
    public double peak;
    public double change;
    /**
     * The only field here without a getter.
     */
    public Date reportDate;

    public final double getPeak() { return peak; }
    public final double getMid() { return mid; }
    public final double getVwap() { return vwap; }
    public final double getLast() { return last; }
    public final double getLow() { return low; }
    public final double getHigh() { return high; }
    public final double getOpen() { return open; }
    public final double getClose() { return close; }
    public final double getVolume() { return volume; }
    public final double getBid() { return bid; }
    public final double getAsk() { return ask; }
    public final double getSpreadRate() { return spreadRate; }
}
